/*
 * Reports connectivity from the ConnectivityManager's active network, either as connected or not,
 * or as a coarse code for the link type.
 */
package com.syrarel.leiapp.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetWorkUtil {

	/**
	 * Null when the service or an active network is missing; both public methods treat null as no
	 * network.
	 */
	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetWorkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 0 no network, 1 wifi, 2 2G, 3 3G, 4 4G, 5 5G, 6 any other connection.
	 */
	public static int getNetworkState(Activity activity) {
		NetworkInfo info = activeNetwork(activity);
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		// A connection that is neither wifi nor mobile, e.g. ethernet, gets code 6.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return 6;
		}
		// Mobile subtypes: the five listed older ones map to 2, LTE to 4, NR to 5, and every other
		// subtype, unknown ones included, to 3.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 2;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return 4;
		case TelephonyManager.NETWORK_TYPE_NR:
			return 5;
		default:
			return 3;
		}
	}
}
