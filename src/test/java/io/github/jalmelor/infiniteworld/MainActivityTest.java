package io.github.jalmelor.infiniteworld;

import static io.github.jalmelor.infiniteworld.Play.ask;
import static io.github.jalmelor.infiniteworld.Play.launch;
import static io.github.jalmelor.infiniteworld.Play.pick;
import static io.github.jalmelor.infiniteworld.Play.picker;
import static io.github.jalmelor.infiniteworld.Play.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String WRONG = "This is not the USA version of Infinite World (SLUS-21842).\nChoose another .iso";
	private final PrintStream was = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final String files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();

	@Before
	public void fresh() {
		ReflectionHelpers.setStaticField(MainActivity.class, "started", false);
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void back() {
		System.setOut(was);
	}

	// What the engine stand-in printed since the last call.
	private String engine() {
		String s = out.toString();
		out.reset();
		return s;
	}

	// An ISO 9660 image whose root directory (sector 17) names exe, cut to size bytes.
	private static File disc(String exe, char c, int size) throws Exception {
		byte[] b = new byte[18 * 2048];
		b[16 * 2048 + 1] = (byte) c;
		b[16 * 2048 + 2] = 'D';
		b[16 * 2048 + 158] = 17;
		System.arraycopy(exe.getBytes(), 0, b, 17 * 2048 + 33, exe.length());
		File f = File.createTempFile("disc", ".iso", RuntimeEnvironment.getApplication().getCacheDir());
		Files.write(f.toPath(), Arrays.copyOf(b, size));
		return f;
	}

	private static File good() throws Exception {
		return disc("SLUS_218.42", 'C', 18 * 2048);
	}

	private static boolean playing(Activity a) {
		return ((ViewGroup) screen(a).getChildAt(0)).getChildAt(0) instanceof SurfaceView;
	}

	@Test
	public void firstLaunchAsksForTheDisc() {
		MainActivity a = launch(null);
		assertEquals("Choose your own copy of the game, the .iso\n(Infinite World, USA version)",
				picker(a, 0).getText().toString());
		Intent i = ask(a);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.getAction());
		assertEquals(Set.of(Intent.CATEGORY_OPENABLE), i.getCategories());
		assertEquals("*/*", i.getType());
		assertEquals("", engine());
	}

	@Test
	public void pickedDiscIsCheckedBeforeItStarts() throws Exception {
		MainActivity a = launch(null);
		Intent ask = ask(a);
		for (File bad : new File[]{disc("SLUS_218.43", 'C', 18 * 2048), disc("SLUS_218.42", 'X', 18 * 2048),
				disc("SLUS_218.42", 'C', 17 * 2048 - 1)}) {
			pick(a, ask, bad);
			assertEquals(WRONG, picker(a, 0).getText().toString());
			assertEquals("Choose the .iso", picker(a, 1).getText().toString());
		}
		shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals(WRONG, picker(a, 0).getText().toString());
		assertEquals("", engine());
		File f = good();
		pick(a, ask, f);
		assertTrue(engine().matches("start " + files + " \\d+ null\n"));
		assertTrue(playing(a));
		assertEquals(Uri.fromFile(f).toString(), a.getPreferences(Context.MODE_PRIVATE).getString("disc", null));
		pick(a, ask, good());
		assertEquals("", engine());
	}

	@Test
	public void discInFilesStartsAtOnce() throws Exception {
		new File(files, "disc.iso").createNewFile();
		MainActivity a = launch(null);
		assertEquals("start " + files + " -1 null\npause false\n", engine());
		assertTrue(playing(a));
	}

	@Test
	public void savedDiscOpensAgain() throws Exception {
		MainActivity a = launch(null);
		File f = good();
		pick(a, ask(a), f);
		engine();
		ReflectionHelpers.setStaticField(MainActivity.class, "started", false);
		assertTrue(playing(launch(null)));
		assertTrue(engine().matches("start " + files + " \\d+ null\npause false\n"));
		f.delete();
		ReflectionHelpers.setStaticField(MainActivity.class, "started", false);
		assertEquals("Choose the .iso", picker(launch(null), 1).getText().toString());
		assertEquals("", engine());
	}

	@Test
	public void padExtraReachesStart() throws Exception {
		new File(files, "disc.iso").createNewFile();
		launch("left");
		assertEquals("start " + files + " -1 left\npause false\n", engine());
	}

	// Stands for the package that the build makes with -Dapp=io.github.jalmelor.budokai4.
	public static class Budokai extends MainActivity {
		@Override
		public String getPackageName() {
			return "io.github.jalmelor.budokai4";
		}
	}

	@Test
	public void budokaiPackageAsksForItsOwnDisc() throws Exception {
		MainActivity a = Robolectric.buildActivity(Budokai.class).setup().get();
		assertEquals("Choose your own copy of the game, the .iso\n(Budokai 4)", picker(a, 0).getText().toString());
		Intent ask = ask(a);
		pick(a, ask, good());
		assertEquals("This is not Budokai 4.\nChoose another .iso", picker(a, 0).getText().toString());
		pick(a, ask, disc("SLES_444.44", 'C', 18 * 2048));
		assertTrue(engine().startsWith("start "));
	}
}
