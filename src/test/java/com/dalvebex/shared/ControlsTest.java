package com.dalvebex.shared;

import static com.dalvebex.Host.button;
import static com.dalvebex.Host.control;
import static com.dalvebex.Host.drawn;
import static com.dalvebex.Host.endTest;
import static com.dalvebex.Host.hideAndShow;
import static com.dalvebex.Host.idle;
import static com.dalvebex.Host.listenOnWifi;
import static com.dalvebex.Host.logOn;
import static com.dalvebex.Host.open;
import static com.dalvebex.Host.start;
import static com.dalvebex.Host.tap;
import static com.dalvebex.Host.touch;
import static com.dalvebex.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvebex.cfg_dual_op.MappingJogActivity;
import com.dalvebex.usw_movi_v2_android.MainActivity;
import com.dalvebex.usw_movi_v2_android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import standin.Gimbal;

/**
 * Each kind of settings control, used from the running app against the device stand-in. Stand-in
 * offsets (Globals; the protocol is in Comms' class comment): 0x20 os 3 Range (2 bytes), os 8 Override Range; 0x21 os 17 Heading
 * Assist; 0x15 os 1 RC cmd Pan, os 7 Map Remote Pan; 0x14 os 7 Motor Check; 0x21 os 27 Target
 * Enable.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	private Gimbal gimbal;

	@Before
	public void setUp() throws Exception {
		gimbal = listenOnWifi(new Gimbal());
	}

	@After
	public void tearDown() throws InterruptedException {
		endTest(gimbal);
	}

	@Test
	public void knobDragsAndStepsOnItsBigScreenAndTheSelectCycles() throws Exception {
		Activity majestic = open(logOn(), "MAJESTIC");
		View knob = control(majestic, MiniKnobCTRL.class, "Range");
		waitFor(() -> drawn(knob).contains("|0|"), 5000);

		tap(knob);
		Activity big = start(majestic, BigKnobActivity.class);
		assertEquals("RANGE", ((TextView) big.findViewById(R.id.bn_title_text)).getText().toString());
		View dial = big.findViewById(R.id.bn_Knob);
		drag(dial, 200, 290); // a quarter turn of the 270 degree dial: a third of 0..1000 m
		waitFor(() -> gimbal.get(0x20, 3, 2, false) > 300, 5000);
		int dragged = gimbal.get(0x20, 3, 2, false);
		assertEquals(333, dragged, 6);
		idle(200);
		button(big, "+").performClick();
		waitFor(() -> gimbal.get(0x20, 3, 2, false) == dragged + 1, 5000);
		button(big, "-").performClick();
		button(big, "-").performClick();
		waitFor(() -> gimbal.get(0x20, 3, 2, false) == dragged - 1, 5000);
		String shown = "|" + (dragged - 1) + "|";
		waitFor(() -> drawn(knob).contains(shown) && drawn(dial).contains(shown + "m|"), 5000);

		View select = control(majestic, MiniSelectCTRL.class, "Override Range");
		waitFor(() -> drawn(select).contains("|OFF|"), 5000);
		// Hidden and shown again, the window's controls keep one receiver each
		int registered = receivers("Override Range");
		hideAndShow(majestic);
		assertEquals(registered, receivers("Override Range"));
		tap(select);
		waitFor(() -> gimbal.get(0x20, 8, 1, false) == 1 && drawn(select).contains("|ON|"), 5000);
		tap(select); // past the last option it wraps to the first
		waitFor(() -> gimbal.get(0x20, 8, 1, false) == 0 && drawn(select).contains("|OFF|"), 5000);
	}

	@Test
	public void wideSelectPicksFromItsListAndTheButtonReachesItsHandler() throws Exception {
		gimbal.set(0x21, 27, 1, 1); // target mode on, so the page's controls are enabled
		Activity target = open(logOn(), "TARGET");
		View wide = control(target, WideSelectCTRL.class, "Heading Assist");
		waitFor(() -> drawn(wide).contains("|OFF|"), 5000);

		tap(wide);
		Activity list = start(target, BigListActivity.class);
		ListView options = (ListView) list.findViewById(R.id.bl_selections);
		assertEquals(1, options.getCheckedItemPosition());
		shadowOf(options).performItemClick(3);
		waitFor(() -> gimbal.get(0x21, 17, 1, false) == 2 && options.getCheckedItemPosition() == 3, 5000);
		waitFor(() -> drawn(wide).contains("|GPS|"), 5000);

		gimbal.set(0x13, 1, 2, 450); // the gimbal points at yaw 45
		View button = control(target, MiniButtonCTRL.class, "Target Here");
		waitFor(button::isEnabled, 5000);
		tap(button);
		waitFor(() -> gimbal.behaviour.target != null, 5000);
		assertEquals(45, gimbal.behaviour.target[0], 0);
		assertEquals("Setting Target", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void jogMapsAChannelOnItsBigScreenAndTheMotorCheckToggles() throws Exception {
		MainActivity main = logOn();
		Activity dualOp = open(main, "DUAL OPERATOR");
		View jog = control(dualOp, MiniJogCTRL.class, "Map Remote Pan");
		waitFor(() -> drawn(jog).contains("|0|"), 5000);

		tap(jog);
		Activity big = start(dualOp, MappingJogActivity.class);
		View ctrl = big.findViewById(R.id.bj_map_jog_ctrl);
		waitFor(() -> drawn(ctrl).equals("|0|1500|"), 5000); // the channel, and the remote's command
		// Each press acts on the value the screen shows, as a user waits for it
		jog(big, "+", 1);
		jog(big, "+", 2);
		jog(big, "INVERT", -2);
		jog(big, "-", -3);
		gimbal.set(0x15, 1, 2, 1720); // the remote's pan stick moves
		waitFor(() -> drawn(ctrl).equals("|-3|1720|"), 5000);
		waitFor(() -> drawn(jog).contains("|-3|"), 5000);

		gimbal.set(0x14, 7, 1, 9); // the motor check was left running
		Activity tuning = open(main, "TUNING");
		button(tuning, "ADVANCED").performClick();
		idle(300);
		View check = control(tuning, MiniMotorChkCTRL.class, "Motor Check");
		assertEquals("|MOTOR|CHECK|OFF|", drawn(check));
		waitFor(() -> gimbal.get(0x14, 7, 1, false) == 0, 5000);
		tap(check);
		waitFor(() -> gimbal.get(0x14, 7, 1, false) == 9 && drawn(check).contains("|ON|"), 5000);
		tap(check);
		waitFor(() -> gimbal.get(0x14, 7, 1, false) == 0 && drawn(check).contains("|OFF|"), 5000);
	}

	private void jog(Activity big, String press, int channel) throws InterruptedException {
		button(big, press).performClick();
		View ctrl = big.findViewById(R.id.bj_map_jog_ctrl);
		waitFor(() -> gimbal.get(0x15, 7, 1, true) == channel && drawn(ctrl).startsWith("|" + channel + "|"), 5000);
	}

	private static int receivers(String key) {
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(key)).size();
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
}
