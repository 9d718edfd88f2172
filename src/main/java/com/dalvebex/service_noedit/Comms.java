package com.dalvebex.service_noedit;

import com.dalvebex.connect.ConnectionInterface;
import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The link protocol to the gimbal.
 *
 * Frame, both ways: 0xA5, type, len, payload[len], chk. len is one byte; chk is the XOR of type,
 * len and every payload byte. The receiver skips bytes until 0xA5 and drops a frame whose chk does
 * not match, searching again from the byte after that 0xA5, so frames survive split and joined
 * reads.
 *
 * A parameter message of id N is a byte buffer whose byte 0 is N; each parameter sits at its
 * offset and size there, big-endian (see Globals and ParameterStructure.setData).
 *
 * App to device:
 * 'R' READ [id]: the device answers 'P' with its buffer of id.
 * 'W' WRITE [id, offset, size, bytes...]: the device stores the bytes and answers 'P' of id.
 * 'S' STREAM [periodHi, periodLo, id...]: the device sends 'P' of each id every period ms;
 * period 0 or no id stops it. Each STREAM replaces the last.
 * 'T' TERM [bytes...]: [0xD1, cmd] is a command (0 restore the stored configuration, 1 store it,
 * 4 reboot into the firmware loader, 32 bind); anything else is a terminal line.
 * Device to app:
 * 'P' PARAM [id, data...]: a parameter message.
 * 'X' TEXT [chars...]: terminal text.
 *
 * While flashing (logonState 5) received bytes go raw into the flash queue instead.
 *
 * Settings file (startSaveThread / startLoadThread, through slfFileBuffer): plain text, one
 * device setting a line, "name=value" with the parameter's key and its value (as getValue()
 * gives it). The settings are the device parameters a user sets: switches, sliders and drop-downs.
 */
public class Comms {
	static final int SYNC = 0xA5;
	static final int READ = 'R', WRITE = 'W', STREAM = 'S', TERM = 'T', PARAM = 'P', TEXT = 'X';

	/**
	 * Without a reply for this long a logged on device counts as logged off.
	 */
	private static final int LOGON_TIMEOUT_MS = 3000;
	private static final int STATUS_PERIOD_MS = 500;

	/**
	 * slfOperation values of the long operations run here; FwLegacyFlashActivity sets the two
	 * flash ones.
	 */
	public static final int OP_SAVE = 1, OP_LOAD = 2, OP_AUTOTUNE = 3, OP_FLASH_BOOTSTRAP = 4, OP_FLASH = 5;
	/**
	 * How often a running autotune asks the device for its progress.
	 */
	private static final int AUTOTUNE_POLL_MS = 250;
	/**
	 * How long a save or load waits for the device to answer one message.
	 */
	private static final int SLF_REPLY_TIMEOUT_MS = 2000;
	/**
	 * The name the chosen image is saved under in the loader.
	 */
	private static final String FIRMWARE_FILE = "firmware.bin";

	private final byte[] frame = new byte[260];
	private int framePos = 0;
	private int frameLen = 0;

	private volatile long lastReceived = 0;
	private String lastStream = null;
	/**
	 * The id setupAlternateStream streams, whose messages reach the chart callback; -1 for none.
	 */
	private int alternateStreamId = -1;
	private StatusThread statusThread;
	private final TimeLapseLogic timeLapse = new TimeLapseLogic();
	private final LinkedList<Byte> flashBuffer = new LinkedList<Byte>();
	private volatile boolean flashing = false;

	public TimeLapseLogic tl() {
		return timeLapse;
	}

	public synchronized void receiveData(int length, byte[] data) {
		for (int i = 0; i < length; i++) {
			if (S.globals().logonState == 5) {
				flashBufferAddRemove(0, data[i], false);
			} else {
				parse(data[i] & 0xFF);
			}
		}
	}

