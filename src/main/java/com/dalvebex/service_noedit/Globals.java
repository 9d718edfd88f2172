/*
 * Builds the whole parameter table, chart sets and status items once, in the constructor, and
 * hands them out through lookups that Comms, Charts and the monitor screens call. Each add call
 * appends a row to parameters in order. Each chartSet call fills six insertion-ordered maps under
 * one name, so a chart set's index follows the order of the calls. The index getters return null
 * past the end, and callers loop until that null. The Wi-Fi helpers build configuration packets
 * from typed text and take no part in the link state.
 */
package com.dalvebex.service_noedit;

import com.dalvebex.usw_movi_v2_android.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide state: the parameter table, the link state, the fields the long operations (save,
 * load, flash, autotune) share with their screens, the chart sets and the status items.
 *
 * Each table row names the message id that carries the parameter, its offset and size in that
 * message, whether it is signed and its scale (raw / scale = value; -1 marks text).
 */
public class Globals {
	// Message ids, see Comms for the frame format
	public static final int ID_INFO = 0x10;
	/**
	 * Comms' status thread reads this message every STATUS_PERIOD_MS once logged on; before that
	 * it keeps reading ID_INFO until the hardware type is accepted.
	 */
	public static final int ID_STATUS = 0x11;
	public static final int ID_POSITION = 0x13;
	public static final int ID_MOTORS = 0x14;
	public static final int ID_REMOTE = 0x15;
	public static final int ID_CONTROL = 0x20;
	public static final int ID_SENSOR = 0x21;
	public static final int ID_TIMELAPSE = 0x22;

	/**
	 * Wi-Fi name and password limits (WPA2), see generateSSIDPacket.
	 */
	private static final int SSID_MAX = 32, PASSWORD_MIN = 8, PASSWORD_MAX = 63;

	/**
	 * Set true by Comms.processConnectionMade and false by processConnectionLost; it is kept apart
	 * from logonState, which can fall back to 1 while the link stays up.
	 */
	public boolean connected = false;
	/**
	 * Comms.setupStream asks for the chart set only while this is set, and for nothing otherwise;
	 * setupAlternateStream sets it true itself.
	 */
	public boolean streaming = false;
	/**
	 * 0 logged off, 1 connected and waiting for the hardware type, 2 logged on, 5 flashing.
	 */
	public int logonState = 0;

	/**
	 * 0 when idle, otherwise one of Comms' OP_ values; the status thread starts a firmware update
	 * when it sees OP_FLASH or OP_FLASH_BOOTSTRAP here.
	 */
	public int slfOperation = 0;
	/**
	 * Save counts the settings read, load counts the file's lines, and autotune copies the
	 * device's 0..100 progress.
	 */
	public int slfProgress = 0;
	public int slfProgressMax = 0;
	public int slfCommand = 0;
	/**
	 * Null while an operation runs; a string resource id for the outcome once it ends.
	 */
	public Integer slfResultRID = null;
	public byte[] slfFlashBuffer = null;
	/**
	 * Lines of "name=value" that a save writes and a load reads back.
	 */
	public String slfFileBuffer = "";
	public String slfLog = "";
	/**
	 * The flash thread clears this and adds one release built from slfFlashBuffer.
	 */
	public ArrayList<ReleaseStructure> slfFwList = new ArrayList<ReleaseStructure>();
	public ReleaseStructure slfFwSystemLoader = null;
	public long slfFwSystemID = 0;

	/**
	 * Charts.getChartSetNames takes this key set in insertion order, so POSITION is chart set 0
	 * and REMOTE is 4.
	 */
	public final Map<String, String[]> chartSetParameters = new LinkedHashMap<String, String[]>();
	/**
	 * Per trace, the row of Charts.traceColorsCombined to draw it in.
	 */
	public final Map<String, int[]> chartSetMap = new LinkedHashMap<String, int[]>();
	public final Map<String, boolean[]> chartSetAutoOffsets = new LinkedHashMap<String, boolean[]>();
	public final Map<String, boolean[]> chartSetEnable = new LinkedHashMap<String, boolean[]>();
	public final Map<String, float[]> chartSetScales = new LinkedHashMap<String, float[]>();
	public final Map<String, float[]> chartSetOffsets = new LinkedHashMap<String, float[]>();

