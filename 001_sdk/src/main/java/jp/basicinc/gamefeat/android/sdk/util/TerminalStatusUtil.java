/*
 * Reads app and device state from a Context: the app's own version name, and whether an active
 * network is connected.
 */
package jp.basicinc.gamefeat.android.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 端末の状態を取得する
 */
public class TerminalStatusUtil {

	// アプリのバージョン名
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any failure returns an empty string, never null.
			return "";
		}
	}

	// ネットワークに接続しているか
	public static boolean getConnectStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as not connected.
		return info != null && info.isConnected();
	}
}
