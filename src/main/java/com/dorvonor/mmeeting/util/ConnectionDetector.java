/*
 * Answers connectivity questions by reading network state from the system ConnectivityManager,
 * fetched through the stored context on every call. The methods are independent. One returns the
 * active network only when it is connected, and one checks whether any network is connected. The
 * others test the Wi-Fi network or class a mobile network as 2G.
 */
package com.dorvonor.mmeeting.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectionDetector {
	private final Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	/** Returns the active network information. */
	public NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();

			// An active network that is not yet connected is reported as null, the same as having
			// no network.
			return info != null && info.isConnected() ? info : null;
		} else {
			return null;
		}
	}

	/** Returns whether the device has connectivity. */
	public boolean hasConnectivity() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// A single connected network of any type is enough to return true.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/** Returns whether we are connected by Wifi. */
	public boolean isConnectByWifi() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return wifiNetworkInfo.isConnected();
	}

	public boolean is2gNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

		return is2gNetwork(ni);
	}

	public static boolean is2gNetwork(NetworkInfo ni) {
		boolean is2g = false;

		// Null info and non-mobile types such as Wi-Fi give false; only the four mobile subtypes
		// listed below count as 2G.
		if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
			switch (ni.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				is2g = true;
				break;
			default:
				break;
			}

		}

		return is2g;
	}
}
