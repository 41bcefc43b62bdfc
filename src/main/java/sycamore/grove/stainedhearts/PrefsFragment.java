/*
 * The wallpaper's settings, shown by WallpaperSettings: the preferences come from res/xml and are
 * stored in the default shared preferences, which the scene reads at its next surface change.
 */
package sycamore.grove.stainedhearts;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class PrefsFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
