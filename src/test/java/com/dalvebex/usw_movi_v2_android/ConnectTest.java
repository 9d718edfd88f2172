/*
 * Checks connecting and logging on over Wi-Fi, through Host helpers, and over Bluetooth, through
 * Robolectric's shadow adapter, device and socket, with one Gimbal per test that endTest shuts
 * down afterwards. The tests also cover losing the link, refusing a network by its name, the home
 * screen's polling thread across pause and resume, a storage folder that cannot be made, the About
 * list and the Info page. Results are read from screen text, toasts, the shared S globals and
 * persistence. Most are polled with waitFor, because the connection works on its own threads.
 */
package com.dalvebex.usw_movi_v2_android;

import static com.dalvebex.Host.button;
import static com.dalvebex.Host.endTest;
import static com.dalvebex.Host.idle;
import static com.dalvebex.Host.listenOnWifi;
import static com.dalvebex.Host.show;
import static com.dalvebex.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvebex.Host;
import com.dalvebex.cfg_majestic.MajesticActivity;
import com.dalvebex.connect.Bluetooth;
import com.dalvebex.connect.Persistence;
import com.dalvebex.connectUI.BluetoothConnectActivity;
import com.dalvebex.connectUI.WifiConnectActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;

import standin.Gimbal;
import standin.Start;

