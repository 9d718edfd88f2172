/*
 * Drives the monitor screen as a user would, against a Gimbal on Wi-Fi. Each test logs on, taps
 * the home screen's indicators and builds the monitor from the intent that tap starts, then checks
 * the status, chart, full-screen chart and terminal tabs. Values change through gimbal.set and
 * arrive asynchronously, so they are awaited with waitFor. Drawing is read back through
 * Robolectric's ShadowCanvas: indicatorText joins the drawn strings with '|', and newestPointDivs
 * turns drawn line positions into chart divisions. assertPageOnScreen follows each tab change to
 * check that the page slid fully into view.
 */
package com.dalvebex.monitor;

import static com.dalvebex.Host.drawOnCanvas;
import static com.dalvebex.Host.endTest;
import static com.dalvebex.Host.idle;
import static com.dalvebex.Host.listenOnWifi;
import static com.dalvebex.Host.logOnOverWifi;
import static com.dalvebex.Host.show;
import static com.dalvebex.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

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

import standin.Gimbal;

/**
 * The monitor screen driven as a user would, with the device stand-in on the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
	private Gimbal gimbal;
	/**
	 * Kept so openMonitor can tap and stop the home screen, and so the status test can restart it
	 * to read its warnings.
	 */
	private ActivityController<MainActivity> home;

	@Before
	public void logOn() throws Exception {
		gimbal = listenOnWifi(new Gimbal());
		home = logOnOverWifi(20000);
	}

	@After
	public void tearDown() throws InterruptedException {
		endTest(gimbal);
	}

	/** Taps the home screen's indicators and opens the monitor screen that starts. */
	private Activity openMonitor() {
		home.get().findViewById(R.id.ma_indicators).performClick();
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		// The home screen is paused and stopped after the intent is read, as happens when the
		// monitor covers it; the status test's restart() starts from that stopped state.
		home.pause().stop();
		Activity monitor = show(Robolectric.buildActivity(MonitorActivity.class, intent)).get();
		assertPageOnScreen(monitor);
		return monitor;
	}

	/** Lets a tab's slide run out, then checks that the page the tab shows ends on the screen. */
	private static void assertPageOnScreen(Activity monitor) {
		// Lets 500 ms of looper time pass for the slide. A translation of 0 and a left edge inside
		// the window's width mean the page is not partly off screen.
		idle(500);
		View page = monitor.getFragmentManager().findFragmentById(R.id.tabs_fragHolder).getView();
		int[] at = new int[2];
		page.getLocationInWindow(at);
		assertEquals(0, page.getTranslationX(), 0);
		assertTrue("page at x " + at[0], at[0] >= 0 && at[0] < monitor.getWindow().getDecorView().getWidth());
	}

	/** The row of the status tab whose title reads title. */
	private static View statusRow(Activity monitor, String title) {
		LinearLayout list = monitor.findViewById(R.id.ms_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.ms_title)).getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		// No row with that title gives null, and statusValue passes that null on.
		return null;
	}

	private static String statusValue(Activity monitor, String title) {
		View row = statusRow(monitor, title);
		return row == null ? null : ((TextView) row.findViewById(R.id.ms_value)).getText().toString();
	}

	/** What a view draws, as the canvas recorded it. */
	private static ShadowCanvas draw(View view) {
		// Width and height are clamped to at least 1, so a view not yet laid out still gets a
		// canvas to draw on.
		return drawOnCanvas(view, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
	}

	/** The lines of text a chart indicator draws: value with units, label, scale. */
	private static String indicatorText(Activity monitor, int id) {
		ShadowCanvas c = draw(monitor.findViewById(id));
		// Each drawn string is followed by '|', giving for example "12.3°|YAW|...|"; an indicator
		// that draws nothing gives an empty string.
		String text = "";
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			text += c.getDrawnTextEvent(i).text + "|";
		}
		return text;
	}

	/**
	 * With only the first trace enabled, how many chart divisions above the upper chart's centre
	 * its newest point is drawn.
	 */
	private static float newestPointDivs(Activity monitor) {
		ShadowCanvas c = draw(monitor.findViewById(R.id.chart));
		// Eleven horizontal and eleven vertical graticule lines per chart, alternating; then the
		// spacer, then the one enabled trace starting at its newest point.
		float top = c.getDrawnLine(0).startY;
		float div = c.getDrawnLine(2).startY - top;
		float centre = c.getDrawnLine(10).startY;
		return (centre - c.getDrawnLine(45).startY) / div;
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at (5,5) with the same time make a tap that goes through the view's own
		// touch handling rather than performClick.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void statusTabShowsDeviceValuesAndFaultsInRedAndOnHome() throws Exception {
		Activity monitor = openMonitor();
		// Both values must show together before the other rows are read.
		waitFor("battery and status shown", () -> "16.20V".equals(statusValue(monitor, "BATTERY"))
				&& "READY".equals(statusValue(monitor, "STATUS")), 10000);
		assertEquals("OK", statusValue(monitor, "SAFETY"));
		assertEquals("NONE", statusValue(monitor, "FAIL"));

		gimbal.set(0x11, 6, 1, 1); // Safety tripped
		waitFor("fault shown", () -> "TRIPPED".equals(statusValue(monitor, "SAFETY")), 10000);
		// The SAFETY and BATTERY value views are kept so their colours can be checked again after
		// logging off.
		TextView safety = statusRow(monitor, "SAFETY").findViewById(R.id.ms_value);
		assertEquals(Color.RED, safety.getCurrentTextColor());
		TextView battery = statusRow(monitor, "BATTERY").findViewById(R.id.ms_value);
		assertEquals(Color.WHITE, battery.getCurrentTextColor());

		// The home screen, left stopped by openMonitor, is brought back so its warnings field can
		// update.
		home.restart().resume();
		TextView warnings = home.get().findViewById(R.id.ma_warn_val);
		waitFor("home warnings", () -> warnings.getText().toString().equals("SAFETY"), 10000);

		// Logged off, the rows read "---" in white.
		gimbal.close();
		// The lookup uses "---" as the title, so it waits for a row whose title and value both
		// read that.
		waitFor("logged off", () -> "---".equals(statusValue(monitor, "---")), 10000);
		assertEquals(Color.WHITE, safety.getCurrentTextColor());
	}

	@Test
	public void chartTabFollowsStreamedValuesSwitchesSetsAndPauses() throws Exception {
		Activity monitor = openMonitor();
		monitor.findViewById(R.id.tabs_tab1_btn).performClick();
		assertPageOnScreen(monitor);
		waitFor("indicators", () -> indicatorText(monitor, R.id.mc_ci0).contains("YAW"), 10000);
		Button prev = monitor.findViewById(R.id.mc_previousChartSetButton);
		Button next = monitor.findViewById(R.id.mc_nextChartSetButton);
		// On the first set the previous button is grey and the next button white.
		assertEquals(Color.GRAY, prev.getCurrentTextColor());
		assertEquals(Color.WHITE, next.getCurrentTextColor());

		// Only the first trace drawn: a tap on each other indicator turns its trace off.
		tap(monitor.findViewById(R.id.mc_ci1));
		tap(monitor.findViewById(R.id.mc_ci2));
		tap(monitor.findViewById(R.id.mc_ci3));
		// mc_ci4 draws no text at all here.
		assertTrue(indicatorText(monitor, R.id.mc_ci4).isEmpty());

		gimbal.set(0x13, 1, 2, 123); // Yaw 12.3 degrees, 20 per division
		waitFor("yaw indicator", () -> indicatorText(monitor, R.id.mc_ci0).startsWith("12.3°|YAW|"), 10000);
		// 12.3 degrees at 20 per division is 0.615 divisions; the 0.05 margin covers rounding in
		// the drawing.
		waitFor("yaw trace", () -> Math.abs(newestPointDivs(monitor) - 12.3f / 20) < 0.05f, 10000);

		Button pause = monitor.findViewById(R.id.mc_PauseButton);
		pause.performClick();
		// While paused the button reads RUN, and the -100 sent 300 ms later must leave the trace
		// at 0.615 divisions even after another 500 ms and an idle.
		assertEquals("RUN", pause.getText().toString());
		Thread.sleep(300);
		gimbal.set(0x13, 1, 2, -100);
		Thread.sleep(500);
		idle(0);
		assertEquals(12.3f / 20, newestPointDivs(monitor), 0.05f);

		pause.performClick();
		assertEquals("PAUSE", pause.getText().toString());
		// Once resumed, the trace reaches the value sent while paused: -100 reads -10 degrees,
		// which is -0.5 divisions.
		waitFor("trace resumed", () -> Math.abs(newestPointDivs(monitor) + 10f / 20) < 0.05f, 10000);

		next.performClick();
		waitFor("next set's names", () -> indicatorText(monitor, R.id.mc_ci0).contains("|GPS HACC|"), 10000);
		// One press on next moves to the TARGET set and turns the previous button white.
		assertEquals("TARGET", ((Spinner) monitor.findViewById(R.id.mc_chartSetSpinner)).getSelectedItem());
		assertEquals(Color.WHITE, prev.getCurrentTextColor());
		next.performClick();
		next.performClick();
		next.performClick();
		// After four presses in all the next button turns grey, and the last set's names are
		// drawn.
		assertEquals(Color.GRAY, next.getCurrentTextColor());
		waitFor("last set's names", () -> indicatorText(monitor, R.id.mc_ci0).contains("|RC CMD PAN|"), 10000);
	}

	@Test
	public void fullScreenChartZoomsEveryTrace() throws Exception {
		Activity monitor = openMonitor();
		monitor.findViewById(R.id.tabs_tab1_btn).performClick();
		idle(0);
		monitor.findViewById(R.id.chart).performClick();
		Intent intent = shadowOf(monitor).getNextStartedActivity();
		assertEquals(MonitorChartFullscreenActivity.class.getName(), intent.getComponent().getClassName());
		Activity full = show(Robolectric.buildActivity(MonitorChartFullscreenActivity.class, intent)).get();
		View chart = full.findViewById(R.id.chart);
		// Scales are copied before the gesture, because the gesture changes the same trace objects
		// S.charts() returns.
		float[] before = new float[S.charts().getTraceListLength()];
		for (int i = 0; i < before.length; i++) {
			before[i] = S.charts().getTraceAtIndex(i).scale;
		}

		// Two fingers spread from 100 to 200 px apart: every trace shows a third of its range.
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		long t = SystemClock.uptimeMillis();
		// One pointer goes down, then two two-pointer moves follow at the same time t; only the
		// distance between the pointers changes, from 100 to 200.
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int spread : new int[]{100, 200}) {
			MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			coords[0].x = coords[1].x = 100;
			coords[0].y = 100;
			coords[1].y = 100 + spread;
			chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		for (int i = 0; i < before.length; i++) {
			// Each trace is compared with its own earlier scale, within 0.001.
			assertEquals(before[i] / 3, S.charts().getTraceAtIndex(i).scale, 0.001f);
		}
		// The chart must still draw lines after the zoom.
		assertNotEquals(0, draw(chart).getLinePaintHistoryCount());
	}

	@Test
	public void terminalLineComesBackAsText() throws Exception {
		Activity monitor = openMonitor();
		monitor.findViewById(R.id.tabs_tab2_btn).performClick();
		assertPageOnScreen(monitor);
		EditText input = monitor.findViewById(R.id.mt_input);
		input.setText("status 7");
		monitor.findViewById(R.id.mt_send).performClick();
		// Sending clears the input at once, before any answer comes back.
		assertEquals("", input.getText().toString());
		TextView text = monitor.findViewById(R.id.mt_text);
		// The text must be exactly the echoed line with one newline, so a doubled echo fails the
		// check.
		waitFor("echo", () -> text.getText().toString().equals("echo: status 7\n"), 10000);

		monitor.findViewById(R.id.tabs_tab1_btn).performClick(); // back to a lower tab
		// The slide back from a higher tab must also end with the page in view.
		assertPageOnScreen(monitor);
	}
}