	/**
	 * A key may appear once for getParameter, which returns the first match; a received message
	 * updates every row with its id.
	 */
	public final ArrayList<ParameterStructure> parameters = new ArrayList<ParameterStructure>();
	private final ArrayList<IndicatorStructure> indicators = new ArrayList<IndicatorStructure>();
	private final ArrayList<ProgressBarStructure> progressBars = new ArrayList<ProgressBarStructure>();
	private final ArrayList<MachineFailStructure> machineFails = new ArrayList<MachineFailStructure>();

	/**
	 * Every row must be added before the chart sets and status items, which refer to parameters by
	 * key.
	 */
	public Globals() {
		// id, offset, size, signed, scale, format, units, type, min, max
		add("Hardware Type", ID_INFO, 1, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 255);
		add(PN.LICENSE_TYPE, ID_INFO, 2, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 255);
		// Scale -1 marks text: 8 bytes at offsets 3..10, so the next row starts at 11.
		add(PN.SERIAL_NUMBER, ID_INFO, 3, 8, false, -1, "%s", "", ParameterStructure.NONE, 0, 0);
		add(PN.CALIBRATION_YEAR, ID_INFO, 11, 2, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 9999);
		add(PN.CALIBRATION_MONTH, ID_INFO, 13, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 1, 12);
		add(PN.CALIBRATION_DAY, ID_INFO, 14, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 1, 31);
		add(PN.SOFTWARE_REV_MAJOR, ID_INFO, 15, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 255);
		add(PN.SOFTWARE_REV_MINOR, ID_INFO, 16, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 255);
		add(PN.SOFTWARE_REV_SUB_MINOR, ID_INFO, 17, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 255);
		add(PN.COMMS_REV, ID_INFO, 18, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 255);
		// 12 bytes at offsets 19..30, followed by the radio type at 31.
		add(PN.MAC, ID_INFO, 19, 12, false, -1, "%s", "", ParameterStructure.NONE, 0, 0);
		add(PN.RADIO_TYPE, ID_INFO, 31, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 255);

		// The installed firmware version, as ReleaseStructure reads it ("<name> major" ...)
		add("Firmware major", ID_STATUS, 16, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 255);
		add("Firmware minor", ID_STATUS, 17, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 255);
		add("Firmware patch", ID_STATUS, 18, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 255);

		// Two unsigned bytes, big-endian, at offsets 1 and 2: a raw 1260 gives 1260 / 100 = 12.60
		// V.
		add("Battery Voltage", ID_STATUS, 1, 2, false, 100, "%.2f", "V", ParameterStructure.NONE, 0, 60);
		add("Cells", ID_STATUS, 3, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 16);
		add("Calculated Cells", ID_STATUS, 4, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 16);
		add(PN.MOTION_BOOT, ID_STATUS, 5, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 1);
		add(PN.IS_SAFETY, ID_STATUS, 6, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 1);
		// Scale 10, so a raw 25 reads 2.5°.
		add(PN.POINTING_ACCURACY, ID_STATUS, 7, 2, false, 10, "%.1f", "°", ParameterStructure.NONE, 0, 180);
		add("Machine Fail", ID_STATUS, 9, 2, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 65535);
		add("GPS Hacc", ID_STATUS, 11, 2, false, 10, "%.1f", "", ParameterStructure.NONE, 0, 6000);
		add(PN.TIMELAPSE_PROGRESS, ID_STATUS, 13, 1, false, 1, "%.0f", "%", ParameterStructure.NONE, 0, 100);
		// Its options list begins with an empty entry, as every selectionOptions list in this
		// table does.
		add(PN.SHOOTING_MODE, ID_STATUS, 14, 1, false, 1, "%.0f", "", ParameterStructure.DROP_DOWN, 0, 2)
				.selectionOptions = new String[]{"", "Majestic", "Timelapse", "Target"};
		// Not in the polled status message, so a status reply in flight cannot undo the switch's write
		add(PN.TARGET_ENABLE, ID_SENSOR, 27, 1, false, 1, "%.0f", "", ParameterStructure.SWITCH, 0, 1);
		// Offset 19 lies past the firmware bytes at 16..18.
		add("Timelapse Running", ID_STATUS, 19, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 1);

		// Signed, scale 10: a raw -1800 reads -180.0°.
		add(PN.YAW, ID_POSITION, 1, 2, true, 10, "%.1f", "°", ParameterStructure.NONE, -180, 180);
		add(PN.PITCH, ID_POSITION, 3, 2, true, 10, "%.1f", "°", ParameterStructure.NONE, -90, 90);
		add(PN.PAN_REVOLUTIONS, ID_POSITION, 5, 1, true, 1, "%.0f", "", ParameterStructure.NONE, -100, 100);
		// Commands: aim rates (1500 still) and a position to move to
		add("Aim Roll", ID_POSITION, 6, 2, false, 1, "%.0f", "", ParameterStructure.NONE, 1000, 2000);
		add("Aim Tilt", ID_POSITION, 8, 2, false, 1, "%.0f", "", ParameterStructure.NONE, 1000, 2000);
		add("Aim Pan", ID_POSITION, 10, 2, false, 1, "%.0f", "", ParameterStructure.NONE, 1000, 2000);
		// Comms.changeValueAbsolute clamps a write to -360..360, then sends round(value * 10) as
		// two bytes; 90.5° goes out as 905.
		add("Move Pan Degs", ID_POSITION, 12, 2, true, 10, "%.1f", "°", ParameterStructure.NONE, -360, 360);
		add("Move Tilt Degs", ID_POSITION, 14, 2, true, 10, "%.1f", "°", ParameterStructure.NONE, -90, 90);
		add("Move Pan Revs", ID_POSITION, 16, 1, true, 1, "%.0f", "", ParameterStructure.NONE, -100, 100);

		add("Motor Tilt", ID_MOTORS, 1, 2, true, 1, "%.0f", "", ParameterStructure.NONE, -1000, 1000);
		add("Motor Pan", ID_MOTORS, 3, 2, true, 1, "%.0f", "", ParameterStructure.NONE, -1000, 1000);
		add("Motor Roll", ID_MOTORS, 5, 2, true, 1, "%.0f", "", ParameterStructure.NONE, -1000, 1000);
		// The tuning page's motor check (MiniMotorChkCTRL writes 0 or its speed 9)
		add("Motor Check", ID_MOTORS, 7, 1, false, 1, "%.0f", "", ParameterStructure.START, 0, 9);

		add("RC cmd Pan", ID_REMOTE, 1, 2, false, 1, "%.0f", "", ParameterStructure.NONE, 1000, 2000);
		add("RC cmd Tilt", ID_REMOTE, 3, 2, false, 1, "%.0f", "", ParameterStructure.NONE, 1000, 2000);
		add("RC cmd Roll", ID_REMOTE, 5, 2, false, 1, "%.0f", "", ParameterStructure.NONE, 1000, 2000);
		// Dual operator: the remote channel (1..8, negative reversed, 0 none) each input is mapped
		// to. "Map Remote <axis>" charts "RC cmd <axis>" (UI.getChartNameFor); the others are the
		// names of UI's vertical and switch sets.
		add("Map Remote Pan", ID_REMOTE, 7, 1, true, 1, "%.0f", "", ParameterStructure.JOG, -8, 8);
		add("Map Remote Tilt", ID_REMOTE, 8, 1, true, 1, "%.0f", "", ParameterStructure.JOG, -8, 8);
		add("Map Remote Roll", ID_REMOTE, 9, 1, true, 1, "%.0f", "", ParameterStructure.JOG, -8, 8);
		add("Map Roll", ID_REMOTE, 10, 1, true, 1, "%.0f", "", ParameterStructure.JOG, -8, 8);
		add("Map Yaw", ID_REMOTE, 11, 1, true, 1, "%.0f", "", ParameterStructure.JOG, -8, 8);
		add("Map Mode", ID_REMOTE, 12, 1, true, 1, "%.0f", "", ParameterStructure.JOG, -8, 8);
		add("Map Home Switch", ID_REMOTE, 13, 1, true, 1, "%.0f", "", ParameterStructure.JOG, -8, 8);
		add("Map Arm Enable Switch", ID_REMOTE, 14, 1, true, 1, "%.0f", "", ParameterStructure.JOG, -8, 8);

		// Sliders, switches and drop-downs that are not local count as settings, so Comms' save
		// and load carry this row and the ones like it.
		add(PN.BRIGHT_SIGNALLING_LED, ID_CONTROL, 1, 1, false, 1, "%.0f", "%", ParameterStructure.SLIDER, 0, 100);
		add(PN.OSD_ENABLE, ID_CONTROL, 2, 1, false, 1, "%.0f", "", ParameterStructure.SWITCH, 0, 1)
				.selectionOptions = new String[]{"", "Off", "On"};
		add(PN.RANGE, ID_CONTROL, 3, 2, false, 1, "%.0f", "m", ParameterStructure.SLIDER, 0, 1000);
		add(PN.CEILING, ID_CONTROL, 5, 2, false, 1, "%.0f", "m", ParameterStructure.SLIDER, 0, 1000);
		add(PN.OVERRIDE_CEILING, ID_CONTROL, 7, 1, false, 1, "%.0f", "", ParameterStructure.SWITCH, 0, 1)
				.selectionOptions = new String[]{"", "Off", "On"};
		add(PN.OVERRIDE_RANGE, ID_CONTROL, 8, 1, false, 1, "%.0f", "", ParameterStructure.SWITCH, 0, 1)
				.selectionOptions = new String[]{"", "Off", "On"};
		add(PN.ORBIT_SWITCH, ID_CONTROL, 9, 1, false, 1, "%.0f", "", ParameterStructure.SWITCH, 0, 1)
				.selectionOptions = new String[]{"", "Off", "On"};

		// Four bytes with scale 100: a raw 101325 reads 1013.25 hPa.
		add(PN.PRESSURE, ID_SENSOR, 1, 4, false, 100, "%.2f", "hPa", ParameterStructure.NONE, 0, 2000);
		add(PN.MOVI_CONTROLLER, ID_SENSOR, 5, 1, false, 1, "%.0f", "", ParameterStructure.SWITCH, 0, 1);
		// Compass calibration stages the device reports: 0 idle, 1 starting, 2..6 the five steps
		// (CompassCal plays step_01..05 and fills a dot per step done), 7 done
		add(PN.START_COMPASS_CAL, ID_SENSOR, 6, 1, false, 1, "%.0f", "", ParameterStructure.START, 0, 7)
				.selectionOptions = new String[]{"", "Press START to begin compass calibration.",
						"Starting. Hold the gimbal still and level.",
						"Step 1 of 5: turn the gimbal slowly as shown until the next step.",
						"Step 2 of 5: turn the gimbal slowly as shown until the next step.",
						"Step 3 of 5: turn the gimbal slowly as shown until the next step.",
						"Step 4 of 5: turn the gimbal slowly as shown until the next step.",
						"Step 5 of 5: turn the gimbal slowly as shown until the next step.",
						"Calibration complete."};
		add(PN.PERIPHERAL_TARGET_ID, ID_SENSOR, 7, 1, false, 1, "%.0f", "", ParameterStructure.SLIDER, 0, 255);
		add(PN.SENSOR_WIDTH, ID_SENSOR, 8, 2, false, 10, "%.1f", "mm", ParameterStructure.SLIDER, 0, 100);
		add(PN.SENSOR_HEIGHT, ID_SENSOR, 10, 2, false, 10, "%.1f", "mm", ParameterStructure.SLIDER, 0, 100);
		// A write below 1 is raised to 1 and one above 8000 is lowered to 8000 before it is sent.
		add(PN.SHUTTER_SPEED, ID_SENSOR, 12, 2, false, 1, "%.0f", "", ParameterStructure.SLIDER, 1, 8000);
		add(PN.SHUTTER_TYPE, ID_SENSOR, 14, 1, false, 1, "%.0f", "", ParameterStructure.SWITCH, 0, 1);
		add(PN.LENS_FOCAL_LENGTH, ID_SENSOR, 15, 2, false, 1, "%.0f", "mm", ParameterStructure.SLIDER, 1, 1000);
		add(PN.HEADING_ASSIST, ID_SENSOR, 17, 1, false, 1, "%.0f", "", ParameterStructure.DROP_DOWN, 0, 2)
				.selectionOptions = new String[]{"", "Off", "Compass", "GPS"};
		add(PN.FOLLOW_ME, ID_SENSOR, 18, 1, false, 1, "%.0f", "", ParameterStructure.SWITCH, 0, 1)
				.selectionOptions = new String[]{"", "Off", "On"};
		add(PN.TARGET_HERE, ID_SENSOR, 19, 1, false, 1, "%.0f", "", ParameterStructure.START, 0, 1);
		add(PN.LOOK_AT_ME, ID_SENSOR, 20, 1, false, 1, "%.0f", "", ParameterStructure.SWITCH, 0, 1)
				.selectionOptions = new String[]{"", "Off", "On"};
		add(PN.MANUAL_SHUTTER, ID_SENSOR, 21, 1, false, 1, "%.0f", "", ParameterStructure.START, 0, 1);
		// Comms writes 1 here to start an autotune, then reads this message until the device puts
		// the value back to 0.
		add(PN.AUTOTUNE_START, ID_SENSOR, 22, 1, false, 1, "%.0f", "", ParameterStructure.START, 0, 1);
		add(PN.FRAME_OVERLAP, ID_SENSOR, 23, 1, false, 1, "%.0f", "%", ParameterStructure.SLIDER, 0, 100);
		add(PN.FLASH_ERROR_CODE, ID_SENSOR, 24, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 255);
		add(PN.FLASH_PROGRESS, ID_SENSOR, 25, 1, false, 1, "%.0f", "%", ParameterStructure.NONE, 0, 100);
		// Reported by the device while "Autotune Start" is 1; it sets that back to 0 when done
		add("Autotune Progress", ID_SENSOR, 26, 1, false, 1, "%.0f", "%", ParameterStructure.NONE, 0, 100);

		add(PN.KEYFRAME_PAN_DEGS, ID_TIMELAPSE, 1, 2, true, 10, "%.1f", "°", ParameterStructure.NONE, -360, 360);
		add(PN.KEYFRAME_TILT_DEGS, ID_TIMELAPSE, 3, 2, true, 10, "%.1f", "°", ParameterStructure.NONE, -90, 90);
		add(PN.KEYFRAME_HOURS, ID_TIMELAPSE, 5, 1, false, 1, "%.0f", "h", ParameterStructure.NONE, 0, 255);
		add(PN.KEYFRAME_MINUTES, ID_TIMELAPSE, 6, 1, false, 1, "%.0f", "m", ParameterStructure.NONE, 0, 59);
		add(PN.KEYFRAME_SECONDS, ID_TIMELAPSE, 7, 1, false, 1, "%.0f", "s", ParameterStructure.NONE, 0, 59);
		add(PN.KEYFRAME_PAN_REVS, ID_TIMELAPSE, 8, 1, true, 1, "%.0f", "", ParameterStructure.NONE, -100, 100);
		add(PN.NUMBER_OF_KEYFRAMES, ID_TIMELAPSE, 9, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 8);
		add(PN.KEYFRAME_INDEX, ID_TIMELAPSE, 10, 1, false, 1, "%.0f", "", ParameterStructure.NONE, 0, 7);
		add(PN.KEYFRAME_SET_HERE, ID_TIMELAPSE, 11, 1, false, 1, "%.0f", "", ParameterStructure.START, 0, 1);
		// Scale 10 in two bytes: 600 s goes out as raw 6000.
		add(PN.TIMELAPSE_INTERVAL, ID_TIMELAPSE, 12, 2, false, 10, "%.1f", "s", ParameterStructure.SLIDER, 0, 600);
		add(PN.TIMELAPSE_PREVIEW, ID_TIMELAPSE, 14, 1, false, 1, "%.0f", "", ParameterStructure.SWITCH, 0, 1);
		add(PN.TARGET_CLIP_LENGTH, ID_TIMELAPSE, 15, 1, false, 1, "%.0f", "s", ParameterStructure.SLIDER, 1, 120);
		add(PN.TARGET_CLIP_FPS, ID_TIMELAPSE, 16, 1, false, 1, "%.0f", "fps", ParameterStructure.SLIDER, 1, 120);
		// The range stops at 1, so of the options after the empty entry only Linear and Smooth can
		// be written.
		add(PN.TILT_CURVE_FIT, ID_TIMELAPSE, 17, 1, false, 1, "%.0f", "", ParameterStructure.DROP_DOWN, 0, 1)
				.selectionOptions = new String[]{"", "Linear", "Smooth"};
		add(PN.PAN_CURVE_FIT, ID_TIMELAPSE, 18, 1, false, 1, "%.0f", "", ParameterStructure.DROP_DOWN, 0, 1)
				.selectionOptions = new String[]{"", "Linear", "Smooth"};

		// Chart sets: name, parameters, colour rows, scales (values per division)
		chartSet("POSITION", new String[]{PN.YAW, PN.PITCH, PN.PAN_REVOLUTIONS, PN.TIMELAPSE_PROGRESS},
				new float[]{20, 10, 1, 10});
		// Scales are listed in the same order as the keys, one per trace.
		chartSet("TARGET", new String[]{"GPS Hacc", PN.POINTING_ACCURACY, PN.PRESSURE},
				new float[]{1, 1, 10});
		chartSet("MOTORS", new String[]{"Motor Tilt", "Motor Pan", "Motor Roll"},
				new float[]{20, 20, 20});
		chartSet("POWER", new String[]{"Battery Voltage", "Cells", "Calculated Cells"},
				new float[]{1, 1, 1});
		chartSet("REMOTE", new String[]{"RC cmd Pan", "RC cmd Tilt", "RC cmd Roll"},
				new float[]{100, 100, 100});

		// Comms looks up this bar's parameter by its parameter name and passes it the new data
		// when that parameter's message arrives.
		progressBars.add(new ProgressBarStructure("Battery Voltage", null, "Battery", "V", "%.2f",
				10f, 17f, 13.2f, 13.2f, R.drawable.status_progress_bar_red, R.drawable.status_progress_bar,
				R.drawable.status_progress_bar, 0, 0, 5));
		progressBars.add(new ProgressBarStructure(PN.POINTING_ACCURACY, null, "Pointing", "°", "%.1f",
				0f, 10f, 2f, 2f, R.drawable.status_progress_bar, R.drawable.status_progress_bar,
				R.drawable.status_progress_bar_red, 0, 0, 5));

		// MonitorStatusFragment shows these rows after the progress bars and before the machine
		// fail, in this order.
		indicators.add(new IndicatorStructure("Status", PN.MOTION_BOOT, new String[]{"READY", "BOOTING"}, 2));
		indicators.add(new IndicatorStructure("Safety", PN.IS_SAFETY, new String[]{"OK", "TRIPPED"}, 1));
		indicators.add(new IndicatorStructure("Mode", PN.SHOOTING_MODE, new String[]{"MAJESTIC", "TIMELAPSE", "TARGET"}, 3));
		indicators.add(new IndicatorStructure("Follow Me", PN.FOLLOW_ME, new String[]{"OFF", "ON"}, 2));
		indicators.add(new IndicatorStructure("Look At Me", PN.LOOK_AT_ME, new String[]{"OFF", "ON"}, 2));
		indicators.add(new IndicatorStructure("Tracking", PN.TARGET_ENABLE, new String[]{"NOT ACTIVE", "TARGET"}, 2));

		// The status fragment shows this item last and shows FAIL as its title when it warns.
		machineFails.add(new MachineFailStructure("Machine Fail",
				new String[]{"MOTOR TILT", "MOTOR PAN", "MOTOR ROLL", "IMU", "GPS", "RADIO"}));
	}

