/*
 * Holds one parameter's description and its latest value: where the value sits in a received byte
 * packet, how to scale and format it, and its allowed range. Packet-backed values arrive through
 * setData, which decodes a buffer only when its first byte equals id. Local parameters, those with
 * id 0, instead go through setLocalValue, which clamps the value and saves it as text under
 * "LOCAL_" plus key; getValue reloads that text on every call. setValue changes nothing until
 * received is true or it is forced, and each accepted value also refreshes the text that
 * getFormattedValue returns.
 */
package com.dalvebex.service_noedit;

import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.S;

import java.util.ArrayList;
import java.util.Locale;

public class ParameterStructure {
	// This is essentially a C-like struct!
	public String key;

	protected int messLen;

	/**
	 * Holds one of the control kinds JOG to NONE declared below.
	 */
	protected int parType;
	public static final int JOG = 0;
	public static final int SWITCH = 1;
	public static final int SLIDER = 2;
	public static final int DROP_DOWN = 3;
	public static final int JOG_STOP = 4;
	public static final int START = 5;
	public static final int NONE = 6;

	/**
	 * os is the byte offset of the value inside the packet and size its width in bytes. su picks
	 * the signed decoding path, and scale divides the raw number, except that a scale of -1 makes
	 * setData read the bytes as characters.
	 */
	protected int os;
	protected int size;
	protected byte id;
	protected boolean su;
	public double scale;
	protected String fs;
	public String units;
	/**
	 * When set, a numeric value v selects option v + 1, and minVal and maxVal are derived from the
	 * array length instead of minValue and maxValue.
	 */
	protected String[] selectionOptions;

	/**
	 * setData sets this to true whenever it accepts a packet with this parameter's id.
	 */
	public boolean roundTrip = false;

	private double value;
	/**
	 * Until this is true, setValue without forceLocal discards values, so a parameter that has
	 * heard nothing keeps its constructor value and a null text.
	 */
	private boolean received = false;
	private String valueAsStr = null;

	protected Double maxValue = null;
	protected Double minValue = null;

	public ParameterStructure() {
	}

	/**
	 * The value is stored directly without formatting, so valueAsStr stays null until a setValue
	 * succeeds. The id is narrowed to a byte, so 200 becomes -56; setData compares it with a byte
	 * from the buffer, so matching still works.
	 */
	public ParameterStructure(float var, int id_in, int mLen_in, int os_in,
			int size_in, boolean su_in, float scale_in, String fs_in,
			String un_in, int parType_in) {
		value = var; 
		id = (byte) id_in;
		messLen = mLen_in;
		os = os_in;
		size = size_in;
		su = su_in;
		scale = scale_in;
		fs = fs_in;
		units = un_in;
		parType = parType_in;
	}
	/**
	 * The stored range is what setLocalValue clamps against; without it, minValue and maxValue
	 * stay null, and a local parameter with no selection options cannot be clamped.
	 */
	public ParameterStructure(float var, int id_in, int mLen_in, int os_in,
			int size_in, boolean su_in, float scale_in, String fs_in,
			String un_in, int parType_in, int acceptFallbackVal,
			double minVal, double maxVal, String initialVal) {
		this (var, id_in, mLen_in, os_in, size_in, su_in, scale_in, fs_in, un_in, parType_in);

		minValue = minVal;
		maxValue = maxVal;
	}

	/**
	 * Builds a local parameter with id 0, offset 0 and scale 0, so packetValue always gives 0.
	 * Setting received first lets the getValue call load and format any stored text.
	 */
	public ParameterStructure(float var, String fs_in,
			String un_in, Integer pT, int min, int max){
		this (
				0, 0, 0, 0, 0,
				false, 0, fs_in, un_in, pT, 0, min, max, ""
				);
		received = true;
		getValue();
	}
	
