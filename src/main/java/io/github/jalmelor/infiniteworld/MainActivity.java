/*
 * Runs a native game engine from a disc image the user supplies, and connects Android surfaces,
 * lifecycle and input to it. At startup it looks for disc.iso in the external files directory,
 * then for a previously chosen document URI, and otherwise shows a picker. A chosen image is
 * checked against the ISO 9660 layout before its descriptor goes to the native start call. The
 * main display gets a 16:9 letterboxed surface through top. The first secondary display, if there
 * is one, gets a presentation whose surface goes to bottom and whose taps go to touch. Key and
 * joystick events are merged into one button mask and one packed stick word for pad, and onStart
 * and onStop drive pause.
 */
package io.github.jalmelor.infiniteworld;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class MainActivity extends Activity implements DisplayManager.DisplayListener {
	private static final int PICK = 1;

	static native void start(String saves, int fd, String pad);

	static native void top(Surface surface);

	static native void bottom(Surface surface);

	static native void touch(float x, float y);

	static native void pause(boolean pause);

	static native void pad(int buttons, int sticks);

	static {
		System.loadLibrary("infinite-world");
	}

	private FrameLayout root;
	private Bottom bottom;
	/**
	 * keys holds bits from key events and axes holds bits from the hat and the analog triggers.
	 * Both are OR'd together for every pad call, so a button held on either source stays set.
	 * sticks packs four bytes of 0..255; 0x80 in each byte is 128, the centered value that axis
	 * produces for 0.
	 */
	private int keys, axes, sticks = 0x80808080;
	/**
	 * Static so it survives activity recreation: once set, play only rebuilds views and picker
	 * results are ignored. Only process exit in onDestroy resets it.
	 */
	private static boolean started;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().getAttributes().layoutInDisplayCutoutMode =
				WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		root = new FrameLayout(this);
		root.setBackgroundColor(0xff000000);
		setContentView(root);
		getSystemService(DisplayManager.class).registerDisplayListener(this, null);
		// A disc.iso in the external files directory takes priority, then the URI saved from the
		// last good pick. The picker appears when neither one opens.
		File disc = new File(getExternalFilesDir(null), "disc.iso");
		String last = getPreferences(MODE_PRIVATE).getString("disc", null);
		if (disc.exists())
			play(PFD_KEEP);
		else if (last == null || !open(Uri.parse(last)))
			ask(null);
	}

	private void ask(String problem) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView message = new TextView(this);
		message.setTextSize(22);
		message.setTextColor(0xffffffff);
		message.setGravity(Gravity.CENTER);
		message.setPadding(40, 0, 40, 40);
		message.setText(problem != null ? problem :
				"Choose your own copy of the game, the .iso\n" +
						(budokai() ? "(Budokai 4)" : "(Infinite World, USA version)"));
		Button choose = new Button(this);
		choose.setText("Choose the .iso");
		choose.setOnClickListener(b ->
				startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).
						setType("*/*"), PICK));
		layout.addView(message);
		layout.addView(choose, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.removeAllViews();
		root.addView(layout);
		choose.requestFocus();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Picks that arrive after the engine has started are dropped, because start runs only once
		// per process.
		if (request == PICK && result == RESULT_OK && data != null && data.getData() != null &&
				!started) {
			Uri file = data.getData();
			// This lets the saved URI open again on later launches. Providers without persistable
			// access throw, and the pick is still used for this run.
			try {
				getContentResolver().takePersistableUriPermission(file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (SecurityException ignored) {
			}
			if (open(file)) {
				getPreferences(MODE_PRIVATE).edit().putString("disc", file.toString()).apply();
			} else {
				ask((budokai() ?
						"This is not Budokai 4." : "This is not the USA version of Infinite World (SLUS-21842).") +
						"\nChoose another .iso");
			}
		}
	}

	/**
	 * Returns true only when the document opens and passes isGame. Every failure, including a
	 * resolver exception, returns false so the caller can show the picker.
	 */
	private boolean open(Uri file) {
		ParcelFileDescriptor pfd = null;
		try {
			pfd = getContentResolver().openFileDescriptor(file, "r");
			if (pfd == null)
				return false;
			if (isGame(pfd))
				play(pfd.detachFd());
			else {
				pfd.close();
				return false;
			}
		} catch (Exception e) {
			try {
				if (pfd != null)
					pfd.close();
			} catch (Exception ignored) {
			}
			return false;
		}
		return true;
	}

	private boolean budokai() {
		return getPackageName().endsWith("budokai4");
	}

	// Reads the ISO 9660 primary volume descriptor (sector 16) and looks for the game's
	// executable name in the first sector of the root directory.
	private boolean isGame(ParcelFileDescriptor pfd) throws Exception {
		byte[] volume = new byte[2048];
		// Bytes 1 and 2 begin the standard "CD001" identifier. A short read means the file is
		// smaller than 17 sectors.
		if (Os.pread(pfd.getFileDescriptor(), volume, 0, volume.length, 16 * 2048) != volume.length ||
				volume[1] != 'C' || volume[2] != 'D')
			return false;
		// Bytes 158 to 161 hold the root directory's first sector in little-endian order. The long
		// cast stops a high top byte from going negative. For example, bytes 20, 0, 0, 0 give
		// sector 20, which is read at offset 40960.
		long lba =
				volume[158] & 0xff | (volume[159] & 0xff) << 8 | (volume[160] & 0xff) << 16 |
						(long) (volume[161] & 0xff) << 24;
		byte[] root = new byte[2048];
		Os.pread(pfd.getFileDescriptor(), root, 0, root.length, lba * 2048L);
		return new String(root, "ISO-8859-1").contains(budokai() ? "SLES_444.44" : "SLUS_218.42");
	}

	/**
	 * play receives this instead of a descriptor when disc.iso is found, so no file is opened here
	 * in that case.
	 */
	private static final int PFD_KEEP = -1;

	private void play(int fd) {
		root.removeAllViews();
		SurfaceView view = new SurfaceView(this);
		// The buffer stays 1920 by 1080 whatever the view size. Every surface change goes to top,
		// and destruction passes null.
		view.getHolder().setFixedSize(1920, 1080);
		view.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder h) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder h, int format, int width,
									   int height) {
				MainActivity.top(h.getSurface());
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder h) {
				MainActivity.top(null);
			}
		});
		root.addView(new Wide(this, view), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		showBottom();
		// When the activity is recreated, the views and secondary display are rebuilt but the
		// running engine is kept.
		if (started)
			return;
		started = true;
		// The pad intent extra is forwarded only in debuggable builds; otherwise null is passed.
		boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		start(getExternalFilesDir(null).getPath(), fd, debug ? getIntent().getStringExtra("pad") : null);
	}

	/**
	 * Wide centers its child at the largest 16:9 size that fits. For a 2400 by 1080 area, vw is
	 * min(2400, 1920) = 1920 and vh is 1080, so the child spans x 240 to 2160.
	 */
	private static class Wide extends FrameLayout {
		Wide(Context c, View v) {
			super(c);
			view = v;
			addView(v);
		}

		private final View view;

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int w = right - left;
			int h = bottom - top;
			int vw = Math.min(w, h * 16 / 9);
			int vh = vw * 9 / 16;
			view.layout((w - vw) / 2, (h - vh) / 2, (w + vw) / 2, (h + vh) / 2);
		}
	}

	private static class Bottom extends Presentation {
		Bottom(Context host, Display d) {
			super(host, d, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		}

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			// Not focusable, so key and controller events still reach the activity's dispatch
			// methods.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			SurfaceView view = new SurfaceView(getContext());
			view.getHolder().setFixedSize(1240, 1080);
			view.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder h) {
				}

				@Override
				public void surfaceChanged(SurfaceHolder h, int format, int width,
										   int height) {
					MainActivity.bottom(h.getSurface());
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder h) {
					MainActivity.bottom(null);
				}
			});
			view.setOnTouchListener((v, e) -> {
				// Only the initial touch is sent, as fractions of the view size, so the 1240 by
				// 1080 buffer size does not change the coordinates. Moves and releases are
				// consumed and ignored.
				if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
					MainActivity.touch(e.getX() / v.getWidth(), e.getY() / v.getHeight());
				return true;
			});
			setContentView(view);
			MainActivity.hide(getWindow().getDecorView());
		}
	}

	private void showBottom() {
		Display d = null;
		DisplayManager dm = getSystemService(DisplayManager.class);
		// Picks the first display that is not the activity's default display; any further displays
		// are unused.
		for (Display s : dm.getDisplays())
			if (s.getDisplayId() != getWindowManager().getDefaultDisplay().getDisplayId() && d == null)
				d = s;
		// The current presentation is dropped when no secondary display remains or the chosen one
		// has changed.
		if (bottom != null && (d == null || bottom.getDisplay().getDisplayId() != d.getDisplayId())) {
			bottom.dismiss();
			bottom = null;
		}
		if (d != null && bottom == null) {
			bottom = new Bottom(this, d);
			try {
				bottom.show();
			} catch (WindowManager.InvalidDisplayException ignored) {
				bottom = null;
			}
		}
	}

	static void hide(View v) {
		v.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	public void onDisplayAdded(int id) {
		// Before start only the picker is showing, so display changes are ignored until then.
		if (started)
			showBottom();
	}

	@Override
	public void onDisplayChanged(int id) {
	}

	@Override
	public void onDisplayRemoved(int id) {
		if (started)
			showBottom();
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		if (focus)
			hide(getWindow().getDecorView());
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (started) {
			showBottom();
			pause(false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (bottom != null) {
			bottom.dismiss();
			bottom = null;
		}
		// Clears held bits and sends a released, centered pad before pausing, so no button stays
		// stuck while the activity is stopped.
		keys = axes = 0;
		if (started) {
			pad(0, 0x80808080);
			pause(true);
		}
	}

	@Override
	protected void onDestroy() {
		getSystemService(DisplayManager.class).unregisterDisplayListener(this);
		super.onDestroy();
		// Exiting resets the static started flag and the native engine together.
		if (started)
			System.exit(0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		int key = bit(e.getKeyCode());
		if (started && key != 0) {
			// A down event sets the key's bit and any other action clears it; a repeated down just
			// sets it again.
			keys = e.getAction() == KeyEvent.ACTION_DOWN ? keys | key : keys & ~key;
			pad(keys | axes, sticks);
			return true;
		}
		// Read as (started && BACK) || super. While the engine runs, Back is consumed so it does
		// not finish the activity; before that, it and unmapped keys take the default path.
		return started && e.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(e);
	}

	/**
	 * Maps controller keys to single bits of the pad mask. Unmapped keys return 0 and are not
	 * consumed. The d-pad values match the hat bits and L2/R2 match the trigger bits in
	 * dispatchGenericMotionEvent.
	 */
	private static int bit(int key) {
		switch (key) {
			case KeyEvent.KEYCODE_DPAD_UP: {
				return 4096;
			}
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				return 16384;
			}
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				return 32768;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				return 8192;
			}
			case KeyEvent.KEYCODE_BUTTON_L1: {
				return 4;
			}
			case KeyEvent.KEYCODE_BUTTON_R1: {
				return 8;
			}
			case KeyEvent.KEYCODE_BUTTON_L2: {
				return 1;
			}
			case KeyEvent.KEYCODE_BUTTON_R2: {
				return 2;
			}
			case KeyEvent.KEYCODE_BUTTON_START: {
				return 2048;
			}
			case KeyEvent.KEYCODE_BUTTON_SELECT: {
				return 256;
			}
			case KeyEvent.KEYCODE_BUTTON_X: {
				return 128;
			}
			case KeyEvent.KEYCODE_BUTTON_B: {
				return 32;
			}
			case KeyEvent.KEYCODE_BUTTON_A: {
				return 64;
			}
			case KeyEvent.KEYCODE_BUTTON_Y: {
				return 16;
			}
		}
		return 0;
	}

	private static int axis(MotionEvent e, int axis) {
		// Maps -1..1 to 0..255: -1 gives 0, 0 gives 128, and 1 gives 256, which is clamped to 255.
		return Math.max(0, Math.min(255, Math.round(128 * e.getAxisValue(axis) + 128)));
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent e) {
		if (started && (e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
			float hat_x = e.getAxisValue(MotionEvent.AXIS_HAT_X);
			float hat_y = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
			// Rebuilt from scratch on each event. Hat deflection past one half sets the d-pad
			// bits: 1 << 15 is 32768 (left), 1 << 13 is 8192 (right), 1 << 14 is 16384 (down) and
			// 1 << 12 is 4096 (up).
			axes = (hat_x < -0.5f ? 1 << 15 : 0) | (hat_x > 0.5f ? 1 << 13 : 0) |
					(hat_y > 0.5f ? 1 << 14 : 0) | (hat_y < -0.5f ? 1 << 12 : 0);
			// Either trigger axis style counts. Past 0.3 it sets the same bit as R2 (2) here or L2
			// (1) below.
			if (Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),
					e.getAxisValue(MotionEvent.AXIS_GAS)) > 0.3f)
				axes |= 2;
			if (Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),
					e.getAxisValue(MotionEvent.AXIS_BRAKE)) > 0.3f)
				axes |= 1;
			// Z and RZ fill the low two bytes, and X and Y fill the high two.
			sticks =
					axis(e, MotionEvent.AXIS_Z) | axis(e, MotionEvent.AXIS_RZ) << 8 |
							axis(e, MotionEvent.AXIS_X) << 16 | axis(e, MotionEvent.AXIS_Y) << 24;
			pad(keys | axes, sticks);
			return true;
		}
		return super.dispatchGenericMotionEvent(e);
	}
}
