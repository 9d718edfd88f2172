/*
 * Static registry shared by the whole app. Its synchronized getters lazily create and cache one
 * Globals, Comms, Persistence and Charts object. They also hold a connection whose class must
 * match the persisted connection type. It also keeps one registered UI callback of each kind and
 * forwards events to it. Most forwarders swallow every exception, so a missing callback is a
 * silent no-op. finish stops the connection and comms threads and drops all references, so the
 * next getter call builds fresh objects.
 */
package com.dalvebex.usw_movi_v2_android;

import android.content.Context;

import com.dalvebex.connect.Bluetooth;
import com.dalvebex.connect.ConnectionInterface;
import com.dalvebex.connect.Persistence;
import com.dalvebex.connect.Wifi;
import com.dalvebex.service_noedit.Charts;
import com.dalvebex.service_noedit.Comms;
import com.dalvebex.service_noedit.Globals;
import com.dalvebex.service_noedit.ParameterStructure;

public class S {
	public static Context context;
	private static ConfigUiCallBack cfUiCallBack = null;
	private static TerminalUiCallBack tUiCallBack = null;
	private static ChartUiCallBack chUiCallBack = null;
	public static App mainA = null;
	private static ConnectionInterface connection = null;
	private static Persistence persistence = null;
	private static Comms comms = null;
	private static Globals globals = null;
	private static Charts charts = null;


	/**
	 * Threads are stopped before references are cleared, while the objects are still reachable.
	 */
	public static void finish() {
		if (connection != null) {
			connection.stopThread();
		}
		if (comms != null) {
			comms.stopStatusThread();
		}
		connection = null;
		comms = null;
		persistence = null;
		globals = null;
		charts = null;
		cfUiCallBack = null;
		tUiCallBack = null;
		chUiCallBack = null;
		mainA = null;
		Dbg.log("S.finish done");
	}

	public static synchronized Context context() {
		return context;
	}

	public static synchronized Globals globals() {
		if (globals == null) {
			globals = new Globals();
		}
		return globals;
	}

	public static synchronized Comms comms() {
		if (comms == null) {
			comms = new Comms();
		}
		return comms;
	}

	/**
	 * The field is cleared before the old thread is stopped, so the next connection() call builds
	 * a new object for the current type.
	 */
	public static synchronized void connectionTypeClear() {
		if (connection != null) {
			ConnectionInterface old = connection;
			connection = null; //will call the new connection always because it is null!
			old.stopThread();
		}
	}

	/**
	 * A cached object is kept only when its class matches the persisted type. For example, if the
	 * type changed to CON_WIFI while a Bluetooth is cached, it is stopped and a new Wifi is
	 * returned. An unknown type returns null.
	 */
	public static synchronized ConnectionInterface connection() {
		if (connection != null) {
			switch (persist().getConnectionType()) {
				case Persistence.CON_BT:
					if (connection instanceof Bluetooth) {
						return connection;
					}
					break;
				case Persistence.CON_WIFI:
					if (connection instanceof Wifi) {
						return connection;
					}
					break;
				default:
					break;
			}
			connection.stopThread();
			connection = null;
		}
		switch (persist().getConnectionType()) {
			case Persistence.CON_BT:
				connection = new Bluetooth();
				break;
			case Persistence.CON_WIFI:
				connection = new Wifi();
				break;
			default:
				break;
		}
		return connection;
	}

	public static synchronized Persistence persist() {
		if (persistence == null) {
			persistence = new Persistence();
		}
		return persistence;
	}

	public static synchronized Charts charts() {
		if (charts == null) {
			charts = new Charts();
		}
		return charts;
	}

	/**
	 * The next charts() call builds a new Charts.
	 */
	public static synchronized void chartsReset() {
		charts = null;
	}

	/**
	 * Returns an empty string when no context has been set.
	 */
	public static String getString(int stringId) {
		return (context != null ? context.getString(stringId) : "");
	}

	public static void registerUiMain(App m) {
		mainA = m;
	}

	/**
	 * If mainA is null, the NullPointerException is caught, and any exception thrown by the
	 * callback is swallowed too.
	 */
	public static void mainActivityOnGeneralUpdate(int b) {
		try {
			mainA.onGeneralUpdate(b);
		} catch (Exception e) {
		}
	}

	public static void mainActivityOnConnectionStatusChanged(int status) {
		try {
			mainA.onConnectionStatusChanged(status);
		} catch (Exception e) {
		}
	}

	public static void mainActivityOnGuiUpdateStatus() {
		try {
			mainA.onGuiUpdateStatus();
		} catch (Exception e) {
		}
	}

	public static void mainActivityOnDisplayBootIndication() {
		try {
			mainA.onDisplayBootIndication();
		} catch (Exception e) {
		}
	}

	public static void registerUiCallback(ConfigUiCallBack c) {
		cfUiCallBack = c;
		Dbg.log("registered ConfigFrag");
	}

	/**
	 * The argument is ignored, so this clears whichever config callback is registered.
	 */
	public static void unregisterUiCallback(ConfigUiCallBack c) {
		cfUiCallBack = null;
		Dbg.log("unregistered ConfigFrag");
	}

	public static void configFragOnDisplayParameter(ParameterStructure p) {
		try {
			cfUiCallBack.onDisplayParameter(p);
		} catch (Exception e) {
		}
	}

	public static void configFragOnStateChange() {
		try {
			cfUiCallBack.onStateChange();
		} catch (Exception e) {
		}
	}

	public static void registerUiCallback(TerminalUiCallBack r) {
		tUiCallBack = r;
		Dbg.log("registered TermFrag");
	}

	public static void unregisterUiCallback(TerminalUiCallBack r) {
		tUiCallBack = null;
		Dbg.log("unregistered TermFrag");
	}

	public static void terminalFragmentOnDisplayText(char b) {
		try {
			tUiCallBack.onDisplayText(b);
		} catch (Exception e) {
		}
	}

	public static void registerUiCallback(ChartUiCallBack r) {
		chUiCallBack = r;
		Dbg.log("registered ChartFrag");
	}

	public static void unregisterUiCallback(ChartUiCallBack r) {
		chUiCallBack = null;
		Dbg.log("unregistered ChartFrag");
	}

	/**
	 * This one null-checks instead of catching, so exceptions thrown by onAddValues reach the
	 * caller.
	 */
	public static void chartFragmentAddValues() {
		if (chUiCallBack != null) {
			chUiCallBack.onAddValues();
		}
	}

	public static void chartFragmentUpdateSpektrum() {
		try {
			chUiCallBack.onUpdateSpektrum();
		} catch (Exception e) {
		}
	}

	public static void chartFragmentUpdateGPS() {
		try {
			chUiCallBack.onUpdateGPS();
		} catch (Exception e) {
		}
	}

	/**
	 * Receives the events forwarded by the chartFragment methods above.
	 */
	public interface ChartUiCallBack {
		void onAddValues();

		void onUpdateSpektrum();

		void onUpdateGPS();
	}

	public interface TerminalUiCallBack {
		void onDisplayText(char b);
	}

	public interface ConfigUiCallBack {
		void onDisplayParameter(ParameterStructure p);

		void onStateChange();
	}

	public interface MainUiCallBack {
		void onGeneralUpdate(int b);

		void onConnectionStatusChanged(int status);

		void onGuiUpdateStatus();

		void onDisplayBootIndication();
	}
}
