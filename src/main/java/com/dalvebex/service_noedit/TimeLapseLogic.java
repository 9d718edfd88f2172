package com.dalvebex.service_noedit;

import com.dalvebex.usw_movi_v2_android.S;

import java.util.ArrayList;

/**
 * Timelapse keyframes and settings, and running a timelapse on the device.
 *
 * Keyframe times run 0..1 across the event. Every change to the keyframes is persisted at once,
 * so restoring reads back what the screen last held; quick start mode (adding keyframes from the
 * gimbal's position) holds while fewer than 2 keyframes are stored.
 */
public class TimeLapseLogic {
	private static final String SETTINGS_KEY = "TL_SETTINGS";
	private static final String KEYFRAMES_KEY = "TL_KEYFRAMES";

	public boolean isQuickStartMode = true;
	private final ArrayList<KeyFrame> keyframes = new ArrayList<KeyFrame>();

	public class KeyFrame {
		private double time;
		private double pan;
		private double tilt;
		private double panRevs;

		public KeyFrame(double time, double pan, double tilt) {
			this.time = time;
			this.pan = pan;
			this.tilt = tilt;
		}

		public double getTime() {
			return time;
		}

		public void setTime(double time) {
			this.time = time;
			persistSettingsAndKeyframes();
		}

		public double getPan() {
			return pan;
		}

		public void setPan(double pan) {
			this.pan = pan;
			persistSettingsAndKeyframes();
		}

		public double getTilt() {
			return tilt;
		}

		public void setTilt(double tilt) {
			this.tilt = tilt;
			persistSettingsAndKeyframes();
		}

		public double getPanRevs() {
			return panRevs;
		}

		public void setPanRevs(double panRevs) {
			this.panRevs = panRevs;
			persistSettingsAndKeyframes();
		}

		public double getPanTotal() {
			return panRevs * 360 + pan;
		}
	}

	public class Settings {
		public double targetClipLength;
		public double timelapseOutputFPS;
		/**
		 * Seconds between photos.
		 */
		public double interval;
		public int panFit;
		public int tiltFit;

		public double getTargetClipLength() {
			return targetClipLength;
		}

		public void setTargetClipLength(double targetClipLength) {
			this.targetClipLength = targetClipLength;
		}

		/**
		 * Seconds the event takes: one photo per interval for every frame of the clip.
		 */
		public double getEventLength() {
			return targetClipLength * timelapseOutputFPS * interval;
		}
	}

	private final Settings settings = new Settings();

	public Settings getSettings() {
		return settings;
	}

	/**
	 * True when the device has reported that it is in timelapse mode.
	 */
	public boolean isTlMode_RoundTrip() {
		ParameterStructure ps = S.globals().getParameter(PN.SHOOTING_MODE);
		return ps != null && ps.roundTrip && ps.getValue() == 1;
	}

	/**
	 * Returns null past either end.
	 */
	public KeyFrame keyframes(int index) {
		return index >= 0 && index < keyframes.size() ? keyframes.get(index) : null;
	}

	public int keyframes_count() {
		return keyframes.size();
	}

	public void keyframes_insert(int index, KeyFrame kf) {
		keyframes.add(index, kf);
		persistSettingsAndKeyframes();
	}

	public void keyframes_removeAtIndex(int index) {
		keyframes.remove(index);
		persistSettingsAndKeyframes();
	}

	public void clearKeyFrames() {
		keyframes.clear();
		isQuickStartMode = true;
		persistSettingsAndKeyframes();
	}

	/**
	 * Loads the gimbal's current yaw, pitch and pan revolutions into the keyframe.
	 */
	public void loadCurrentPositionToKeyframe(int index) {
		KeyFrame kf = keyframes.get(index);
		kf.pan = S.comms().getSafeParameterVal(PN.YAW);
		kf.tilt = S.comms().getSafeParameterVal(PN.PITCH);
		kf.panRevs = S.comms().getSafeParameterVal(PN.PAN_REVOLUTIONS);
		persistSettingsAndKeyframes();
	}

	public void loadSettingsDefaults() {
		settings.targetClipLength = 10;
		settings.timelapseOutputFPS = 30;
		settings.interval = 2;
		settings.panFit = 1;
		settings.tiltFit = 1;
		persistSettingsAndKeyframes();
	}

	public void persistSettingsAndKeyframes() {
		S.persist().setString(settings.targetClipLength + "," + settings.timelapseOutputFPS + ","
				+ settings.interval + "," + settings.panFit + "," + settings.tiltFit, SETTINGS_KEY);
		StringBuilder kfs = new StringBuilder();
		for (KeyFrame kf : keyframes) {
			kfs.append(kf.time).append(',').append(kf.pan).append(',').append(kf.tilt).append(',')
					.append(kf.panRevs).append(';');
		}
		S.persist().setString(kfs.toString(), KEYFRAMES_KEY);
	}

