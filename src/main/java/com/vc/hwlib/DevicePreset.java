/*
 * Stores per-device overrides for audio, camera and video codec behaviour, each in a nullable
 * field where null means the property is not defined; all fields start null. Setters take a
 * DevicePropertyType and switch to one field, checking ranges for some integers and parsing
 * booleans from text. Getters use a matching switch and return a caller-supplied default whenever
 * the field is null. The fourcc helpers choose the encoder or decoder property for the VP8 and
 * H264 codes and read it through those getters. getFullPresets reports each field except the
 * ignore list as text.
 */
package com.vc.hwlib;

import com.vc.data.enums.DevicePropertyType;

import java.util.HashSet;
import java.util.Set;

public class DevicePreset {
	private static final String TAG = DevicePreset.class.getSimpleName();
	
	/**
	 * Inclusive bounds checked by setInteger for HWENCSTEPS: 0 and 7 are accepted, 8 throws.
	 */
	static private final int HWENCSTEPS_MIN = 0;
	static private final int HWENCSTEPS_MAX = 7;
	
	/**
	 * Inclusive bounds for ECHO_OFFSET in setInteger, so -1500 passes and -1501 throws.
	 */
	static private final int ECHO_OFFSET_MIN = -1500;
	static private final int ECHO_OFFSET_MAX = 1500;
	
	/**
	 * Upper bound for CAMERA_API_OVERRIDE; the lower bound of 1 is written inline in setInteger,
	 * so only 1 and 2 are accepted.
	 */
	static private final int CAMERA_API_MAX = 2;
	
	/// Ignore proximity sensor
	private Boolean ignoreProximity;
	/// Force use of AEC
	private Boolean forceAEC;
	/// Max window for decoder
	private Boolean maxWindowGeometry;
	/// Special method to check echo
	private Boolean checkBadEcho;
	/// Use external camera
	private Boolean externalCamera;
	/// Decode video to surface video data
	private Boolean h264DecSurface, VP8DecSurface;
	
	/**
	 * Raw integer states per codec direction, read by getVCodecState; setInteger stores any int
	 * here without a range check.
	 */
	private Integer h264Enc, h264Dec;
	private Integer VP8Enc, VP8Dec;
	/// How much keys for hwenc forcing
	private Integer hwencSteps;
	/// Echo offset
	private Integer echoOffset;
	/// Force camera API 
	private Integer cameraApiOverride;
	
	/**
	 * Colour format per codec direction, read by getColourFormat; like the codec states, they are
	 * stored unchecked and stay null until set.
	 */
	private Integer h264Encformat, h264Decformat, VP8Encformat,
			VP8Decformat;
	
	/**
	 * Lower-cased codec names filled by setStringList; null means no list was given, which
	 * isVideoCodecIgnored treats as nothing ignored.
	 */
	private Set<String> ignoreList;
	/**
	 * Returns the raw field boxed, so isVariableDefined can test for null across boolean, integer
	 * and list properties alike; a property not listed throws IllegalStateException.
	 */
	private Object getPropertyByName(DevicePropertyType property) {
		switch (property) {
		case IGNORE_PROXIMITY:
			return ignoreProximity;
		case FORCE_AEC:
			return forceAEC;
		case MAX_WINDOW_GEOMETRY:
			return maxWindowGeometry;
		case CHECK_BAD_ECHO:
			return checkBadEcho;
		case EXTERNAL_CAMERA:
			return externalCamera;
		case HWENCSTEPS:
			return hwencSteps;
		case ECHO_OFFSET:
			return echoOffset;
		case CAMERA_API_OVERRIDE:
			return cameraApiOverride;
		case H264_ENC_FORMAT:
			return h264Encformat;
		case H264_DEC_FORMAT:
			return h264Decformat;
		case H264_DECSURFACE:
			return h264DecSurface;
		case H264_DEC:
			return h264Dec;
		case H264_ENC:
			return h264Enc;
		case VP8_ENC_FORMAT:
			return VP8Encformat;
		case VP8_DEC_FORMAT:
			return VP8Decformat;
		case VP8_DECSURFACE:
			return VP8DecSurface;
		case VP8_DEC:
			return VP8Dec;
		case VP8_ENC:
			return VP8Enc;
		case IGNORE_LIST:
			return ignoreList;
			
		default:
			throw new IllegalStateException("Not support property " + property.name());
		}
	}
	/**
	 * Same as the two-argument form, with false as the default.
	 */
	public boolean getBoolean(DevicePropertyType property)
			throws IllegalStateException {
		return getBoolean(property, false);
	}
	
