/*
 * Drives the firmware update screen under Robolectric against a Gimbal that answers over Wi-Fi.
 * Before each test, storage is mounted empty, the Gimbal starts listening and the app logs on;
 * endTest shuts everything down afterwards. openFlash reaches the flash screen only through the
 * monitor screen's UPDATE FIRMWARE button and the intent that button starts. waitForResult polls
 * until the latest dialog no longer shows the begin prompt. The tests then compare the file on
 * storage with the bytes the Gimbal's loader received, covering a plain flash, deleted and refused
 * entries, and a failed verify followed by a bootstrap flash.
 */
package com.dalvebex.monitor;

import static com.dalvebex.Host.answer;
import static com.dalvebex.Host.button;
import static com.dalvebex.Host.endTest;
import static com.dalvebex.Host.idle;
import static com.dalvebex.Host.listenOnWifi;
import static com.dalvebex.Host.logOnOverWifi;
import static com.dalvebex.Host.mountEmptyStorage;
import static com.dalvebex.Host.show;
import static com.dalvebex.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvebex.connect.Persistence;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListView;

import java.io.File;
import java.nio.file.Files;

import standin.Gimbal;
import standin.Loader;

/**
 * Firmware update from the monitor screen, with the device stand-in's loader.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
	/**
	 * Made fresh for each test in setUp and passed to endTest afterwards. Tests read its loader's
	 * received image and reboot flag, and switch its loader's fault on and off.
	 */
	private Gimbal gimbal;

	@Before
	public void setUp() throws Exception {
		// Runs first in each test, so the directory one test creates and the file another deletes
		// are not seen by the next test.
		mountEmptyStorage();
		gimbal = listenOnWifi(new Gimbal());
		// The monitor's update button is used only after this logon, which may take up to 20000
		// ms; the third test later depends on the device being connected but no longer logged on.
		logOnOverWifi(20000);
	}

	@After
	public void tearDown() throws InterruptedException {
		// The same Gimbal is handed over so it is shut down even when an assertion failed, since
		// @After runs in that case too.
		endTest(gimbal);
	}

	@Test
	public void flashingABundledImageEndsDoneAndTheDeviceHoldsIt() throws Exception {
		FwLegacyFlashActivity screen = openFlash();
		// The save-first prompt is declined with its negative button before the file list is used;
		// the third test's second pass answers a different first prompt.
		answer(R.string.firmware_save_first, DialogInterface.BUTTON_NEGATIVE);
		ShadowListView list = shadowOf((ListView) screen.findViewById(R.id.fileListView));
		// All four images must be listed even though the test put none on the empty storage, so
		// the app itself fills the list.
		for (String image : new String[]{"Movi_RTOS_enc_5.0.2.bin", "Movi_RTOS_enc_5.0.1.bin", "Mimic_v1.4.bin", "Mimic_v1.4.1.bin"}) {
			assertTrue(image, list.findIndexOfItemContainingText(image) >= 0);
		}

		list.performItemClick(list.findIndexOfItemContainingText("Movi_RTOS_enc_5.0.2.bin"));
		// Confirming the begin prompt starts the transfer; waitForResult then returns once another
		// dialog replaces that prompt, or fails after 60 s.
		answer(R.string.firmware_begin, DialogInterface.BUTTON_POSITIVE);
		waitForResult(screen);
		// Success is judged by the result dialog's message; the title only has to start with the
		// sub-title and a space, so whatever follows is not checked.
		assertEquals(S.getString(R.string.firmware_done_v2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(((TextView) screen.findViewById(R.id.FirmwareTitle)).getText().toString().startsWith(S.getString(R.string.firmware_sub_title) + " "));

		byte[] file = Files.readAllBytes(new File(Persistence.PATH_FIRMWARE + "Movi_RTOS_enc_5.0.2.bin").toPath());
		// The loader must hold exactly the file's bytes; the CRC line then runs Loader.crc32 over
		// the full length of both arrays.
		assertArrayEquals(file, gimbal.loader.image);
		assertEquals(Loader.crc32(file, file.length), Loader.crc32(gimbal.loader.image, gimbal.loader.image.length));
		// After the bootstrap reset the device answers normally and the app logs on again
		waitFor(() -> S.globals().isLoggedOn(), 15000);
	}

	@Test
	public void aLongPressDeletesAndAWrongHardwareFileIsRefused() throws Exception {
		// An entry that cannot be read as a file
		assertTrue(new File(Persistence.PATH_FIRMWARE + "Movi_unreadable.bin").mkdir());
		// The directory made above becomes a firmware entry that cannot be read as a file.
		FwLegacyFlashActivity screen = openFlash();
		answer(R.string.firmware_save_first, DialogInterface.BUTTON_NEGATIVE);
		ListView listView = screen.findViewById(R.id.fileListView);
		ShadowListView list = shadowOf(listView);

		int i = list.findIndexOfItemContainingText("Mimic_v1.4.1.bin");
		// The long-click listener is called directly, with the item's view and its index passed as
		// both position and id.
		listView.getOnItemLongClickListener().onItemLongClick(listView, list.findItemContainingText("Mimic_v1.4.1.bin"), i, i);
		answer(R.string.sl_delete, DialogInterface.BUTTON_POSITIVE);
		// Deleting must remove both the file on storage and its list row; -1 means no row contains
		// the name any more.
		assertFalse(new File(Persistence.PATH_FIRMWARE + "Mimic_v1.4.1.bin").exists());
		assertEquals(-1, list.findIndexOfItemContainingText("Mimic_v1.4.1.bin"));

		// The connected hardware is type 5: an image for the other type is refused
		list.performItemClick(list.findIndexOfItemContainingText("Mimic_v1.4.bin"));
		// Answering the wrong-device dialog finishes the flash screen, yet the next click still
		// goes to that screen's list.
		answer(R.string.firmware_wrong_device, DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());

		// A file that cannot be read is not offered for flashing
		list.performItemClick(list.findIndexOfItemContainingText("Movi_unreadable.bin"));
		// The directory entry gets the same wrong-device message as the image made for the other
		// hardware type.
		assertEquals(S.getString(R.string.firmware_wrong_device), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The one-second pause gives any flash that had wrongly started time to reach the Gimbal;
		// by then no reboot may have been requested.
		Thread.sleep(1000);
		assertFalse(gimbal.rebootRequested);
	}

	@Test
	public void aFailedVerifyEndsInTheErrorAndABootstrapFlashRecovers() throws Exception {
		// Set before the update starts so the verify fails; it is cleared again before the second
		// attempt.
		gimbal.loader.faultyCache = true;
		FwLegacyFlashActivity screen = openFlash();
		answer(R.string.firmware_save_first, DialogInterface.BUTTON_NEGATIVE);
		ShadowListView list = shadowOf((ListView) screen.findViewById(R.id.fileListView));
		list.performItemClick(list.findIndexOfItemContainingText("Movi_RTOS_enc_5.0.1.bin"));
		answer(R.string.firmware_begin, DialogInterface.BUTTON_POSITIVE);
		waitForResult(screen);
		// After the error the loader holds no image at all (null), not a partial one.
		assertEquals(S.getString(R.string.firmware_error_v2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(null, gimbal.loader.image);

		// The device stays in its loader, so the app is connected but not logged on: the update
		// offers bootstrap mode
		assertTrue(gimbal.loader.running());
		// Waits up to 5 s for the connected but logged-off state before openFlash, so the screen
		// opened next sees that state and not a logged-on device.
		waitFor(() -> S.globals().connected && !S.globals().isLoggedOn(), 5000);
		gimbal.loader.faultyCache = false;
		screen = openFlash();
		// This time the first prompt is the bootstrap one, answered positively, instead of the
		// save-first prompt the other passes decline.
		answer(R.string.firmware_bootstrap, DialogInterface.BUTTON_POSITIVE);
		list = shadowOf((ListView) screen.findViewById(R.id.fileListView));
		list.performItemClick(list.findIndexOfItemContainingText("Movi_RTOS_enc_5.0.1.bin"));
		answer(R.string.firmware_begin, DialogInterface.BUTTON_POSITIVE);
		waitForResult(screen);
		assertEquals(S.getString(R.string.firmware_done_v2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		byte[] file = Files.readAllBytes(new File(Persistence.PATH_FIRMWARE + "Movi_RTOS_enc_5.0.1.bin").toPath());
		assertArrayEquals(file, gimbal.loader.image);
		// As in the first test, a completed flash must lead to a fresh logon within 15 s.
		waitFor(() -> S.globals().isLoggedOn(), 15000);
	}

	// ---- helpers ----

	/** Opens the update from the monitor screen's button, as the monitor starts it. */
	private static FwLegacyFlashActivity openFlash() {
		// A new monitor is built and shown on each call; its button must start an activity, and
		// the flash screen is built from that exact intent.
		MonitorActivity monitor = show(Robolectric.buildActivity(MonitorActivity.class)).get();
		button(monitor, "UPDATE FIRMWARE").performClick();
		Intent intent = shadowOf(monitor).getNextStartedActivity();
		assertNotNull(intent);
		FwLegacyFlashActivity screen = show(Robolectric.buildActivity(FwLegacyFlashActivity.class, intent)).get();
		// Queued work is allowed to run so the first dialog exists before the caller answers it.
		idle(0);
		return screen;
	}

	/** Waits for the flash screen's result dialog. */
	private static void waitForResult(FwLegacyFlashActivity screen) throws InterruptedException {
		// The begin text is read once; the poll ends as soon as the latest dialog shows any other
		// message, such as done or error, and fails after 60000 ms.
		String begin = S.getString(R.string.firmware_begin);
		waitFor(() -> !begin.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 60000);
	}
}
