/*
 * Holds the string keys that name parameters, so other code can refer to one parameter through a
 * shared constant instead of retyping its text. Lookups compare text for exact equality, as
 * ParameterStructure.setData does when it checks its key against MAC, so a constant finds only a
 * parameter whose key has the same spelling, spacing and case. The class holds only constants and
 * has no methods.
 */
package com.dalvebex.service_noedit;

public class PN {

	// Control
	static final public String BRIGHT_SIGNALLING_LED = "Brightness Signalling LED";
	static final public String OSD_ENABLE = "OSD Enable";
	static final public String RANGE = "Range";
	static final public String CEILING = "Ceiling";
	static final public String OVERRIDE_CEILING = "Override Ceiling";
	static final public String OVERRIDE_RANGE = "Override Range";
	static final public String ORBIT_SWITCH = "Orbit Switch";

	// Tilt
	static final public String TILT_CURVE_FIT = "Tilt Curve Fit";

	// Pan
	static final public String PAN_CURVE_FIT = "Pan Curve Fit";

	// Sensor
	static final public String HARDWARE_TYPE = "Hardware Type";
	/**
	 * The key contains a non-ASCII letter, so it matches only a key with that exact character, and
	 * the source must be compiled with an encoding that keeps it intact.
	 */
	static final public String MOVI_CONTROLLER = "MōVI Controller";
	static final public String RADIO_TYPE = "Radio Type";
	static final public String YAW = "Yaw";
	static final public String PITCH = "Pitch";
	static final public String PRESSURE = "Pressure";
	/**
	 * Lookups through this constant use the text "Safety" alone.
	 */
	static final public String IS_SAFETY = "Safety";
	static final public String MOTION_BOOT = "Motion Booting";
	static final public String POINTING_ACCURACY = "Pointing Accuracy";
	/**
	 * ParameterStructure.setData checks for this key to insert ":" between every two characters it
	 * decodes for text parameters.
	 */
	static final public String MAC = "MAC";
	static final public String START_COMPASS_CAL = "Start Compass Cal";
	static final public String PERIPHERAL_TARGET_ID = "Peripheral Target ID";
	static final public String COMMS_REV = "Comms Rev";

	/**
	 * These use a different modifier order from the surrounding lines, which has no effect in
	 * Java.
	 */
	public static final String SENSOR_WIDTH = "Sensor Width";
	public static final String SENSOR_HEIGHT = "Sensor Height";

	public static final String LICENSE_TYPE = "License Type";

	// Camera Control
	static final public String SHUTTER_SPEED = "Shutter Speed";
	static final public String SHUTTER_TYPE = "Shutter Type";

	static final public String SERIAL_NUMBER = "Serial Number";
	static final public String CALIBRATION_YEAR = "Calibration Year";
	static final public String CALIBRATION_MONTH = "Calibration Month";
	static final public String CALIBRATION_DAY = "Calibration Day";
	static final public String SOFTWARE_REV_MAJOR = "Software Rev Major";
	static final public String SOFTWARE_REV_MINOR = "Software Rev Minor";
	/**
	 * Lookups through this constant use the text "Config Page", not text derived from the
	 * constant's name.
	 */
	static final public String SOFTWARE_REV_SUB_MINOR = "Config Page";

	// Lens
	static final public String LENS_FOCAL_LENGTH = "Lens Focal Length";
	static final public String SHOOTING_MODE = "Shooting Mode";

	// Key Frames
	static final public String KEYFRAME_PAN_DEGS = "Keyframe Pan Degs";
	static final public String KEYFRAME_TILT_DEGS = "Keyframe Tilt Degs";
	static final public String PAN_REVOLUTIONS = "Pan Revolutions";
	static final public String KEYFRAME_HOURS = "Keyframe Hours";
	static final public String KEYFRAME_MINUTES = "Keyframe Minutes";
	static final public String KEYFRAME_SECONDS = "Keyframe Seconds";
	static final public String KEYFRAME_PAN_REVS = "Keyframe Pan Revs";
	static final public String NUMBER_OF_KEYFRAMES = "Number of Keyframes";
	static final public String KEYFRAME_INDEX = "Keyframe Index";
	static final public String KEYFRAME_SET_HERE = "Keyframe Set Here";

	// Timelapse
	static final public String FOLLOW_ME = "Follow Me";
	static final public String TARGET_ENABLE = "Target Enable";
	static final public String TARGET_HERE = "Target Here";
	static final public String LOOK_AT_ME = "Look At Me";
	static final public String MANUAL_SHUTTER = "Manual Shutter";
	static final public String TIMELAPSE_PROGRESS = "Timelapse Progress";
	static final public String TIMELAPSE_INTERVAL = "Timelapse Interval";
	static final public String TIMELAPSE_PREVIEW = "Timelapse Preview";
	static final public String TARGET_CLIP_LENGTH = "Target Clip Length";
	static final public String TARGET_CLIP_FPS = "Target Clip FPS";
	static final public String AUTOTUNE_START = "Autotune Start";
	static final public String HEADING_ASSIST = "Heading Assist";
	static final public String FLASH_ERROR_CODE = "Flash Error Code";
	static final public String FLASH_PROGRESS = "Flash Progress";
	static final public String FRAME_OVERLAP = "Frame Overlap";
}