	public boolean isLocal(){
		return (id == 0);
	}
	// keep the value in the filesystem
	public boolean setLocalValue(double val) {
		// Packet-backed parameters return false and are left unchanged.
		if(!isLocal())
			return false;
		// Check to see if our value is out of range
		if (val > maxVal()) {
			val = maxVal();
		}
		if (val < minVal()) {
			val = minVal();
		}

		// received must be set before setValue, or a local parameter that has never been set would
		// discard the value.
		received = true;
		setValue(val);
		Dbg.log("calling set with " + val + " and " + value );
		// getValue() parses this text back with Double.parseDouble, so fs must produce parseable
		// output, with a point whatever the device locale. For example, "%.1f" gives "2.5".
		S.persist().setString(String.format(Locale.US, fs, val), localKey());
		
		// The display call runs on a new thread after a 50 ms pause; an interrupt during the pause
		// is ignored and the call still happens.
		final ParameterStructure self = this;
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				S.configFragOnDisplayParameter(self);	
			}
		}).start();

		return true;
	}


	/**
	 * A key of "Range" is stored under "LOCAL_Range".
	 */
	private String localKey(){
		return "LOCAL_" + key;
	}
	
	public double getValue() {
		// Missing text counts as "0", and stored text that is not a number makes
		// Double.parseDouble throw NumberFormatException. If received is false, setValue drops the
		// parsed number and the previous value is returned.
		if (isLocal()) {
			String valS = S.persist().getString(localKey());
			if(valS == null)
				valS = "0";
			setValue(Double.parseDouble(valS));
			
			return value;
		} 		
		return value;
	}
	
	/**
	 * Reverses the division in setData: with scale 10, a value of 2.5 gives 25.
	 */
	public double packetValue(){
		return getValue() * scale;
	}

	public String getFormattedValue() {
		if (isLocal()) {
			// getValue() reloads the stored value, reading one that was never stored as 0.
			getValue();
		}
		return (valueAsStr == null ? "" : valueAsStr);
	}

	/**
	 * Adds a "key: text" line only for the parameter whose id equals attrib and only once it has a
	 * formatted value. The id is a signed byte, so an attrib of 200 never matches; the id reads as
	 * -56.
	 */
	public void getLicenseValue(ArrayList<String> al, int attrib){
		if(attrib != id ){
			return;
		}
		if(valueAsStr != null){
			al.add(key + ": " + valueAsStr);
		}
	}
	/**
	 * Unlike the stored text in setLocalValue, this formats with the default locale.
	 */
	public String calculateFormattedValue(double myVal) {

		if (selectionOptions == null) {
			return String.format(fs, myVal);
		} 
		// selection values are offset by one against the option index
		int optionIndex = (int)Math.round(1+ myVal);
		if (optionIndex < selectionOptions.length && optionIndex >= 0)
			return selectionOptions[optionIndex];
		Dbg.log("selectionOptions error [" + key + "]");
		return "";
	}


	
	public boolean setValue(double myVal) {
		return setValue(myVal, false);
	}

	/**
	 * forceLocal lets a caller store a value before any packet has been received.
	 */
	public boolean setValue(double myVal, boolean forceLocal) {
		if (received || forceLocal) {
			value = myVal;
			valueAsStr = calculateFormattedValue(value);
			return true;
		}
		return false;
	}

	// Get value from packet
	public double setData(byte[] buf) {
		// Returns the decoded number, or 0 when buf[0] is not this id, when the parameter is text,
		// or when the offset does not fit. The buffer needs at least one byte, since buf[0] is
		// read first.
		double val = 0;
		if(buf[0] == id){
			received = true;
			roundTrip = true;
			if (scale == -1) {
				String delim = ""; 
				if (key.equals(PN.MAC)) {
					delim = ":";
				}
				// Rejects the read when os + size would run past the end of the buffer.
				if (os> buf.length - size) {
					// would exceed ends of array 
					return val;
				}
				valueAsStr = "";
				for (int i = 1; i <= size; i++) {
					valueAsStr += (char) buf[os + i - 1];
					
					// A delimiter goes after every even position except the last: with size 4, the
					// bytes "abcd" become "ab:cd" for MAC and "abcd" otherwise.
					if(i < size && (i + 1) % 2 == 1){
						valueAsStr += delim; 
					}
				}
			} else {
				// The 2-byte and 4-byte cases check that the whole width fits, and store 0 instead
				// of reading past the end.
				switch (size) {
				case 1:
					if(os <= buf.length - 1){
						if (su) {
							value = buf[os] / scale;
						} else {
							value = U.int8(buf[os]) / scale;
						}
					} else {
						value = 0;
					}
					break;
				case 2:
					// In both paths the byte at os is the most significant, weighted 256 times the
					// next byte.
					if(os <= buf.length - 2){
						if (su) {
								value =  Math.round(buf[os] << 8
										| U.int8(buf[os + 1]))
										/ scale;
						} else {
							value = U.int8(buf[os + 1]);
							value += U.int8(buf[os + 0]) * 256;
							value /= scale;
						}
					} else {
						value = 0;
					}
					break;

				case 4:
					if(os <= buf.length - 4){
						if (su) {
							value =  Math.round((buf[os] << 24)
									| (U.int8(buf[os + 1]) << 16)
									| (U.int8(buf[os + 2]) << 8) | U
											.int8(buf[os + 3]));
							value /= scale;
						} else {
							value = U.int8(buf[os + 3]);
							value += U.int8(buf[os + 2]) * 256;
							value += U.int8(buf[os + 1]) * 256 * 256;
							// The 256.0 makes this product a double, so the top byte's weight of
							// 16777216 is never computed in int arithmetic.
							value += U.int8(buf[os + 0]) * 256.0 * 256 * 256;
							value /= scale;
						}
					} else {
						value = 0;
					}
					break;
				// Any other size leaves value unchanged, and the setValue call below only
				// reformats the previous value.
				default:
					break;
				}
				// received was set above, so this setValue always takes effect.
				setValue(value);
				val = value;
			}
		}

		return val;
	}

	public Double minVal() {
		if (selectionOptions != null) {
			// Selection values run from -1, selecting index 0, unless the first option is empty,
			// in which case they start at 0 and skip it.
			return (selectionOptions[0].equalsIgnoreCase("") ? 0.0 : -1.0);
		}
		return minValue;
	}

	public Double maxVal() {
		if (selectionOptions != null) {
			// The last option, at index length - 1, corresponds to value length - 2.
			return (double) (selectionOptions.length - 2);
		}
		return maxValue;
	}

	public String[] getSelectionOptions() {
		return selectionOptions;
	}
}