	/**
	 * Only the seven boolean properties are accepted; any other type throws IllegalStateException
	 * before the default is considered, so the default covers an unset field, not a wrong
	 * property.
	 */
	public boolean getBoolean(DevicePropertyType property, boolean def_value)
			throws IllegalStateException {
		Boolean ret = null;
		switch (property) {
		case IGNORE_PROXIMITY:
			ret = ignoreProximity;
			break;
		case FORCE_AEC:
			ret = forceAEC;
			break;
		case MAX_WINDOW_GEOMETRY:
			ret = maxWindowGeometry;
			break;
		case CHECK_BAD_ECHO:
			ret = checkBadEcho;
			break;
		case EXTERNAL_CAMERA:
			ret = externalCamera;
			break;
		case H264_DECSURFACE:
			ret = h264DecSurface;
			break;
		case VP8_DECSURFACE:
			ret = VP8DecSurface;
			break;
		default:
			throw new IllegalStateException("Not support property " + property.name());
		}
		
		// Unboxes the stored value: with forceAEC null and def_value true the result is true, but
		// with forceAEC false it is false.
		return ret != null ? ret : def_value;
	}
	
	/**
	 * Same as the two-argument form, with 0 as the default.
	 */
	public int getInteger(DevicePropertyType property) throws IllegalStateException {
		return getInteger(property, 0);
	}
	
	/**
	 * Accepts the eleven integer properties; boolean and list properties throw
	 * IllegalStateException.
	 */
	public int getInteger(DevicePropertyType property, int def_value) throws IllegalStateException {
		Integer ret = null;
		switch (property) {
		case HWENCSTEPS:
			ret = hwencSteps;
			break;
		case ECHO_OFFSET:
			ret = echoOffset;
			break;
		case CAMERA_API_OVERRIDE:
			ret = cameraApiOverride;
			break;
		case H264_ENC_FORMAT:
			ret = h264Encformat;
			break;
		case H264_DEC_FORMAT:
			ret = h264Decformat;
			break;
		case H264_DEC:
			ret = h264Dec;
			break;
		case H264_ENC:
			ret = h264Enc;
			break;
		case VP8_ENC_FORMAT:
			ret = VP8Encformat;
			break;
		case VP8_DEC_FORMAT:
			ret = VP8Decformat;
			break;
		case VP8_DEC:
			ret = VP8Dec;
			break;
		case VP8_ENC:
			ret = VP8Enc;
			break;
		default:
			throw new IllegalStateException("Wrong property " + property.name());
		}
		
		// A null field yields def_value, so an echo offset that was never set reads as 0 through
		// the one-argument overload.
		return ret != null ? ret : def_value;
	}
	
	/**
	 * No property is held as a string, so every call throws IllegalStateException.
	 */
	public String getString(DevicePropertyType property)
			throws IllegalStateException {
		switch (property) {
		default:
			throw new IllegalStateException("Wrong property " + property.name());
		}
	}
	
	/**
	 * Returns the configured colour format for the codec and direction, or def_cf when that field
	 * is null; for example, an H264 decoder with h264Decformat unset returns def_cf unchanged.
	 */
	public final int getColourFormat(int fourcc, boolean isEncoder, int def_cf) {
		switch (fourcc) {
		case 809006704: // VP8 fourcc
			return
					getInteger(
							isEncoder
									? DevicePropertyType.VP8_ENC_FORMAT
									: DevicePropertyType.VP8_DEC_FORMAT,
							def_cf
					);
		case 875980918: // H264 fourcc
			return
					getInteger(
							isEncoder
									? DevicePropertyType.H264_ENC_FORMAT
									: DevicePropertyType.H264_DEC_FORMAT,
							def_cf
					);
		// Any other fourcc has no preset fields, so the caller's default is returned without a
		// lookup.
		default:
			return def_cf;
		}
	}
	
