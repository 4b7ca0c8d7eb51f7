package com.pelverel.mp3suaraayamhutan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system about the active network. It keeps the application Context that
 * AndromoActivity gives it; until then every question answers true, so a download is tried and
 * FileDownloader reports what goes wrong.
 */
public class NetworkState {
    private static Context context;

    public static void setContext(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    /** A network is there to use. */
    public static boolean isAvailable() {
        if (context == null) {
            return true;
        }
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /** A network is connected. */
    public static boolean isConnected() {
        if (context == null) {
            return true;
        }
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }
}
