package com.vc.utils.txt;

import java.nio.charset.Charset;

/**
 * Text conversions: the engine passes text as UTF-8 byte arrays, and null stays null both ways.
 */
public class FormatHelper {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String THREE_DOTS = "…";

	public static byte[] toUTF8(String text) {
		return text == null ? null : text.getBytes(UTF8);
	}

	public static String fromUTF8(byte[] bytes) {
		return bytes == null ? null : new String(bytes, UTF8);
	}

	public static byte[][] toUTF8Array(String[] texts) {
		if (texts == null) {
			return null;
		}
		byte[][] result = new byte[texts.length][];
		for (int i = 0; i < texts.length; i++) {
			result[i] = toUTF8(texts[i]);
		}
		return result;
	}

	public static String[] fromUTF8Array(byte[][] bytes) {
		if (bytes == null) {
			return null;
		}
		String[] result = new String[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			result[i] = fromUTF8(bytes[i]);
		}
		return result;
	}

	/**
	 * Cuts text longer than maxLength to maxLength characters, with an ellipsis after the cut when
	 * addDots is set.
	 */
	public static String cropText(String text, int maxLength, boolean addDots) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength) + (addDots ? THREE_DOTS : "");
	}

	public static int parseIntSafe(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