	/**
	 * Reads back what persistSettingsAndKeyframes stored; the defaults when nothing is stored.
	 */
	public void restorePersistentSettingsAndKeyframes() {
		String s = S.persist().getString(SETTINGS_KEY);
		if (s == null) {
			loadSettingsDefaults();
			return;
		}
		String[] v = s.split(",");
		settings.targetClipLength = Double.parseDouble(v[0]);
		settings.timelapseOutputFPS = Double.parseDouble(v[1]);
		settings.interval = Double.parseDouble(v[2]);
		settings.panFit = Integer.parseInt(v[3]);
		settings.tiltFit = Integer.parseInt(v[4]);

		keyframes.clear();
		for (String k : S.persist().getString(KEYFRAMES_KEY).split(";")) {
			if (k.isEmpty()) {
				continue;
			}
			v = k.split(",");
			KeyFrame kf = new KeyFrame(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
			kf.panRevs = Double.parseDouble(v[3]);
			keyframes.add(kf);
		}
		isQuickStartMode = keyframes.size() < 2;
	}

	/**
	 * Starts the timelapse, or stops it while it runs.
	 */
	public void toggleTL() {
		toggle(0);
	}

	public void toggleTLPreview() {
		toggle(1);
	}

	/**
	 * Stops a run by leaving timelapse mode. Otherwise sends the keyframes (their times in event
	 * seconds) and the settings, then timelapse mode, which starts the run.
	 */
	private void toggle(int preview) {
		Comms c = S.comms();
		if (isTlRunning()) {
			c.changeValueAbsolute(0, PN.SHOOTING_MODE);
			return;
		}
		c.changeValueAbsolute(keyframes.size(), PN.NUMBER_OF_KEYFRAMES);
		for (int i = 0; i < keyframes.size(); i++) {
			KeyFrame kf = keyframes.get(i);
			int sec = (int) Math.round(kf.time * settings.getEventLength());
			c.changeValueAbsolute(i, PN.KEYFRAME_INDEX);
			c.changeValueAbsolute(kf.pan, PN.KEYFRAME_PAN_DEGS);
			c.changeValueAbsolute(kf.tilt, PN.KEYFRAME_TILT_DEGS);
			c.changeValueAbsolute(kf.panRevs, PN.KEYFRAME_PAN_REVS);
			c.changeValueAbsolute(sec / 3600, PN.KEYFRAME_HOURS);
			c.changeValueAbsolute(sec / 60 % 60, PN.KEYFRAME_MINUTES);
			c.changeValueAbsolute(sec % 60, PN.KEYFRAME_SECONDS);
		}
		c.changeValueAbsolute(settings.interval, PN.TIMELAPSE_INTERVAL);
		c.changeValueAbsolute(settings.targetClipLength, PN.TARGET_CLIP_LENGTH);
		c.changeValueAbsolute(settings.timelapseOutputFPS, PN.TARGET_CLIP_FPS);
		c.changeValueAbsolute(settings.panFit, PN.PAN_CURVE_FIT);
		c.changeValueAbsolute(settings.tiltFit, PN.TILT_CURVE_FIT);
		c.changeValueAbsolute(preview, PN.TIMELAPSE_PREVIEW);
		c.changeValueAbsolute(1, PN.SHOOTING_MODE);
	}

	/**
	 * True while the device reports a timelapse (or preview) running.
	 */
	public boolean isTlRunning() {
		return S.comms().getSafeParameterVal("Timelapse Running") == 1;
	}

	/**
	 * Sends the gimbal to the position in a thread of its own.
	 */
	public void moveToPositionThread(final double pan, final double tilt, final double panRevs) {
		new Thread() {
			@Override
			public void run() {
				S.comms().changeValueAbsolute(pan, "Move Pan Degs");
				S.comms().changeValueAbsolute(tilt, "Move Tilt Degs");
				S.comms().changeValueAbsolute(panRevs, "Move Pan Revs");
			}
		}.start();
	}

	/**
	 * Sends aim rates, each 1000..2000 with 1500 still.
	 */
	public void aimMovi(int roll, int tilt, int pan) {
		S.comms().changeValueAbsolute(roll, "Aim Roll");
		S.comms().changeValueAbsolute(tilt, "Aim Tilt");
		S.comms().changeValueAbsolute(pan, "Aim Pan");
	}

	/**
	 * Sends the still aim in a thread of its own.
	 */
	public void aimMoviStopThread() {
		new Thread() {
			@Override
			public void run() {
				aimMovi(1500, 1500, 1500);
			}
		}.start();
	}
}
