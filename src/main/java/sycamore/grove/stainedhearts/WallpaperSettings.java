/*
 * A settings screen for the wallpaper: the activity has no layout of its own and shows a
 * PrefsFragment that fills the window.
 */
package sycamore.grove.stainedhearts;

import android.app.Activity;
import android.os.Bundle;

public class WallpaperSettings extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Display the fragment as the main content.
        // android.R.id.content is the activity's root content view, so the fragment becomes the
        // whole screen.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PrefsFragment())
                .commit();
	}
}
