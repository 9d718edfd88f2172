package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalvebex.Host;
import com.dalvebex.usw_movi_v2_android.MainActivity;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host for a run: starts the device stand-in, then the app under Robolectric with the phone
 * joined to the gimbal's Wi-Fi network, waits until the app has logged on by itself and prints what
 * the home screen shows. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * The host's part: connection type Wi-Fi, the link's host pointed at this machine, and the
	 * phone joined to a network with the given SSID.
	 */
	public static void joinWifi(String ssid) {
		Context context = S.context();
		context.getSharedPreferences("CONNECTION_TAG", Context.MODE_PRIVATE).edit().putInt("SELECTED_MAC_TAG", 2).commit();
		S.persist().setString("127.0.0.1", "WIFI_HOST");
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifiManager).setConnectionInfo(info);
	}

	/**
	 * Runs the main looper until the home screen's connect button reads text, or the time is up.
	 */
	public static boolean waitForConnectText(MainActivity activity, String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			Host.idle(50);
			if (((Button) activity.findViewById(R.id.deviceConnectButton)).getText().toString().startsWith(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void run() throws Exception {
		Gimbal gimbal = new Gimbal();
		gimbal.listen("127.0.0.1", Gimbal.LINK_PORT);
		joinWifi("Freefly-Standin");
		ActivityController<MainActivity> controller = Host.show(Robolectric.buildActivity(MainActivity.class));
		MainActivity activity = controller.get();
		boolean loggedOn = waitForConnectText(activity, S.getString(R.string.dp_connected), 20000);
		Host.idle(1000);
		System.out.println("== home screen " + (loggedOn ? "(logged on)" : "(NOT logged on)") + " ==");
		System.out.println("connect button: " + ((Button) activity.findViewById(R.id.deviceConnectButton)).getText());
		for (int[] row : new int[][]{{R.id.ma_battery_title, R.id.ma_battery_val}, {R.id.ma_status_title, R.id.ma_status_val},
				{R.id.ma_warn_title, R.id.ma_warn_val}}) {
			System.out.println(((TextView) activity.findViewById(row[0])).getText() + ": "
					+ ((TextView) activity.findViewById(row[1])).getText());
		}
		controller.pause().stop().destroy();
		S.finish();
		gimbal.close();
	}
}
