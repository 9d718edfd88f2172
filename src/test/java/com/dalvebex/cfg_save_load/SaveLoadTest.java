/*
 * Checks settings files and the flash-stored configuration through the config menu, against a
 * Gimbal reached over Wi-Fi. setUp mounts empty storage and gives the Gimbal a Range of 250 before
 * logging on, so each test starts with no files and a known value. Tests save or write, change
 * Range on the Gimbal to 400, and then expect apply or READ FLASH to bring back 250. They check
 * the file text, the app's parameter and the Gimbal's bytes. The helpers open save/load the way
 * the menu starts it and find a file's row by its tag.
 */
package com.dalvebex.cfg_save_load;

import static com.dalvebex.Host.answer;
import static com.dalvebex.Host.button;
import static com.dalvebex.Host.endTest;
import static com.dalvebex.Host.find;
import static com.dalvebex.Host.idle;
import static com.dalvebex.Host.listenOnWifi;
import static com.dalvebex.Host.logOnOverWifi;
import static com.dalvebex.Host.mountEmptyStorage;
import static com.dalvebex.Host.show;
import static com.dalvebex.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvebex.connect.Persistence;
import com.dalvebex.service_noedit.PN;
import com.dalvebex.usw_movi_v2_android.ConfigActivity;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Gimbal;

