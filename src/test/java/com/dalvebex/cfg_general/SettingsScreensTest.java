/*
 * Drives the app's settings screens through Robolectric against a Gimbal object reached over
 * Wi-Fi. Tests write values into the Gimbal's messages with set and read them back with get, so
 * they check both directions of the link. Each test logs on, opens a screen through the Host
 * helpers, and then polls with waitFor until the screen and the Gimbal agree. A fresh Gimbal is
 * made before each test and passed to endTest afterwards. The helpers at the end read what the
 * custom controls show by counting drawn shapes or by joining TextView text.
 */
package com.dalvebex.cfg_general;

import static com.dalvebex.Host.button;
import static com.dalvebex.Host.control;
import static com.dalvebex.Host.drawOnCanvas;
import static com.dalvebex.Host.drawn;
import static com.dalvebex.Host.endTest;
import static com.dalvebex.Host.find;
import static com.dalvebex.Host.idle;
import static com.dalvebex.Host.listenOnWifi;
import static com.dalvebex.Host.logOn;
import static com.dalvebex.Host.newestScreen;
import static com.dalvebex.Host.open;
import static com.dalvebex.Host.start;
import static com.dalvebex.Host.tap;
import static com.dalvebex.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvebex.cfg_Mimic.MimicActivity;
import com.dalvebex.cfg_tuning.MiniAutotuneCTRL;
import com.dalvebex.shared.MiniButtonCTRL;
import com.dalvebex.shared.MiniJogCTRL;
import com.dalvebex.shared.MiniKnobCTRL;
import com.dalvebex.shared.MiniMotorChkCTRL;
import com.dalvebex.shared.MiniSelectCTRL;
import com.dalvebex.usw_movi_v2_android.MainActivity;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import standin.Gimbal;
import standin.Start;

