/*
 * Runs the wallpaper through its life in the order the platform drives it, printing after each
 * step what that step left in the program's objects. The steps are start, becoming visible,
 * surface creation and change, about a second of drawing, a home-screen scroll, hiding and
 * destruction. Last, it opens the settings activity named in the wallpaper's own metadata and
 * prints what each preference shows.
 */
package sycamore.grove.stainedhearts.starfall;

import android.app.Fragment;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import sycamore.grove.stainedhearts.asset.MeshBuffer;
import sycamore.grove.stainedhearts.shapes.ShapeBase;

/**
 * The start: runs the wallpaper in its Android host, Robolectric, doing Android's part and no
 * more, and prints after each step what the program computed, read from its own objects. GLES20
 * calls do nothing under Robolectric, so what is drawn is read from the scene.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		WallpaperHost host = new WallpaperHost();
		GlassWallpaper scene = host.wallpaper;
		print("1. started: loaded %d mesh, %d texture, %d shaders, %d motion potions; %d shapes in the scene;"
				+ " update thread alive %b, paused until visible %b", host.assets.meshCount, host.assets.textureCount,
				host.assets.shaderCount, host.assets.motionPotionCount, scene.children.length,
				host.updateThread.isAlive(), host.updatesPaused());

		host.engine.onVisibilityChanged(true);
		print("2. visible: update thread paused %b", host.updatesPaused());

		host.renderer.onSurfaceCreated(null, null);
		// An identity set counts distinct buffer objects, so separate buffers that compare equal
		// still count once each.
		Set<MeshBuffer> buffers = Collections.newSetFromMap(new IdentityHashMap<>());
		for (ShapeBase shape : scene.children) buffers.add(shape.meshBuffers[0]);
		print("3. surface created: %d shapes hold %d mesh buffers of their own", scene.children.length, buffers.size());

		host.renderer.onSurfaceChanged(null, 1080, 1920);
		print("4. surface changed to 1080 x 1920: %d shapes shown, laid out in x %.2f to %.2f, y %.2f to %.2f;"
				+ " camera eye at z %.1f", scene.shapeCount, scene.boundLeft, scene.boundRight, scene.boundBottom,
				scene.boundTop, scene.camera.eye.z);

		ShapeBase first = scene.children[0];
		float startY = first.position.y;
		int frames = 0;
		int lastDrawn = -1;
		// Draws for about a second, sleeping 100 ms between frames, so roughly ten frames, while
		// the update thread resumed in step 2 moves the shapes.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; frames++) {
			host.renderer.onDrawFrame(null);
			lastDrawn = WallpaperHost.lastDrawn(scene);
			Thread.sleep(100);
		}
		print("5. drew %d frames; the last drew shapes 0 to %d, each with its own model-view-projection matrix",
				frames, lastDrawn);
		print("6. shape 0 moved from y %.3f to %.3f in about a second; its colour cell is %d of the atlas (theme %d)",
				startY, first.position.y, WallpaperHost.colourCell(first), scene.theme);

		// An offset step of 0.25 means five home screens, and offset 0.5 is screen 2;
		// WallpaperTest expects 5 and 2 for these values.
		host.engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		print("7. home-screen scroll (offset 0.5, step 0.25): zoom %.1f, pan %.1f", scene.panX, scene.panY);

		host.engine.onVisibilityChanged(false);
		// A short wait before the first reading and a longer one after it show whether the shape
		// still moves once hidden.
		Thread.sleep(50);
		float hiddenY = first.position.y;
		Thread.sleep(300);
		print("8. hidden: update thread paused %b; shape 0 at y %.3f, and 0.3 s later at y %.3f",
				host.updatesPaused(), hiddenY, first.position.y);

		host.engine.onDestroy();
		// join waits at most a second, so a thread that does not stop shows as alive instead of
		// holding up the run.
		host.updateThread.join(1000);
		print("9. destroyed: update thread alive %b", host.updateThread.isAlive());

		// The wallpaper picker's Settings button starts the activity that the wallpaper names.
		Context context = RuntimeEnvironment.getApplication();
		// The service is found by the WallpaperService interface action with its metadata, from
		// which WallpaperInfo reads the settings activity's class name.
		WallpaperInfo info = new WallpaperInfo(context, context.getPackageManager()
				.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
		Fragment fragment = Robolectric.buildActivity(Class.forName(info.getSettingsActivity()).asSubclass(android.app.Activity.class))
				.setup().get().getFragmentManager().findFragmentById(android.R.id.content);
		PreferenceScreen screen = ((PreferenceFragment) fragment).getPreferenceScreen();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			// A checkbox shows its on or off summary according to its state; other preferences
			// show their plain summary.
			shown.append(i == 0 ? "" : "; ").append(preference.getTitle()).append(": ").append(preference instanceof CheckBoxPreference
					? ((CheckBoxPreference) preference).isChecked() ? ((CheckBoxPreference) preference).getSummaryOn()
					: ((CheckBoxPreference) preference).getSummaryOff() : preference.getSummary());
		}
		print("10. settings (%s) show: %s", info.getSettingsActivity(), shown);
	}

	static void print(String format, Object... values) {
		System.out.println(String.format(format, values));
	}
}
