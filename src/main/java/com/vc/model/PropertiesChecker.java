package com.vc.model;

import android.text.TextUtils;

import com.vc.app.App;

/**
 * Server properties the engine received at login.
 */
public class PropertiesChecker {
	private static final String PROPERTY_URL_PUBLIC_CONFERENCE = "url_public_conference";

	/**
	 * The server's address for public conferences, or "" when it has none.
	 */
	public static String getUrlPublicConference() {
		String url = App.getManagers().getAppLogic().getJniManager().GetProperty(PROPERTY_URL_PUBLIC_CONFERENCE);
		return url == null ? "" : url;
	}

	/**
	 * The link to the public conference of this id: the server's address followed by the id.
	 */
	public static String getUrlPublicConference(String id) {
		String url = getUrlPublicConference();
		return TextUtils.isEmpty(url) ? "" : url + id;
	}
}