/**
 * Connecting and logging on over Wi-Fi and Bluetooth, losing the link, About and Info.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	/**
	 * Made along with each test instance, so endTest can close it even in tests that never connect
	 * it.
	 */
	private final Gimbal gimbal = new Gimbal();

	@After
	public void tearDown() throws InterruptedException {
		endTest(gimbal);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private MainActivity logOnOverWifi() throws Exception {
		listenOnWifi(gimbal);
		// The Gimbal is listening before the logon starts; the Host helper waits up to 15000 ms
		// and returns its controller, whose activity is used.
		return Host.logOnOverWifi(15000).get();
	}

	@Test
	public void wifiLogsOnShowsDeviceValuesAndNoticesTheLoss() throws Exception {
		MainActivity main = logOnOverWifi();
		// After logon the connect button reads "Connected: " followed by the device's name.
		assertEquals("Connected: FREEFLY-STANDIN", text(main, R.id.deviceConnectButton));
		waitFor(() -> text(main, R.id.ma_battery_val).equals("16.20V"), 3000);
		assertEquals("READY", text(main, R.id.ma_status_val));
		assertEquals("NONE", text(main, R.id.ma_warn_val));

		// A value the device changes reaches the home screen
		gimbal.set(0x11, 1, 2, 1490);
		// The two-byte value 1490 reads as 14.90V, just as the starting value reads 16.20V.
		waitFor(() -> text(main, R.id.ma_battery_val).equals("14.90V"), 3000);

		// Closing the Gimbal drops the link: the button goes back to the connect text, the
		// connection-lost toast shows and the battery field returns to the default text.
		gimbal.close();
		assertTrue(Start.waitForConnectText(main, S.getString(R.string.dp_connect), 10000));
		waitFor(() -> S.getString(R.string.connection_lost).equals(ShadowToast.getTextOfLatestToast()), 3000);
		assertEquals(S.getString(R.string.generic_default), text(main, R.id.ma_battery_val));
	}

	@Test
	public void aNetworkWithoutTheGimbalPrefixNeverConnects() throws Exception {
		// The Gimbal is listening, so the failure toast within 8 s comes from the joined network's
		// name and not from a missing device.
		gimbal.listen("127.0.0.1", Gimbal.LINK_PORT);
		Start.joinWifi("HomeNetwork");
		MainActivity main = show(Robolectric.buildActivity(MainActivity.class)).get();
		waitFor(() -> S.getString(R.string.connection_wifi_fail).equals(ShadowToast.getTextOfLatestToast()), 8000);
		assertFalse(S.globals().connected);
		assertEquals(S.getString(R.string.dp_connect), text(main, R.id.deviceConnectButton));
	}

	@Test
	public void theHomeScreenPollsWithOneThreadAndConnectionMessagesShowOnAnyScreen() throws Exception {
		// Restored into another screen, with no home screen yet: the connection's message shows
		Start.joinWifi("HomeNetwork");
		// Only the Wi-Fi screen is shown, with no home screen, yet the connection-attempt toast
		// must still appear.
		show(Robolectric.buildActivity(WifiConnectActivity.class));
		waitFor(() -> ShadowToast.showedToast(S.getString(R.string.connection_attempt)), 3000);

		// Paused and resumed quickly, the home screen keeps one polling thread, and none once paused
		ActivityController<MainActivity> main = show(Robolectric.buildActivity(MainActivity.class));
		for (int i = 0; i < 3; i++) {
			main.pause().resume();
		}
		// After three quick pause and resume cycles and 1200 ms for ended threads to stop, exactly
		// one ServiceThread may be alive, and none 1200 ms after a final pause.
		Thread.sleep(1200);
		assertEquals(1, pollingThreads());
		main.pause();
		Thread.sleep(1200);
		assertEquals(0, pollingThreads());
		main.resume();
	}

	private static long pollingThreads() {
		// Counts live threads of MainActivity's nested ServiceThread class by their name.
		return Host.liveThreads(MainActivity.class.getName() + "$ServiceThread");
	}

	@Test
	public void grantingStorageWithoutItsFolderDoesNotStopTheHomeScreen() throws Exception {
		Host.mountEmptyStorage();
		// A file stands where the folder goes, so the folder cannot be made
		assertTrue(new File(Persistence.PATH_ROOT).createNewFile());
		MainActivity main = show(Robolectric.buildActivity(MainActivity.class)).get();
		// The permission result is delivered by hand with request code 1; the test passes if
		// nothing is thrown and the path is still not a directory.
		main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		assertFalse(new File(Persistence.PATH_ROOT).isDirectory());
	}

	@Test
	public void bluetoothToABondedDeviceLogsOnAndDisconnects() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("GIMBAL-BT");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is switched on and reports the single bonded device that the Bluetooth
		// screen lists.
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// The host's part: bridge the RFCOMM socket's streams to the stand-in
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// The 1 MiB pipe holds what the app writes to the socket; the thread below hands each
		// chunk to gimbal.receive, while the Gimbal answers through the socket's input feeder.
		PipedInputStream written = new PipedInputStream(1 << 20);
		shadowOf(socket).setOutputStream(new PipedOutputStream(written));
		gimbal.attach(shadowOf(socket).getInputStreamFeeder());
		Thread bridge = new Thread(() -> {
			byte[] buf = new byte[256];
			while (!Thread.currentThread().isInterrupted()) {
				try {
					// available() is checked first so read never blocks and interrupt() can stop
					// the loop; when nothing is waiting the thread sleeps 5 ms.
					int n = written.available() > 0 ? written.read(buf) : 0;
					if (n > 0) {
						gimbal.receive(buf, n);
					} else {
						Thread.sleep(5);
					}
				} catch (Exception e) {
					// Any failure, including an interrupt during the sleep, ends the bridge.
					return;
				}
			}
		});
		bridge.start();

		// Start on Wi-Fi, switch the connection type from the Wi-Fi screen
		Start.joinWifi("HomeNetwork");
		MainActivity main = show(Robolectric.buildActivity(MainActivity.class)).get();
		main.findViewById(R.id.deviceConnectButton).performClick();
		assertEquals(WifiConnectActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		WifiConnectActivity wifiScreen = show(Robolectric.buildActivity(WifiConnectActivity.class)).get();
		button(wifiScreen, "CONNECTION TYPE").performClick();
		// The dialog's neutral button picks Bluetooth; both the saved connection type and the live
		// connection object must then show it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> S.persist().getConnectionType() == Persistence.CON_BT && S.connection() instanceof Bluetooth, 5000);

		BluetoothConnectActivity btScreen = show(Robolectric.buildActivity(BluetoothConnectActivity.class)).get();
		ListView list = btScreen.findViewById(R.id.dp_paired_devices);
		// The list is measured and laid out so its adapter can build row 0, whose text is the
		// name, a newline and the address.
		list.measure(0, 0);
		list.layout(0, 0, 400, 800);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("GIMBAL-BT\n00:11:22:33:44:55", ((TextView) row).getText().toString());
		list.performItemClick(row, 0, 0);
		// Picking the row finishes the screen, logs on with the device's name in the connect text
		// and saves its address.
		assertTrue(btScreen.isFinishing());
		assertTrue(Start.waitForConnectText(main, S.getString(R.string.dp_connected) + "GIMBAL-BT", 15000));
		assertEquals("00:11:22:33:44:55", S.persist().getSavedMacAddress());

		BluetoothConnectActivity again = show(Robolectric.buildActivity(BluetoothConnectActivity.class)).get();
		button(again, "DISCONNECT").performClick();
		assertTrue(Start.waitForConnectText(main, S.getString(R.string.dp_connect), 5000));
		// Stops the bridge; endTest then closes the Gimbal.
		bridge.interrupt();
	}

	@Test
	public void aboutListsWhatTheDeviceReports() throws Exception {
		logOnOverWifi();
		AboutActivity about = show(Robolectric.buildActivity(AboutActivity.class)).get();
		ListView list = about.findViewById(R.id.about_list);
		// The list fills only once the device's answers arrive, so its count is polled.
		waitFor(() -> list.getAdapter().getCount() > 0, 3000);
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			lines.append(list.getAdapter().getItem(i)).append('\n');
		}
		assertTrue(lines.toString(), lines.toString().contains("Serial Number: MV123456"));
		assertTrue(lines.toString(), lines.toString().contains("License Type: 2"));
		assertTrue(lines.toString(), lines.toString().contains("MAC: a1:b2:c3:d4:e5:f6"));
	}

	@Test
	public void infoOpensThePageForItsName() throws Exception {
		MajesticActivity screen = show(Robolectric.buildActivity(MajesticActivity.class)).get();
		button(screen, "INFO").performClick();
		idle(0);
		// The Info page is a fragment with an empty tag whose WebView loads the asset URL; opening
		// the asset afterwards confirms the page file exists.
		WebView web = screen.getFragmentManager().findFragmentByTag("").getView().findViewById(R.id.web_view);
		assertEquals("file:///android_asset/movi_html/majestic.html", shadowOf(web).getLastLoadedUrl());
		screen.getAssets().open("movi_html/majestic.html").close();
	}
}
