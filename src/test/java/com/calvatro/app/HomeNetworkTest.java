package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.net.InetAddress;
import java.security.Permission;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HomeNetworkTest {

    /** The phone is on a loopback Wi-Fi, and a guard refuses every send off 127.x. */
    @Test
    public void wakeBroadcastsToTheSettingInsteadOfAFixedAddress() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.7"));
        Shadows.shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        app.getSharedPreferences("welux_home", Context.MODE_PRIVATE).edit()
                .putString(HomeNetwork.KEY_BROADCAST, "127.0.0.9").commit();
        Set<String> targets = new TreeSet<>();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkConnect(String host, int port) {
                if (port < 0) return;
                targets.add(host + ":" + port);
                if (!host.startsWith("127.")) throw new SecurityException("kept on this machine");
            }
        });
        boolean sent;
        try {
            sent = HomeNetwork.wake(new HomeNetwork.Device("127.0.0.8", "AA:BB:CC:DD:EE:01", "", ""));
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(sent);
        assertEquals("[127.0.0.255:7, 127.0.0.255:9, 127.0.0.8:7, 127.0.0.8:9, 127.0.0.9:7, 127.0.0.9:9]",
                targets.toString());
    }
}