	/**
	 * Reads the decode-to-surface flag for VP8 or H264 with false as the default; any other fourcc
	 * also gives false.
	 */
	public final boolean getDecodeToSurface(int fourcc) {
		switch (fourcc) {
		case 809006704: // VP8 fourcc
			return getBoolean(DevicePropertyType.VP8_DECSURFACE);
		case 875980918: // H264 fourcc
			return getBoolean(DevicePropertyType.H264_DECSURFACE);
		default:
			return false;
		}
	}
	
	/**
	 * Returns the stored codec state for the fourcc and direction, falling back to 2 both when the
	 * field is null and when the fourcc is neither VP8 nor H264.
	 */
	public final int getVCodecState(int fourcc, boolean isEncoder) {
		switch (fourcc) {
		case 809006704: // VP8 fourcc
			return
					getInteger(
							isEncoder
									? DevicePropertyType.VP8_ENC
									: DevicePropertyType.VP8_DEC,
							2
					);
		case 875980918: // H264 fourcc
			return
					getInteger(
							isEncoder
									? DevicePropertyType.H264_ENC
									: DevicePropertyType.H264_DEC,
							2
					);
		default:
			return 2;
		}
	}
	
	/**
	 * True when the field behind the property is non-null, whatever its value, so a Boolean set to
	 * false still counts as defined; unsupported properties propagate IllegalStateException from
	 * getPropertyByName.
	 */
	public boolean isVariableDefined(DevicePropertyType property) {
		if (getPropertyByName(property) == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Matches exactly against the lower-cased set with no case folding here, so the caller must
	 * pass a lower-case name; an unset list ignores nothing.
	 */
	public final boolean isVideoCodecIgnored(String lowCaseCodecName) {
		return (
				((ignoreList != null) && ignoreList.contains(lowCaseCodecName))
		);
	}
	
	/**
	 * Nulls the field, so the getters fall back to their defaults again and isVariableDefined
	 * reports false.
	 */
	public void clearProperty(DevicePropertyType property) {
		switch (property) {
		case IGNORE_PROXIMITY:
			ignoreProximity = null;
			break;
		case FORCE_AEC:
			forceAEC = null;
			break;
		case MAX_WINDOW_GEOMETRY:
			maxWindowGeometry = null;
			break;
		case CHECK_BAD_ECHO:
			checkBadEcho = null;
			break;
		case EXTERNAL_CAMERA:
			externalCamera = null;
			break;
		case HWENCSTEPS:
			hwencSteps = null;
			break;
		case ECHO_OFFSET:
			echoOffset = null;
			break;
		case CAMERA_API_OVERRIDE:
			cameraApiOverride = null;
			break;
		case H264_ENC_FORMAT:
			h264Encformat = null;
			break;
		case H264_DEC_FORMAT:
			h264Decformat = null;
			break;
		case H264_DECSURFACE:
			h264DecSurface = null;
			break;
		case H264_DEC:
			h264Dec = null;
			break;
		case H264_ENC:
			h264Enc = null;
			break;
		case VP8_ENC_FORMAT:
			VP8Encformat = null;
			break;
		case VP8_DEC_FORMAT:
			VP8Decformat = null;
			break;
		case VP8_DECSURFACE:
			VP8DecSurface = null;
			break;
		case VP8_DEC:
			VP8Dec = null;
			break;
		case VP8_ENC:
			VP8Enc = null;
			break;
		case IGNORE_LIST:
			ignoreList = null;
			break;

		default:
			throw new IllegalStateException("Unknown property " + property.name());
		}
	}
	
	/**
	 * Parses text into a Boolean property, and text containing "default" clears the field instead.
	 * Every exception inside is caught and dropped, including an unsupported property, unparseable
	 * text or a null string. On failure the field keeps its earlier value and the call returns
	 * normally.
	 */
	public void setBoolean(DevicePropertyType property, String string) {
		try {
			switch (property) {
			case IGNORE_PROXIMITY:
				if (isDefault(string)) {
					ignoreProximity = null;
				} else {
					ignoreProximity = convertStringToBoolean(string);
				}
				break;
			case FORCE_AEC:
				if (isDefault(string)) {
					forceAEC = null;
				} else {
					forceAEC = convertStringToBoolean(string);
				}
				break;
			case MAX_WINDOW_GEOMETRY:
				if (isDefault(string)) {
					maxWindowGeometry = null;
				} else {
					maxWindowGeometry = convertStringToBoolean(string);
				}
				break;
			case CHECK_BAD_ECHO:
				if (isDefault(string)) {
					checkBadEcho = null;
				} else {
					checkBadEcho = convertStringToBoolean(string);
				}
				break;
			case EXTERNAL_CAMERA:
				if (isDefault(string)) {
					externalCamera = null;
				} else {
					externalCamera = convertStringToBoolean(string);
				}
				break;
			case H264_DECSURFACE:
				if (isDefault(string)) {
					h264DecSurface = null;
				} else {
					h264DecSurface = convertStringToBoolean(string);
				}
				break;
			case VP8_DECSURFACE:
				if (isDefault(string)) {
					VP8DecSurface = null;
				} else {
					VP8DecSurface = convertStringToBoolean(string);
				}
				break;
			default:
				throw new IllegalStateException(
						"Not support property " + property.name());
			}
		} catch (Exception error) {
		}
	}
	
	/**
	 * Substring test, so "default" anywhere in the text, such as "use default", counts; a null
	 * string throws here, and setBoolean absorbs it.
	 */
	private static boolean isDefault(String string) {
		return string.contains("default");
	}
	
	/**
	 * Substring tests run in order: anything containing "true" or "on" gives true before the false
	 * check runs, so "on/off" yields true, while "off" or "false" yield false; text matching
	 * neither throws.
	 */
	private static Boolean convertStringToBoolean(String string) {
		boolean value = false;
		if (string.contains("true") || string.contains("on")) {
			value = true;
		} else if (string.contains("false") || string.contains("off")) {
			value = false;
		} else {
			throw new IllegalStateException(
					"Can't convert " + string + " to boolean value");
		}
		
		return value;
	}
	
	/**
	 * Stores an int property after range checks on three of them; an out-of-range value throws and
	 * leaves the previous value in place, while the codec and colour format properties accept any
	 * int.
	 */
	public void setInteger(DevicePropertyType property, int value)
			throws IllegalStateException {
		switch (property) {
		case HWENCSTEPS:
			if ((value < HWENCSTEPS_MIN) || (value > HWENCSTEPS_MAX)) {
				throw new IllegalStateException("Wrong value - " + value +
						" for property " + property.name());
			}
			hwencSteps = value;
			break;
		case ECHO_OFFSET:
			if ((value < ECHO_OFFSET_MIN) || (value > ECHO_OFFSET_MAX)) {
				throw new IllegalStateException("Wrong value - " + value +
						" for property " + property.name());
			}
			echoOffset = value;
			break;
		case CAMERA_API_OVERRIDE:
			// CAMERA_API_OVERRIDE accepts only 1 to CAMERA_API_MAX, so 0 and 3 both throw.
			if ((value < 1) || (value > CAMERA_API_MAX)) {
				throw new IllegalStateException("Wrong value - " + value +
						" for property " + property.name());
			}
			cameraApiOverride = value;
			break;
		case H264_ENC_FORMAT:
			h264Encformat = value;
			break;
		case H264_DEC_FORMAT:
			h264Decformat = value;
			break;
		case H264_DEC:
			h264Dec = value;
			break;
		case H264_ENC:
			h264Enc = value;
			break;
		case VP8_ENC_FORMAT:
			VP8Encformat = value;
			break;
		case VP8_DEC_FORMAT:
			VP8Decformat = value;
			break;
		case VP8_DEC:
			VP8Dec = value;
			break;
		case VP8_ENC:
			VP8Enc = value;
			break;
		default:
			throw new IllegalStateException(
					"Not support property " + property.name());
		}
	}
	
	/**
	 * Like getString, no property is stored as text, so every call throws IllegalStateException.
	 */
	@SuppressWarnings("incomplete-switch")
	public void setString(DevicePropertyType property, String string)
			throws IllegalStateException {
		switch (property) {
		default:
			throw new IllegalStateException(
					"Not support property " + property.name());
		}
	}
	
	/**
	 * Only IGNORE_LIST is supported; any other property throws IllegalStateException.
	 */
	public void setStringList(DevicePropertyType property, String[] list)
			throws IllegalStateException {
		switch (property) {
		case IGNORE_LIST:
			// A new set replaces the old one rather than adding to it, so each call defines the
			// full list; an empty array leaves an empty but defined list.
			ignoreList = new HashSet<>();
			for (String codecName : list) {
				// Names are lower-cased on the way in so isVideoCodecIgnored can do an exact
				// lookup, and names differing only by case collapse to one entry. A null array or
				// element throws after the set has already been replaced, leaving the entries
				// added so far.
				ignoreList.add(codecName.toLowerCase());
			}
			break;
		default:
			throw new IllegalStateException(
					"Unknown list property " + property.name());
		}
	}
	
	/**
	 * Builds a multi-line dump that prints "not defined" for null fields. Each value is read only
	 * after isVariableDefined confirms it is non-null, which keeps the explicit toString call on
	 * ignoreProximity from failing.
	 */
	public String getFullPresets() {
		return
				"ignoreProximity = " + ((!isVariableDefined(DevicePropertyType.IGNORE_PROXIMITY)) ? "not defined" : ignoreProximity.toString()) +
				"\nmaxWindowGeometry = " + ((!isVariableDefined(DevicePropertyType.MAX_WINDOW_GEOMETRY)) ? "not defined" : maxWindowGeometry) +
				"\nforceAEC = " + ((!isVariableDefined(DevicePropertyType.FORCE_AEC)) ? "not defined" : forceAEC) +
				"\ncheckBadEcho = " + ((!isVariableDefined(DevicePropertyType.CHECK_BAD_ECHO)) ? "not defined" : checkBadEcho) +
				"\nexternalCamera = " + ((!isVariableDefined(DevicePropertyType.EXTERNAL_CAMERA)) ? "not defined" : externalCamera) +
				"\nhwencSteps = " + ((!isVariableDefined(DevicePropertyType.HWENCSTEPS)) ? "not defined" : hwencSteps) +
				"\nechoOffset = " + ((!isVariableDefined(DevicePropertyType.ECHO_OFFSET)) ? "not defined" : echoOffset) +
				"\ncameraApiOverride = " + ((!isVariableDefined(DevicePropertyType.CAMERA_API_OVERRIDE)) ? "not defined" : cameraApiOverride) +
				"\n" +
				"videoCodecs " +
					"\nH264" +
					"\nenc = " + ((!isVariableDefined(DevicePropertyType.H264_ENC)) ? "not defined" : h264Enc) +
					"\ndec = " + ((!isVariableDefined(DevicePropertyType.H264_DEC)) ? "not defined" : h264Dec) +
					"\nenc_format = " + ((!isVariableDefined(DevicePropertyType.H264_ENC_FORMAT)) ? "not defined" : h264Encformat) +
					"\ndec_format = " + ((!isVariableDefined(DevicePropertyType.H264_DEC_FORMAT)) ? "not defined" : h264Decformat) +
					"\ndecsurface = " + ((!isVariableDefined(DevicePropertyType.H264_DECSURFACE)) ? "not defined" : h264DecSurface) +
					"\nVP8" +
					"\nenc = " + ((!isVariableDefined(DevicePropertyType.VP8_ENC)) ? "not defined" : VP8Enc) +
					"\ndec = " + ((!isVariableDefined(DevicePropertyType.VP8_DEC)) ? "not defined" : VP8Dec) +
					"\nenc_format = " + ((!isVariableDefined(DevicePropertyType.VP8_ENC_FORMAT)) ? "not defined" : VP8Encformat) +
					"\ndec_format = " + ((!isVariableDefined(DevicePropertyType.VP8_DEC_FORMAT)) ? "not defined" : VP8Decformat) +
					"\ndecsurface = " + ((!isVariableDefined(DevicePropertyType.VP8_DECSURFACE)) ? "not defined" : VP8DecSurface) +
				"\n";
	}
}
