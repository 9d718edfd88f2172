package com.dalvebex.cfg_timelapse;

import static com.dalvebex.Host.button;
import static com.dalvebex.Host.drawOnCanvas;
import static com.dalvebex.Host.endTest;
import static com.dalvebex.Host.find;
import static com.dalvebex.Host.hideAndShow;
import static com.dalvebex.Host.idle;
import static com.dalvebex.Host.liveThreads;
import static com.dalvebex.Host.listenOnWifi;
import static com.dalvebex.Host.logOnOverWifi;
import static com.dalvebex.Host.show;
import static com.dalvebex.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvebex.Host;
import com.dalvebex.shared.BigKnobActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Gimbal;

/**
 * The timelapse screen and the home screen's mode dialogs, driven against the device stand-in.
 * Stand-in offsets as in Globals (the protocol is in Comms' class comment): 0x11 os 13 progress,
 * 14 Shooting Mode, 19 running; 0x13 os 1 yaw (x10), 5 revolutions, 10 aim pan; 0x21 os 17 Heading
 * Assist, os 27 Target Enable.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelapseTest {
	private Gimbal gimbal;
	private ActivityController<MainActivity> main;
	private ActivityController<TlActivity> tl;

	@Before
	public void setUp() throws Exception {
		gimbal = listenOnWifi(new Gimbal());
	}

	@After
	public void tearDown() throws InterruptedException {
		endTest(gimbal);
	}

	@Test
	public void keyframesAddedFromJoystickPositionsShowThenAPathWhereLongPressesInsertAndDelete() throws Exception {
		openTimelapse();
		assertTrue(pathText().startsWith("'Add' 2 or more"));
		double[] pans = new double[3];
		for (int k = 0; k < 3; k++) {
			joystick(170, 85, 400);
			pans[k] = pan();
			view(R.id.tl_setButton).performClick();
		}
		assertTrue(pans[0] > 5 && pans[1] > pans[0] + 5 && pans[2] > pans[1] + 5);
		assertEquals("3 Keyframes\n", pathText());

		view(R.id.tl_doneButton).performClick();
		assertTrue(drawnPath().hasDrawnPath());
		assertEquals(3, drawnKeyframes());
		assertEquals("SET", ((TextView) view(R.id.tl_setButton)).getText().toString());

		// A tap on the first keyframe moves the gimbal back there.
		touch(path(), MotionEvent.ACTION_DOWN, 2);
		touch(path(), MotionEvent.ACTION_UP, 2);
		waitFor(() -> Math.abs(pan() - pans[0]) < 0.2, 5000);

		// A long press between the first two inserts a keyframe halfway, and the gimbal goes there.
		float x = (path().getMeasuredWidth() - 1) / 4f;
		longPress(x);
		assertEquals(4, drawnKeyframes());
		waitFor(() -> Math.abs(pan() - (pans[0] + pans[1]) / 2) < 0.2, 5000);

		// A long press on that inner keyframe deletes it, also when the finger never moves.
		longPress(x);
		assertEquals(3, drawnKeyframes());
		longPress(x);
		assertEquals(4, drawnKeyframes());
		longPress(x, false);
		assertEquals(3, drawnKeyframes());
	}

	@Test
	public void joystickAimsTheGimbalWhileTouchedAndStopsOnReleaseOrCancel() throws Exception {
		openTimelapse();
		View joy = find(tl.get().getWindow().getDecorView(), TlJoystickCTRL.class);
		touch(joy, MotionEvent.ACTION_DOWN, 85);
		touch(joy, MotionEvent.ACTION_MOVE, 127.5f); // halfway to the edge
		waitFor(() -> gimbal.get(0x13, 10, 2, false) == 1750 && pan() > 5, 5000);
		touch(joy, MotionEvent.ACTION_UP, 127.5f);
		waitFor(() -> gimbal.get(0x13, 10, 2, false) == 1500, 5000);
		double held = pan();
		idle(300);
		assertEquals(held, pan(), 0);

		idle(400); // the nub eases back
		touch(joy, MotionEvent.ACTION_DOWN, 85);
		touch(joy, MotionEvent.ACTION_MOVE, 170);
		waitFor(() -> gimbal.get(0x13, 10, 2, false) == 2000, 5000);
		touch(joy, MotionEvent.ACTION_CANCEL, 170);
		waitFor(() -> gimbal.get(0x13, 10, 2, false) == 1500, 5000);
	}

	@Test
	public void theWindowHiddenAndShownAgainKeepsOnePathRedrawThread() throws Exception {
		openTimelapse();
		long running = redrawThreads();
		hideAndShow(tl.get());
		assertEquals(running, redrawThreads());
	}

	@Test
	public void clipLengthKnobChangesPhotosAndDurationAndAllSurvivesReopening() throws Exception {
		gimbal.set(0x21, 17, 1, 2); // Heading Assist as the user had it
		openTimelapse();
		view(R.id.tl_setButton).performClick();
		view(R.id.tl_setButton).performClick();
		button(tl.get(), "SETUP").performClick();
		idle(200);
		assertEquals("300 10:00", setupFigures());

		View mini = view(R.id.tls_target_clip_length_mini_knob);
		touch(mini, MotionEvent.ACTION_DOWN, 10);
		touch(mini, MotionEvent.ACTION_UP, 10);
		Intent i = shadowOf(tl.get()).getNextStartedActivity();
		ActivityController<BigKnobActivity> knob = show(Robolectric.buildActivity(BigKnobActivity.class, i));
		button(knob.get(), "+").performClick();
		knob.pause().stop().destroy();
		tl.pause().resume();
		idle(200);
		assertEquals("330 11:00", setupFigures());

		// Leaving restores Heading Assist (changed meanwhile) and Shooting Mode 0.
		gimbal.set(0x21, 17, 1, 0);
		gimbal.set(0x11, 14, 1, 1);
		idle(300);
		tl.get().onBackPressed();
		waitFor(() -> gimbal.get(0x21, 17, 1, false) == 2 && gimbal.get(0x11, 14, 1, false) == 0, 5000);
		tl.pause().stop().destroy();
		tl = null;

		openTimelapse();
		assertEquals(2, drawnKeyframes());
		button(tl.get(), "SETUP").performClick();
		idle(200);
		assertEquals("330 11:00", setupFigures());
	}

	@Test
	public void startRunsThePathOnTheGimbalAndBackIsRefusedUntilItEnds() throws Exception {
		openTimelapse();
		addKeyframesAt0And90();
		view(R.id.tl_start).performClick();
		waitFor(() -> startButton().equals("STOP"), 5000);
		waitFor(() -> pan() > 10 && pan() < 80, 5000);

		tl.get().onBackPressed();
		assertEquals("Timelapse is running!", ShadowToast.getTextOfLatestToast());
		assertFalse(tl.get().isFinishing());

		waitFor(() -> startButton().equals("START"), 15000);
		assertEquals(100, gimbal.get(0x11, 13, 1, false));
		assertEquals(90, pan(), 0.1);
	}

	@Test
	public void reconnectingInTimelapseAndTargetModeShowsTheHomeScreenDialogs() throws Exception {
		logOn();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// The gimbal goes away and comes back in timelapse mode with target enabled.
		gimbal.close();
		gimbal = new Gimbal();
		gimbal.set(0x11, 14, 1, 1);
		gimbal.set(0x21, 27, 1, 1);
		gimbal.listen("127.0.0.1", Gimbal.LINK_PORT);
		waitFor(() -> ShadowDialog.getShownDialogs().size() >= 2, 20000);

		shadowOf(main.get()).clearNextStartedActivities(); // the storage permission request
		dialog("MoVI is in Timelapse mode.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(TlActivity.class.getName(), open.getComponent().getClassName());
		dialog("MoVI is in Target mode.").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> gimbal.get(0x21, 27, 1, false) == 0, 5000);
		assertEquals(1, gimbal.get(0x11, 14, 1, false));

		// Opened from here (no Heading Assist stored), leaving still ends timelapse mode.
		tl = show(Robolectric.buildActivity(TlActivity.class, open));
		tl.get().onBackPressed();
		waitFor(() -> gimbal.get(0x11, 14, 1, false) == 0, 5000);
	}

	@Test
	public void quickStartStopsAddingAtEightAndResetClearsAndMovesHome() throws Exception {
		openTimelapse();
		for (int k = 0; k < 8; k++) {
			view(R.id.tl_setButton).performClick();
		}
		assertEquals("8 Keyframes\n", pathText());
		assertEquals(View.GONE, view(R.id.tl_setButton).getVisibility());

		gimbal.set(0x13, 1, 2, 500); // moved by hand to yaw 50
		view(R.id.tl_resetButton).performClick();
		assertTrue(pathText().startsWith("'Add' 2 or more"));
		assertEquals(View.VISIBLE, view(R.id.tl_setButton).getVisibility());
		assertEquals(View.GONE, view(R.id.tl_doneButton).getVisibility());
		waitFor(() -> pan() == 0, 5000);
	}

	@Test
	public void previewRunsAndTheStartButtonStopsItByLeavingTimelapseMode() throws Exception {
		openTimelapse();
		addKeyframesAt0And90();
		view(R.id.tl_preview).performClick();
		waitFor(() -> startButton().equals("STOP"), 5000);
		assertEquals(View.GONE, view(R.id.tl_preview).getVisibility());
		assertEquals(1, gimbal.get(0x22, 14, 1, false));

		view(R.id.tl_start).performClick();
		waitFor(() -> startButton().equals("START"), 5000);
		assertEquals(0, gimbal.get(0x11, 14, 1, false));
		assertEquals(0, gimbal.get(0x11, 19, 1, false));
	}

	// ---- as a user would ----

	private void logOn() throws Exception {
		main = logOnOverWifi(20000);
		idle(500); // the values read at logon arrive
	}

	/** Home screen, logged on, then Config and its TIMELAPSE button. */
	private void openTimelapse() throws Exception {
		if (main == null) {
			logOn();
		}
		Activity config = show(Robolectric.buildActivity(ConfigActivity.class)).get();
		button(config, "TIMELAPSE").performClick();
		tl = show(Robolectric.buildActivity(TlActivity.class, shadowOf(config).getNextStartedActivity()));
	}

	private void addKeyframesAt0And90() throws Exception {
		view(R.id.tl_setButton).performClick();
		gimbal.set(0x13, 1, 2, 900); // moved by hand to yaw 90
		waitFor(() -> S.globals().getParameter("Yaw").getValue() == 90, 5000);
		view(R.id.tl_setButton).performClick();
	}

	/** Drags the joystick from its centre to (x, y), holds, lifts, and waits for the gimbal to settle. */
	private void joystick(float x, float y, int holdMs) throws Exception {
		View joy = find(tl.get().getWindow().getDecorView(), TlJoystickCTRL.class);
		touch(joy, MotionEvent.ACTION_DOWN, 85);
		for (long end = System.currentTimeMillis() + holdMs; System.currentTimeMillis() < end; idle(50)) {
			joy.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		touch(joy, MotionEvent.ACTION_UP, x);
		waitFor(() -> gimbal.get(0x13, 10, 2, false) == 1500, 5000);
		idle(200);
		waitFor(() -> S.globals().getParameter("Yaw").getValue() == pan(), 5000);
	}

	private void longPress(float x) {
		longPress(x, true);
	}

	/**
	 * A finger down and held on the path for a second, with a still move or none. Down and the
	 * move go together: Robolectric's clock moves on with every redraw, so the long press could
	 * fire between them.
	 */
	private void longPress(float x, boolean move) {
		long t = SystemClock.uptimeMillis();
		float y = path().getMeasuredHeight() / 2f;
		path().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (move) {
			path().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		idle(0);
		touch(path(), MotionEvent.ACTION_UP, x);
	}

	private static void touch(View v, int action, float x) {
		Host.touch(v, action, x, v.getMeasuredHeight() / 2f);
	}

	// ---- what the screens show and the stand-in holds ----

	private View view(int id) {
		return tl.get().findViewById(id);
	}

	private View path() {
		return view(R.id.tl_path_ctrl);
	}

	private ShadowCanvas drawnPath() {
		return drawOnCanvas(path(), 600, 600);
	}

	private String pathText() {
		ShadowCanvas c = drawnPath();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			b.append(c.getDrawnTextEvent(i).text).append('\n');
		}
		return b.toString();
	}

	/** Each keyframe is two ringed dots (four circles); two more mark the gimbal's position. */
	private int drawnKeyframes() {
		return (drawnPath().getCirclePaintHistoryCount() - 2) / 4;
	}

	private String setupFigures() {
		return ((TextView) view(R.id.tls_value1)).getText() + " " + ((TextView) view(R.id.tls_value2)).getText();
	}

	private String startButton() {
		return ((TextView) view(R.id.tl_start)).getText().toString();
	}

	private static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (title.equals(shadowOf((AlertDialog) d).getTitle().toString())) {
				return (AlertDialog) d;
			}
		}
		throw new AssertionError("no dialog " + title);
	}

	private static long redrawThreads() {
		return liveThreads(TlPathCTRL.class.getName() + "$UpdateThread");
	}

	/** The stand-in's pan total: revolutions * 360 + yaw. */
	private double pan() {
		return gimbal.get(0x13, 5, 1, true) * 360 + gimbal.get(0x13, 1, 2, true) / 10.0;
	}
}
