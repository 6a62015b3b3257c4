package io.github.jalmelor.infiniteworld;

import static io.github.jalmelor.infiniteworld.Play.ask;
import static io.github.jalmelor.infiniteworld.Play.launch;
import static io.github.jalmelor.infiniteworld.Play.pick;
import static io.github.jalmelor.infiniteworld.Play.picker;
import static io.github.jalmelor.infiniteworld.Play.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The picker's message after a rejected pick; the picker keeps it after a cancel.
	 */
	private static final String WRONG = "This is not the USA version of Infinite World (SLUS-21842).\nChoose another .iso";
	// Full screen and hidden navigation, their layout flags, stable and immersive sticky.
	private static final int FULL = 0x1706;
	/**
	 * Kept so back() can restore the real stream after each test.
	 */
	private final PrintStream was = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * The start line names this directory, and a disc.iso inside it starts the game with no
	 * picker.
	 */
	private final String files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();

	// As a new process: started is static, and only the process's exit resets it.
	private static void fresh() {
		ReflectionHelpers.setStaticField(MainActivity.class, "started", false);
	}

	@Before
	public void listen() {
		// Must run before any launch in the test, or a flag left set by an earlier test would
		// change how the activity starts.
		fresh();
		// Autoflush, so every println is in the buffer before engine() reads it.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void back() {
		System.setOut(was);
	}

	// What the engine stand-in printed since the last call.
	private String engine() {
		String s = out.toString();
		// Clearing the buffer lets each assertion see only the output since the previous call.
		out.reset();
		return s;
	}

	// An ISO 9660 image whose root directory (sector 17) names exe, cut to size bytes.
	private static File disc(String exe, char c, int size) throws Exception {
		// Sectors 0 to 17 of 2048 bytes each: sector 16 is the volume descriptor and sector 17 the
		// root directory.
		byte[] b = new byte[18 * 2048];
		b[16 * 2048 + 1] = (byte) c;
		b[16 * 2048 + 2] = 'D';
		// The root record's extent location, at byte 158 of the descriptor, points at sector 17,
		// where exe becomes the first record's file identifier at byte 33.
		b[16 * 2048 + 158] = 17;
		System.arraycopy(exe.getBytes(), 0, b, 17 * 2048 + 33, exe.length());
		File f = File.createTempFile("disc", ".iso", RuntimeEnvironment.getApplication().getCacheDir());
		// copyOf pads with zeros or cuts the image; a size of 17 * 2048 - 1 drops all of sector
		// 17, so the name cannot be found.
		Files.write(f.toPath(), Arrays.copyOf(b, size));
		return f;
	}

	private static File good() throws Exception {
		return disc("SLUS_218.42", 'C', 18 * 2048);
	}

	private static boolean playing(Activity a) {
		// The picker is a LinearLayout in this slot, and the game is a SurfaceView.
		return ((ViewGroup) screen(a).getChildAt(0)).getChildAt(0) instanceof SurfaceView;
	}

	// Starts the engine from disc.iso, the shortest start, and forgets what it printed.
	private ActivityController<MainActivity> running() throws Exception {
		// An empty file is enough here: the start line then carries -1 where a picked disc carries
		// a number.
		new File(files, "disc.iso").createNewFile();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Drops the start and pause lines so tests see only their own output.
		engine();
		return c;
	}

	// Hands the game's surface (Wide holds it) or the presentation's over and takes it back, as the
	// host does; Robolectric's own holder has no surface.
	private static SurfaceView surface(View v) {
		SurfaceView s = (SurfaceView) ((ViewGroup) v).getChildAt(0);
		SurfaceHolder h = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				// Gives the callbacks a real Surface, backed by a texture, where the fake holder
				// would give none.
				return new Surface(new SurfaceTexture(0));
			}
		};
		for (SurfaceHolder.Callback c : shadowOf(s).getFakeSurfaceHolder().getCallbacks()) {
			// Each callback gets a 1920 by 1080 surface and then loses it, so the engine prints
			// the surface and then null.
			c.surfaceChanged(h, 0, 1920, 1080);
			c.surfaceDestroyed(h);
		}
		return s;
	}

	private static boolean key(Activity a, int action, int code) {
		// True when the activity consumed the key.
		return a.dispatchKeyEvent(new KeyEvent(action, code));
	}

	// A joystick event with the hat's x, the right trigger, and the left stick's x and y.
	private static MotionEvent stick(float hat, float trigger, float x, float y) {
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		c.setAxisValue(MotionEvent.AXIS_HAT_X, hat);
		c.setAxisValue(MotionEvent.AXIS_RTRIGGER, trigger);
		c.setAxisValue(MotionEvent.AXIS_X, x);
		c.setAxisValue(MotionEvent.AXIS_Y, y);
		// One pointer with the joystick source, so the event counts as joystick input rather than
		// touch.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
				new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	// A second display, added as Android adds one, and the presentation that it gets.
	private static Presentation display() {
		ShadowDisplayManager.addDisplay("w640dp-h480dp");
		// Idling lets the display listener run and show its presentation before the latest dialog
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (Presentation) ShadowDialog.getLatestDialog();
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
		// Nothing starts until a disc is chosen.
		assertEquals("", engine());
	}

	@Test
	public void pickedDiscIsCheckedBeforeItStarts() throws Exception {
		MainActivity a = launch(null);
		Intent ask = ask(a);
		// A wrong executable name, a wrong second descriptor byte and an image cut short; each
		// must be refused.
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
		// A picked disc passes a number in place of the -1 that disc.iso gives, and null while no
		// pad extra is set.
		assertTrue(engine().matches("start " + files + " \\d+ null\n"));
		assertTrue(playing(a));
		// The picked URI is saved, so the next launch can open it again.
		assertEquals(Uri.fromFile(f).toString(), a.getPreferences(Context.MODE_PRIVATE).getString("disc", null));
		pick(a, ask, good());
		// Once the game runs, a further pick starts nothing.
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
		fresh();
		assertTrue(playing(launch(null)));
		assertTrue(engine().matches("start " + files + " \\d+ null\npause false\n"));
		// With the saved file gone, the next launch shows the picker again and prints nothing.
		f.delete();
		fresh();
		assertEquals("Choose the .iso", picker(launch(null), 1).getText().toString());
		assertEquals("", engine());
	}

	@Test
	public void padExtraReachesStart() throws Exception {
		new File(files, "disc.iso").createNewFile();
		launch("left");
		// The pad extra replaces null at the end of the start line.
		assertEquals("start " + files + " -1 left\npause false\n", engine());
	}

	// Stands for the package that the build makes with -Dapp=io.github.jalmelor.budokai4.
	public static class Budokai extends MainActivity {
		/**
		 * The package name alone selects the other game's title and disc check.
		 */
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
		// This name differs from the USA executable that the other package required, yet it
		// starts.
		pick(a, ask, disc("SLES_444.44", 'C', 18 * 2048));
		assertTrue(engine().startsWith("start "));
	}

	@Test
	public void mainSurfaceIsWideAndGoesToTop() throws Exception {
		View wide = screen(running().get()).getChildAt(0);
		// A 2400 by 1080 frame: the surface keeps 1920 by 1080 and is centred, so (2400 - 1920) /
		// 2 = 240 on each side.
		wide.layout(0, 0, 2400, 1080);
		SurfaceView s = surface(wide);
		assertEquals(240, s.getLeft());
		assertEquals(0, s.getTop());
		assertEquals(2160, s.getRight());
		assertEquals(1080, s.getBottom());
		assertEquals("top surface\ntop null\n", engine());
	}

	@Test
	public void secondDisplayGetsTheBottomScreen() throws Exception {
		running();
		Presentation b = display();
		assertTrue(b.isShowing());
		assertEquals(FULL, b.getWindow().getDecorView().getSystemUiVisibility());
		View v = surface(b.findViewById(android.R.id.content));
		v.layout(0, 0, 400, 200);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 50, 0));
		// The touch at (100, 50) on a 400 by 200 view arrives as 100 / 400 = 0.250 and 50 / 200 =
		// 0.250.
		assertEquals("bottom surface\nbottom null\ntouch 0.250 0.250\n", engine());
		ShadowDisplayManager.removeDisplay(b.getDisplay().getDisplayId());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(b.isShowing());
	}

	@Test
	public void controllerKeysGoToPad() throws Exception {
		// Before the game runs, keys are not consumed and reach no pad.
		assertFalse(key(launch(null), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals("", engine());
		MainActivity a = running().get();
		assertTrue(key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertTrue(key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		assertTrue(key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_C));
		assertFalse(a.isFinishing());
		// A down gives 64, adding up gives 64 + 4096 = 4160, and releasing A leaves 4096; BACK is
		// consumed yet prints nothing and does not finish the activity, and BUTTON_C is not
		// consumed.
		assertEquals("pad 64 80808080\npad 4160 80808080\npad 4096 80808080\n", engine());
	}

	@Test
	public void joystickGoesToPad() throws Exception {
		MainActivity a = running().get();
		assertTrue(a.dispatchGenericMotionEvent(stick(1, 0.5f, -1, 1)));
		assertTrue(a.dispatchGenericMotionEvent(stick(0.5f, 0.3f, 0, 0)));
		// Full hat and stick give the first line, while a half hat and a trigger of 0.3 give no
		// buttons and the same centred stick bytes, 80808080, as the key events.
		assertEquals("pad 8194 ff008080\npad 0 80808080\n", engine());
	}

	@Test
	public void stopPausesAndReleases() throws Exception {
		ActivityController<MainActivity> c = running();
		Presentation b = display();
		key(c.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		engine();
		c.pause().stop();
		assertFalse(b.isShowing());
		// Stopping releases the held A, printing pad 0, before it pauses, and it hides the
		// presentation.
		assertEquals("pad 0 80808080\npause true\n", engine());
		c.start();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		key(c.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		// After restart the engine resumes before the next input, and only DPAD_UP is held, since
		// A was released on stop.
		assertEquals("pause false\npad 4096 80808080\n", engine());
	}

	@Test
	public void focusHidesTheBars() {
		MainActivity a = launch(null);
		View d = a.getWindow().getDecorView();
		// Clearing the flags first proves that focus restores them.
		d.setSystemUiVisibility(0);
		a.onWindowFocusChanged(true);
		assertEquals(FULL, d.getSystemUiVisibility());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
