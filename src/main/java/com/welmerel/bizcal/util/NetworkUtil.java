/*
 * Reports whether the device has a connected active network, returning false whenever the context,
 * the ConnectivityManager or the active network info is null.
 */
package com.welmerel.bizcal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtil {
    /**
     * Needs the network-state permission at runtime; the lint check for it is suppressed here.
     */
    @SuppressWarnings("deprecation") // isConnected()
    @SuppressLint("MissingPermission")
    public static boolean checkNetworkConnection(Context c) {
        if (c != null) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    return info.isConnected();
                }
            }
        }
        return false;
    }
}
