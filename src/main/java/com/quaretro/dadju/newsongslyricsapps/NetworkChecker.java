package com.quaretro.dadju.newsongslyricsapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a download can start: a network must be connected. AudioCacheService hands it the
 * application context when it is created.
 */
public final class NetworkChecker {
	private static Context context;

	private NetworkChecker() {
	}

	static void init(Context applicationContext){
		context=applicationContext;
	}

	public static boolean canDownload(){
		// Before init, or without a connectivity service, no download can start.
		if (context==null){
			return false;
		}
		ConnectivityManager manager=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=manager==null ? null : manager.getActiveNetworkInfo();
		return info!=null && info.isConnected();
	}
}
