package com.vc.utils.contacts;

/**
 * Contact ids as they are shown.
 */
public class ContactNormalizer {
	/**
	 * The id without a leading prefix, e.g. "#tel:"; null stays null.
	 */
	public static String trimCallPrefix(String prefix, String id) {
		if (id != null && id.startsWith(prefix)) {
			return id.substring(prefix.length());
		}
		return id;
	}
}
