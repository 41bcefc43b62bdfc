/*
 * Drives the wallpaper through WallpaperHost as Android and the GL thread do, and checks each job.
 * The jobs are loading at start, per-shape buffers on surface creation, layout and view on surface
 * change, drawing, and the update thread's motion and pausing. Scrolling, destruction, and
 * preference changes that take effect at the next surface change are checked too. Each test builds
 * a fresh host, and the host is torn down afterwards if its update thread still runs.
 */
package sycamore.grove.stainedhearts.starfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import sycamore.grove.stainedhearts.R;
import sycamore.grove.stainedhearts.asset.Asset;
import sycamore.grove.stainedhearts.asset.AssetLoader;
import sycamore.grove.stainedhearts.asset.MeshBuffer;
import sycamore.grove.stainedhearts.asset.Texture;
import sycamore.grove.stainedhearts.shapes.ShapeBase;

/** The wallpaper's jobs, driven as Android and the GL thread drive them, then the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	/**
	 * JUnit makes a new instance for each test, so each test starts its own service, engine and
	 * update thread.
	 */
	private final WallpaperHost host = new WallpaperHost();
	private final GlassWallpaper scene = host.wallpaper;

	@After
	public void destroy() {
		// Destroys only while the thread still runs, since destroyEndsTheUpdateAndGLThreads has
		// already done so.
		if (host.updateThread.isAlive()) host.engine.onDestroy();
	}

	@Test
	public void startLoadsTheSceneAndStartsThePausedUpdateThread() {
		assertEquals(1, host.assets.meshCount);
		assertEquals(1, host.assets.textureCount);
		assertEquals(2, host.assets.shaderCount);
		assertEquals(6, host.assets.motionPotionCount);
		assertEquals(1000, scene.children.length);
		assertTrue(host.updateThread.isAlive());
		assertTrue(host.updatesPaused());
	}

	@Test
	public void surfaceCreatedGivesEveryShapeItsOwnMeshBuffer() {
		host.renderer.onSurfaceCreated(null, null);
		Set<MeshBuffer> buffers = Collections.newSetFromMap(new IdentityHashMap<>());
		for (ShapeBase shape : scene.children) {
			buffers.add(shape.meshBuffers[0]);
			// == checks identity: each shape's buffer is its own object but shares the scene's
			// vertex array and the mesh's index array.
			assertTrue(shape.meshBuffers[0].vertexData == host.scene.buffers[0].vertexData);
			assertTrue(shape.meshBuffers[0].offsets == host.scene.meshes[0].indices);
		}
		assertEquals(1000, buffers.size());
	}

	@Test
	public void surfaceChangedLaysTheShapesOutAndBuildsTheViewFromTheZoom() {
		host.surface(1080, 1920);
		// 300 is the default Number_Of_Shapes, while 1000 shapes were built at start.
		assertEquals(300, scene.shapeCount);
		for (ShapeBase shape : scene.children) {
			// The layout may place a shape up to 1 beyond the right and top bounds.
			assertTrue(shape.position.x >= scene.boundLeft && shape.position.x <= scene.boundRight + 1);
			assertTrue(shape.position.y >= scene.boundBottom && shape.position.y <= scene.boundTop + 1);
		}
		assertTrue(scene.boundTop > 0 && scene.boundRight > 0);
		for (float value : scene.program.viewMatrix) assertFalse(Float.isNaN(value));
		// Element 14 is the view's z translation, minus the default zoom of 15.
		assertEquals(-15f, scene.program.viewMatrix[14], 1e-5f);
	}

	@Test
	public void drawFrameDrawsTheChosenNumberOfShapes() {
		host.surface(1080, 1920);
		host.renderer.onDrawFrame(null);
		// Index 299 drawn last shows that shapes 0 to 299, 300 in all, were drawn.
		assertEquals(299, WallpaperHost.lastDrawn(scene));
	}

	@Test
	public void animationMovesShapesUpRecyclesThemAndSetsTheThemeColour() throws Exception {
		store("Drift_Speed", "0.05");
		host.surface(1080, 1920);
		ShapeBase top = scene.children[0];
		ShapeBase middle = scene.children[1];
		// A shape at the top edge must wrap to the bottom within 300 ms, while one at 0 only
		// rises.
		top.position.y = scene.boundTop;
		middle.position.y = 0;
		host.engine.onVisibilityChanged(true);
		Thread.sleep(300);
		host.engine.onVisibilityChanged(false);
		assertTrue(top.position.y < scene.boundBottom + 1);
		assertTrue(middle.position.y > 0);
		assertEquals(4, WallpaperHost.colourCell(middle));
		assertTrue(scene.rotation.y > 0);
	}

	@Test
	public void visibilityResumesAndPausesTheUpdates() throws Exception {
		host.surface(1080, 1920);
		ShapeBase shape = scene.children[1];
		shape.position.y = 0;
		host.engine.onVisibilityChanged(true);
		Thread.sleep(200);
		assertFalse(host.updatesPaused());
		assertTrue(shape.position.y > 0);
		host.engine.onVisibilityChanged(false);
		Thread.sleep(100);
		float hidden = shape.position.y;
		Thread.sleep(200);
		assertTrue(host.updatesPaused());
		assertEquals(hidden, shape.position.y, 0f);
	}

	@Test
	public void scrollingSetsThePanAndIgnoresAZeroStep() {
		// Step 0.25 means five home screens, so panX becomes 5, and offset 0.5 gives panY 2.
		host.engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		assertEquals(5f, scene.panX, 0f);
		assertEquals(2f, scene.panY, 0f);
		// A zero step is ignored and keeps the earlier values.
		host.engine.onOffsetsChanged(0.9f, 0f, 0f, 0f, 0, 0);
		assertEquals(5f, scene.panX, 0f);
		// A step from -1 up to 0 gives a zoom of 0 or less: zoom 1 and no offset instead.
		host.engine.onOffsetsChanged(0.5f, 0f, -0.5f, 0f, 0, 0);
		assertEquals(1f, scene.panX, 0f);
		assertEquals(0f, scene.panY, 0f);
	}

	@Test
	public void rotateCameraTurnsTheSceneWithThePan() throws Exception {
		preferences().putBoolean("Rotate_Camera", true).commit();
		host.surface(1080, 1920);
		host.engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		host.engine.onVisibilityChanged(true);
		Thread.sleep(300);
		host.engine.onVisibilityChanged(false);
		// With five screens, each screen turns 360 / 5 = 72 degrees, so screen 2 gives -144.
		assertEquals(-(360f / 5f) * 2f, scene.rotation.y, 1e-3f);
	}

	@Test
	public void destroyEndsTheUpdateAndGLThreads() throws Exception {
		Thread glThread = WallpaperHost.field(host.renderer, "mGLThread");
		host.engine.onVisibilityChanged(true);
		host.engine.onDestroy();
		host.updateThread.join(1000);
		glThread.join(1000);
		assertFalse(host.updateThread.isAlive());
		assertFalse(glThread.isAlive());
	}

	@Test
	public void preferencesRelayOnlyOnAZoomOrViewChange() {
		host.surface(1080, 1920);
		float x = scene.children[0].position.x;
		// With zoom and view unchanged, a second surface change keeps the layout, so x stays where
		// it was.
		host.renderer.onSurfaceChanged(null, 1080, 1920);
		assertEquals(x, scene.children[0].position.x, 0f);

		float top = scene.boundTop;
		store("Camera_Zoom", "30");
		host.renderer.onSurfaceChanged(null, 1080, 1920);
		// The scene's height grows with the zoom, beside a fixed margin of 2.
		assertEquals(2 * top - 1, scene.boundTop, 1e-3f);
		assertEquals(-30f, scene.program.viewMatrix[14], 1e-5f);

		store("Camera_View", "1");
		host.renderer.onSurfaceChanged(null, 1080, 1920);
		// View 1 sets a fixed top bound of 50 and tilts the scene by -90 degrees about x.
		assertEquals(50f, scene.boundTop, 0f);
		assertEquals(-90f, scene.rotation.x, 0f);

		store("Camera_Zoom", "12.5");
		host.renderer.onSurfaceChanged(null, 1080, 1920);
		// Fractional zooms are taken as written.
		assertEquals(-12.5f, scene.program.viewMatrix[14], 1e-5f);
	}

	@Test
	public void aModelWithoutTexturesStillMeetsItsSurface() {
		AssetLoader model = new AssetLoader();
		model.setContext(RuntimeEnvironment.getApplication());
		model.loadSceneResource(R.raw.stainedhearts);
		model.finish();
		model.resources = Arrays.stream(model.resources).filter(asset -> !(asset instanceof Texture)).toArray(Asset[]::new);
		// Even without any texture, the scene's buffers must still get the mesh's indices on
		// surface creation.
		SceneRenderer renderer = new SceneRenderer();
		GlassWallpaper untextured = new GlassWallpaper();
		untextured.prepare();
		renderer.addModel(model);
		renderer.addScene(untextured);
		renderer.initialize();
		renderer.onSurfaceCreated();
		assertTrue(untextured.children[0].meshBuffers[0].offsets == renderer.meshes[0].indices);
		// Left whole: the heart's one group of atlas points was not split into cells.
		assertEquals(2, renderer.meshes[0].normalGroups.length);
	}

	@Test
	public void glassTypeChangeReappliesTheTheme() {
		store("Theme", "2");
		host.surface(1080, 1920);
		// Theme 2 gives colour index 6, and changing only Glass_Type moves it to 14 at the next
		// surface change.
		assertEquals(6, scene.children[0].storedColorIndex);
		store("Glass_Type", "1");
		host.renderer.onSurfaceChanged(null, 1080, 1920);
		assertEquals(14, scene.children[0].storedColorIndex);
	}

	private static void store(String key, String value) {
		// commit writes synchronously, so the value is stored before the surface change that
		// follows reads it.
		preferences().putString(key, value).commit();
	}

	private static SharedPreferences.Editor preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}
}
