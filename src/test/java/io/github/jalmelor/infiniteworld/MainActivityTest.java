package io.github.jalmelor.infiniteworld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final PrintStream was = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void fresh() {
		ReflectionHelpers.setStaticField(MainActivity.class, "started", false);
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void back() {
		System.setOut(was);
	}

	private String engine() {
		return out.toString();
	}

	private static ViewGroup screen(MainActivity a) {
		return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static TextView picker(MainActivity a, int i) {
		return (TextView) ((ViewGroup) screen(a).getChildAt(0)).getChildAt(i);
	}

	@Test
	public void firstLaunchAsksForTheDisc() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Choose your own copy of the game, the .iso\n(Infinite World, USA version)",
				picker(a, 0).getText().toString());
		picker(a, 1).performClick();
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.getAction());
		assertEquals(Set.of(Intent.CATEGORY_OPENABLE), i.getCategories());
		assertEquals("*/*", i.getType());
		assertEquals("", engine());
	}
}
