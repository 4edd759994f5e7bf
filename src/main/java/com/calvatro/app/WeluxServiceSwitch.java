/*
 * When screen access is up, and the words for each of its states. Screen access is up only while a
 * WELUX surface needs it (the card, the pill, a running turn): the WeluxScreenAccess component is
 * enabled then, which lets Android bind it again by itself while the user's consent in Settings >
 * Accessibility stands, and disabled otherwise, which unbinds it and takes it off the list. Before a
 * banking, card or crypto app it steps away and holds off (kept in preferences, so it outlives the
 * process) until WELUX Bot itself is opened or another app is seen. What the Android switch shows:
 * 1 on, 3 just raised and coming, 2 listed with consent but not running, 0 off. The word functions
 * turn these into the five states LuxPrompt describes (ON, skill OFF, HELD, STOPPED, OFF).
 */
package com.calvatro.app;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

final class WeluxServiceSwitch {
    private static final String TAG = "WELUXSwitch";
    private static final String PREFS = "welux_switch";
    private static final String KEY_HELD = "held";
    private static final String KEY_OFF_APP = "off_app";
    private static final String KEY_OFF_WHY = "off_why";
    static final String BANK_WHY = "a banking, card or crypto app was in front";
    /** How long a raised service counts as coming rather than stopped. */
    private static final long COMING_MS = 5000;

    /** When the component was last raised from down; 0 when not since the process started. */
    private static volatile long raisedAt;

    private WeluxServiceSwitch() { }

    // ---------------- state readers ----------------

    /** What Android's switch shows: 0 off, 1 on, 2 stopped, 3 coming. */
    static int shown(Context c) {
        if (WeluxScreenAccess.ready()) return 1;
        if (c == null || !permitted(c) || !listed(c)) return 0;
        return System.currentTimeMillis() - raisedAt < COMING_MS ? 3 : 2;
    }

    /** Screen access is switched off in WELUX Bot's own Skills. */
    static boolean skillOff() {
        return !AssistSkills.on(AssistSkills.SCREEN);
    }

    /** Raising the component brings screen access back with no trip to Settings. */
    static boolean comesByItself(Context c) {
        return permitted(c) && !skillOff() && !heldOff(c);
    }

