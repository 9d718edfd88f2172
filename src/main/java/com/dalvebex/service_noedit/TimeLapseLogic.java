package com.dalvebex.service_noedit;

import com.dalvebex.usw_movi_v2_android.S;

/**
 * Timelapse keyframes and settings, and running a timelapse on the device.
 */
public class TimeLapseLogic {
	public boolean isQuickStartMode = true;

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
		}

		public double getPan() {
			return pan;
		}

		public void setPan(double pan) {
			this.pan = pan;
		}

		public double getTilt() {
			return tilt;
		}

		public void setTilt(double tilt) {
			this.tilt = tilt;
		}

		public double getPanRevs() {
			return panRevs;
		}

		public void setPanRevs(double panRevs) {
			this.panRevs = panRevs;
		}

		public double getPanTotal() {
			return panRevs * 360 + pan;
		}
	}

	public class Settings {
		public double targetClipLength;
		public double timelapseOutputFPS;
		public int panFit;
		public int tiltFit;

		public double getTargetClipLength() {
			return targetClipLength;
		}

		public void setTargetClipLength(double targetClipLength) {
			this.targetClipLength = targetClipLength;
		}

		public double getEventLength() {
			throw new UnsupportedOperationException("timelapse issue");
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

	public KeyFrame keyframes(int index) {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public int keyframes_count() {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public void keyframes_insert(int index, KeyFrame kf) {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public void keyframes_removeAtIndex(int index) {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public void clearKeyFrames() {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public void loadCurrentPositionToKeyframe(int index) {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public void loadSettingsDefaults() {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public void persistSettingsAndKeyframes() {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public void restorePersistentSettingsAndKeyframes() {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public void toggleTL() {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public void toggleTLPreview() {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public boolean isTlRunning() {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public void moveToPositionThread(double pan, double tilt, double panRevs) {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public void aimMovi(int roll, int tilt, int pan) {
		throw new UnsupportedOperationException("timelapse issue");
	}

	public void aimMoviStopThread() {
		throw new UnsupportedOperationException("timelapse issue");
	}
}
