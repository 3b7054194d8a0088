package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context in onCreate; until then it reports no network.
 */
final class ConnectivityChecker {
    static Context context;

    static boolean isConnected() {
        final Context appContext = context;
        if (appContext == null)
            return false;
        final ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
