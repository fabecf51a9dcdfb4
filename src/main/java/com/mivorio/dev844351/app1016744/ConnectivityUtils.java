package com.mivorio.dev844351.app1016744;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network checks without a Context argument: the application context is stored once by
 * setContext (MivorioActivity.onCreate, AudioCacheService.onCreate). Without it every check
 * answers false.
 */
public final class ConnectivityUtils {

    private static volatile Context context;

    private ConnectivityUtils() {
    }

    public static void setContext(Context c) {
        if (c != null) {
            context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        }
    }

    /** The stored application context, or null (AudioCacheMap finds its directory with it). */
    static Context getContext() {
        return context;
    }

    private static ConnectivityManager manager() {
        Context c = context;
        return c == null ? null : (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True when there is a connected active network. */
    public static boolean isAvailable() {
        ConnectivityManager cm = manager();
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True on a connected unmetered network (Wi-Fi, Ethernet): cached files may be kept and used. */
    public static boolean canUseCache() {
        ConnectivityManager cm = manager();
        return cm != null && isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    }

    /**
     * True when the active network may be used for downloads: any unmetered network, or a metered
     * one unless Data Saver blocks this app's background data.
     */
    public static boolean canDownload() {
        ConnectivityManager cm = manager();
        if (cm == null || !isAvailable()) {
            return false;
        }
        return !ConnectivityManagerCompat.isActiveNetworkMetered(cm)
                || ConnectivityManagerCompat.getRestrictBackgroundStatus(cm)
                        != ConnectivityManagerCompat.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