    /** The user's consent in Settings > Accessibility names WELUX Bot. */
    static boolean permitted(Context c) {
        if (c == null) return false;
        try {
            String on = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (on == null) return false;
            ComponentName me = component(c);
            for (String s : on.split(":")) {
                ComponentName cn = ComponentName.unflattenFromString(s.trim());
                if (me.equals(cn)) return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    /** Held off since a protected app was in front. */
    static boolean heldOff(Context c) {
        return c != null && prefs(c).getBoolean(KEY_HELD, false);
    }

    /** Why it is held off; "" when it is not. */
    static String offWhy(Context c) {
        return c == null ? "" : prefs(c).getString(KEY_OFF_WHY, "");
    }

    static String offWhyNow(Context c) {
        return heldOff(c) ? offWhy(c) : "";
    }

    /** The app that caused the hold; "" when there is none. */
    static String offApp(Context c) {
        return c == null ? "" : prefs(c).getString(KEY_OFF_APP, "");
    }

    // ---------------- transitions ----------------

    /** A card is up. Only the WELUX Bot app itself (appOpened) lifts a hold. */
    static void cardUp(Context c, boolean appOpened) {
        try {
            if (appOpened) lift(c);
            if (!skillOff() && !heldOff(c)) raise(c);
        } catch (Throwable t) {
            Log.w(TAG, "cardUp: " + t);
        }
    }

    /** The popup card over another app: like cardUp, and never lifts a hold. */
    static void cardOver(Context c) {
        cardUp(c, false);
    }

    /** The pill is showing; it is drawn in the service's window. */
    static void pillUp(Context c) {
        cardUp(c, false);
    }

    /** Off the accessibility list, unless the pill or a running turn still needs it. */
    static void down(Context c) {
        try {
            if (LuxPill.showing() || LuxSession.brainIfRunning() != null) return;
            lower(c);
        } catch (Throwable t) {
            Log.w(TAG, "down: " + t);
        }
    }

    /** A protected app is in front or being opened: step away and hold off. True when it was up and is gone. */
    static boolean leaveFor(Context c, String pkg) {
        if (c == null) return false;
        boolean was = WeluxScreenAccess.ready() || (permitted(c) && listed(c));
        prefs(c).edit().putBoolean(KEY_HELD, true).putString(KEY_OFF_APP, label(c, pkg))
                .putString(KEY_OFF_WHY, BANK_WHY).apply();
        new Handler(Looper.getMainLooper()).post(LuxPill::hide);
        lower(c);
        return was;
    }

    /** An ordinary app is now the last thing seen: the hold is over. */
    static void seenElsewhere() {
        Context c = WeluxApp.context();
        if (c != null) lift(c);
    }

    /** Lists the service so that Settings > Accessibility shows it; waits up to about 2 s. */
    static void waitUntilListed(Context c) {
        try {
            raise(c);
            AccessibilityManager am = (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
            String me = component(c).getClassName();
            for (int i = 0; i < 20; i++) {
                for (AccessibilityServiceInfo info : am.getInstalledAccessibilityServiceList()) {
                    if (info.getResolveInfo() != null && me.equals(info.getResolveInfo().serviceInfo.name)) return;
                }
                Thread.sleep(100);
            }
        } catch (Throwable t) {
            Log.w(TAG, "waitUntilListed: " + t);
        }
    }

    /** Brings the component in line with the rules: down while the skill is off or on hold. */
    static void scrub(Context c) {
        if (skillOff() || heldOff(c)) lower(c);
    }

    /** At process start no WELUX surface exists yet: the resting state is down. The hold is kept. */
    static void repair(Context c) {
        raisedAt = 0;
        lower(c);
    }

    /** What the switch shows now, logged. */
    static int state(Context c) {
        int s = shown(c);
        Log.i(TAG, "screen access shows " + s + " skillOff=" + skillOff() + " held=" + heldOff(c));
        return s;
    }

    // ---------------- words ----------------

    /** 1 ON, 2 STOPPED, 3 skill OFF, 4 HELD, 0 OFF: the flags LuxPrompt words. */
    static int promptFact(int shown, boolean skillOn, boolean comesByItself, boolean heldOff) {
        if (!skillOn) return 3;
        if (heldOff) return 4;
        if (shown == 1 || shown == 3 || (shown == 0 && comesByItself)) return 1;
        if (shown == 2) return 2;
        return 0;
    }

    /** What the card says when a screen job cannot be done. */
    static String cardWords(int shown, boolean skillOn, String offWhy, String offApp) {
        if (!skillOn) return "Screen access is switched off in WELUX Bot's Skills. Turn it back on there, then ask again.";
        if (offWhy != null && !offWhy.isEmpty()) return "Screen access is off for now: " + offWhy
                + (offApp == null || offApp.isEmpty() ? "" : " (" + offApp + ")")
                + ". It comes back by itself when you open the WELUX Bot app.";
        if (shown == 1 || shown == 3) return "Screen access is just coming on. Ask me again in a moment.";
        if (shown == 2) return "Screen access shows as on in Settings > Accessibility, but it has stopped. "
                + "Switch WELUX Bot off and on again there, then ask again.";
        return "I need screen access for that. Switch on WELUX Bot in Settings > Accessibility, then ask again.";
    }

    /** The failure the model reads when the screen tools cannot work. */
    static String toolWords(int shown, boolean skillOn, boolean permitted, String offWhyNow) {
        if (!skillOn) return "Screen access is OFF because they switched it off in WELUX Bot itself. Tell them to open "
                + "WELUX Bot's Settings and tap Screen access; do not send them to Android's Settings > Accessibility.";
        if (offWhyNow != null && !offWhyNow.isEmpty()) return "Screen access is OFF for now: " + offWhyNow
                + ". It comes back by itself when they open the WELUX Bot app. Tell them that; do not send them to Settings.";
        if (shown == 1 || shown == 3) return "Screen access is just coming on. Try the same step again in a moment.";
        if (shown == 2) return "Screen access is NOT WORKING: Android shows WELUX Bot on in Settings > Accessibility, "
                + "but it has stopped. Tell them to switch it off and on again there, and offer to open it "
                + "(open_settings page=accessibility).";
        if (permitted) return "Screen access did not come on. Tell them to open WELUX Bot and try again, or to switch "
                + "WELUX Bot off and on in Settings > Accessibility (open_settings page=accessibility).";
        return "Screen access is OFF. Tell them to switch on WELUX Bot in Settings > Accessibility, and offer to "
                + "open it (open_settings page=accessibility).";
    }

    /** The device_info words after "Screen access: ". */
    static String statusWords(int shown, boolean skillOn, boolean comesByItself) {
        if (!skillOn) return "off (switched off in WELUX Bot's Skills)";
        if (shown == 1) return "on";
        if (shown == 3) return "switching on";
        if (shown == 2) return "on in Settings but not working";
        return comesByItself ? "ready, comes on by itself when needed" : "off";
    }

    /** Added after "The accessibility settings are open.": "" or words starting with a space. */
    static String settingsWords(boolean skillOn) {
        return skillOn ? "" : " Screen access is switched off in WELUX Bot itself, so the switch there will not "
                + "stay on until they turn Screen access back on in WELUX Bot's Settings.";
    }

    /** After opening a protected app or link. */
    static String openedWords(String labelOrUrl, boolean left, boolean permitted) {
        return "Opened " + labelOrUrl + ". It is a banking, card or crypto app: WELUX Bot does not read or press "
                + "anything in it, so what happens there is theirs to do."
                + (!left ? "" : permitted ? " Screen access has stepped away and comes back by itself when they open WELUX Bot."
                        : " Screen access has stepped away.");
    }

    /** Without standing consent, screen access is only lent for the session. */
    static boolean leavesWithSession(boolean permitted) {
        return !permitted;
    }

    // ---------------- the component ----------------

    private static ComponentName component(Context c) {
        return new ComponentName(c, WeluxScreenAccess.class);
    }

    /** The component is enabled, so Settings lists it. */
    private static boolean listed(Context c) {
        return c.getPackageManager().getComponentEnabledSetting(component(c))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    private static void raise(Context c) {
        if (listed(c)) return;
        c.getPackageManager().setComponentEnabledSetting(component(c),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        raisedAt = System.currentTimeMillis();
    }

    private static void lower(Context c) {
        if (c == null) return;
        raisedAt = 0;
        WeluxScreenAccess.letGo();
        try {
            c.getPackageManager().setComponentEnabledSetting(component(c),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Log.w(TAG, "lower: " + e);
        }
    }

    private static void lift(Context c) {
        prefs(c).edit().remove(KEY_HELD).remove(KEY_OFF_APP).remove(KEY_OFF_WHY).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String label(Context c, String pkg) {
        try {
            PackageManager pm = c.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return pkg == null ? "" : pkg;
        }
    }
}