/**
 * The settings screens against the device stand-in: tuning and autotune, dual operator, target,
 * compass calibration, the gimbal's Wi-Fi name and the Mimic screen. Stand-in offsets
 * (Globals; the protocol is in Comms' class comment): 0x10 os 1 Hardware Type, os 31 Radio Type; 0x21 os 27 Target Enable;
 * 0x14 os 1/3/5 motors; 0x15 os 1 RC cmd Pan; 0x20 os 2 OSD Enable; 0x21 os 6 Start Compass
 * Cal, os 17 Heading Assist, os 22 Autotune Start, os 26 Autotune Progress.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * Replaced in setUp before every test, so values set in one test do not carry into the next.
	 */
	private Gimbal gimbal;

	@Before
	public void setUp() throws Exception {
		// Made before the test body runs, so the Gimbal is already listening when logOn inside
		// each test connects.
		gimbal = listenOnWifi(new Gimbal());
	}

	@After
	public void tearDown() throws InterruptedException {
		// @After runs whether the test passed or failed, so the Gimbal always reaches endTest.
		endTest(gimbal);
	}

	@Test
	public void tuningBarsFollowTheMotorsAndAutotuneRunsToDoneBlockingTheTabsOrIsCancelled() throws Exception {
		Activity tuning = open(logOn(), "TUNING");
		View tilt = tuning.findViewById(R.id.tm_bar_tilt), roll = tuning.findViewById(R.id.tm_bar_roll);
		// Alternates +300 and -300 on the tilt motor's two-byte field, which makes the value
		// differ each round. Each round waits 160 ms, and the loop stops after ten rounds or as
		// soon as any block lights.
		for (int i = 0; i < 10 && lit(tilt) == 0; i++) {
			gimbal.set(0x14, 1, 2, i % 2 == 0 ? 300 : -300); // the tilt motor works hard
			idle(160);
		}
		assertTrue(lit(tilt) > 0);
		// Roll's field was never set, so its bar must stay at zero lit blocks, which shows that
		// each bar reads its own motor.
		assertEquals(0, lit(roll));

		View autotune = find(tuning.getWindow().getDecorView(), MiniAutotuneCTRL.class);
		assertEquals("|START|", drawn(autotune));
		// The screen is hidden and shown again before autotune first starts
		tuning.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(false);
		idle(100);
		tuning.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		idle(100);
		tap(autotune);
		// Waits until Autotune Start (0x21 os 22) is 1 and the control shows a percentage such as
		// |42.5%|, so the tap is known to have reached the device.
		waitFor(() -> gimbal.get(0x21, 22, 1, false) == 1 && drawn(autotune).matches("\\|[0-9.]+%\\|"), 5000);
		button(tuning, "ADVANCED").performClick();
		// While autotune runs, switching tabs only shows a toast, and back does not finish the
		// activity.
		assertEquals("Autotune is running. Please cancel before exiting.", ShadowToast.getTextOfLatestToast());
		tuning.onBackPressed();
		assertFalse(tuning.isFinishing());
		// Left alone, the run ends within eight seconds: the label returns to START, Autotune
		// Progress is 100 and the start byte is 0.
		waitFor(() -> drawn(autotune).equals("|START|"), 8000);
		assertEquals(100, gimbal.get(0x21, 26, 1, false));
		assertEquals(0, gimbal.get(0x21, 22, 1, false));

		tap(autotune);
		waitFor(() -> drawn(autotune).matches("\\|[0-9.]+%\\|"), 5000);
		// A tap while a percentage shows cancels the run, and the label turns back to START at
		// once, before the device has answered.
		tap(autotune);
		assertEquals("|START|", drawn(autotune));
		waitFor(() -> gimbal.get(0x21, 22, 1, false) == 0, 5000);
		// Progress is read once the start byte is 0. It must be below 100 and unchanged after 500
		// ms, which shows the cancel stopped the run rather than letting it finish.
		int stopped = gimbal.get(0x21, 26, 1, false);
		idle(500);
		assertTrue(stopped < 100);
		assertEquals(stopped, gimbal.get(0x21, 26, 1, false));
		// With autotune stopped, ADVANCED is no longer refused, so the Motor Check control can be
		// looked up in that tab.
		button(tuning, "ADVANCED").performClick();
		idle(300);
		control(tuning, MiniMotorChkCTRL.class, "Motor Check");
	}

	@Test
	public void dualOperatorStreamsTheRemoteAndBindsOnlyOlderRadios() throws Exception {
		Activity page = open(logOn(), "DUAL OPERATOR");
		ActivityController<?> dualOp = newestScreen();
		// Opening the page must turn streaming on and select chart set index 4 before the remote
		// value can arrive.
		waitFor(() -> S.globals().streaming && S.charts().getSelectedChartSetIndex() == 4, 5000);
		gimbal.set(0x15, 1, 2, 1800); // the remote's pan stick pushed
		// Waits for the 1800 written at 0x15 os 1 to show up on the app side under the name RC cmd
		// Pan.
		waitFor(() -> S.comms().getSafeParameterVal("RC cmd Pan") == 1800, 5000);
		button(page, "ADJUSTMENTS").performClick();
		idle(300);
		View mode = control(page, MiniJogCTRL.class, "Map Mode");
		waitFor(() -> drawn(mode).equals("|MODE|0|"), 5000);

		View bind = page.findViewById(R.id.do_BindButton);
		assertTrue(bind.isEnabled()); // radio type 2
		bind.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Bind asks for confirmation first; only the positive button sends the request, which the
		// flash-sent toast confirms.
		assertEquals(S.getString(R.string.menu_bind_spektrum), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(S.getString(R.string.main_flash_sent), ShadowToast.getTextOfLatestToast());

		// The radio type changes while the screen is paused, so the button state checked after
		// resume reflects the value that arrived during the pause.
		dualOp.pause();
		waitFor(() -> !S.globals().streaming, 5000);
		gimbal.set(0x10, 31, 1, 4); // a newer radio
		waitFor(() -> S.comms().getSafeParameterVal("Radio Type") == 4, 5000);
		dualOp.resume();
		// With radio type 4, bind is disabled and dimmed to alpha 0.1; with type 2 it was enabled.
		assertFalse(bind.isEnabled());
		assertEquals(0.1f, bind.getAlpha(), 0);
	}

	@Test
	public void targetSwitchFollowsTheDeviceTheControlsFollowItAndTheReadoutsFill() throws Exception {
		MainActivity main = logOn();
		Activity target = open(main, "TARGET");
		// The first visit to TARGET shows a warning titled Important, which must be accepted
		// before the controls are checked.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Important", shadowOf(warning).getTitle().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // I Understand
		idle(100);

		Switch mode = (Switch) target.findViewById(R.id.ta_switch);
		View select = control(target, MiniSelectCTRL.class, "Follow Me"), knob = control(target, MiniKnobCTRL.class, "Peripheral Target ID");
		View button = control(target, MiniButtonCTRL.class, "Target Here");
		// Target Enable starts at 0, so the switch is off and all three controls are disabled.
		waitFor(() -> !select.isEnabled() && !knob.isEnabled() && !button.isEnabled(), 5000);
		assertFalse(mode.isChecked());

		// The tap writes 1 to 0x21 os 27 and enables the controls. Clearing that byte on the
		// Gimbal must then turn the switch off again, so the switch follows the device and not
		// only the tap.
		mode.performClick();
		waitFor(() -> gimbal.get(0x21, 27, 1, false) == 1 && select.isEnabled() && knob.isEnabled() && button.isEnabled(), 5000);
		gimbal.set(0x21, 27, 1, 0); // target mode ended on the gimbal
		waitFor(() -> !mode.isChecked() && !select.isEnabled() && !knob.isEnabled() && !button.isEnabled(), 5000);

		gimbal.set(0x21, 17, 1, 2); // heading assist GPS
		// Heading Assist 2 makes the fifth row read HEADING ASSIST GPS; each row is joined as
		// "TITLE VALUE|".
		waitFor(() -> readouts(target).equals("FOLLOW ME OFF|LOOK AT ME OFF|POINTING 0.5°|HACC 2.5 m|HEADING ASSIST GPS|TRACKING NOT ACTIVE|"), 5000);
		gimbal.set(0x21, 27, 1, 1);
		// Setting Target Enable to 1 from the device side turns the switch on and changes the last
		// row to TRACKING TARGET.
		waitFor(() -> readouts(target).endsWith("TRACKING TARGET|") && mode.isChecked(), 5000);

		// Understood once, the warning does not come back
		int dialogs = ShadowDialog.getShownDialogs().size();
		open(main, "TARGET");
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void compassCalibrationFromExpertFillsItsDotsAsTheDeviceStepsAndCancels() throws Exception {
		Activity general = open(logOn(), "GENERAL");
		button(general, "EXPERT").performClick();
		idle(300);
		// c_start lives in the EXPERT tab, so that tab is opened first.
		general.findViewById(R.id.c_start).performClick();
		Activity cal = start(general, CompassCal.class);
		button(cal, "START").performClick();
		TextView text = (TextView) cal.findViewById(R.id.mcc_text);
		View dots = cal.findViewById(R.id.mcc_ctrl);
		// The dots follow the device's steps: three are filled at step 3 of 5, and all six once
		// the text reads Calibration complete.
		waitFor(() -> text.getText().toString().startsWith("Step 3 of 5") && filledDots(dots) == 3, 5000);
		waitFor(() -> text.getText().toString().equals("Calibration complete.") && filledDots(dots) == 6, 5000);

		general.findViewById(R.id.c_start).performClick();
		Activity again = start(general, CompassCal.class);
		button(again, "START").performClick();
		// Cancel is pressed only after Start Compass Cal reads 2, so it interrupts a calibration
		// that is already running.
		waitFor(() -> gimbal.get(0x21, 6, 1, false) == 2, 5000);
		button(again, "CANCEL").performClick();
		// CANCEL finishes the screen and must bring the byte back to 0. The 500 ms idle then
		// checks that it stays 0.
		assertTrue(again.isFinishing());
		waitFor(() -> gimbal.get(0x21, 6, 1, false) == 0, 5000);
		idle(500);
		assertEquals(0, gimbal.get(0x21, 6, 1, false));
	}

	@Test
	public void wifiNameIsFilteredAsTypedRefusedWhenBadAndSentWhenGoodAndResetReachesTheGimbal() throws Exception {
		MainActivity main = logOn();
		Activity general = wifiTab(main);
		EditText name = (EditText) general.findViewById(R.id.ssidEditText);
		EditText password = (EditText) general.findViewById(R.id.passwordEditText);
		EditText confirm = (EditText) general.findViewById(R.id.passwordConfirmEditText);
		// The name field starts filled with the network name read from the Gimbal.
		assertEquals("Freefly-Standin", name.getText().toString());

		name.setText("Freefly Studio!*"); // only letters, digits, '-' and '_' stay
		assertEquals("FreeflyStudio", name.getText().toString());
		name.setText("Freefly-Studio-with-a-name-far-too-long");
		// Names are cut to 32 characters: the 39-character input keeps only its first 32.
		assertEquals("Freefly-Studio-with-a-name-far-t", name.getText().toString());

		name.setText("Freefly-Studio");
		// Apply checks in this order: a 5-character password gives the entry error, then differing
		// passwords give the match error, then an empty name gives the entry error again.
		password.setText("short");
		confirm.setText("short");
		general.findViewById(R.id.gw_apply_btn).performClick();
		assertEquals(S.getString(R.string.ssid_error_entry), ShadowToast.getTextOfLatestToast());
		password.setText("long enough");
		general.findViewById(R.id.gw_apply_btn).performClick();
		assertEquals(S.getString(R.string.ssid_error_pw_match), ShadowToast.getTextOfLatestToast());
		name.setText("");
		confirm.setText("long enough");
		general.findViewById(R.id.gw_apply_btn).performClick();
		assertEquals(S.getString(R.string.ssid_error_entry), ShadowToast.getTextOfLatestToast());

		name.setText("Freefly-Studio");
		general.findViewById(R.id.gw_apply_btn).performClick();
		// The new name and password reach the Gimbal's behaviour only after Yes. The test then
		// waits up to 15 s for the connected text before opening the tab again.
		yes();
		assertTrue(general.isFinishing());
		waitFor(() -> "Freefly-Studio".equals(gimbal.behaviour.networkName), 8000);
		assertEquals("long enough", gimbal.behaviour.networkPassword);

		// The app connects again, and the reset goes the same way
		assertTrue(Start.waitForConnectText(main, S.getString(R.string.dp_connected), 15000));
		Activity again = wifiTab(main);
		again.findViewById(R.id.gw_reset_btn).performClick();
		yes();
		// Reset sets both the network name and the password on the Gimbal back to null.
		waitFor(() -> gimbal.behaviour.networkName == null, 8000);
		assertNull(gimbal.behaviour.networkPassword);
	}

	@Test
	public void mimicHardwareOpensTheMimicScreenWhosePageRefreshesAfterAFlashRead() throws Exception {
		gimbal.set(0x10, 1, 1, 7); // a Mimic
		MainActivity main = logOn();
		ImageView title = (ImageView) main.findViewById(R.id.ma_title_image);
		// Hardware Type 7 makes the home screen switch its title image to the Mimic drawable.
		waitFor(() -> shadowOf(title.getDrawable()).getCreatedFromResId() == R.drawable.mimic_title_2x, 5000);

		button(main, "CONFIGURE").performClick();
		// With this hardware type, CONFIGURE starts MimicActivity.
		Activity mimic = start(main, MimicActivity.class);
		View osd = control(mimic, MiniSelectCTRL.class, "OSD Enable");
		tap(osd);
		// The tap sets OSD Enable to 1, and WRITE FLASH then stores it. A second tap sets 0, and
		// READ FLASH must bring back 1 on the Gimbal and in the control, so the page refreshes
		// after the read.
		waitFor(() -> gimbal.get(0x20, 2, 1, false) == 1 && drawn(osd).contains("|ON|"), 5000);
		button(mimic, "WRITE FLASH").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(osd);
		waitFor(() -> gimbal.get(0x20, 2, 1, false) == 0 && drawn(osd).contains("|OFF|"), 5000);
		button(mimic, "READ FLASH").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> gimbal.get(0x20, 2, 1, false) == 1 && drawn(osd).contains("|ON|"), 5000);

		button(mimic, "COMPASS CALIBRATION").performClick();
		// Only the started intent's class is checked; CompassCal is not built here.
		assertEquals(CompassCal.class.getName(), shadowOf(mimic).getNextStartedActivity().getComponent().getClassName());
		button(mimic, "WI-FI").performClick();
		idle(300);
		// The Wi-Fi tab's overlay is GONE on Mimic hardware too.
		assertEquals(View.GONE, mimic.findViewById(R.id.gw_overlay).getVisibility());
	}

	// ---- helpers ----

	/** Lit blocks of a motor bar (eight dark blocks are always drawn under them). */
	private static int lit(View bar) {
		// Draws on a fixed 400x400 canvas. Eleven rects drawn means three lit blocks, and an idle
		// bar gives 0.
		return drawOnCanvas(bar, 400, 400).getRectPaintHistoryCount() - 8;
	}

	/** Filled dots of the calibration progress (six rings are always drawn). */
	private static int filledDots(View dots) {
		// Nine circles drawn means three filled dots; twelve means all six.
		return drawOnCanvas(dots, 400, 400).getCirclePaintHistoryCount() - 6;
	}

	private static String readouts(Activity target) {
		// Joins the six title/value TextView pairs as title, space, value and '|', for example
		// "HACC 2.5 m|", so a whole screen can be compared in one equals.
		StringBuilder b = new StringBuilder();
		int[][] rows = {{R.id.at_title1, R.id.at_value1}, {R.id.at_title2, R.id.at_value2}, {R.id.at_title3, R.id.at_value3},
				{R.id.at_title4, R.id.at_value4}, {R.id.at_title5, R.id.at_value5}, {R.id.at_title6, R.id.at_value6}};
		for (int[] row : rows) {
			b.append(((TextView) target.findViewById(row[0])).getText()).append(' ')
					.append(((TextView) target.findViewById(row[1])).getText()).append('|');
		}
		return b.toString();
	}

	private Activity wifiTab(MainActivity main) throws Exception {
		// Opens GENERAL and switches to WI-FI. It checks the overlay is GONE before returning, and
		// it is used again after the reconnect.
		Activity general = open(main, "GENERAL");
		button(general, "WI-FI").performClick();
		idle(300);
		assertEquals(View.GONE, general.findViewById(R.id.gw_overlay).getVisibility());
		return general;
	}

	/** Yes on the confirmation the Wi-Fi tab shows. */
	private static void yes() throws InterruptedException {
		// The cast fails unless the latest dialog is a support-library AlertDialog; idle(100) lets
		// the click's work run.
		android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}
}
