package com.dalvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvebex.connect.Persistence;
import com.dalvebex.usw_movi_v2_android.ConfigActivity;
import com.dalvebex.usw_movi_v2_android.MainActivity;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.Gimbal;
import standin.Start;

/**
 * What the tests do as the host and as a user, shared: waiting on the app, finding views, logging on
 * to the device stand-in over Wi-Fi, showing windows, answering dialogs, storage, the end of a test.
 */
public class Host {
	// ---- waiting ----

	/**
	 * Lets the app's threads run for ms while the main looper runs what falls due, then runs what is
	 * due on it (a second at most). No wait here or anywhere in the tests is without a limit: while a
	 * screen streams, the main looper may never run empty.
	 */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			runDue(end);
			LockSupport.parkNanos(20_000_000L);
		}
		runDue(System.currentTimeMillis() + 1000);
	}

	/** Runs the main looper's due tasks one at a time until none is due or the time is up. */
	private static void runDue(long endMs) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!looper.isIdle() && System.currentTimeMillis() < endMs) {
			looper.runOneTask();
		}
	}

	/** Lets the app's threads and the main looper run until the condition holds. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		waitFor("", condition, timeoutMs);
	}

	/** The same, naming what is awaited when it times out. */
	public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out " + what, System.currentTimeMillis() < end);
			idle(20);
		}
		idle(0);
	}

	/** How many threads of this class (a binary name) are alive. */
	public static long liveThreads(String className) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals(className)).count();
	}

	// ---- finding views ----

	public static View find(View v, Predicate<View> p) {
		if (p.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), p);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	public static <T extends View> T find(View v, Class<T> type) {
		return type.cast(find(v, type::isInstance));
	}

	public static View findText(View v, String text) {
		return find(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
	}

	/** The view of the activity showing this text. */
	public static TextView button(Activity a, String text) {
		View v = findText(a.getWindow().getDecorView(), text);
		assertNotNull("no button " + text, v);
		return (TextView) v;
	}

	/** The control of this class tagged with this parameter name. */
	public static <T extends View> T control(Activity a, Class<T> cls, String key) {
		View v = find(a.getWindow().getDecorView(), x -> cls.isInstance(x) && key.equals(x.getTag()));
		assertNotNull("no control " + key, v);
		return cls.cast(v);
	}

	// ---- logging on, screens ----

	/** The screens show() showed in this test, oldest first. */
	private static final List<ActivityController<?>> SHOWN = new ArrayList<>();

	/** The stand-in listening on the link port, and the phone on its Wi-Fi network. */
	public static Gimbal listenOnWifi(Gimbal gimbal) throws IOException {
		gimbal.listen("127.0.0.1", Gimbal.LINK_PORT);
		Start.joinWifi("Freefly-Standin");
		return gimbal;
	}

	/** The home screen, once it shows it is logged on. */
	public static ActivityController<MainActivity> logOnOverWifi(long timeoutMs) throws InterruptedException {
		ActivityController<MainActivity> main = show(Robolectric.buildActivity(MainActivity.class));
		assertTrue(Start.waitForConnectText(main.get(), S.getString(R.string.dp_connected), timeoutMs));
		return main;
	}

	/** The home screen, logged on to the stand-in over Wi-Fi, with the values read at logon. */
	public static MainActivity logOn() throws Exception {
		ActivityController<MainActivity> main = logOnOverWifi(20000);
		idle(500);
		return main.get();
	}

	/** Home's CONFIGURE, then the settings menu's button with this text; the screen it opens. */
	public static Activity open(MainActivity main, String menuButton) throws Exception {
		button(main, "CONFIGURE").performClick();
		Intent menu = shadowOf(main).getNextStartedActivity();
		assertEquals(ConfigActivity.class.getName(), menu.getComponent().getClassName());
		ActivityController<ConfigActivity> config = show(Robolectric.buildActivity(ConfigActivity.class, menu));
		button(config.get(), menuButton).performClick();
		return start(config.get(), null);
	}

	/** Builds and shows the activity the screen started last (checked against cls unless null). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Activity from, Class<T> cls) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		Class<? extends Activity> c = cls != null ? cls
				: (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (cls != null) {
			assertEquals(cls.getName(), intent.getComponent().getClassName());
		}
		ActivityController<? extends Activity> controller = show(Robolectric.buildActivity(c, intent));
		return (T) controller.get();
	}

	/**
	 * The host's part: the phone creates, resumes and shows the activity, as Robolectric's setup()
	 * does but without its waits on the main looper that have no limit (it idles until the looper is
	 * empty, which never comes while a stream keeps it busy). The window is also marked visible:
	 * Robolectric leaves new windows hidden, so views would never hear
	 * onWindowVisibilityChanged(VISIBLE).
	 */
	public static <T extends Activity> ActivityController<T> show(ActivityController<T> controller) {
		SHOWN.add(controller);
		controller.create().start().postCreate(null).resume();
		Activity a = controller.get();
		a.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
		ReflectionHelpers.setField(a, "mDecor", a.getWindow().getDecorView());
		ReflectionHelpers.callInstanceMethod(a, "makeVisible");
		idle(0);
		((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
		controller.topActivityResumed(true);
		a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		idle(300);
		return controller;
	}

	/** The controller of the screen show() showed last. */
	public static ActivityController<?> newestScreen() {
		return SHOWN.get(SHOWN.size() - 1);
	}

	/**
	 * Ends every screen show() showed in this test, newest first, so none of their threads outlives
	 * the test (waiting out the app's own delayed finish), then the app and the stand-in.
	 */
	public static void endTest(Gimbal gimbal) throws InterruptedException {
		for (int i = SHOWN.size() - 1; i >= 0; i--) {
			SHOWN.get(i).close();
		}
		if (!SHOWN.isEmpty()) {
			Thread.sleep(1600);
		}
		SHOWN.clear();
		S.finish();
		gimbal.close();
	}

	/** The activity's window content is hidden, then shown again. */
	public static void hideAndShow(Activity a) {
		View decor = a.getWindow().getDecorView();
		decor.setVisibility(View.INVISIBLE);
		idle(100);
		decor.setVisibility(View.VISIBLE);
		idle(100);
	}

	// ---- touching and drawing ----

	/** A finger down and up on the view. */
	public static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		touch(v, MotionEvent.ACTION_UP, 10, 10);
	}

	public static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		idle(0);
	}

	/** What a view draws on a canvas of this size, as the canvas recorded it. */
	public static ShadowCanvas drawOnCanvas(View v, int width, int height) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		return shadowOf(canvas);
	}

	/** The texts the view draws, each between bars: "|TITLE|VALUE|". */
	public static String drawn(View v) {
		ShadowCanvas c = drawOnCanvas(v, 400, 400);
		StringBuilder b = new StringBuilder("|");
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			b.append(c.getDrawnTextEvent(i).text).append('|');
		}
		return b.toString();
	}

	// ---- dialogs, storage ----

	/** Presses a button of the latest dialog, which must show the message with this id. */
	public static void answer(int message, int button) {
		assertEquals(S.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer((String) null, button);
	}

	/** Types text (if any) into the latest dialog and presses one of its buttons. */
	public static void answer(String text, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		}
		dialog.getButton(button).performClick();
		idle(0);
	}

	/** The host's part: mounted storage with write permission, cleared of earlier runs' files. */
	public static void mountEmptyStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		delete(new File(Persistence.PATH_ROOT));
	}

	public static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}
}