	private void parse(int b) {
		if (framePos == 0 && b != SYNC) {
			return;
		}
		frame[framePos++] = (byte) b;
		if (framePos == 3) {
			frameLen = (frame[2] & 0xFF) + 4;
		}
		if (framePos < 4 || framePos < frameLen) {
			return;
		}
		int chk = 0;
		for (int i = 1; i < frameLen - 1; i++) {
			chk ^= frame[i];
		}
		byte[] payload = new byte[frameLen - 4];
		System.arraycopy(frame, 3, payload, 0, payload.length);
		int type = frame[1];
		boolean valid = (byte) chk == frame[frameLen - 1];
		int end = frameLen;
		framePos = 0;
		if (valid) {
			processFrame(type, payload);
		} else {
			// Search again from the byte after the bad sync byte
			for (int i = 1; i < end; i++) {
				parse(frame[i] & 0xFF);
			}
		}
	}

	private void processFrame(int type, byte[] payload) {
		lastReceived = System.currentTimeMillis();
		if (type == TEXT) {
			for (byte c : payload) {
				S.terminalFragmentOnDisplayText((char) (c & 0xFF));
			}
		} else if (type == PARAM && payload.length > 0) {
			processParameterMessage(payload);
		}
	}

	private void processParameterMessage(byte[] message) {
		Globals g = S.globals();
		for (ParameterStructure ps : g.parameters) {
			if (ps.id == message[0]) {
				ps.setData(message);
				S.configFragOnDisplayParameter(ps);
			}
		}
		for (int i = 0; g.getProgressBar(i) != null; i++) {
			ParameterStructure ps = g.getParameter(g.getProgressBar(i).getParameterName());
			if (ps.id == message[0]) {
				g.getProgressBar(i).setData(ps);
			}
		}
		if (g.streaming && (message[0] == alternateStreamId || S.charts().addValues(message[0]))) {
			S.chartFragmentAddValues();
		}
		if (message[0] == Globals.ID_INFO && g.logonState == 1) {
			ParameterStructure hw = g.getParameter("Hardware Type");
			if (S.persist().supportsHardwareVersion((int) hw.getValue())) {
				logOn();
			}
		}
	}

	private void logOn() {
		Dbg.log("Logged on");
		S.globals().logonState = 2;
		// Read every message once so all values are known
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (ParameterStructure ps : S.globals().parameters) {
			if (ps.id != 0 && !ids.contains((int) ps.id)) {
				ids.add((int) ps.id);
				send(READ, new byte[]{ps.id});
			}
		}
		setupStream(true);
		S.mainActivityOnConnectionStatusChanged(0);
	}

	public void processConnectionMade() {
		Dbg.log("processConnectionMade");
		S.globals().connected = true;
		S.globals().logonState = 1;
		lastReceived = System.currentTimeMillis();
		lastStream = null;
		send(READ, new byte[]{Globals.ID_INFO});
		startStatusThread();
		S.mainActivityOnConnectionStatusChanged(0);
	}

	/**
	 * @param stringId the message to show, 0 for none
	 */
	public void processConnectionLost(int stringId) {
		Dbg.log("processConnectionLost");
		boolean changed = S.globals().connected || S.globals().logonState != 0;
		S.globals().connected = false;
		S.globals().logonState = 0;
		lastStream = null;
		if (changed || stringId != 0) {
			S.mainActivityOnConnectionStatusChanged(stringId);
		}
	}

	private synchronized void startStatusThread() {
		if (statusThread == null) {
			statusThread = new StatusThread();
			statusThread.start();
		}
	}

	public synchronized void stopStatusThread() {
		if (statusThread != null) {
			statusThread.requestExit = true;
			statusThread.interrupt();
			statusThread = null;
		}
	}

	/**
	 * Keeps asking for the hardware type until logged on, then for the status message; marks the
	 * device logged off when replies stop. Starts the firmware update slfOperation 4 or 5 asks for.
	 */
	private class StatusThread extends Thread {
		volatile boolean requestExit = false;

