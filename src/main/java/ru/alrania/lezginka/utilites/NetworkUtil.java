/*
 * Turns the active network into a code, and that code into a user-facing message. No network, or
 * one that is not connected, gives 0; Wi-Fi gives 1; any other connected network gives 2.
 */
package ru.alrania.lezginka.utilites;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity status: 0 offline, 1 wifi, 2 mobile or other networks.
 */
public class NetworkUtil {
    public static int getConnectivityStatus(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return 0;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static String getConnectivityStatusString(Context context) {
        switch (getConnectivityStatus(context)) {
            case 1:
                return "Wi-Fi";
            case 2:
                return "Мобильная сеть";
            // Only code 0 reaches this branch, because getConnectivityStatus returns nothing but
            // 0, 1 or 2.
            default:
                return "Нет подключения к интернету!";
        }
    }
}
