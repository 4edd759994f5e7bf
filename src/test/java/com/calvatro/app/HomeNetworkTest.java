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
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HomeNetworkTest {
    /**
     * A TreeSet keeps targets sorted and without repeats, so the string comparison does not depend
     * on the order or number of sends.
     */
    private final Set<String> targets = new TreeSet<>();
    private int arpReads;

    /**
     * Runs the job with the phone on a loopback Wi-Fi (127.0.0.7), under a guard that refuses every
     * send off 127.x and the machine's own ARP table, whose neighbours would be looked up by name.
     */
    private <T> T onLoopback(Callable<T> job) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.7"));
        Shadows.shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // commit is synchronous, so the setting is stored before the job reads it.
        app.getSharedPreferences("welux_home", Context.MODE_PRIVATE).edit()
                .putString(HomeNetwork.KEY_BROADCAST, "127.0.0.9").commit();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission lets the finally block remove this manager again.
            @Override public void checkPermission(Permission p) { }
            @Override public void checkRead(String file) {
                if (!file.startsWith("/proc/net/arp")) return;
                arpReads++;
                throw new SecurityException("not this machine's neighbours");
            }
            @Override public void checkConnect(String host, int port) {
                // A negative port marks a host lookup rather than a connection, so lookups are not
                // recorded.
                if (port < 0) return;
                targets.add(host + ":" + port);
                // The target is recorded before the refusal, so refused sends still show up in
                // targets.
                if (!host.startsWith("127.")) throw new SecurityException("kept on this machine");
            }
        });
        try {
            return job.call();
        } finally {
            // Removing the manager here keeps it from reaching later tests, even when the job
            // throws.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void wakeBroadcastsToTheSettingInsteadOfAFixedAddress() throws Exception {
        boolean sent = onLoopback(() -> HomeNetwork.wake(new HomeNetwork.Device("127.0.0.8", "AA:BB:CC:DD:EE:01", "", "")));
        assertTrue(sent);
        assertEquals("[127.0.0.255:7, 127.0.0.255:9, 127.0.0.8:7, 127.0.0.8:9, 127.0.0.9:7, 127.0.0.9:9]",
                targets.toString());
    }

    /** A scan of the phone's subnet, then a device named by its address and woken by that name. */
    @Test
    public void scansNamesAndWakesADeviceBySpokenRequest() throws Exception {
        // With the ARP table blocked and every sweep target refused, the scan reports only the
        // router.
        assertTrue(onLoopback(() -> AssistActions.run("scan the network")).say
                .startsWith("I looked at the wifi this phone is on and found nothing but the router."));
        assertEquals(2, arpReads);                      // the table, the sweep of 127.0.0.x, the table again
        // A MAC spoken in lower case with dashes is stored in upper case with colons, under the
        // lower-cased name "tv".
        assertEquals("Noted: the tv is AA:BB:CC:DD:EE:02. Say \"turn on the tv\" and this phone will send it the wake-up.",
                onLoopback(() -> AssistActions.run("Remember the TV is aa-bb-cc-dd-ee-02")).say);
        // Clearing the targets keeps the scan's and earlier sends out of the final check.
        targets.clear();
        assertEquals("Sent the wake-up to tv (AA:BB:CC:DD:EE:02). A television in deep standby can take a few seconds.",
                onLoopback(() -> AssistActions.run("turn on the tv")).say);
        // The device remembered by name has a MAC but no address, so only the subnet broadcast and
        // the stored setting get the packets.
        assertEquals("[127.0.0.255:7, 127.0.0.255:9, 127.0.0.9:7, 127.0.0.9:9]", targets.toString());
    }
}
