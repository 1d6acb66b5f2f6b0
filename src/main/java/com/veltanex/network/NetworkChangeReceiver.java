/*
 * Listens for connectivity broadcasts and sorts the active network into WIFI, MOBILE, NONE or
 * ERROR. It keeps the last connected state and calls the listener only when that state flips
 * between connected and disconnected. The static helpers query the active network directly, and
 * any lookup failure is turned into a null result.
 */
package com.veltanex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.app.util.CommonUtil;
import com.veltanex.logger.SugarDebugLogger;

/**
 * Watches connectivity changes and reports the connection type to a listener.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Filter to pass when registering this receiver for connectivity broadcasts.
     */
    public static final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    public NetworkListener listener;
    /**
     * Starts false, so a first broadcast reporting no connection does not reach the listener,
     * while a first connected one does.
     */
    private boolean connected;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected;
        ConnectionType connectionType = ConnectionType.NONE;

        try {
            NetworkInfo netInfo = NetworkChangeReceiver.getNetworkInfo(context);

            // Any connected network that is not Wi-Fi is reported as MOBILE.
            if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                if (netInfo.isConnected()) {
                    connectionType = ConnectionType.WIFI;
                    isConnected = true;
                } else {
                    isConnected = false;
                }
            } else if (netInfo == null) {
                isConnected = false;
            } else if (!netInfo.isConnected()) {
                isConnected = false;
            } else {
                connectionType = ConnectionType.MOBILE;
                isConnected = true;
            }
        } catch (Exception err) {
            // An exception while classifying is reported as ERROR and counted as disconnected.
            connectionType = ConnectionType.ERROR;
            isConnected = false;
        }

        // Example: moving from Wi-Fi to mobile data keeps the state true, so the listener is not
        // told about the new type.
        if (connected != isConnected) {
            connected = isConnected;
            if (listener != null) {
                listener.onNetworkChanged(connectionType);
            }
        }
    }

    /**
     * Exceptions are logged and turn into null, which callers treat as no connection.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo netInfo = null;
        try {
            netInfo = CommonUtil.getActiveNetworkInfo(context);
        } catch (Exception err) {
            SugarDebugLogger.d(err.getMessage());
        }
        return netInfo;
    }

    /**
     * Wifi接続判定
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo netInfo = NetworkChangeReceiver.getNetworkInfo(context);
        return netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Mobile接続判定
     */
    public static boolean isMobileConnected(Context context) {
        NetworkInfo netInfo = NetworkChangeReceiver.getNetworkInfo(context);
        // Requires TYPE_MOBILE exactly, unlike onReceive, which counts any connected non-Wi-Fi
        // network as MOBILE.
        return netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    public interface NetworkListener {
        void onNetworkChanged(ConnectionType connectionType);
    }

    public enum ConnectionType {
        NONE, WIFI, MOBILE, ERROR
    }
}
