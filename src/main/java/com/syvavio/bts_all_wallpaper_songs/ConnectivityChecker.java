/*
 * Stores the state in a static field, so isConnected can be read anywhere without a reference to
 * the receiver.
 */
package com.syvavio.bts_all_wallpaper_songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the last connectivity state that CONNECTIVITY_CHANGE told; connected until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * volatile because onReceive writes it on the main thread while other threads may read it.
     */
    private static volatile boolean connected = true;

    public static boolean isConnected() { return connected; }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing EXTRA_NO_CONNECTIVITY counts as false, so a broadcast without it means
        // connected.
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
