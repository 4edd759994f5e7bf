/*
 * Keeps a fixed catalogue of assistant skills and records which ones the user has switched off.
 * Each skill has an id, a display name, a description and one requirement. skillFor maps a tool
 * name to a skill id by its prefix. on() checks that id against the off set kept in the app's
 * private preferences, and refused() builds the sentence shown when the skill is off. missing()
 * turns a skill's requirement into a short reason it cannot work yet, or an empty string when
 * nothing is missing. Preference reads and writes go through WeluxApp.context() and do nothing
 * when it is null.
 */
package com.calvatro.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AssistSkills {

    static final String MEDIA = "media";
    static final String NOTIFICATIONS = "notifications";
    static final String SCREEN = "screen";
    static final String APPS = "apps";
    static final String CLOCK = "clock";
    static final String PHONE = "phone";
    static final String WELUX_HOME = "welux_home";
    static final String HOME = "home";
    static final String SERVICES = "services";
    static final String WELUX = "welux";

    /**
     * Several requirement values are the same strings as skill ids ("notifications", "services",
     * "welux_home"). They are matched only against Skill.needs in missing(), so keep ids and
     * requirements apart when comparing.
     */
    static final String NEEDS_NOTIFICATIONS = "notifications";
    static final String NEEDS_ACCESSIBILITY = "accessibility";
    static final String NEEDS_ACCOUNT = "account";
    static final String NEEDS_SERVICES = "services";
    static final String NEEDS_WELUX_HOME = "welux_home";

    /**
     * Off switches live as a string set under KEY_OFF in these private preferences. A skill
     * missing from the set counts as on, so a skill added to the catalogue starts enabled.
     */
    private static final String PREFS = "welux_phone";
    private static final String KEY_OFF = "skills_off";

    static final class Skill {
        final String id;
        final String name;
        final String what;
        final String needs;

        Skill(String id, String name, String what, String needs) {
            this.id = id;
            this.name = name;
            this.what = what;
            // A null requirement is stored as empty, which missing() treats as needing nothing.
            // Without this, the switch in missing() would throw on null.
            this.needs = needs == null ? "" : needs;
        }
    }

    /**
     * all() hands out this list in this order. Arrays.asList gives a fixed-size list, so callers
     * cannot add or remove skills through it.
     */
    private static final List<Skill> CATALOGUE = Arrays.asList(
            new Skill(MEDIA, "Music and volume",
                    "Play, pause, skip and set the volume on whichever app is playing, "
                            + "and choose which app \u201cplay\u201d means.", NEEDS_NOTIFICATIONS),
            new Skill(NOTIFICATIONS, "Notifications",
                    "Read them out, clear them, and type a reply into the app "
                            + "that sent one.", NEEDS_NOTIFICATIONS),
            new Skill(SCREEN, "The screen and other apps",
                    "Read what is on screen, tap, type and scroll, and take a screenshot. It "
                            + "never touches banking, payment, investment or crypto apps: it "
                            + "switches itself off when one is opened.", NEEDS_ACCESSIBILITY),
            new Skill(APPS, "Opening apps and settings",
                    "Open an app by name, or a screen inside Settings.", ""),
            new Skill(CLOCK, "Alarms and timers",
                    "Set an alarm or a countdown in the phone's own clock.", ""),
            new Skill(PHONE, "Calls and messages",
                    "Open the dialler or a new message with the number or the words "
                            + "already in it. You still press send.", ""),
            new Skill(WELUX_HOME, "WELUX Home",
                    "Switch your lights, plugs, TV, heating and blinds, and say what is on at "
                            + "home, through WELUX Home on this phone. A lock or a garage door is "
                            + "always asked about first.", NEEDS_WELUX_HOME),
            new Skill(HOME, "Your home network",
                    "Look at the wifi this phone is on, say what is on it, and turn a "
                            + "device such as the television on with a wake-up.", ""),
            new Skill(SERVICES, "Your own services",
                    "Call one of the addresses you added, so \u201ctrigger the lights\u201d "
                            + "reaches your own things.", NEEDS_SERVICES),
            new Skill(WELUX, "Your WELUX servers",
                    "Answer questions about your servers, jobs and files with WELUX itself, "
                            + "using the account you are signed in with.", NEEDS_ACCOUNT)
    );

    private AssistSkills() { }

    static List<Skill> all() {
        return CATALOGUE;
    }

    /**
     * Linear scan of the catalogue. Returns null for an unknown or null id, because equals with a
     * null argument is false.
     */
    static Skill get(String id) {
        for (Skill skill : CATALOGUE) {
            if (skill.id.equals(id)) {
                return skill;
            }
        }
        return null;
    }


    /**
     * An unknown id falls back to itself, so refused("foo") still reads "foo is switched off in
     * Skills. ..."
     */
    static String nameOf(String id) {
        Skill skill = get(id);
        return skill == null ? id : skill.name;
    }

    /**
     * Reads preferences on every call. With no context the off set is empty, so every skill
     * reports on.
     */
    static boolean on(String id) {
        return !offSet().contains(id);
    }

    /**
     * Rewrites the whole off set. Adding an id already there, or removing one that is absent,
     * leaves it unchanged. apply() saves in the background. With no context the change is dropped.
     */
    static void set(String id, boolean on) {
        Context context = WeluxApp.context();
        if (context == null) {
            return;
        }
        Set<String> off = new HashSet<>(offSet());
        if (on) {
            off.remove(id);
        } else {
            off.add(id);
        }
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putStringSet(KEY_OFF, off).apply();
    }

    /**
     * An empty, null or unrecognised tool such as "foo.bar" falls under SCREEN, so switching the
     * screen skill off also refuses unknown tools. "homectl.lights" maps to WELUX_HOME, because
     * "home." needs the dot straight after "home", so the order of these checks does not matter.
     */
    static String skillFor(String tool) {
        if (tool == null || tool.isEmpty()) {
            return SCREEN;
        }
        if (tool.startsWith("media.") || tool.startsWith("volume.")) {
            return MEDIA;
        }
        if (tool.startsWith("notifications.")) {
            return NOTIFICATIONS;
        }
        if (tool.startsWith("screen.") || tool.startsWith("nav.")) {
            return SCREEN;
        }
        if (tool.startsWith("app.") || tool.startsWith("settings.")) {
            return APPS;
        }
        if (tool.startsWith("clock.")) {
            return CLOCK;
        }
        if (tool.startsWith("phone.") || tool.startsWith("sms.")) {
            return PHONE;
        }
        if (tool.startsWith("homectl.")) {
            return WELUX_HOME;
        }
        if (tool.startsWith("home.")) {
            return HOME;
        }
        if (tool.startsWith("hook.")) {
            return SERVICES;
        }
        if (tool.startsWith("welux.")) {
            return WELUX;
        }
        return SCREEN;
    }

    static String refused(String skillId) {
        return nameOf(skillId) + " is switched off in Skills. "
                + "Turn it back on there and ask again.";
    }


    /**
     * Returns an empty string when the requirement is met or the skill needs nothing. The
     * accessibility reason comes straight from SkillsScreen. skill must not be null.
     */
    static String missing(Context context, Skill skill) {
        switch (skill.needs) {
            case NEEDS_ACCESSIBILITY:
                return SkillsScreen.accessibilityMissing(context);
            case NEEDS_NOTIFICATIONS:
                return SkillsScreen.notificationsOn(context) ? "" : "Notification access is off";
            case NEEDS_ACCOUNT:
                return WeluxAccount.signedIn() ? "" : "Not signed in to WELUX";
            case NEEDS_SERVICES:
                return PhoneHooks.list().isEmpty() ? "No services added yet" : "";
            case NEEDS_WELUX_HOME:
                // Any WeluxHome state other than the three named here reads as not installed.
                switch (WeluxHome.state(context)) {
                    case READY:
                        return "";
                    case OLD:
                        return "WELUX Home needs updating";
                    case OLD_HEARTH:
                        return "WELUX Bot can't reach the old Hearth app: "
                                + "WELUX Home replaces it";
                    default:
                        return "WELUX Home is not on this phone";
                }
            default:
                return "";
        }
    }


    /**
     * Builds a new list from AssistActions.learned(), so a caller can change the result without
     * touching that source.
     */
    static List<String> learned() {
        List<String> steps = new ArrayList<>();
        for (String sentence : AssistActions.learned()) {
            steps.add(sentence);
        }
        return steps;
    }

    private static Set<String> offSet() {
        Context context = WeluxApp.context();
        if (context == null) {
            return new HashSet<>();
        }
        SharedPreferences settings = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Any exception while reading, such as a value of another type stored under the key, gives
        // an empty set, so every skill then reads as on.
        try {
            Set<String> raw = settings.getStringSet(KEY_OFF, null);
            // The stored set is copied so that callers such as set() can edit the result without
            // changing the preferences' own set.
            return raw == null ? new HashSet<String>() : new HashSet<>(raw);
        } catch (Exception ignored) {
            return new HashSet<>();
        }
    }
}