		@Override
		public void run() {
			while (!requestExit) {
				Globals g = S.globals();
				if ((g.slfOperation == OP_FLASH || g.slfOperation == OP_FLASH_BOOTSTRAP) && !flashing) {
					startFlashThread(g.slfOperation);
				}
				if (g.connected && g.logonState == 1) {
					send(READ, new byte[]{Globals.ID_INFO});
				} else if (g.isLoggedOn()) {
					if (System.currentTimeMillis() - lastReceived > LOGON_TIMEOUT_MS) {
						Dbg.log("Replies stopped, logged off");
						g.logonState = 1;
						lastStream = null;
						S.mainActivityOnConnectionStatusChanged(R.string.connection_lost);
					} else {
						send(READ, new byte[]{Globals.ID_STATUS});
					}
				}
				try {
					sleep(STATUS_PERIOD_MS);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * @param delta steps of the raw value to add; 0 asks for the current value
	 */
	public void changeValue(double delta, String key) {
		ParameterStructure ps = S.globals().getParameter(key);
		if (ps == null) {
			return;
		}
		if (ps.isLocal()) {
			if (delta == 0) {
				S.configFragOnDisplayParameter(ps);
			} else {
				ps.setLocalValue(ps.getValue() + delta);
			}
		} else if (delta == 0) {
			send(READ, new byte[]{ps.id});
		} else {
			changeValueAbsolute(ps.getValue() + delta / ps.scale, key);
		}
	}

	/**
	 * Writes the value, held within the parameter's bounds.
	 */
	public void changeValueAbsolute(double value, String key) {
		ParameterStructure ps = S.globals().getParameter(key);
		if (ps == null) {
			return;
		}
		if (ps.maxVal() != null && value > ps.maxVal()) {
			value = ps.maxVal();
		}
		if (ps.minVal() != null && value < ps.minVal()) {
			value = ps.minVal();
		}
		if (ps.isLocal()) {
			ps.setLocalValue(value);
			return;
		}
		long raw = Math.round(value * ps.scale);
		byte[] payload = new byte[3 + ps.size];
		payload[0] = ps.id;
		payload[1] = (byte) ps.os;
		payload[2] = (byte) ps.size;
		for (int i = 0; i < ps.size; i++) {
			payload[3 + i] = (byte) (raw >> (8 * (ps.size - 1 - i)));
		}
		send(WRITE, payload);
	}

	/**
	 * The value of a parameter, or 0 when the table does not hold it.
	 */
	public double getSafeParameterVal(String key) {
		ParameterStructure ps = S.globals().getParameter(key);
		return ps == null ? 0 : ps.getValue();
	}

	public void setupStream() {
		setupStream(false);
	}

	/**
	 * Asks the device for the selected chart set at the selected rate while streaming is set, and
	 * for nothing otherwise. Sent only when logged on, and unless forced only when it changes.
	 */
	public void setupStream(boolean force) {
		alternateStreamId = -1;
		if (!S.globals().isLoggedOn()) {
			return;
		}
		ArrayList<Integer> ids = S.globals().streaming ? S.charts().getStreamIds() : new ArrayList<Integer>();
		sendStream(S.globals().streaming ? S.charts().getStreamPeriodMs() : 0, ids, force);
	}

	/**
	 * Streams the message holding key every periodMs instead of the chart set.
	 */
	public void setupAlternateStream(String key, int periodMs) {
		ParameterStructure ps = S.globals().getParameter(key);
		if (ps != null && S.globals().isLoggedOn()) {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			ids.add((int) ps.id);
			S.globals().streaming = true;
			alternateStreamId = ps.id;
			sendStream(periodMs, ids, false);
		}
	}

	private synchronized void sendStream(int periodMs, ArrayList<Integer> ids, boolean force) {
		String request = periodMs + " " + ids;
		if (!force && request.equals(lastStream)) {
			return;
		}
		lastStream = request;
		byte[] payload = new byte[2 + ids.size()];
		payload[0] = (byte) (periodMs >> 8);
		payload[1] = (byte) periodMs;
		for (int i = 0; i < ids.size(); i++) {
			payload[2 + i] = (byte) (int) ids.get(i);
		}
		send(STREAM, payload);
	}

	public void sendPacketTerm(byte[] data) {
		send(TERM, data);
	}

	/**
	 * Frames the payload and hands it to the connection in pieces no larger than its MTU.
	 */
	synchronized void send(int type, byte[] payload) {
		ConnectionInterface connection = S.connection();
		if (connection == null) {
			return;
		}
		byte[] out = new byte[payload.length + 4];
		out[0] = (byte) SYNC;
		out[1] = (byte) type;
		out[2] = (byte) payload.length;
		int chk = type ^ payload.length;
		for (int i = 0; i < payload.length; i++) {
			out[3 + i] = payload[i];
			chk ^= payload[i];
		}
		out[out.length - 1] = (byte) chk;
		for (int pos = 0; pos < out.length; pos += connection.getMaxMTU()) {
			byte[] piece = new byte[Math.min(connection.getMaxMTU(), out.length - pos)];
			System.arraycopy(out, pos, piece, 0, piece.length);
			if (!connection.sendMessageToDevice(piece)) {
				return;
			}
		}
	}

	/**
	 * The queue of raw bytes received while flashing.
	 *
	 * @return with remove, the oldest byte or null when nothing is waiting; otherwise null
	 */
	public Byte flashBufferAddRemove(int unused, Byte b, boolean remove) {
		synchronized (flashBuffer) {
			if (remove) {
				return flashBuffer.poll();
			}
			flashBuffer.add(b);
			return null;
		}
	}

	/**
	 * Reads every setting from the device and fills slfFileBuffer with the settings file.
	 */
	public void startSaveThread() {
		Globals g = S.globals();
		g.slfOperation = OP_SAVE;
		g.slfResultRID = null;
		g.slfProgress = 0;
		new Thread("save") {
			@Override
			public void run() {
				Globals g = S.globals();
				ArrayList<ParameterStructure> settings = new ArrayList<ParameterStructure>();
				ArrayList<Integer> ids = new ArrayList<Integer>();
				for (ParameterStructure ps : g.parameters) {
					if (isSetting(ps)) {
						settings.add(ps);
						ps.roundTrip = false;
						if (!ids.contains((int) ps.id)) {
							ids.add((int) ps.id);
						}
					}
				}
				g.slfProgressMax = settings.size();
				for (int id : ids) {
					send(READ, new byte[]{(byte) id});
				}
				boolean read = true;
				for (ParameterStructure ps : settings) {
					if (!waitForReply(ps)) {
						read = false;
						break;
					}
					g.slfProgress++;
				}
				StringBuilder file = new StringBuilder();
				for (int i = 0; read && i < settings.size(); i++) {
					file.append(settings.get(i).key).append('=').append(settings.get(i).getValue()).append('\n');
				}
				g.slfFileBuffer = file.toString();
				g.slfResultRID = read ? R.string.sl_save_done : R.string.sl_save_fail;
				g.slfOperation = 0;
			}
		}.start();
	}

	/**
	 * Writes each setting in slfFileBuffer to the device and waits for it to come back.
	 */
	public void startLoadThread() {
		Globals g = S.globals();
		g.slfOperation = OP_LOAD;
		g.slfResultRID = null;
		g.slfProgress = 0;
		new Thread("load") {
			@Override
			public void run() {
				Globals g = S.globals();
				String[] lines = g.slfFileBuffer.split("\n");
				g.slfProgressMax = lines.length;
				Integer result = R.string.sl_load_done;
				try {
					for (String line : lines) {
						int eq = line.indexOf('=');
						ParameterStructure ps = eq < 0 ? null : g.getParameter(line.substring(0, eq));
						if (ps != null && isSetting(ps)) {
							ps.roundTrip = false;
							changeValueAbsolute(Double.parseDouble(line.substring(eq + 1).trim()), ps.key);
							if (!waitForReply(ps)) {
								result = R.string.sl_load_fail;
								break;
							}
						}
						g.slfProgress++;
					}
				} catch (NumberFormatException e) {
					result = R.string.sl_load_fail;
				}
				g.slfResultRID = result;
				g.slfOperation = 0;
			}
		}.start();
	}

	/**
	 * A device parameter a user sets, which a settings file holds.
	 */
	private static boolean isSetting(ParameterStructure ps) {
		return !ps.isLocal() && (ps.parType == ParameterStructure.SWITCH || ps.parType == ParameterStructure.SLIDER
				|| ps.parType == ParameterStructure.DROP_DOWN);
	}

	/**
	 * Waits until a message holding ps has come from the device; false when none came in time.
	 */
	private static boolean waitForReply(ParameterStructure ps) {
		long end = System.currentTimeMillis() + SLF_REPLY_TIMEOUT_MS;
		while (!ps.roundTrip) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		return true;
	}

	/**
	 * Runs the firmware update FwLegacyFlashActivity asked for: the image in slfFlashBuffer for the
	 * connected hardware type, after a reboot into the loader (OP_FLASH) or straight to the loader
	 * (OP_FLASH_BOOTSTRAP). Afterwards the status thread logs on again.
	 */
	private void startFlashThread(final int operation) {
		flashing = true;
		new Thread("flash") {
			@Override
			public void run() {
				Globals g = S.globals();
				try {
					g.slfLog = "";
					g.slfFwSystemID = S.persist().isMimic() ? FF_flash_v2.SYSTEM_LOADER_ID_MIMIC : FF_flash_v2.SYSTEM_LOADER_ID_MOVI;
					g.slfFwSystemLoader = null;
					g.slfFwList.clear();
					g.slfFwList.add(new ReleaseStructure(FIRMWARE_FILE, "Firmware", g.slfFlashBuffer));
					synchronized (flashBuffer) {
						flashBuffer.clear();
					}
					if (operation == OP_FLASH) {
						new FF_flash_v2().startFlash();
					} else {
						new FF_flash_v2().startFlashBootStrap();
					}
				} finally {
					g.logonState = g.connected ? 1 : 0;
					flashing = false;
				}
			}
		}.start();
	}

	/**
	 * Start writes "Autotune Start" 1 and, while the device keeps it at 1, follows the "Autotune
	 * Progress" it reports (slfProgress of slfProgressMax 100); when the device sets it back to 0
	 * slfOperation returns to 0. Stop (only while autotune runs) writes 0 and ends it at once.
	 */
	public void startOrStopAutotune(boolean start) {
		final Globals g = S.globals();
		if (!start) {
			if (g.slfOperation == OP_AUTOTUNE) {
				g.slfOperation = 0;
				changeValueAbsolute(0, PN.AUTOTUNE_START);
			}
			return;
		}
		g.slfOperation = OP_AUTOTUNE;
		g.slfResultRID = null;
		g.slfProgress = 0;
		g.slfProgressMax = 100;
		new Thread("autotune") {
			@Override
			public void run() {
				ParameterStructure run = g.getParameter(PN.AUTOTUNE_START);
				changeValueAbsolute(1, PN.AUTOTUNE_START);
				// Wait for the device to take the start, then for it to finish
				long end = System.currentTimeMillis() + SLF_REPLY_TIMEOUT_MS;
				while (g.slfOperation == OP_AUTOTUNE && run.getValue() != 1 && System.currentTimeMillis() < end) {
					pause(10);
				}
				while (g.slfOperation == OP_AUTOTUNE && run.getValue() == 1 && g.isLoggedOn()) {
					g.slfProgress = (int) getSafeParameterVal("Autotune Progress");
					pause(AUTOTUNE_POLL_MS);
					send(READ, new byte[]{run.id});
				}
				if (g.slfOperation == OP_AUTOTUNE) {
					g.slfProgress = (int) getSafeParameterVal("Autotune Progress");
					g.slfOperation = 0;
				}
			}
		}.start();
	}

	private static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