/**
 * Settings files and the stored configuration, driven through the config menu with the device
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
	// Where the stand-in keeps "Range" (message 0x20, offset 3, two bytes, metres)
	private static final int RANGE_ID = 0x20, RANGE_OS = 3, RANGE_SIZE = 2;

	private Gimbal gimbal;

	@Before
	public void setUp() throws Exception {
		mountEmptyStorage();
		gimbal = new Gimbal();
		// Range is set before listening and logging on, so the value the app reads at logon is
		// 250.
		gimbal.set(RANGE_ID, RANGE_OS, RANGE_SIZE, 250);
		listenOnWifi(gimbal);
		// Waits up to 20 s for the logon, so every test starts connected.
		logOnOverWifi(20000);
	}

	@After
	public void tearDown() throws InterruptedException {
		endTest(gimbal);
	}

	@Test
	public void savedFileHoldsTheValuesAndApplyingItBringsThemBack() throws Exception {
		SaveLoadActivity screen = openSaveLoad();
		click(screen, "SAVE NEW");
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		find(name.getWindow().getDecorView(), EditText.class).setText("my set!");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(screen::isFinishing, 10000);
		assertEquals(S.getString(R.string.sl_save_done), ShadowToast.getTextOfLatestToast());
		// The name "my set!" is saved as "my set-.cfg" because '!' becomes '-'. The file is read
		// as UTF-8 and must hold the RANGE line with 250.0.
		String file = new String(Files.readAllBytes(new File(Persistence.PATH_PARAM + "my set-.cfg").toPath()), StandardCharsets.UTF_8);
		assertTrue(file, file.contains(PN.RANGE + "=250.0\n"));

		// The value changes on the device; applying the file writes the saved one back
		gimbal.set(RANGE_ID, RANGE_OS, RANGE_SIZE, 400);
		screen = openSaveLoad();
		// Applying the saved file writes its 250 back over the 400 on the Gimbal before the screen
		// finishes.
		row(screen, "my set-.cfg", R.id.sl_apply).performClick();
		waitFor(screen::isFinishing, 10000);
		assertEquals(S.getString(R.string.sl_load_done), ShadowToast.getTextOfLatestToast());
		assertEquals(250, gimbal.get(RANGE_ID, RANGE_OS, RANGE_SIZE, false));
	}

	@Test
	public void takenNamesAreRefusedRenameAndDeleteWorkOnTheRow() throws Exception {
		// An empty name saves as untitled; saving it again is refused
		SaveLoadActivity screen = openSaveLoad();
		saveAs(screen, "");
		waitFor(screen::isFinishing, 10000);
		File untitled = new File(Persistence.PATH_PARAM + "untitled.cfg");
		assertTrue(untitled.exists());
		screen = openSaveLoad();
		saveAs(screen, "");
		// A second save under a name that is taken shows the file-exists toast and leaves the
		// screen open.
		assertEquals(S.getString(R.string.sl_file_exists), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		// Rename drops the disallowed characters; a taken name is refused
		row(screen, "untitled.cfg", R.id.sl_rename).performClick();
		// "a/b.c" is saved as a-b-c.cfg: '/' and '.' each become '-', and .cfg is added.
		answer("a/b.c", DialogInterface.BUTTON_POSITIVE);
		File renamed = new File(Persistence.PATH_PARAM + "a-b-c.cfg");
		assertTrue(renamed.exists());
		assertFalse(untitled.exists());
		int rows = ((ViewGroup) screen.findViewById(R.id.sl_linear_layout)).getChildCount();
		assertEquals(rows, screen.getFragmentManager().getFragments().size()); // the old row's fragment is gone
		row(screen, "a-b-c.cfg", R.id.sl_rename).performClick();
		// Renaming to its own name counts as taken, so it is refused and the file stays.
		answer("a-b-c", DialogInterface.BUTTON_POSITIVE);
		assertEquals(S.getString(R.string.sl_file_exists), ShadowToast.getTextOfLatestToast());
		assertTrue(renamed.exists());

		// Delete asks first: no keeps the file, yes removes it and its row
		row(screen, "a-b-c.cfg", R.id.sl_delete).performClick();
		answer(null, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(renamed.exists());
		row(screen, "a-b-c.cfg", R.id.sl_delete).performClick();
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertFalse(renamed.exists());
		assertEquals(null, findTag(screen.getWindow().getDecorView(), "a-b-c.cfg"));
	}

	@Test
	public void writeThenReadRestoresAChangedValue() throws Exception {
		// WRITE FLASH stores the Range of 250 on the device before Range is changed.
		Activity config = show(Robolectric.buildActivity(ConfigActivity.class)).get();
		click(config, "WRITE FLASH");
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals(S.getString(R.string.main_flash_sent), ShadowToast.getTextOfLatestToast());

		gimbal.set(RANGE_ID, RANGE_OS, RANGE_SIZE, 400);
		// Waits for the app to show 400 first, so the later 250 proves that READ FLASH changed it.
		waitFor(() -> "400".equals(S.globals().getParameter(PN.RANGE).getFormattedValue()), 5000);

		click(config, "READ FLASH");
		answer(null, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "250".equals(S.globals().getParameter(PN.RANGE).getFormattedValue()), 5000);
		assertEquals(250, gimbal.get(RANGE_ID, RANGE_OS, RANGE_SIZE, false));
	}

	// ---- helpers ----

	/** Opens save/load from the config menu's button, as the menu starts it. */
	private static SaveLoadActivity openSaveLoad() {
		// Clicks SAVE / LOAD on a fresh config activity and builds SaveLoadActivity from the
		// intent it started, so the screen gets whatever the menu puts in it. idle(0) lets posted
		// work run before returning.
		Activity config = show(Robolectric.buildActivity(ConfigActivity.class)).get();
		click(config, "SAVE / LOAD");
		Intent intent = shadowOf(config).getNextStartedActivity();
		assertNotNull(intent);
		SaveLoadActivity screen = show(Robolectric.buildActivity(SaveLoadActivity.class, intent)).get();
		idle(0);
		return screen;
	}

	private static void saveAs(SaveLoadActivity screen, String name) {
		// Types the name into the SAVE NEW dialog and confirms with the positive button.
		click(screen, "SAVE NEW");
		answer(name, DialogInterface.BUTTON_POSITIVE);
	}

	private static void click(Activity a, String text) {
		// idle(0) lets work posted by the click run, so its toast or dialog can be checked right
		// away.
		button(a, text).performClick();
		idle(0);
	}

	/** The button with id of the list row for file name. */
	private static View row(Activity a, String name, int id) {
		// Each file's name is the tag of a view inside its row, and that view's parent holds the
		// row's apply, rename and delete buttons.
		View v = findTag(a.getWindow().getDecorView(), name);
		assertNotNull(name, v);
		return ((View) v.getParent()).findViewById(id);
	}

	private static View findTag(View v, String tag) {
		// The delete test expects null here once no view carries the tag.
		return find(v, x -> tag.equals(x.getTag()));
	}
}
