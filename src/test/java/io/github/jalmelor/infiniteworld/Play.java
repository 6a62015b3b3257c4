/*
 * The start: mvn test -Dtest=Play -Ddisc=<path to an .iso> [-Dpad=<text>]. It launches MainActivity
 * as Android would, answers the picker with that file as the system's document picker would, and
 * prints what the screen then holds. The engine stand-in prints what the app handed to it.
 */
package io.github.jalmelor.infiniteworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Play {
	static MainActivity launch(String pad) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		if (pad != null)
			i.putExtra("pad", pad);
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	// The activity's root: it holds the picker or the game surface.
	static ViewGroup screen(Activity a) {
		return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	// The picker's message (0) or button (1), or null when the picker is not showing.
	static TextView picker(Activity a, int i) {
		return screen(a).getChildAt(0) instanceof LinearLayout ?
				(TextView) ((ViewGroup) screen(a).getChildAt(0)).getChildAt(i) : null;
	}

	// Clicks the button and returns the document request that it made.
	static Intent ask(Activity a) {
		picker(a, 1).performClick();
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	static void pick(Activity a, Intent ask, File disc) {
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(disc)));
	}

	@Test
	public void play() {
		MainActivity a = launch(System.getProperty("pad"));
		if (picker(a, 1) != null)
			pick(a, ask(a), new File(System.getProperty("disc")));
		System.out.println(picker(a, 0) != null ? picker(a, 0).getText() : "The game surface shows.");
	}
}
