/*
 * Finds the phone's active media sessions and lets the rest of the app name players, read what is
 * on, send transport controls and change music volume. sessions() lists the controllers visible to
 * the WeluxNotifications listener; controller() narrows them to one by stored preference, then
 * playing state, then list order, and nowPlaying() and transport() both act on that pick. The
 * preferred package lives in the same preferences file as PhoneHooks, and most paths return an
 * empty or spoken fallback when no context or session exists.
 */
package com.calvatro.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's music.
 * Playback state and controls come from the active MediaSessions, which are
 * read through the WeluxNotifications listener and so need Notification
 * Access. The preferred player is stored.
 */
final class PhoneMedia {
    private static final String PREFS = "welux_phone";
    private static final String KEY_PROVIDER = "music_provider";

    private PhoneMedia() {}

    /**
     * Null while WeluxApp has no context; callers then fall back to empty results.
     */
    private static Context context() {
        Context c = WeluxApp.context();
        return c == null ? null : c.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        Context c = context();
        return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A music app with something to play, or the user's preferred choice. */
    static final class Provider {
        final String id;
        final String label;

        Provider(String id, String label) {
            this.id = id == null ? "" : id;
            // An empty label falls back to the raw id, e.g. the package name.
            this.label = label == null || label.isEmpty() ? id : label;
        }
    }

    /** Every music app this phone can currently control, plus the chosen one. */
    static List<Provider> providers() {
        // Insertion order is kept so the chosen player comes first even when it has no open
        // session, followed by open sessions in the system's order, each package once.
        Map<String, Provider> out = new LinkedHashMap<>();
        Context c = context();
        if (c == null) return new ArrayList<>();

        String chosen = chosenId();
        if (chosen != null && !chosen.isEmpty()) {
            out.put(chosen, new Provider(chosen, label(c, chosen)));
        }
        for (MediaController ctrl : sessions(c)) {
            String pkg = ctrl.getPackageName();
            if (pkg != null && !pkg.isEmpty() && !out.containsKey(pkg)) {
                out.put(pkg, new Provider(pkg, label(c, pkg)));
            }
        }
        return new ArrayList<>(out.values());
    }

    /**
     * Falls back to the package name when the app is not installed or the lookup fails.
     */
    private static String label(Context c, String pkg) {
        try {
            PackageManager pm = c.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            return String.valueOf(pm.getApplicationLabel(ai));
        } catch (Exception e) {
            return pkg;
        }
    }

    /** The user's chosen player package, or empty for automatic. */
    static String chosenId() {
        SharedPreferences sp = prefs();
        // Empty means automatic: controller() then prefers whatever is playing.
        return sp == null ? "" : sp.getString(KEY_PROVIDER, "");
    }

    static void choose(String id) {
        SharedPreferences sp = prefs();
        if (sp != null) sp.edit().putString(KEY_PROVIDER, id == null ? "" : id).apply();
    }

    /** Resolve a spoken player name against what is actually present. */
    static Provider match(String text) {
        String q = text == null ? "" : text.trim().toLowerCase();
        if (q.isEmpty()) return null;
        for (Provider p : providers()) {
            String name = p.label.toLowerCase();
            String pkg = p.id.toLowerCase();
            // Tries label and package alike; q.contains(name) lets "play on Radio please" find a
            // player labelled "Radio", and name.contains(q) lets a partial word match. The chosen
            // player, listed first, wins ties.
            if (name.equals(q) || pkg.equals(q) || name.contains(q) || q.contains(name)) return p;
        }
        return null;
    }

    private static List<MediaController> sessions(Context c) {
        List<MediaController> out = new ArrayList<>();
        try {
            MediaSessionManager msm =
                    (MediaSessionManager) c.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (msm == null) return out;
            // Active sessions are requested on behalf of the notification listener component,
            // which is what the system checks for access.
            List<MediaController> list = msm.getActiveSessions(
                    new ComponentName(c, WeluxNotifications.class));
            if (list != null) out.addAll(list);
        } catch (Exception ignored) {
            // Without Notification Access this throws; then there is nothing to control.
        }
        return out;
    }

    /**
     * The session to act on: the chosen app if it is open, else the playing
     * one, else the first.
     */
    private static MediaController controller() {
        Context c = context();
        if (c == null) return null;
        List<MediaController> list = sessions(c);
        if (list.isEmpty()) return null;

        // A chosen player only counts when it has a live session; otherwise the choice is skipped,
        // not reported.
        String chosen = chosenId();
        if (chosen != null && !chosen.isEmpty()) {
            for (MediaController ctrl : list) {
                if (chosen.equals(ctrl.getPackageName())) return ctrl;
            }
        }
        for (MediaController ctrl : list) {
            if (playing(ctrl)) return ctrl;
        }
        // With nothing playing, the first session in system order is used, which may be paused or
        // stopped.
        return list.get(0);
    }

    private static boolean playing(MediaController ctrl) {
        PlaybackState ps = ctrl.getPlaybackState();
        return ps != null && ps.getState() == PlaybackState.STATE_PLAYING;
    }

    /** What is on right now, as one spoken line. Empty when nothing is. */
    static String nowPlaying() {
        MediaController ctrl = controller();
        if (ctrl == null) return "";
        MediaMetadata md = ctrl.getMetadata();
        String title = md == null ? "" : str(md.getString(MediaMetadata.METADATA_KEY_TITLE));
        String artist = md == null ? "" : str(md.getString(MediaMetadata.METADATA_KEY_ARTIST));
        String pkg = ctrl.getPackageName();
        Context c = context();
        // Speaks the app label rather than the package, falling back to the package when no label
        // is found.
        if (c != null) pkg = label(c, pkg);

        StringBuilder sb = new StringBuilder();
        if (!title.isEmpty()) sb.append(title);
        // Builds "Title — Artist", or just whichever of the two exists.
        if (!artist.isEmpty()) sb.append(sb.length() > 0 ? " — " : "").append(artist);
        if (sb.length() == 0) {
            // No title or artist: a session with a playback state still counts as open, while one
            // without yields empty.
            return ctrl.getPlaybackState() == null ? "" : "Something is open in " + pkg;
        }
        // E.g. "Song — Band (Radio)".
        return sb.append(" (").append(pkg).append(")").toString();
    }

    private static String str(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    /** True while anything on this phone is playing. */
    static boolean anythingPlaying() {
        Context c = context();
        if (c == null) return false;
        for (MediaController ctrl : sessions(c)) {
            if (playing(ctrl)) return true;
        }
        return false;
    }

    /** Transport control on the player picked by controller(). */
    static String transport(String action, Long seconds) {
        // Acts on the same session nowPlaying() describes, so the reply names the player that was
        // actually driven.
        MediaController ctrl = controller();
        if (ctrl == null) {
            return "Nothing is playing on this phone, so there is no player to control."
                    + " Open a music app once and I can drive it from then on.";
        }
        MediaController.TransportControls tc = ctrl.getTransportControls();
        if (tc == null) return "That player will not take controls from here.";
        String name = ctrl.getPackageName();
        Context c = context();
        if (c != null) name = label(c, name);

        switch (action) {
            case "play":
                tc.play();
                return "Playing in " + name + ".";
            case "pause":
                tc.pause();
                return "Paused " + name + ".";
            case "toggle":
                // Toggle decides from the playback state read now; any state other than playing,
                // including buffering, leads to play.
                if (playing(ctrl)) {
                    tc.pause();
                    return "Paused " + name + ".";
                }
                tc.play();
                return "Playing in " + name + ".";
            case "next":
                tc.skipToNext();
                return "Next track in " + name + ".";
            case "previous":
                tc.skipToPrevious();
                return "Previous track in " + name + ".";
            case "stop":
                tc.stop();
                return "Stopped " + name + ".";
            case "seek":
                if (seconds == null) return "How far should I go?";
                // Seconds become milliseconds for seekTo, so 90 becomes 90000; the long product
                // keeps large values from overflowing int.
                tc.seekTo(seconds * 1000);
                return "Moved to " + seconds + " seconds in " + name + ".";
            default:
                return "I do not know that player control.";
        }
    }

    /**
     * Volume of the phone's music stream. Up and down move one step, mute
     * and unmute go the whole way, and set takes a stream level clamped to
     * the stream's range.
     */
    static String volume(String action, Integer level) {
        Context c = context();
        if (c == null) return "The phone is not available.";
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return "This phone will not give me its volume.";
        int stream = AudioManager.STREAM_MUSIC;
        int direction;
        // Step actions only pick a direction here and share the adjust call after the switch; set
        // returns from inside it.
        switch (action) {
            case "up":
                direction = AudioManager.ADJUST_RAISE;
                break;
            case "down":
                direction = AudioManager.ADJUST_LOWER;
                break;
            case "mute":
                direction = AudioManager.ADJUST_MUTE;
                break;
            case "unmute":
                direction = AudioManager.ADJUST_UNMUTE;
                break;
            case "set":
                if (level == null) return "What volume?";
                int max = am.getStreamMaxVolume(stream);
                // Clamps into 0..max: with a maximum of 15, a level of 20 becomes 15 (100%) and 7
                // stays 7, reported as round(46.67) = 47%.
                int to = Math.max(0, Math.min(max, level));
                am.setStreamVolume(stream, to, AudioManager.FLAG_SHOW_UI);
                // Math.max(1, max) keeps a zero maximum from dividing by zero.
                return "Volume set to " + Math.round(to * 100f / Math.max(1, max)) + "%.";
            default:
                return "I do not know that volume control.";
        }
        am.adjustStreamVolume(stream, direction, AudioManager.FLAG_SHOW_UI);
        // The percentage is read back after adjusting, so it reflects the level the system
        // actually applied.
        return "Volume is now " + volPercent(am, stream) + "%.";
    }

    private static int volPercent(AudioManager am, int stream) {
        // Same percentage formula as the set case, rounded to the nearest whole percent.
        int max = Math.max(1, am.getStreamMaxVolume(stream));
        return Math.round(am.getStreamVolume(stream) * 100f / max);
    }
}
