/*
 * Advances a SceneRenderer on a background thread, calling update with wall-clock time about every
 * 10 ms, and lets the wallpaper pause and resume that loop through wait and notify on this object.
 */
package sycamore.grove.stainedhearts;

import sycamore.grove.stainedhearts.starfall.SceneRenderer;

public class RenderThread extends Thread implements Runnable {
	
	SceneRenderer scene;
	long pauseTime = 0L;
	long now = 0L;
	long resumeTime = 0L;
	boolean paused = false;
	
	private Thread loopThread;
	private Thread runningThread;
	
	public synchronized void resumeLoop() {
		paused = false;
		resumeTime = System.currentTimeMillis();
		scene.draw();
		notify();
	}
	
	public void setScene(SceneRenderer scene) {
		this.scene = scene;
	}
	
	public synchronized void pause() {
		paused = true;
		notify();
	}
	
	public synchronized void stopLoop() {
		loopThread = null;
		notify();
	}
	
	@Override
	public void run() {
		runningThread = Thread.currentThread();
		while (loopThread == runningThread) {
			synchronized (this) {
				// A paused loop blocks here until resumeLoop, pause or stopLoop calls notify.
				if (paused) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
						
				}
			}
			now = System.currentTimeMillis();
			scene.update(now);
			try {
				sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void start() {
		// The loop runs on a new Thread that wraps this object, not on this Thread itself.
		loopThread = new Thread(this);
		loopThread.start();
		resumeTime = System.currentTimeMillis();
	}
}
