package com.dalvebex.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvebex.cfg_dual_op.MappingJogActivity;
import com.dalvebex.usw_movi_v2_android.ConfigActivity;
import com.dalvebex.usw_movi_v2_android.MainActivity;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.Gimbal;
import standin.Start;

/**
 * Each kind of settings control, used from the running app against the device stand-in. Stand-in
 * offsets (notes/protocol.md): 0x20 os 3 Range (2 bytes), os 8 Override Range; 0x21 os 17 Heading
 * Assist; 0x15 os 1 RC cmd Pan, os 7 Map Remote Pan; 0x14 os 7 Motor Check; 0x11 os 15 Target
 * Enable. The helpers are shared with the settings screens' tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	private Gimbal gimbal;
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		gimbal = new Gimbal();
		gimbal.listen("127.0.0.1", Gimbal.LINK_PORT);
		Start.joinWifi("Freefly-Standin");
	}

	@After
	public void tearDown() throws InterruptedException {
		close(screens);
		S.finish();
		gimbal.close();
	}

	@Test
	public void knobDragsAndStepsOnItsBigScreenAndTheSelectCycles() throws Exception {
		Activity majestic = open(logOn(screens), "MAJESTIC", screens);
		View knob = control(majestic, MiniKnobCTRL.class, "Range");
		until(() -> drawn(knob).contains("|0|"), 5000);

		tap(knob);
		Activity big = start(majestic, BigKnobActivity.class, screens);
		assertEquals("RANGE", ((TextView) big.findViewById(R.id.bn_title_text)).getText().toString());
		View dial = big.findViewById(R.id.bn_Knob);
		drag(dial, 200, 290); // a quarter turn of the 270 degree dial: a third of 0..1000 m
		until(() -> gimbal.get(0x20, 3, 2, false) > 300, 5000);
		int dragged = gimbal.get(0x20, 3, 2, false);
		assertEquals(333, dragged, 6);
		idle(200);
		button(big, "+").performClick();
		until(() -> gimbal.get(0x20, 3, 2, false) == dragged + 1, 5000);
		button(big, "-").performClick();
		button(big, "-").performClick();
		until(() -> gimbal.get(0x20, 3, 2, false) == dragged - 1, 5000);
		String shown = "|" + (dragged - 1) + "|";
		until(() -> drawn(knob).contains(shown) && drawn(dial).contains(shown + "m|"), 5000);

		View select = control(majestic, MiniSelectCTRL.class, "Override Range");
		until(() -> drawn(select).contains("|OFF|"), 5000);
		tap(select);
		until(() -> gimbal.get(0x20, 8, 1, false) == 1 && drawn(select).contains("|ON|"), 5000);
		tap(select); // past the last option it wraps to the first
		until(() -> gimbal.get(0x20, 8, 1, false) == 0 && drawn(select).contains("|OFF|"), 5000);
	}

	@Test
	public void wideSelectPicksFromItsListAndTheButtonReachesItsHandler() throws Exception {
		gimbal.set(0x11, 15, 1, 1); // target mode on, so the page's controls are enabled
		Activity target = open(logOn(screens), "TARGET", screens);
		View wide = control(target, WideSelectCTRL.class, "Heading Assist");
		until(() -> drawn(wide).contains("|OFF|"), 5000);

		tap(wide);
		Activity list = start(target, BigListActivity.class, screens);
		ListView options = (ListView) list.findViewById(R.id.bl_selections);
		assertEquals(1, options.getCheckedItemPosition());
		shadowOf(options).performItemClick(3);
		until(() -> gimbal.get(0x21, 17, 1, false) == 2 && options.getCheckedItemPosition() == 3, 5000);
		until(() -> drawn(wide).contains("|GPS|"), 5000);

		gimbal.set(0x13, 1, 2, 450); // the gimbal points at yaw 45
		View button = control(target, MiniButtonCTRL.class, "Target Here");
		until(button::isEnabled, 5000);
		tap(button);
		until(() -> gimbal.behaviour.target != null, 5000);
		assertEquals(45, gimbal.behaviour.target[0], 0);
		assertEquals("Setting Target", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void jogMapsAChannelOnItsBigScreenAndTheMotorCheckToggles() throws Exception {
		MainActivity main = logOn(screens);
		Activity dualOp = open(main, "DUAL OPERATOR", screens);
		View jog = control(dualOp, MiniJogCTRL.class, "Map Remote Pan");
		until(() -> drawn(jog).contains("|0|"), 5000);

		tap(jog);
		Activity big = start(dualOp, MappingJogActivity.class, screens);
		View ctrl = big.findViewById(R.id.bj_map_jog_ctrl);
		until(() -> drawn(ctrl).equals("|0|1500|"), 5000); // the channel, and the remote's command
		// Each press acts on the value the screen shows, as a user waits for it
		jog(big, "+", 1);
		jog(big, "+", 2);
		jog(big, "INVERT", -2);
		jog(big, "-", -3);
		gimbal.set(0x15, 1, 2, 1720); // the remote's pan stick moves
		until(() -> drawn(ctrl).equals("|-3|1720|"), 5000);
		until(() -> drawn(jog).contains("|-3|"), 5000);

		Activity tuning = open(main, "TUNING", screens);
		button(tuning, "ADVANCED").performClick();
		idle(300);
		View check = control(tuning, MiniMotorChkCTRL.class, "Motor Check");
		assertEquals("|MOTOR|CHECK|OFF|", drawn(check));
		tap(check);
		until(() -> gimbal.get(0x14, 7, 1, false) == 9 && drawn(check).contains("|ON|"), 5000);
		tap(check);
		until(() -> gimbal.get(0x14, 7, 1, false) == 0 && drawn(check).contains("|OFF|"), 5000);
	}

	private void jog(Activity big, String press, int channel) throws InterruptedException {
		button(big, press).performClick();
		View ctrl = big.findViewById(R.id.bj_map_jog_ctrl);
		until(() -> gimbal.get(0x15, 7, 1, true) == channel && drawn(ctrl).startsWith("|" + channel + "|"), 5000);
	}

	// ---- as a user would (shared with the settings screens' tests) ----

	/** The home screen, logged on to the stand-in over Wi-Fi, with the values read at logon. */
	public static MainActivity logOn(List<ActivityController<?>> screens) throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		screens.add(main);
		assertTrue(Start.waitForConnectText(main.get(), S.getString(R.string.dp_connected), 20000));
		idle(500);
		return main.get();
	}

	/** Home's CONFIGURE, then the settings menu's button with this text; the screen it opens. */
	public static Activity open(MainActivity main, String menuButton, List<ActivityController<?>> screens) throws Exception {
		button(main, "CONFIGURE").performClick();
		Intent menu = shadowOf(main).getNextStartedActivity();
		assertEquals(ConfigActivity.class.getName(), menu.getComponent().getClassName());
		ActivityController<ConfigActivity> config = Robolectric.buildActivity(ConfigActivity.class, menu).setup();
		screens.add(config);
		button(config.get(), menuButton).performClick();
		return start(config.get(), null, screens);
	}

	/** Builds and shows the activity the screen started last (checked against cls unless null). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Activity from, Class<T> cls, List<ActivityController<?>> screens) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		Class<? extends Activity> c = cls != null ? cls
				: (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (cls != null) {
			assertEquals(cls.getName(), intent.getComponent().getClassName());
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
		screens.add(controller);
		// The host's part: the phone shows the window (Robolectric leaves it hidden, so views would
		// never hear onWindowVisibilityChanged(VISIBLE)).
		controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		idle(300);
		return (T) controller.get();
	}

	/** Pauses and ends the screens, newest first, and waits out the app's own delayed finish. */
	public static void close(List<ActivityController<?>> screens) throws InterruptedException {
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<?> c = screens.get(i);
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		if (!screens.isEmpty()) {
			Thread.sleep(1600);
		}
		screens.clear();
	}

	public static TextView button(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
		assertNotNull("no button " + text, v);
		return (TextView) v;
	}

	/** The control of this class tagged with this parameter name. */
	public static <T extends View> T control(Activity a, Class<T> cls, String key) {
		View v = find(a.getWindow().getDecorView(), x -> cls.isInstance(x) && key.equals(x.getTag()));
		assertNotNull("no control " + key, v);
		return cls.cast(v);
	}

	public static View find(View v, Predicate<View> p) {
		if (p.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** A finger down and up on the view. */
	public static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		touch(v, MotionEvent.ACTION_UP, 10, 10);
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Drags a finger round the dial's centre from one screen angle to another (clockwise). */
	private static void drag(View dial, int fromDeg, int toDeg) {
		float c = dial.getMeasuredWidth() / 2f, r = c * 0.6f;
		for (int d = fromDeg; d <= toDeg; d += 5) {
			int action = d == fromDeg ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			touch(dial, action, c + r * (float) Math.cos(Math.toRadians(d)), c + r * (float) Math.sin(Math.toRadians(d)));
		}
		touch(dial, MotionEvent.ACTION_UP, c + r * (float) Math.cos(Math.toRadians(toDeg)), c + r * (float) Math.sin(Math.toRadians(toDeg)));
	}

	/** The texts the view draws, each between bars: "|TITLE|VALUE|". */
	public static String drawn(View v) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		ShadowCanvas c = shadowOf(canvas);
		StringBuilder b = new StringBuilder("|");
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			b.append(c.getDrawnTextEvent(i).text).append('|');
		}
		return b.toString();
	}

	public static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	public static void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(20);
		}
	}
}
