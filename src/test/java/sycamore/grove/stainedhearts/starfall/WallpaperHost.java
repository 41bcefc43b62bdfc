package sycamore.grove.stainedhearts.starfall;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import sycamore.grove.stainedhearts.StainedHearts;
import sycamore.grove.stainedhearts.asset.AssetLoader;
import sycamore.grove.stainedhearts.asset.MeshBuffer;
import sycamore.grove.stainedhearts.shapes.ShapeBase;

/**
 * Plays Android's part for the wallpaper under Robolectric: binds the service, creates and starts
 * the engine as the wallpaper manager does, and reaches the engine's view through the callback it
 * registers on the engine's surface holder. That view is the GL thread's renderer, whose callbacks
 * stand in for the GL thread, which cannot run without EGL.
 */
final class WallpaperHost {
	final WallpaperService.Engine engine;
	final GLSurfaceView.Renderer renderer;
	final AssetLoader assets;
	final SceneRenderer scene;
	final GlassWallpaper wallpaper;
	final Thread updateThread;
	final Object updates;

	WallpaperHost() {
		engine = Robolectric.setupService(StainedHearts.class).onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		GLSurfaceView.Renderer view = null;
		for (SurfaceHolder.Callback callback : ((BaseSurfaceHolder) engine.getSurfaceHolder()).getCallbacks())
			if (callback instanceof GLSurfaceView.Renderer) view = (GLSurfaceView.Renderer) callback;
		renderer = view;
		assets = field(view, "assetLoader");
		scene = field(view, "scene");
		wallpaper = (GlassWallpaper) scene.scenes[0];
		updates = field(view, "renderThread");
		updateThread = field(updates, "loopThread");
	}

	/** The GL thread's first calls once the wallpaper has its surface. */
	void surface(int width, int height) {
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);
	}

	boolean updatesPaused() {
		return field(updates, "paused");
	}

	/** The shape whose model matrix the draw left in the program: the last one drawn. */
	static int lastDrawn(GlassWallpaper scene) {
		float[] moved = new float[4];
		float[] drawn = scene.program.modelMatrix;
		for (int i = scene.children.length - 1; i >= 0; i--) {
			ShapeBase shape = scene.children[i];
			Matrix.multiplyMV(moved, 0, scene.modelMatrix, 0, new float[] {shape.position.x, shape.position.y, shape.position.z, 1}, 0);
			if (Math.abs(moved[0] - drawn[12]) + Math.abs(moved[1] - drawn[13]) + Math.abs(moved[2] - drawn[14]) < 0.01f)
				return i;
		}
		return -1;
	}

	/** The atlas cell that the shape's a_Color attribute points at. */
	static int colourCell(ShapeBase shape) {
		MeshBuffer buffer = shape.meshBuffers[0];
		for (int cell = 0; cell < buffer.attribValues[3].length; cell++)
			if ((int) buffer.attribValues[3][cell] == buffer.colorIndex) return cell;
		return -1;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
