/*
 * Runs a live wallpaper that draws an OpenGL ES 2.0 scene into the wallpaper's own surface. Each
 * engine builds a GLSurfaceView subclass that loads the scene assets, starts a RenderThread to
 * advance the scene over time, and draws frames on the GL thread. Visibility changes pause and
 * resume both the view and the update thread, and home-screen scrolling reaches the scene as a
 * zoom and an offset.
 */
package sycamore.grove.stainedhearts;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import sycamore.grove.stainedhearts.asset.AssetLoader;
import sycamore.grove.stainedhearts.starfall.GlassWallpaper;
import sycamore.grove.stainedhearts.starfall.SceneRenderer;

public final class StainedHearts extends WallpaperService {
	
	private final class WallpaperEngine extends WallpaperService.Engine {
		float zoom;
		float offset;
		boolean visible;
		private WallpaperGLView view;
		
		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
			// The service's engine field is set in onCreateEngine before the framework calls this
			// onCreate, so the new view's getHolder can reach this engine's surface.
			view = new WallpaperGLView();
			view.context = context;
		}
		
		@Override
	    public final void onDestroy() {
	        super.onDestroy();
	        view.stopThread();
	        handler.removeCallbacks(view);
	        view = null;
	    }
		
		@Override
	    public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			// A zero step would divide by zero, so offsets are ignored until a step is reported.
			// Example: xStep 0.25 and xOffset 0.5 give zoom 5 and offset 2.
			if (xStep != 0) {
				zoom = (1 / xStep) + 1.0f;
				offset = xOffset / xStep;
				// Only a step from -1 up to, but not including, 0 makes zoom non-positive, and
				// then the scene falls back to zoom 1 with no offset.
				if (zoom <= 0) {
					zoom = 1.0f;
					offset = 0.0f;
				}
				view.setOffset(zoom, offset);
			}
		}
		
	    @Override
	    public void onSurfaceDestroyed(SurfaceHolder holder) {
	        super.onSurfaceDestroyed(holder);
	        visible = false;
	        handler.removeCallbacks(view);
	    }
	        
	    @Override
	    public final void onTouchEvent(MotionEvent event) {
	    	
	    }
	    
	    @Override
	    public final void onVisibilityChanged(boolean visible) {
	        super.onVisibilityChanged(visible);
	        this.visible = visible;
	        if (visible) {
	            // Resuming the view also resumes the update thread and draws the scene once;
	            // pausing halts both and drops any queued callbacks for the view.
	            view.onResume();
	        } else {
	            view.onPause();
	            handler.removeCallbacks(view);
	        }
	    }
	}
	
	private final class WallpaperGLView extends GLSurfaceView implements Renderer, Runnable {
		private SurfaceHolder surfaceHolder;
		boolean debug = false;
		String sceneName = "starfall";
		public Context context;
		AssetLoader assetLoader = new AssetLoader();
		RenderThread renderThread = new RenderThread();
		SceneRenderer scene = new SceneRenderer();
		GlassWallpaper starfallRenderer = new GlassWallpaper();
		
		public WallpaperGLView() {
			// Assets are loaded and locked, and the update thread started, before any GL context
			// exists; GL work waits for onSurfaceCreated.
			super(StainedHearts.this);
			assetLoader.setContext(StainedHearts.this);
			assetLoader.setDebug(true, sceneName);
			assetLoader.loadSceneResource(R.raw.stainedhearts);
			assetLoader.finish();
			
			starfallRenderer.setDebug(debug, sceneName);			
			scene.setDebug(debug, sceneName);
			
			starfallRenderer.prepare();
			
			scene.addModel(assetLoader);
			scene.addScene(starfallRenderer);
			scene.initialize();
			
			renderThread.setScene(scene);
			renderThread.start();
			
			// GLSurfaceView needs the client version before setRenderer; the closing onPause keeps
			// the view idle until the engine reports it visible.
			setEGLContextClientVersion(2);
			setRenderer(this);
			onPause();
		}
		
		public void run() {
		}
		
		public void stopThread() {
			renderThread.stopLoop();
			// The view is never attached to a window, so no detach ends its GL thread; this does.
			onDetachedFromWindow();
		}
		
		public synchronized void setOffset(float zoom, float offset) {
			scene.setTouch(zoom, offset);
		}
		
		@Override
		public final SurfaceHolder getHolder() {
			// Hands back the engine's holder instead of the view's own, so GLSurfaceView renders
			// into the wallpaper surface; the holder is fetched once and then cached.
			if (surfaceHolder == null) {
				surfaceHolder = engine.getSurfaceHolder();
			}
			return surfaceHolder;
		}
		
		@Override
		public final void onDrawFrame(GL10 unused) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			scene.endFrame();
		}
		
		@Override
		public void onPause() {
			renderThread.pause();
			super.onPause();
		}
		
		@Override
		public void onResume() {
			renderThread.resumeLoop();
			super.onResume();
		}
		
		@Override
		public final void onSurfaceChanged(GL10 unused, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			scene.onSurfaceChanged(context, width, height);
		}
		
		@Override
		public final void onSurfaceCreated(GL10 unused, EGLConfig config) {
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			// GLSurfaceView calls this again whenever it creates a new EGL context, which discards
			// any GL objects made earlier.
			scene.onSurfaceCreated();
		}
		
	}
	
	private final Handler handler = new Handler();
	private WallpaperService.Engine engine;
	Context context = this;

	@Override
	public final WallpaperService.Engine onCreateEngine() {
		// The field keeps only the latest engine, and every view's getHolder reads that engine's
		// surface.
		engine = new WallpaperEngine();
        return engine;
	}
}
