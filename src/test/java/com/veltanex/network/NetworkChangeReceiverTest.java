/*
 * Tests NetworkChangeReceiver against Robolectric's ConnectivityManager. network sets the active
 * network, a negative type meaning none at all, and broadcast sends the connectivity action and
 * idles the main looper so the registered receiver runs before the next step.
 */
package com.veltanex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veltanex.network.NetworkChangeReceiver.ConnectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

    private void network(int type, boolean connected) {
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private void broadcast() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reportsTheTypeOnlyWhenTheConnectedStateFlips() {
        List<ConnectionType> reported = new ArrayList<>();
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        // The listener receives the ConnectionType on each report; reported collects them in
        // order.
        receiver.setListener(reported::add);
        app.registerReceiver(receiver, NetworkChangeReceiver.connectivityFilter);

        // Trace: no network reports nothing, so the receiver starts out disconnected; Wi-Fi
        // connected reports WIFI; mobile while still connected reports nothing; Wi-Fi dropped
        // reports NONE; mobile connected reports MOBILE; the repeated broadcast with no change
        // reports nothing; mobile dropped reports NONE.
        network(-1, false);
        broadcast();
        network(ConnectivityManager.TYPE_WIFI, true);
        broadcast();
        network(ConnectivityManager.TYPE_MOBILE, true);
        broadcast();
        network(ConnectivityManager.TYPE_WIFI, false);
        broadcast();
        network(ConnectivityManager.TYPE_MOBILE, true);
        broadcast();
        broadcast();
        network(ConnectivityManager.TYPE_MOBILE, false);
        broadcast();
        assertEquals(List.of(ConnectionType.WIFI, ConnectionType.NONE, ConnectionType.MOBILE, ConnectionType.NONE), reported);
    }

    @Test
    public void tellsWifiFromMobile() {
        network(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(NetworkChangeReceiver.isWifiConnected(app));
        assertFalse(NetworkChangeReceiver.isMobileConnected(app));
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertFalse(NetworkChangeReceiver.isWifiConnected(app));
        assertTrue(NetworkChangeReceiver.isMobileConnected(app));
        // A Wi-Fi network that is not connected counts as no Wi-Fi, and no active network counts
        // as neither.
        network(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(NetworkChangeReceiver.isWifiConnected(app));
        network(-1, false);
        assertFalse(NetworkChangeReceiver.isWifiConnected(app));
        assertFalse(NetworkChangeReceiver.isMobileConnected(app));
    }
}
