package com.Soldeno.DangdutNewPalapa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The connectivity the cache acts on, kept in static fields so that worker threads and services
 * can read it without a Context. watch starts following the system's connectivity changes; until
 * then the network counts as available, and a download that cannot connect ends in an error.
 */
public final class NetworkState {

    private static volatile boolean connected = true;
    private static volatile boolean unmetered = true;
    private static BroadcastReceiver receiver;

    private NetworkState() {
    }

    /**
     * Reads the current connectivity and keeps following it for the life of the process. Calling
     * it again only refreshes the state.
     */
    public static synchronized void watch(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) appContext = context;
        update(appContext);
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    update(context);
                }
            };
            appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private static void update(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        NetworkInfo info = cm.getActiveNetworkInfo();
        connected = info != null && info.isConnected();
        unmetered = connected && !cm.isActiveNetworkMetered();
    }

    /**
     * A network connection is up.
     */
    public static boolean isAvailable() {
        return connected;
    }

    /**
     * The connection is unmetered (Wi-Fi).
     */
    public static boolean isCachingAllowed() {
        return unmetered;
    }

    /**
     * Queued downloads may start: a connection is up.
     */
    public static boolean isDownloadAllowed() {
        return connected;
    }
}
