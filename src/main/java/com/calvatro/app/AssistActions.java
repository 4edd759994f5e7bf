/*
 * Turns a short spoken or typed request into a phone action without the model. runChecked lets a
 * phrase through only if it is short or opens with a dictation verb, tries the hand-written
 * pattern ladder in direct(), then falls back to a phrase-to-action map kept as JSON in shared
 * preferences. Each handler returns a Result whose action tag is checked against the AssistSkills
 * switches and, on the hand-written path, is stored so the same short phrase can be recalled
 * later. A thread-local flag set by run(String, boolean) keeps the household reflex away from
 * phrases that are not fresh speech. Handlers reach the screen through WeluxScreenAccess,
 * notifications through WeluxNotifications and media through PhoneMedia; the clock, dialler,
 * messaging and settings screens are reached through intents started from the application context.
 */
package com.calvatro.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.Settings;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hands - the things a normal assistant cannot touch. Controlling the media on this phone,
 * reading and clearing the notification shade, working the screen, opening apps and settings,
 * the clock, calls and texts, naming a device on the home network well enough to wake it, and
 * remembering short phrases for next time.
 *
 * Anything this class declines ({@link Result#NOTHING}) is left to the model.
 */
final class AssistActions {

    /**
     * Name of the shared-preferences file that holds the learned routes.
     */
    private static final String PREFS  = "welux_phone";
    /**
     * A single string in that file: a JSON object mapping a normalised phrase to an action tag.
     * learn, forget, recall, tidyLearned and learned each parse it whole and write it back whole.
     */
    private static final String KEY_LEARNED = "learned_actions";

    // Per thread, for the duration of one run(): whether the phrase is fresh speech.
    private static final ThreadLocal<Boolean> homeFresh = new ThreadLocal<>();

    /**
     * Static members only; never instantiated.
     */
    private AssistActions() {}

    /**
     * Hands out the application context, so started intents and preference lookups hold no
     * activity. When WeluxApp has no context this is null, and each caller then declines with
     * Result.NOTHING or an empty answer.
     */
    private static Context context() { Context c = WeluxApp.context(); return c == null ? null : c.getApplicationContext(); }

    // ----------------------------------------------------------------------------------
    //  Entry point
    // ----------------------------------------------------------------------------------

    /** The outcome of one attempt. {@code handled=false} means carry on to the model. */
    static final class Result {
        /**
         * Dotted tag. AssistSkills.skillFor maps it to a skill, and it is also the value stored
         * for a learned phrase, so byAction must recognise the same strings.
         */
        final String action;   // e.g. "media.pause"
        final String say;      // what to tell the user
        /**
         * False sends the phrase on to the model; every handler that recognises a request sets it
         * true, even when it only explains why nothing happened.
         */
        final boolean handled;
        /**
         * Every result built in this class sets this true, except the hook results in direct(),
         * which pass false.
         */
        final boolean complete;
        /**
         * Null tags or null text become empty strings, so callers can compare and concatenate
         * without null checks.
         */
        Result(String a, String s, boolean h, boolean c) { action = a == null ? "" : a; say = s == null ? "" : s; handled = h; complete = c; }
        /**
         * Shared decline value. Callers test handled rather than identity.
         */
        static final Result NOTHING = new Result("", "", false, false);
    }

    /**
     * Try to settle {@code said} by hand (assumes a just-spoken request — fresh speech).
     */
    static Result run(String said) { return run(said, true); }

    /**
     * Try to settle {@code said} by hand, or let the model have it ({@link Result#NOTHING}).
     *
     * <p>Order: phrases we wrote ourselves first, learned phrases second.
     *
     * <p>{@code freshSpeech} is {@code false} when the phrase is not a just-spoken request; the
     * household reflex ({@link #weluxHome}) then stays out. The flag is held in a
     * {@link ThreadLocal} for the duration of this call.
     */
    static Result run(String said, boolean freshSpeech) {
        // Set before runChecked so that weluxHome, reached through direct or byAction on this same
        // thread, can read it.
        homeFresh.set(freshSpeech);
        try {
            return runChecked(said);
        } finally {
            // Cleared in finally, even when a handler throws. weluxHome refuses only on an
            // explicit FALSE, so a leftover value on a pooled thread would wrongly block a later
            // fresh request.
            homeFresh.remove();
        }
    }

    /**
     * A null, blank or whitespace-only phrase is declined before any pattern work.
     */
    private static Result runChecked(String said) {
        if (said == null) return Result.NOTHING;
        said = said.trim();
        if (said.isEmpty()) return Result.NOTHING;
        // Lower-cased with the root locale so the English patterns match whatever the device
        // language is. The untouched said is kept for typed text, message bodies and the learned
        // key.
        String w = said.toLowerCase(Locale.ROOT);

        // Only a short phrase, or one opening with a verb that carries words (type, text, call...),
        // goes any further; longer free chat is left to the model.
        if (!ordered(said) && !carriesWords(w)) return Result.NOTHING;

        // ──── the decisions we wrote ────
        Result known = direct(w, said);
        // Each handler checks the skill switch before it does anything, since the tag is only
        // known once a phrase matches. A refused phrase gets the refusal text, is returned handled
        // and complete so the model does not take it up, and is not learned.
        if (known.handled) {
            // honour the skill switch, then remember the phrase for next time
            if (!on(known.action)) return refusal(known.action);
            // Stored only after passing the gate. learn itself drops phrases of more than four
            // words.
            learn(said, known.action);
            return known;
        }

        // ──── a route we have learned ────
        String learned = recall(said);
        // recall gives an empty string both for an unknown phrase and for any phrase over four
        // words.
        if (!learned.isEmpty()) {
            // never silently play music against someone asking it to do something else. when the
            // phrase learned to mean a transport command, answer for that command only when this
            // time asked for the music, or was nothing but the command itself ("next", "pause"),
            // and did not refuse it. otherwise forget the stale route and let the model have it.
            if (isTransport(learned) && (!aboutMedia(w) && !brief(said) || negated(w))) {
                // && binds tighter than ||, so a transport route is dropped when the phrase
                // neither names media nor is brief, or whenever it contains a refusal. For
                // example, a four-word phrase recalled as media.stop with no media noun is
                // removed, and so is any route whose phrase contains "don't".
                forget(said);
            } else {
                // Example: "next!" fails direct's end-anchored skip pattern because of the "!",
                // but normalises to "next". It recalls media.next and, being brief, skips the
                // track.
                Result got = byAction(learned, w, said);
                if (got.handled) {
                    // a learned action must obey the skill gate as strictly as a hand-wired one,
                    // or the user's own vocabulary is a way round a switch they turned off
                    if (!on(got.action)) return refusal(got.action);
                    // Returned without being learned again; the stored route stays as it was.
                    return got;
                }
            }
        }

        // ──── nothing matched: leave it to the model ────
        return Result.NOTHING;
    }

    /** Carry out the action a learned phrase names. */
    private static Result byAction(String learned, String w, String said) {
        // Only tags whose handler needs nothing from the phrase, or can re-read it from said, are
        // replayed. Stored tags such as app.open or clock.alarm fall to the default and go to the
        // model.
        switch (learned) {
            case "volume.up":       return volume("volume.up", "up", null);
            case "volume.down":     return volume("volume.down", "down", null);
            case "screen.shot":     return screenshot();
            case "screen.read":     return readScreen();
            case "home.scan":       return homeScan();
            // targetOf re-runs WAKE_KIND on the raw phrase; if the phrase does not fit, homeWake
            // gets an empty name and declines.
            case "home.wake":       return homeWake(targetOf(said));
            // Still subject to the fresh-speech flag checked inside weluxHome.
            case "homectl.quick":   return weluxHome(said);
            case "nav.home":        return global("nav.home", "home", "Home.");
            case "nav.back":        return global("nav.back", "back", "Went back.");
            case "nav.recents":     return global("nav.recents", "recents", "Here are your recent apps.");
            case "notifications.read":  return readNotifications();
            case "notifications.clear": return clearNotifications();
            case "media.play":      return media("play");
            case "media.pause":     return media("pause");
            case "media.toggle":    return media("toggle");
            case "media.stop":      return media("stop");
            case "media.next":      return media("next");
            case "media.previous":  return media("previous");
            case "media.now":       return nowPlaying();
            default:                return Result.NOTHING;
        }
    }

    // ----------------------------------------------------------------------------------
    //  Deciding what a phrase asks for
    // ----------------------------------------------------------------------------------

    // Words that show a request is about media.
    private static final java.util.regex.Pattern MEDIA_NOUN = java.util.regex.Pattern.compile(
            "\\b(music|song|songs|track|tracks|tune|tunes|playlist|album|audio|speaker|speakers|headphones|"
            + "earphones|podcast|radio|spotify|soundcloud|deezer|tidal|shuffle|repeat)\\b");

    /**
     * Whole-word search, so "musical" does not count, because \b needs the word to end after
     * "music".
     */
    private static boolean aboutMedia(String w) { return MEDIA_NOUN.matcher(w).find(); }

    /** An utterance of at most two words is taken as a bare command - "next", "pause", "volume up". */
    private static boolean brief(String said) {
        // Example: "volume up" splits into two words and counts; "turn volume up" is three and
        // does not.
        String s = said.trim();
        return !s.isEmpty() && s.split("\\s+").length <= 2;
    }

    /** Drop learned phrases that are too long to be worth keeping. */
    static void tidyLearned() {
        // Called from learned() before listing. Stored keys are already normalised, so only the
        // word count is rechecked here.
        SharedPreferences p = prefs(); if (p == null) return;
        try {
            // A missing key parses as an empty object. Malformed JSON throws, is swallowed, and
            // leaves the stored value as it was.
            org.json.JSONObject o = new org.json.JSONObject(p.getString(KEY_LEARNED, "{}"));
            // Keys are collected first and removed afterwards, so the key iterator is not changed
            // while it is being walked.
            java.util.List<String> drop = new java.util.ArrayList<>();
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) { String k = it.next(); if (!worthLearning(k)) drop.add(k); }
            // Nothing to drop means no write at all.
            if (drop.isEmpty()) return;
            for (String k : drop) o.remove(k);
            p.edit().putString(KEY_LEARNED, o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Any "media.*" tag counts except the four informational ones; the length test rules out a
     * bare "media.". Example: media.pause is transport, media.providers is not.
     */
    private static boolean isTransport(String action) {
        return action != null && action.length() > 6 && action.startsWith("media.")
                && !action.equals("media.now") && !action.equals("media.none")
                && !action.equals("media.providers") && !action.equals("media.provider");
    }

    // "it didn't ask for music": a spoken refusal of the media
    private static final java.util.regex.Pattern MEDIA_REFUSED = java.util.regex.Pattern.compile(
            "\\b(did ?n'?o?t|did not|do ?n'?o?t|do not|does ?n'?o?t|does not|never|not ask|no music|stop asking)\\b");
    /**
     * Example: "i didn't ask for music" matches "did ?n'?o?t", so direct skips every transport
     * branch for it.
     */
    private static boolean negated(String w) { return MEDIA_REFUSED.matcher(w).find(); }

    /**
     * Compiles the regex on every call; find() matches anywhere in the string unless the pattern
     * itself is anchored.
     */
    private static boolean matches(String s, String regex) { return java.util.regex.Pattern.compile(regex).matcher(s).find(); }

    /**
     * The word limit used by runChecked's gate. A longer phrase reaches direct only if
     * carriesWords accepts it.
     */
    private static final int COMMAND_MAX_WORDS = 12;

    /** Short enough to be a command rather than chat. */
    private static boolean ordered(String s) {
        // Null or blank text is never a command.
        if (s == null) return false;
        s = s.trim();
        return !s.isEmpty() && s.split("\\s+").length <= COMMAND_MAX_WORDS;
    }

    /**
     * The lazy group takes 2 to 40 characters after an optional "the" or "my", and \s*$ drops
     * trailing spaces. Example: "turn on the living room tv" captures "living room tv". "wake up"
     * is listed before "wake" so that "wake up tv" does not capture "up tv".
     */
    private static final java.util.regex.Pattern WAKE_KIND = java.util.regex.Pattern.compile(
            "^(?:turn on|switch on|power on|wake up|wake|bring up)\\s+(?:the\\s+|my\\s+)?(.{2,40}?)\\s*$");

    // "remember the tv is 1A:2B:3C:4D:5E:6F"
    private static final Pattern NAME_IT = Pattern.compile(
            "^(?:remember|learn|note)\\b.*?\\b([a-z0-9 ]{2,30}?)\\s+(?:is|as|at)\\s+([A-Fa-f0-9]{2}(?:[:-][A-Fa-f0-9]{2}){5})\\s*$", Pattern.CASE_INSENSITIVE);

    // a picture the user already has in hand, not one to take
    private static final Pattern PICTURE_IN_HAND = Pattern.compile(
            "\\b(?:the|this|that|my|your|attached) (?:screenshot|screen ?shot|picture|image|photo)\\b");

    /** The phrases we wrote ourselves, tried in order; the first that fits is carried out. */
    private static Result direct(String w, String said) {
        // transport commands only when the phrase is about media or is a bare command, and not a refusal
        if ((aboutMedia(w) || brief(said)) && !negated(w)) {
            // A bare "pause" or "hold" counts only as the whole phrase; otherwise the phrase must
            // also name music, a song, a track or playback.
            if (matches(w, "\\b(pause|hold)\\b.*\\b(music|song|track|playback)\\b")
                    || matches(w, "\\bshut the music\\b") || matches(w, "^\\s*(pause|hold)\\s*$"))
                return media("pause");
            // "resume" or "unpause" alone is enough; "continue" needs a media word after it.
            if (matches(w, "\\b(resume|unpause)\\b") || matches(w, "\\bcontinue\\b.*\\b(music|song|track|playback)\\b"))
                return media("play");
            // && binds tighter than ||, so the second pattern counts only for brief phrases.
            // "skip" and "skip this" both give next.
            if (matches(w, "\\b(next|skip)\\b.*\\b(song|track|music)\\b")
                    || matches(w, "\\b(next|skip)( it| this)?\\b$") && brief(said))
                return media("next");
            // "last song" is also read as previous here.
            if (matches(w, "\\b(previous|last|back a)\\b.*\\b(song|track)\\b")
                    || matches(w, "\\b(go back a|previous) track\\b"))
                return media("previous");
            // A bare "play", or "play it", "play that" or "play something", resumes playback
            // rather than searching for anything.
            if (matches(w, "\\bplay\\b.*\\bmusic\\b") || matches(w, "^play$")
                    || matches(w, "^play (it|that|something)\\b"))
                return media("play");
            // A read-back only. It reports media.none when PhoneMedia has no line.
            if (matches(w, "\\bwhat('| i)?s playing\\b") || matches(w, "what song is this\\b")
                    || matches(w, "\\bwhat('| i)?s on\\b.*\\b(music|speaker)\\b"))
                return nowPlaying();
            // Tried after pause, so "pause the music" never reaches stop.
            if (matches(w, "\\b(stop|kill|end)\\b.*\\b(music|song|track|playback)\\b"))
                return media("stop");
        }

        // "volume to 40%": scaled to the music stream's steps
        Matcher level = Pattern.compile("volume (?:to )?(\\d{1,3})\\s*%?").matcher(w);
        // Example: "volume to 40%" with a stream maximum of 15 gives round(0.4 × 15) = 6 steps.
        if (w.contains("volume") && level.find()) {
            int percent = Integer.parseInt(level.group(1));
            Context c = context();
            AudioManager audio = c == null ? null : (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            // With no audio service, the phrase falls through to the up/down patterns below and,
            // if none fits, on through the rest of the ladder.
            if (audio != null) {
                int steps = Math.round(percent / 100.0F * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                return volume("volume.set", "set", steps);
            }
        }

        // Example: "sound up" or "turn it up" raises the volume by one call to PhoneMedia.
        if (matches(w, "\\b(volume|sound|music|song|track|audio)\\b.*\\bup\\b") || matches(w, "\\bturn it up\\b")
                || matches(w, "\\blouder\\b"))
            return volume("volume.up", "up", null);
        if (matches(w, "\\b(volume|sound|music|song|track|audio)\\b.*\\bdown\\b")
                || matches(w, "\\bturn it down\\b") || matches(w, "\\bquieter\\b"))
            return volume("volume.down", "down", null);
        // Phrases about notifications are left to the later checks, or to the model.
        if (matches(w, "\\b(mute|silence)\\b") && !w.contains("notification"))
            return volume("volume.mute", "mute", null);
        // Reached for "unmute" because \bmute\b cannot match inside "unmute": there is no word
        // boundary between "un" and "mute".
        if (matches(w, "\\bunmute\\b"))
            return volume("volume.unmute", "unmute", null);

        // Example: "use radio app for my music" passes "radio app" to chooseProvider.
        Matcher use = Pattern.compile("use ([a-z0-9 .&'-]{2,30}) (?:for|as) (?:my )?music").matcher(w);
        if (use.find()) return chooseProvider(use.group(1));
        // "which music" or "music provider" lists what PhoneMedia can see.
        if (matches(w, "\\bwhich (music|player)\\b") || matches(w, "\\bmusic provider\\b")) return listProviders();

        // A bare "back" or "go back" counts only as the whole phrase, so "back up my photos" is
        // not a back press.
        if (matches(w, "^\\s*(go )?back\\s*$") || matches(w, "\\bpress (the )?back\\b"))
            return global("nav.back", "back", "Went back.");
        // A bare "home" or "go home", or "press home", fires the home gesture.
        if (matches(w, "^\\s*(go )?home\\s*$") || matches(w, "\\bpress (the )?home\\b"))
            return global("nav.home", "home", "Home.");
        // Opens the recent-apps view through the same global gesture path.
        if (matches(w, "\\b(recent|recently used) apps\\b") || matches(w, "\\bshow recents\\b"))
            return global("nav.recents", "recents", "Here are your recent apps.");
        // Pulls down the notification shade as a gesture; reading notifications is a separate path
        // below.
        if (matches(w, "\\bopen (the )?(notification|notifications|shade)\\b") || matches(w, "\\bpull down\\b"))
            return global("notifications.open", "notifications", "Notifications.");
        // Opens quick settings through the same global gesture path.
        if (matches(w, "\\bquick settings\\b"))
            return global("quick.open", "quick", "Quick settings.");

        // Tried before the read patterns, so "clear my notifications" clears rather than reads.
        if (matches(w, "\\b(clear|dismiss|delete|swipe away)\\b.*\\bnotifications?\\b")) return clearNotifications();
        // Any of these wordings reads the notifications back.
        if (matches(w, "\\bwhat did i miss\\b") || matches(w, "\\bmy notifications\\b")
                || matches(w, "\\bread (me )?(my )?notifications\\b")
                || matches(w, "\\b(any|what) notifications\\b"))
            return readNotifications();

        // Any of these wordings about the network or wifi starts a scan and reads the result.
        if (matches(w, "\\b(scan|check|look at)\\b.*\\b(network|wifi|wi fi)\\b")
                || matches(w, "\\bwhat (devices|things)\\b")
                || matches(w, "\\b(devices|things)\\b.*\\b(on|around)\\b.*\\b(network|wifi|wi fi)\\b")
                || matches(w, "\\bwho('| i)?s on (my |the )?(network|wifi|wi fi)\\b")
                || matches(w, "\\bwhat('| i)?s\\b.*\\b(on|around)\\b.*\\b(network|wifi|wi fi)\\b")
                || matches(w, "\\banything\\b.*\\b(on|around)\\b.*\\b(network|wifi|wi fi)\\b"))
            return homeScan();

        // Household names are tried before the wake-on-network path, so a "turn on …" that
        // WeluxHome knows never reaches WAKE_KIND. The reflex declines on non-fresh phrases.
        Result home = weluxHome(said);
        if (home.handled) return home;

        // Trimmed so that WAKE_KIND's ^ and $ anchors sit on the words themselves.
        Matcher wake = WAKE_KIND.matcher(w.trim());
        if (wake.find()) {
            // homeWake declines when no device resolves, and the phrase carries on down the
            // ladder.
            Result woke = homeWake(wake.group(1));
            if (woke.handled) return woke;
        }

        // The address group takes six hex pairs, upper or lower case, joined by colons or dashes.
        Matcher naming = NAME_IT.matcher(said.trim());
        if (naming.find()) return homeRemember(naming.group(1), naming.group(2));

        // Anchored at both ends, so only a phrase that is nothing but "open <name>" counts.
        Matcher open = Pattern.compile("^(?:open|launch|start|go to|fire up)\\s+(.{2,40}?)\\s*$").matcher(w.trim());
        // The trimmed original phrase is passed too, for openSettings and for the not-found
        // message.
        if (open.find()) return openApp(open.group(1), said.trim());

        // Reads the on-screen text aloud, unless a protected app is in front.
        if (matches(w, "\\b(what('| i)?s|read)\\b.*\\b(on my|on the) screen\\b")
                || matches(w, "\\bread the screen\\b") || matches(w, "\\bwhat does (it|this) say\\b"))
            return readScreen();
        // screenshotAsked turns away questions about a picture already in hand.
        if (screenshotAsked(said, w)) return screenshot();

        // Example: "tap on OK" gives "ok". The label is lower-cased because it comes from w.
        Matcher tap = Pattern.compile("^(?:click|tap|press|hit)\\s+(?:on\\s+)?(.{1,40}?)\\s*$").matcher(w.trim());
        if (tap.find()) return clickText(tap.group(1));

        // typed words keep the user's own case
        Matcher type = Pattern.compile("^(?:type|write|enter|say into)\\s+(.{1,200}?)\\s*$", Pattern.CASE_INSENSITIVE).matcher(said.trim());
        // Taken from said so the typed words keep the user's case. "type of" is excluded so a
        // question such as "type of …" is not typed out.
        if (type.find() && !w.startsWith("type of")) return typeText(type.group(1));

        // Scrolls down by default; only a phrase containing " up" scrolls up.
        if (matches(w, "\\bscroll (down|up)\\b") || matches(w, "\\bscroll\\b.*\\b(page|screen|list)\\b")) {
            boolean d = !w.contains(" up");
            return global("screen.scroll", d ? "scroll.down" : "scroll.up", d ? "Scrolled down." : "Scrolled up.");
        }

        // Matched on the original phrase so the reply keeps its case; the lazy sender group stops
        // at the first "saying", "with" or "that".
        Matcher reply = Pattern.compile("\\breply to\\s+(.{2,40}?)\\s+(?:saying|with|that)\\s+(.+)", Pattern.CASE_INSENSITIVE).matcher(said);
        if (reply.find()) return replyTo(reply.group(1), reply.group(2));

        // Example: "set a timer for 5 minutes" captures 5 and "minute".
        Matcher timer = Pattern.compile("\\btimer\\b.*?(\\d{1,3})\\s*(second|minute|hour)").matcher(w);
        if (timer.find()) {
            int seconds = Integer.parseInt(timer.group(1));
            // Hours multiply by 3600; "sec…" stays as it is; any other unit is minutes, multiplied
            // by 60, so 5 minutes gives 300.
            if (timer.group(2).startsWith("hour")) seconds *= 3600;
            else if (!timer.group(2).startsWith("sec")) seconds *= 60;
            return setTimer(seconds);
        }

        // Example: "alarm for 7:30 pm" captures 7, 30 and "pm".
        Matcher alarm = Pattern.compile("\\balarm\\b.*?(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?").matcher(w);
        if (alarm.find()) {
            int hour = Integer.parseInt(alarm.group(1));
            int minute = alarm.group(2) == null ? 0 : Integer.parseInt(alarm.group(2));
            String half = alarm.group(3) == null ? "" : alarm.group(3);
            // 7 pm becomes 19; 12 pm is already 12 and stays.
            if ("pm".equals(half) && hour < 12) hour += 12;
            if ("am".equals(half) && hour == 12) hour = 0;   // 12 am is midnight
            // An hour over 23 wraps, so "alarm at 25" becomes 1:00.
            return setAlarm(hour > 23 ? hour % 24 : hour, minute);
        }

        Matcher call = Pattern.compile("^(?:call|dial|phone)\\s+(.+?)\\s*$", Pattern.CASE_INSENSITIVE).matcher(said.trim());
        // Phrases that mention settings are left for settingsAsked further down.
        if (call.find() && !w.contains("settings")) return dial(call.group(1));

        Matcher text = Pattern.compile("^(?:text|message|sms)\\s+(.+?)\\s+(?:saying|with)\\s+(.+)", Pattern.CASE_INSENSITIVE).matcher(said.trim());
        // Dictation is matched on the original phrase, so the body keeps its case.
        if (text.find()) return compose(text.group(1), text.group(2));

        Matcher poke = Pattern.compile("^(?:trigger|run|fire|ask|poke)\\s+(.{2,40}?)\\s*$", Pattern.CASE_INSENSITIVE).matcher(said.trim());
        if (poke.find()) {
            // Only the named target is used to find the hook. PhoneHooks decides what matches.
            PhoneHooks.Hook hook = PhoneHooks.match(poke.group(1));
            if (hook != null) return fire(hook);
        }

        // Only the name before "to" is used to find the hook; the instruction that follows is not
        // passed to fire().
        Matcher tell = Pattern.compile("^(?:tell|ask)\\s+(.{2,40}?)\\s+to\\s+(.+)", Pattern.CASE_INSENSITIVE).matcher(said.trim());
        if (tell.find()) {
            PhoneHooks.Hook hook = PhoneHooks.match(tell.group(1));
            if (hook != null) return fire(hook);
        }

        // Tried last, since many wordings above also begin with "open", "show" or "go to".
        if (settingsAsked(said)) return openSettings(said);
        return Result.NOTHING;
    }

    /** A phrase opening with a verb whose words are the point: type, reply, text, call... */
    static boolean carriesWords(String w) {
        // String.matches anchors the whole string. runChecked uses this to let long dictation past
        // the twelve-word gate.
        return w.matches("^(?:please\\s+)?(?:type|write|enter|say into|reply to|text|message|sms|call|dial|phone)\\b.*");
    }

    /** "open the wifi settings", "take me to bluetooth" - a short request for a settings screen. */
    static boolean settingsAsked(String said) {
        // Longer phrases are never taken as a settings request.
        if (!ordered(said)) return false;
        // Example: "please open the wifi settings" matches; "what are wifi settings" does not,
        // because it must start with a listed verb.
        return said.trim().toLowerCase(Locale.ROOT)
                .matches("^(?:please\\s+)?(?:can you\\s+)?(?:open|show|go to|take me to)\\s+(?:the\\s+|my\\s+|up\\s+)?(?:android\\s+)?(?:accessibility|wifi|wi-fi|bluetooth|sound|volume|display|brightness|battery|location|apps|app|notification|settings)\\b.*");
    }

    /** A short request to take a screenshot - not a question about a picture already in hand. */
    static boolean screenshotAsked(String said, String w) {
        // Only short phrases count as a screenshot request.
        if (!ordered(said)) return false;
        String s = said.trim().toLowerCase(Locale.ROOT);
        // Example: "what is in this screenshot" is refused here before any of the request shapes
        // are tried.
        if (PICTURE_IN_HAND.matcher(s).find()) return false;
        // Accepted shapes: "take a screenshot", "screenshot this", "capture the screen …".
        return s.matches("(?:please\\s+)?(?:can you\\s+|could you\\s+)?(?:take|grab|get|do|make)\\s+(?:me\\s+)?a?\\s*(?:screenshot|screen ?shot)\\b.*")
                || s.matches("(?:please\\s+)?(?:screenshot|screen ?shot)(?:\\s+(?:this|that|it|the screen|the page|now))?\\s*")
                || s.matches("(?:please\\s+)?capture the screen.*");
    }

    // ----------------------------------------------------------------------------------
    //  The handlers
    // ----------------------------------------------------------------------------------

    /** Is the skill behind this action switched on in Skills? Each handler asks before it acts. */
    private static boolean on(String action) { return AssistSkills.on(AssistSkills.skillFor(action)); }

    /** The answer to a phrase whose skill is switched off: the refusal, with nothing done. */
    private static Result refusal(String action) {
        return new Result(action, AssistSkills.refused(AssistSkills.skillFor(action)), true, true);
    }

    /** Set, raise, lower or mute the music stream through PhoneMedia. */
    private static Result volume(String action, String how, Integer steps) {
        return on(action) ? new Result(action, PhoneMedia.volume(how, steps), true, true) : refusal(action);
    }

    /** Fire a hook the user named; the only results here marked not complete. */
    private static Result fire(PhoneHooks.Hook hook) {
        String action = "hook." + hook.name;
        return on(action) ? new Result(action, PhoneHooks.fire(hook), true, false) : refusal(action);
    }

    /** Run a transport command on the phone's media and report what it said. */
    private static Result media(String command) {
        if (!on("media." + command)) return refusal("media." + command);
        // PhoneMedia's reply is passed back as the answer. The media.<command> tag is what
        // isTransport later recognises.
        String said = PhoneMedia.transport(command, null);
        return new Result("media." + command, said, true, true);
    }

    private static Result nowPlaying() {
        String line = PhoneMedia.nowPlaying();
        // An empty line from PhoneMedia is reported as media.none, which isTransport excludes.
        if (line.isEmpty()) return new Result("media.none", "Nothing is playing on this phone right now.", true, true);
        return new Result("media.now", line, true, true);
    }

    /** Pin "use X for my music", or say what could be chosen instead. */
    private static Result chooseProvider(String wanted) {
        if (!on("media.provider")) return refusal("media.provider");
        // When no provider matches, the answer lists every label PhoneMedia reports, or says none
        // are active.
        PhoneMedia.Provider p = PhoneMedia.match(wanted);
        if (p == null) {
            StringBuilder names = new StringBuilder();
            for (PhoneMedia.Provider q : PhoneMedia.providers()) {
                if (names.length() > 0) names.append(", ");
                names.append(q.label);
            }
            String available = names.length() == 0
                    ? "Nothing is playing yet, so there is nothing to choose from."
                    : "I can see: " + names + ".";
            return new Result("media.provider", "I do not see " + wanted.trim() + ". " + available, true, true);
        }
        // Pinned by id; listProviders later reads it back through chosenId.
        PhoneMedia.choose(p.id);
        return new Result("media.provider", "Music goes to " + p.label + " from now on.", true, true);
    }

    /**
     * Lists every provider label and says which one is pinned, if any.
     */
    private static Result listProviders() {
        java.util.List<PhoneMedia.Provider> all = PhoneMedia.providers();
        if (all.isEmpty()) {
            return new Result("media.providers",
                    "No app is playing anything, so there is nothing to pick yet. Start a song and ask again.", true, true);
        }
        StringBuilder out = new StringBuilder("I can control: ");
        for (int i = 0; i < all.size(); i++) { if (i > 0) out.append(", "); out.append(all.get(i).label); }
        // A stored id that no longer matches a provider is shown as the raw id.
        String chosen = PhoneMedia.chosenId();
        if (chosen != null && !chosen.isEmpty()) {
            PhoneMedia.Provider picked = PhoneMedia.match(chosen);
            out.append(". You have chosen ").append(picked != null ? picked.label : chosen).append(".");
        } else {
            out.append(". Nothing is chosen, so I follow whatever is playing.");
        }
        return new Result("media.providers", out.toString(), true, true);
    }

    /** Fire one global gesture through the screen-access hands, and say whether it took. */
    private static Result global(String action, String command, String success) {
        if (!on(action)) return refusal(action);
        // With the service absent, the answer explains how to turn it on instead of performing the
        // gesture.
        WeluxScreenAccess access = WeluxScreenAccess.get();
        if (access == null)
            return new Result(action, missingAccessibility(), true, true);
        // Only scrolling is refused while a protected app is in front; back, home and the other
        // gestures still run.
        if (command.startsWith("scroll") && WeluxScreenAccess.protectedAppInFront())
            return bankBlocked(action);
        // Anything other than "scroll.down" scrolls up.
        if (command.startsWith("scroll"))
            return new Result(action, access.scroll("scroll.down".equals(command))
                    ? success : "There is nothing here that scrolls.", true, true);
        // Non-scroll commands go to access.global, and its boolean decides which sentence is said.
        boolean done = access.global(command);
        return new Result(action, done ? success : "That did not take.", true, true);
    }

    /**
     * Same guard order as the other screen handlers: service present, then the protected-app
     * check, then the work.
     */
    private static Result readScreen() {
        if (!on("screen.read")) return refusal("screen.read");
        WeluxScreenAccess access = WeluxScreenAccess.get();
        if (access == null) return new Result("screen.read", missingAccessibility(), true, true);
        if (WeluxScreenAccess.protectedAppInFront()) return bankBlocked("screen.read");
        String seen = access.screenText();
        // An empty text capture gets its own answer rather than an empty "On your screen:".
        if (seen.isEmpty())
            return new Result("screen.read", "I cannot read anything on this screen.", true, true);
        return new Result("screen.read", "On your screen:\n" + seen, true, true);
    }

    /** Take the picture, save it, and mark it as the pending screenshot. */
    private static Result screenshot() {
        if (!on("screen.shot")) return refusal("screen.shot");
        // Needs the screen-access service; without it, the answer explains how to enable it.
        WeluxScreenAccess access = WeluxScreenAccess.get();
        if (access == null) return new Result("screen.shot", missingAccessibility(), true, true);
        if (WeluxScreenAccess.protectedAppInFront()) return bankBlocked("screen.shot");
        // A null bitmap means the service would not capture.
        Bitmap shot = access.screenshot();
        if (shot == null)
            return new Result("screen.shot", "This phone will not give me a screenshot of the screen.", true, true);
        String saved = AssistShots.save(shot);
        // A null or empty path from AssistShots.save counts as a failure.
        if (saved == null || saved.isEmpty())
            return new Result("screen.shot", "I took the picture but could not keep it.", true, true);
        // Marks the saved path as pending in AssistShots, and only after a successful save.
        AssistShots.pending(saved);
        return new Result("screen.shot",
                "Screenshot taken. It is at " + saved + " on this phone.", true, true);
    }

    /**
     * Needs the screen-access service and refuses while a protected app is in front.
     */
    private static Result clickText(String wanted) {
        if (!on("screen.click")) return refusal("screen.click");
        WeluxScreenAccess access = WeluxScreenAccess.get();
        if (access == null) return new Result("screen.click", missingAccessibility(), true, true);
        if (WeluxScreenAccess.protectedAppInFront()) return bankBlocked("screen.click");
        String label = wanted.trim();
        // The label is trimmed and echoed in the answer whether or not the tap was made.
        return access.clickText(label)
                ? new Result("screen.click", "Tapped “" + label + "”.", true, true)
                : new Result("screen.click", "I cannot see anything on this screen that says “" + label + "”.", true, true);
    }

    // the fixed refusal while a protected app is in front
    private static Result bankBlocked(String action) {
        // Every screen handler returns this same sentence under its own action tag.
        return new Result(action, BankGuard.SENTENCE, true, true);
    }

    /**
     * Needs the screen-access service and refuses while a protected app is in front.
     */
    private static Result typeText(String words) {
        if (!on("screen.type")) return refusal("screen.type");
        WeluxScreenAccess access = WeluxScreenAccess.get();
        if (access == null) return new Result("screen.type", missingAccessibility(), true, true);
        if (WeluxScreenAccess.protectedAppInFront()) return bankBlocked("screen.type");
        // False from typeText is reported as no text box being open.
        return access.typeText(words)
                ? new Result("screen.type", "Typed it in.", true, true)
                : new Result("screen.type", "No text box is open, so there is nowhere to type. Tap one and ask again.", true, true);
    }

    /**
     * Notification access is checked before anything is read.
     */
    private static Result readNotifications() {
        if (!WeluxNotifications.ready())
            return new Result("notifications.read", missingNotifications(), true, true);
        java.util.List<WeluxNotifications.Note> all = WeluxNotifications.notes();
        if (all.isEmpty())
            return new Result("notifications.read", "Nothing is waiting in your notifications.", true, true);
        // Each note goes on its own bulleted line, in the order WeluxNotifications returns them.
        StringBuilder out = new StringBuilder();
        for (WeluxNotifications.Note n : all) {
            if (out.length() > 0) out.append('\n');
            out.append("• ").append(n.line());
        }
        return new Result("notifications.read", out.toString(), true, true);
    }

    private static Result clearNotifications() {
        if (!on("notifications.clear")) return refusal("notifications.clear");
        if (!WeluxNotifications.ready())
            return new Result("notifications.clear", missingNotifications(), true, true);
        // The count comes from dismissAll.
        int cleared = WeluxNotifications.dismissAll();
        // Only a count of exactly one is singular; zero reads "Cleared 0 notifications."
        String said = cleared == 1 ? "Cleared one notification."
                : ("Cleared " + cleared + " notifications.");
        return new Result("notifications.clear", said, true, true);
    }

    /** Answer the first notification from {@code who} through its reply box. */
    private static Result replyTo(String who, String reply) {
        if (!on("notifications.reply")) return refusal("notifications.reply");
        if (!WeluxNotifications.ready())
            return new Result("notifications.reply", missingNotifications(), true, true);
        // Only the first matching notification is answered.
        java.util.List<String> found = WeluxNotifications.matching(who);
        if (found.isEmpty())
            return new Result("notifications.reply", "I cannot see a notification from “" + who.trim() + "\".", true, true);
        return WeluxNotifications.reply(found.get(0), reply)
                ? new Result("notifications.reply", "Replied to " + who.trim() + ".", true, true)
                : new Result("notifications.reply", "That notification has no reply box on it, so there is nothing for me to answer with.", true, true);
    }

    /** Open an app by its launcher name, an exact match first, else the first loose one. */
    private static Result openApp(String named, String said) {
        // Without a context there is nothing to launch, so the model takes over.
        Context c = context(); if (c == null) return Result.NOTHING;
        if (!on("app.open")) return refusal("app.open");
        String wanted = named.trim().toLowerCase(Locale.ROOT);
        // asking to open settings, or one settings screen, goes to the settings screens
        if (wanted.equals("settings") || wanted.startsWith("settings ") || wanted.endsWith(" settings")) return openSettings(said);
        PackageManager pm = c.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN); main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Every launcher activity on the phone, matched by its label in lower case.
        java.util.List<android.content.pm.ResolveInfo> found = pm.queryIntentActivities(main, 0);
        android.content.pm.ResolveInfo best = null, loose = null;
        for (android.content.pm.ResolveInfo r : found) {
            if (r.activityInfo == null) continue;
            String label = String.valueOf(r.loadLabel(pm)).toLowerCase(Locale.ROOT);
            // The first exact label wins. The loose choice is the first label that is a prefix of
            // the request or the other way round, so "camera app" loosely matches "camera".
            if (label.equals(wanted)) { if (best == null) best = r; }
            else if (loose == null && (label.startsWith(wanted) || wanted.startsWith(label))) loose = r;
        }
        if (best == null) best = loose;
        // The message quotes the whole phrase, not just the extracted name.
        if (best == null) return new Result("app.open", "I cannot find an app called “" + said + "” on this phone.", true, true);
        try {
            Intent go = new Intent(Intent.ACTION_MAIN); go.addCategory(Intent.CATEGORY_LAUNCHER);
            go.setComponent(new android.content.ComponentName(best.activityInfo.packageName, best.activityInfo.name));
            // NEW_TASK is required to start an activity from the application context.
            go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            c.startActivity(go);
            String label = String.valueOf(best.loadLabel(pm));
            return new Result("app.open", "Opened " + label + ".", true, true);
        } catch (Exception e) {
            return new Result("app.open", "This phone would not let me open that.", true, true);
        }
    }

    private static Result dial(String num) {
        // Without a context the model takes over.
        Context c = context(); if (c == null) return Result.NOTHING;
        if (!on("phone.dial")) return refusal("phone.dial");
        // Keeps only dialling characters. "call mum" leaves nothing and gets the explanation;
        // "call 0123 456" gives "0123456".
        String digits = num.trim().replaceAll("[^0-9+*#,;]", "");
        if (digits.isEmpty())
            return new Result("phone.dial", "I need a number for that - Android will not let me look one up and call it without the phone app being mine.", true, true);
        try {
            // ACTION_CALL needs the call permission; without it startActivity throws and the catch
            // below falls back to the dialler.
            Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(digits)));
            call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(call);
            return new Result("phone.dial", "Calling " + digits + ".", true, true);
        } catch (Exception e) {
            // no permission to call straight away: leave the number on the dialler
            try {
                // ACTION_DIAL only fills in the number, so the user presses call.
                Intent dialer = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(digits)));
                dialer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(dialer);
                return new Result("phone.dial", "I have put " + digits + " on the dialler - tap the green button and it goes.", true, true);
            } catch (Exception e2) { return new Result("phone.dial", "This phone would not open the dialler.", true, true); }
        }
    }

    /**
     * Put a message in front of the user to send by hand in the messaging app. Only a number
     * is accepted; contacts are not looked up.
     */
    private static Result compose(String to, String body) {
        // Without a context the model takes over.
        Context c = context(); if (c == null) return Result.NOTHING;
        if (!on("sms.compose")) return refusal("sms.compose");
        // Same stripping as dial, so a contact name leaves nothing and gets the explanation.
        String digits = to.trim().replaceAll("[^0-9+*#,;]", "");
        if (digits.isEmpty())
            return new Result("sms.compose", "Android only lets the phone's own messaging app send a text, so I need the number itself - I cannot look up a contact and send it silently.", true, true);
        try {
            Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(digits)));
            // The body travels in the "sms_body" extra, which messaging apps read to pre-fill the
            // text.
            sms.putExtra("sms_body", body);
            sms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(sms);
            return new Result("sms.compose", "Written and waiting in Messages - press send and it goes. Android does not let an app send a text on your behalf unless it is your messaging app.", true, true);
        } catch (Exception e) { return new Result("sms.compose", "This phone would not open Messages.", true, true); }
    }

    /** Ask the phone's own clock app to set an alarm. */
    private static Result setAlarm(int hour, int minute) {
        // Without a context the model takes over.
        Context c = context(); if (c == null) return Result.NOTHING;
        if (!on("clock.alarm")) return refusal("clock.alarm");
        try {
            Intent alarm = new Intent(AlarmClock.ACTION_SET_ALARM);
            alarm.putExtra(AlarmClock.EXTRA_HOUR, hour);
            alarm.putExtra(AlarmClock.EXTRA_MINUTES, minute);
            // Asks the clock app to set the alarm without showing its own screen.
            alarm.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
            alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(alarm);
            // Example: 7 and 5 read as "Alarm set for 07:05."
            return new Result("clock.alarm", String.format(Locale.ROOT, "Alarm set for %02d:%02d.", hour, minute), true, true);
        } catch (Exception e) {
            return new Result("clock.alarm", "This phone has no clock app to set an alarm in.", true, true);
        }
    }

    private static Result setTimer(int seconds) {
        // Without a context the model takes over.
        Context c = context(); if (c == null) return Result.NOTHING;
        if (!on("clock.timer")) return refusal("clock.timer");
        try {
            Intent timer = new Intent(AlarmClock.ACTION_SET_TIMER);
            timer.putExtra(AlarmClock.EXTRA_LENGTH, seconds);
            // Asks the clock app to start the timer without showing its own screen.
            timer.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
            timer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(timer);
            int mins = seconds / 60;
            // Integer division drops spare seconds: 90 reads as "1 minute", 45 as "45 seconds".
            String len = seconds < 60 ? (seconds + " seconds") : (mins + (mins == 1 ? " minute" : " minutes"));
            return new Result("clock.timer", "Timer started for " + len + ".", true, true);
        } catch (Exception e) {
            return new Result("clock.timer", "This phone has no clock app to start a timer in.", true, true);
        }
    }

    /** Open the settings screen a person actually asked for, by name, else the main settings. */
    private static Result openSettings(String said) {
        // Without a context the model takes over.
        Context c = context(); if (c == null) return Result.NOTHING;
        if (!on("settings.open")) return refusal("settings.open");
        String w = said.toLowerCase(Locale.ROOT);
        String target, label;
        // The first keyword found wins, in this order, so "open wifi and bluetooth settings" opens
        // Wi-Fi.
        if (w.contains("wifi") || w.contains("wi-fi")) { target = Settings.ACTION_WIFI_SETTINGS; label = "Wi-Fi settings"; }
        else if (w.contains("bluetooth")) { target = Settings.ACTION_BLUETOOTH_SETTINGS; label = "Bluetooth settings"; }
        else if (w.contains("sound") || w.contains("volume")) { target = Settings.ACTION_SOUND_SETTINGS; label = "Sound settings"; }
        else if (w.contains("display") || w.contains("brightness")) { target = Settings.ACTION_DISPLAY_SETTINGS; label = "Display settings"; }
        else if (w.contains("battery")) { target = Settings.ACTION_BATTERY_SAVER_SETTINGS; label = "Battery settings"; }
        else if (w.contains("accessib")){ target = Settings.ACTION_ACCESSIBILITY_SETTINGS; label = "Accessibility settings"; WeluxServiceSwitch.waitUntilListed(c); }
        else if (w.contains("location")){ target = Settings.ACTION_LOCATION_SOURCE_SETTINGS; label = "Location settings"; }
        else if (w.contains("app"))     { target = Settings.ACTION_APPLICATION_SETTINGS; label = "Apps settings"; }
        else                            { target = Settings.ACTION_SETTINGS; label = "settings"; }
        // Tries the specific screen, then the general settings screen; when the general screen is
        // itself the target, it is tried once.
        for (String action : target.equals(Settings.ACTION_SETTINGS) ? new String[] { target } : new String[] { target, Settings.ACTION_SETTINGS }) {
            try {
                Intent go = new Intent(action); go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(go);
                // Tells the user when the fallback screen was opened instead of the one asked for.
                boolean specific = action.equals(target);
                return new Result("settings.open", specific ? ("Opened " + label + ".")
                        : ("This phone has no " + label + " screen of its own - opened settings instead."), true, true);
            } catch (Exception ignored) {}
        }
        // Reached only when every attempt threw.
        return new Result("settings.open", "This phone would not open its settings.", true, true);
    }

    // ----------------------------------------------------------------------------------
    //  The home network - naming a device well enough to wake it
    // ----------------------------------------------------------------------------------

    private static Result homeScan() {
        if (!on("home.scan")) return refusal("home.scan");
        // Scans, then turns the device list into one answer.
        return new Result("home.scan", HomeNetwork.describe(HomeNetwork.scan()), true, true);
    }

    private static Result homeWake(String raw) {
        String name = raw == null ? "" : raw.trim();
        // An empty name declines, which is how a learned home.wake replays a phrase that no longer
        // fits WAKE_KIND.
        if (name.isEmpty()) return Result.NOTHING;
        java.util.List<HomeNetwork.Device> seen = HomeNetwork.scan();
        java.util.Map<String, HomeNetwork.Device> asleep = HomeNetwork.named();
        // Resolved against both the live scan and the stored names, so a device that is asleep can
        // still be found by a recorded name.
        HomeNetwork.Device dev = HomeNetwork.resolve(name, seen, asleep);
        // Declining here lets the rest of direct(), or the model, handle the phrase.
        if (dev == null) return Result.NOTHING;      // no such device here - let the assistant explain
        if (!on("home.wake")) return refusal("home.wake");
        if (!HomeNetwork.wake(dev))
            return new Result("home.wake", "I found " + dev.label() + " but not an address I can send a wake-up to.", true, true);
        // it worked, so the phrase is now known to mean something: remember it, but never shadow
        // a name already recorded
        String key = HomeNetwork.normalise(name);
        // Recorded only when the normalised name is new, so an existing mapping is never
        // overwritten.
        if (!key.isEmpty() && !asleep.containsKey(key)) HomeNetwork.remember(name, dev);
        return new Result("home.wake", "Sent the wake-up to " + dev.label() + " (" + dev.mac
                + "). A television in deep standby can take a few seconds.", true, true);
    }

    /**
     * Household lights and sockets, by name, through the {@link WeluxHome} reflex. Only for
     * fresh speech: a phrase run with {@code freshSpeech=false} is not carried out here.
     */
    private static Result weluxHome(String heard) {
        // Without a context the model takes over.
        Context c = context(); if (c == null) return Result.NOTHING;
        // Only an explicit FALSE blocks; no value at all lets the reflex run.
        if (Boolean.FALSE.equals(homeFresh.get())) return Result.NOTHING;
        LuxSession session = LuxSession.instance();
        // The session owner is passed when there is a session, otherwise an empty string.
        Brain.Reflexed hit = WeluxHome.reflex(c, heard, session == null ? "" : session.owner);
        return hit == null ? Result.NOTHING
                : new Result("homectl.quick", hit.said, true, true);
    }

    /** Record "the X is 1A:2B:..." so the device can be woken by that name. */
    private static Result homeRemember(String name, String macRaw) {
        // tidyMac's result decides validity; an empty result, or a name that normalises to
        // nothing, declines.
        String mac = HomeNetwork.tidyMac(macRaw);
        if (mac.isEmpty() || name == null || HomeNetwork.normalise(name).isEmpty()) return Result.NOTHING;
        if (!on("home.remember")) return refusal("home.remember");
        // Recorded with an empty first field and the maker HomeNetwork derives from the address.
        HomeNetwork.remember(name, new HomeNetwork.Device("", mac, name.trim(), HomeNetwork.makerOf(mac)));
        // The confirmation quotes the normalised name, which is the form a later wake request is
        // looked up by.
        String key = HomeNetwork.normalise(name);
        return new Result("home.remember", "Noted: the " + key + " is " + mac
                + ". Say \"turn on the " + key + "\" and this phone will send it the wake-up.", true, true);
    }

    /** Only a short phrase of up to four words is worth remembering as a route, never a sentence. */
    static boolean worthLearning(String phrase) {
        // Example: "turn the music up" is four words and can be learned; "turn the music up now"
        // is five and cannot.
        if (phrase == null) return false;
        String s = phrase.trim();
        return !s.isEmpty() && s.split("\\s+").length <= 4;
    }

    private static String targetOf(String w) {
        // Null gives an empty name, which homeWake declines.
        if (w == null) return "";
        // Lower-cased because byAction passes the raw said, while WAKE_KIND's alternatives are
        // lower case.
        java.util.regex.Matcher m = WAKE_KIND.matcher(w.trim().toLowerCase(Locale.ROOT));
        return m.find() ? m.group(1) : "";
    }

    /** What to say when the screen-access service is not available, depending on its state. */
    private static String missingAccessibility() {
        // Uses WeluxApp's context directly; with none, the generic card text is returned.
        Context c = WeluxApp.context();
        if (c == null) return WeluxServiceSwitch.cardWords(0, true, "", "");
        // When shown(c) is 0 and comesByItself holds, the card is raised first and the words for
        // state 3 are returned. Otherwise the words follow the current state, the skill switch and
        // the reported off reasons.
        if (WeluxServiceSwitch.shown(c) == 0 && WeluxServiceSwitch.comesByItself(c)) {
            WeluxServiceSwitch.cardUp(c, false);
            return WeluxServiceSwitch.cardWords(3, true, "", "");
        }
        return WeluxServiceSwitch.cardWords(WeluxServiceSwitch.shown(c), !WeluxServiceSwitch.skillOff(),
                WeluxServiceSwitch.offWhy(c), WeluxServiceSwitch.offApp(c));
    }

    /**
     * One fixed answer shared by every notification handler.
     */
    private static String missingNotifications() {
        return "I cannot see your notifications yet. Open WELUX Bot, then Phone powers, and give "
                + "WELUX Bot notification access - that is also what lets me control your music.";
    }

    // ----------------------------------------------------------------------------------
    //  Learning: once a phrase has reached something we wrote, file it
    // ----------------------------------------------------------------------------------

    private static void learn(String said, String action) {
        // Missing phrase or tag stores nothing.
        if (said == null || said.isEmpty() || action == null || action.isEmpty()) return;
        // Phrases over four words are not stored.
        if (!worthLearning(said)) return;              // a phrase with a body in it is not a route
        SharedPreferences p = prefs(); if (p == null) return;
        try {
            // The key is the normalised phrase, so "Pause!" and "pause" share one entry. A later
            // action for the same key overwrites the earlier one.
            org.json.JSONObject o = new org.json.JSONObject(p.getString(KEY_LEARNED, "{}"));
            o.put(normalise(said), action);
            // apply() writes asynchronously; a failed parse drops the whole update.
            p.edit().putString(KEY_LEARNED, o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Drop a learned route. */
    private static void forget(String said) {
        // Removes only the entry for this phrase's normalised key.
        SharedPreferences p = prefs(); if (p == null) return;
        try {
            org.json.JSONObject o = new org.json.JSONObject(p.getString(KEY_LEARNED, "{}"));
            o.remove(normalise(said));
            p.edit().putString(KEY_LEARNED, o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Looks up the normalised phrase and gives an empty string when none is stored.
     */
    private static String recall(String said) {
        if (!worthLearning(said)) return "";           // long phrases are never looked up
        SharedPreferences p = prefs(); if (p == null) return "";
        try {
            // optString returns the empty default when the key is absent; a parse failure also
            // gives an empty string.
            return new org.json.JSONObject(p.getString(KEY_LEARNED, "{}")).optString(normalise(said), "");
        } catch (Exception e) { return ""; }
    }

    /**
     * Drops over-long entries first, then returns "phrase → action" lines sorted alphabetically.
     */
    static java.util.List<String> learned() {
        java.util.List<String> out = new java.util.ArrayList<>();
        tidyLearned();
        SharedPreferences p = prefs(); if (p == null) return out;
        try {
            org.json.JSONObject o = new org.json.JSONObject(p.getString(KEY_LEARNED, "{}"));
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) { String k = it.next(); out.add(k + " → " + o.optString(k, "")); }
        } catch (Exception ignored) {}
        java.util.Collections.sort(out);
        return out;
    }

    /**
     * Removes the whole map in one step.
     */
    static void forgetLearned() {
        SharedPreferences p = prefs(); if (p != null) p.edit().remove(KEY_LEARNED).apply();
    }

    /**
     * Example: "Turn it UP, please!" becomes "turn it up please". Punctuation becomes spaces, and
     * runs of spaces collapse to one.
     */
    private static String normalise(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Null when there is no context; every caller checks for that and does nothing.
     */
    private static SharedPreferences prefs() {
        Context c = context(); return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
