package com.vc.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vc.app.App;

/**
 * The device's network connection, as ConnectivityManager reports it, and what the engine is told
 * of it.
 */
public class CheckNetworkHelper {
	private static final String TAG = CheckNetworkHelper.class.getSimpleName();
	private static final int NO_NETWORK = -1;

	private int mLastNetworkType = NO_NETWORK;
	private boolean mIsSdk = false;

	public boolean isInInet() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The connected network's type name, e.g. "WIFI", or "" without a connection.
	 */
	public String getAvailableNetworkName() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() ? info.getTypeName() : "";
	}

	/**
	 * Tells the engine the network type when it changed, or always with force. Outside the SDK
	 * the app also connects to its server again once a network is there.
	 */
	public void refreshConnectionInfo(boolean force) {
		int networkType = isInInet() ? getActiveNetworkInfo().getType() : NO_NETWORK;
		if (!force && networkType == mLastNetworkType) {
			return;
		}
		mLastNetworkType = networkType;
		App.getManagers().getAppLogic().getJniManager().SetNetworkTypeStack(networkType, 0, 0, 0, false);
		if (!mIsSdk && networkType != NO_NETWORK) {
			App.getManagers().getAppLogic().getConnectionChangesHandler().updateServerConnection();
		}
	}

	/**
	 * Forgets the network the engine was told of, so that the next refresh reports it again; the
	 * server connection stays.
	 */
	public void stopJniTransport() {
		mLastNetworkType = NO_NETWORK;
	}

	public void setSdk(boolean isSdk) {
		mIsSdk = isSdk;
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