	/**
	 * Fills only the constructor arguments this table uses and sets the key afterwards; returning
	 * the row lets the caller set its selectionOptions in the same statement.
	 */
	private ParameterStructure add(String key, int id, int os, int size, boolean signed, float scale,
			String format, String units, int type, double min, double max) {
		ParameterStructure ps = new ParameterStructure(0, id, 0, os, size, signed, scale, format, units,
				type, 0, min, max, "");
		ps.key = key;
		parameters.add(ps);
		return ps;
	}

	/**
	 * All six maps get an entry under the same name: each trace is enabled, with auto offset off
	 * and offset 0.
	 */
	private void chartSet(String name, String[] keys, float[] scales) {
		int[] map = new int[keys.length];
		boolean[] enable = new boolean[keys.length];
		boolean[] auto = new boolean[keys.length];
		float[] offsets = new float[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// Colour rows go in steps of three per set, modulo 12: POSITION gets 0..3, TARGET
			// 3..5, MOTORS 6..8, POWER 9..11, and REMOTE 12..14, which wraps to 0..2.
			map[i] = (chartSetParameters.size() * 3 + i) % Charts.traceColorsCombined.length;
			enable[i] = true;
		}
		chartSetParameters.put(name, keys);
		chartSetMap.put(name, map);
		chartSetEnable.put(name, enable);
		chartSetAutoOffsets.put(name, auto);
		chartSetScales.put(name, scales);
		chartSetOffsets.put(name, offsets);
	}

