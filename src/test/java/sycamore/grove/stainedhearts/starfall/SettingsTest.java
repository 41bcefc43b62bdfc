/*
 * Checks the settings screen against stored preferences, and that a changed value reaches the
 * scene. Values are stored before the host starts, and the activity's preference fragment shows
 * them as summaries. A value set through the screen is picked up at the next surface change.
 */
package sycamore.grove.stainedhearts.starfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sycamore.grove.stainedhearts.WallpaperSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void theScreenShowsStoredValuesAndAChosenValueReachesTheScene() {
		// commit writes synchronously, so the values are in place before the host and the activity
		// read them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("Theme", "2").putBoolean("Rotate_Camera", true).commit();
		WallpaperHost host = new WallpaperHost();
		host.surface(1080, 1920);

		PreferenceScreen screen = ((PreferenceFragment) Robolectric.setupActivity(WallpaperSettings.class)
				.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
		assertEquals(8, screen.getPreferenceCount());
		assertEquals("Blue hearts", screen.findPreference("Theme").getSummary());
		assertEquals("300 hearts", screen.findPreference("Number_Of_Shapes").getSummary());
		assertTrue(((CheckBoxPreference) screen.findPreference("Rotate_Camera")).isChecked());
		for (String key : new String[] {"Glass_Type", "Drift_Speed", "Camera_Zoom", "Camera_View", "Speed"})
			assertEquals(((ListPreference) screen.findPreference(key)).getEntry(), screen.findPreference(key).getSummary());

		((ListPreference) screen.findPreference("Number_Of_Shapes")).setValue("100");
		// ListPreference.setValue persists the value, and the scene reads it on this surface
		// change; 100 shapes are drawn as indices 0 to 99.
		host.renderer.onSurfaceChanged(null, 1080, 1920);
		host.renderer.onDrawFrame(null);
		assertEquals(99, WallpaperHost.lastDrawn(host.wallpaper));
		host.engine.onDestroy();
	}
}
