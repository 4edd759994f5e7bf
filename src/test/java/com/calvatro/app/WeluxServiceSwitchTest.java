package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.provider.Settings;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WeluxServiceSwitchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName service = new ComponentName(app, WeluxScreenAccess.class);

    @After
    public void letGo() { WeluxScreenAccess.letGo(); }

    /** The fact LuxPrompt is given and the words for it, from what the switch shows now. */
    private int fact() {
        return WeluxServiceSwitch.promptFact(WeluxServiceSwitch.shown(app), !WeluxServiceSwitch.skillOff(),
                WeluxServiceSwitch.comesByItself(app), WeluxServiceSwitch.heldOff(app));
    }

    private String status() {
        return WeluxServiceSwitch.statusWords(WeluxServiceSwitch.shown(app), !WeluxServiceSwitch.skillOff(),
                WeluxServiceSwitch.comesByItself(app));
    }

    @Test
    public void givesTheWordsForEachStateOfScreenAccess() {
        // OFF: no consent in Settings > Accessibility.
        WeluxServiceSwitch.repair(app);
        assertEquals(0, WeluxServiceSwitch.shown(app));
        assertEquals(0, fact());
        assertEquals("off", status());
        assertTrue(WeluxServiceSwitch.cardWords(0, true, "", "").contains("Switch on WELUX Bot in Settings > Accessibility"));
        assertTrue(WeluxServiceSwitch.toolWords(0, true, false, "").contains("open_settings page=accessibility"));

        // Consent given: the resting service comes by itself, and a card raises it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:" + service.flattenToString());
        assertEquals(0, WeluxServiceSwitch.shown(app));
        assertEquals(1, fact());
        assertEquals("ready, comes on by itself when needed", status());
        WeluxServiceSwitch.cardUp(app, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(service));
        assertEquals(3, WeluxServiceSwitch.shown(app));
        assertEquals("switching on", status());
        assertTrue(WeluxServiceSwitch.toolWords(3, true, true, "").contains("again in a moment"));

        // STOPPED: listed and consented to, but Android has not bound it since the process began.
        WeluxServiceSwitch.repair(app);
        app.getPackageManager().setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        assertEquals(2, WeluxServiceSwitch.shown(app));
        assertEquals(2, fact());
        assertTrue(WeluxServiceSwitch.cardWords(2, true, "", "").contains("off and on again"));

        // ON: Android has bound it.
        ServiceController<WeluxScreenAccess> bound = Robolectric.buildService(WeluxScreenAccess.class).create();
        bound.get().onServiceConnected();
        assertEquals(1, WeluxServiceSwitch.shown(app));
        assertEquals("on", status());

        // Skill OFF in WELUX Bot comes before what Android shows, and the switch there does not stay on.
        AssistSkills.set(AssistSkills.SCREEN, false);
        assertEquals(3, fact());
        assertEquals("off (switched off in WELUX Bot's Skills)", status());
        Robolectric.buildService(WeluxScreenAccess.class).create().get().onServiceConnected();
        assertEquals(null, WeluxScreenAccess.get());
        assertFalse(WeluxServiceSwitch.toolWords(0, false, true, "").contains("open_settings"));
        AssistSkills.set(AssistSkills.SCREEN, true);

        // HELD comes next, and sends nobody to Settings either.
        assertEquals(4, WeluxServiceSwitch.promptFact(1, true, false, true));
        String held = WeluxServiceSwitch.toolWords(0, true, true, WeluxServiceSwitch.BANK_WHY);
        assertTrue(held.contains("comes back by itself") && held.contains("do not send them to Settings"));
        assertEquals("", WeluxServiceSwitch.settingsWords(true));
        assertTrue(WeluxServiceSwitch.settingsWords(false).startsWith(" "));
        // With consent standing the bubble may show; without it, access only lasts the session.
        assertFalse(WeluxServiceSwitch.leavesWithSession(true));
    }
}