	/**
	 * Returns null for a name the table does not hold.
	 */
	public ParameterStructure getParameter(String key) {
		// A linear scan by exact, case-sensitive key; a null key matches nothing and returns null.
		for (ParameterStructure ps : parameters) {
			if (ps.key.equals(key)) {
				return ps;
			}
		}
		return null;
	}

	public boolean isLoggedOn() {
		// States 1 and 5 are not logged on, so status polling and stream requests stop while
		// flashing.
		return logonState == 2;
	}

	public IndicatorStructure getStatusIndicator(int index) {
		// Null for any index out of range, which ends the callers' counting loops.
		return index >= 0 && index < indicators.size() ? indicators.get(index) : null;
	}

	public ProgressBarStructure getProgressBar(int index) {
		return index >= 0 && index < progressBars.size() ? progressBars.get(index) : null;
	}

	public MachineFailStructure getMachineFail(int index) {
		return index >= 0 && index < machineFails.size() ? machineFails.get(index) : null;
	}

	/**
	 * The Wi-Fi name as it may be typed: only letters, digits, '-' and '_' are kept, at most 32.
	 */
	public String generateSSIDValid(String ssid) {
		// Drops every other character, spaces included: "My Cam#1" becomes "MyCam1".
		String valid = ssid.replaceAll("[^A-Za-z0-9_-]", "");
		// A name of 40 kept characters is cut to its first 32.
		return valid.length() > SSID_MAX ? valid.substring(0, SSID_MAX) : valid;
	}

	/**
	 * The configuration packet (sent alone to port 4321) that gives the gimbal's Wi-Fi a new name
	 * and password: 'S', name length, name (ASCII), password length, password (ASCII). Zero length
	 * when the entry is refused: a name that is empty or not as generateSSIDValid keeps it, or a
	 * password other than 8..63 printable ASCII characters.
	 */
	public byte[] generateSSIDPacket(String ssid, String password) {
		// The name must already be in its kept form: "My Cam" is refused, because
		// generateSSIDValid turns it into "MyCam".
		if (ssid.isEmpty() || !ssid.equals(generateSSIDValid(ssid)) || password.length() < PASSWORD_MIN
				|| password.length() > PASSWORD_MAX || !password.matches("[\\x20-\\x7E]*")) {
			return new byte[0];
		}
		// Name "Cam" with password "12345678" gives 3 + 3 + 8 = 14 bytes: 'S', 3, "Cam", 8, then
		// the password.
		byte[] packet = new byte[3 + ssid.length() + password.length()];
		packet[0] = 'S';
		packet[1] = (byte) ssid.length();
		// The checks above allow only ASCII, so each character gives one byte and the byte count
		// equals the string length.
		System.arraycopy(ssid.getBytes(StandardCharsets.US_ASCII), 0, packet, 2, ssid.length());
		packet[2 + ssid.length()] = (byte) password.length();
		System.arraycopy(password.getBytes(StandardCharsets.US_ASCII), 0, packet, 3 + ssid.length(), password.length());
		return packet;
	}

	/**
	 * The configuration packet that puts the gimbal's Wi-Fi name and password back to their
	 * factory values: the single byte 'R'.
	 */
	public byte[] generateSSIDResetPacket() {
		// Carries neither a name nor a password.
		return new byte[]{'R'};
	}
}
