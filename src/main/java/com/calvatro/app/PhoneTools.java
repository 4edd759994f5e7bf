/*
 * Implements Brain.Hands. It publishes a fixed JSON catalogue of tool schemas, makes a short
 * progress label for each call, and has a dispatcher that sends every tool name to a private
 * handler returning a Brain.Result. Screen tools work through WeluxScreenAccess when it is
 * connected. Otherwise they fall back to the map and screenshot the Host captured when the
 * assistant was opened, and they share lastMap so element numbers from one read can be tapped in a
 * later call. Other handlers launch intents on the main thread, query content providers, or pass
 * work to Studio, JsSandbox, WeluxHome and ServerGate. Each handler that touches the screen first
 * runs guardBank and needScreen, then steps the Host aside and notes the action before it moves
 * the pill and acts.
 */
package com.calvatro.app;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tools the assistant can use on the phone: reading and acting on the screen,
 * apps and links, the clock, calendar and contacts, the home, memories, skills and
 * the apps it builds.
 */
final class PhoneTools implements Brain.Hands {

    /** The tool that reads the screen afresh to check the work. */
    static final String CHECKER = "check_work";

    /**
     * Handler bound to the main looper. onMain, startOrFail and freshLocation post UI and system
     * calls through it, so handlers can run on any thread. onMain runs its task inline when the
     * caller is already on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The owner of this object, kept for its whole life. It supplies the Context, permission
     * prompts, the press-time map and screenshot, and the callbacks that step the overlay aside
     * and record that something was done.
     */
    private final Host host;
    /**
     * Built once in the constructor. schemas() returns this same JSONArray on every call, so a
     * change made through one caller is seen by every later caller.
     */
    private final JSONArray schemas;
    /**
     * Raised by run for every tool that changesScreen names. The count is taken before the handler
     * runs, so refused or failed attempts are counted too. actsSoFar reads it.
     */
    private final AtomicLong screenActs = new AtomicLong();

    /**
     * The contract with the owner. pressMap and pressShot are the snapshot taken when the
     * assistant was opened; actedSincePress says whether they may be stale. Handlers call
     * noteActed before anything that moves the phone to another screen, and stepAside before
     * acting, so the overlay is out of the way.
     */
    interface Host {
        Context context();
        boolean permission(String perm);
        void stepAside();          // lux backs off so the tool can work
        void noteActed();          // something it did is about to change the screen
        /**
         * Consulted by readMap, screenLook and guardBank. While it is false, the press-time
         * snapshot stands in for a live read, and a protected app that was in front at press time
         * still blocks the screen tools.
         */
        boolean actedSincePress();
        ScreenMap pressMap();
        Bitmap pressShot();
        String owner();            // the owner's name
        String cookie();           // for servers_list / server_ask
        void showApp(Studio.App app); // render a generated app in the chat
        void speak(String words);  // say something aloud
        String language();         // the language being spoken
        /** Whether the app in front when the assistant was opened is a protected one. */
        default boolean pressProtected() { return false; }
    }

    /**
     * buildSchemas is static and runs eagerly here. A JSONException inside fn, p, pe or pa becomes
     * an IllegalStateException, so a broken schema table fails construction instead of surfacing
     * at call time.
     */
    PhoneTools(Host host) {
        this.host = host;
        this.schemas = buildSchemas();
    }

    /**
     * The Context is fetched from the Host on each use, never stored in a field.
     */
    private Context ctx() { return host.context(); }

    Host host() { return host; }

    @Override
    public JSONArray schemas() { return schemas; }

    /**
     * Each entry is fn(name, description, props...), where req marks a property required. Every
     * name must also have a case in run, or the call falls through to run's default branch and
     * fails. A name missing from describe is shown to the user as the raw tool name.
     */
    static JSONArray buildSchemas() {
        JSONArray t = new JSONArray();

        // ---------------------------------------------------------- the hands --
        t.put(fn("screen_read",
                "Read what is on the phone screen now: the app in front and its elements, numbered, with their words "
                        + "and positions. Use before tapping, and after acting to check what happened."));
        // focus only ends up as a "Look at:" hint appended to the result text. It does not change
        // what is captured.
        t.put(fn("screen_look",
                "See the phone screen as a picture: a screenshot is attached for you to look at. Use for anything "
                        + "visual (photos, charts, layouts, games, maps) or when screen_read is not enough.",
                p("focus", "string", "What to look at, if anything in particular")));
        // screenTap uses the x,y branch only when both x and y are present and element is absent.
        // An element number takes priority over text, and text is only tried when the number is
        // missing or unknown.
        t.put(fn("screen_tap",
                "Tap something on the screen: by element number from the latest screen_read (best), by its words, "
                        + "or by x,y pixels. long_press for a long press.",
                p("element", "integer", "Element number from screen_read"),
                p("text", "string", "Words on the thing to tap, when there is no element number"),
                p("x", "number", "X in screen pixels"), p("y", "number", "Y in screen pixels"),
                p("long_press", "boolean", "Hold instead of tap")));
        // Without element, typeInto is given a null node and types into whatever field has input
        // focus.
        t.put(fn("screen_type",
                "Type into a text field: the element given, or the focused field. Replaces its text. "
                        + "submit=true presses enter / search afterwards.",
                req(p("text", "string", "What to type")), p("element", "integer", "The field's element number"),
                p("submit", "boolean", "Press enter/search after typing")));
        // pe turns the options into a JSON enum. screenScroll still defaults to "down" when
        // direction is missing.
        t.put(fn("screen_scroll",
                "Scroll the screen or one list.",
                req(pe("direction", "Which way the content should move into view",
                        "down", "up", "left", "right")),
                p("element", "integer", "A list's element number; the whole screen when left out")));
        // ms controls both the gesture's length and the wait afterwards, which is ms + 300. The
        // default 300 therefore gives a 600 ms pause.
        t.put(fn("screen_swipe",
                "Draw a finger from one point to another (for sliders, maps, games, pull-down).",
                req(p("x1", "number", "start x")), req(p("y1", "number", "start y")),
                req(p("x2", "number", "end x")), req(p("y2", "number", "end y")),
                p("ms", "integer", "How long the swipe takes, default 300")));
        // The key string is passed unchanged to WeluxScreenAccess.key. describe only swaps
        // underscores for spaces, so "quick_settings" is shown as "Pressing quick settings".
        t.put(fn("phone_key",
                "Press a phone-wide key.",
                req(pe("key", "The key", "back", "home", "recents", "notifications", "quick_settings",
                        "lock_screen", "screenshot", "power_menu"))));
        // Only claim is offered here. checkWork also reads asked and by_phone, which this schema
        // does not list, and describe reads by_phone to choose its label.
        t.put(fn("check_work",
                "Check your work before you tell them it is done: the phone reads the screen as it is now and "
                        + "attaches a picture of it, for you to judge against what they asked. The phone also does "
                        + "this by itself when you finish after tapping, typing, scrolling or swiping.",
                p("claim", "string", "What you believe is now true, e.g. \"dark theme is on\"")));
        // waitFor defaults to 1.5 s without for_text and 10 s with it, then clamps any value into
        // 0.2 to 20 s.
        t.put(fn("wait",
                "Wait for the screen to settle, or until some words appear on it.",
                p("seconds", "number", "How long to wait (default 1.5, at most 20)"),
                p("for_text", "string", "Wait until these words are on screen")));

        // ------------------------------------------------ apps, network, intents --
        t.put(fn("open_app",
                "Open an app on this phone by its name (fuzzy: \"spotify\", \"maps\", \"camera\").",
                req(p("name", "string", "The app's name"))));
        // listApps keeps an app when score(query, label, package) reaches 30, the same bar openApp
        // uses.
        t.put(fn("list_apps",
                "List the apps installed on this phone, or the ones matching a word.",
                p("query", "string", "A word to filter by")));
        t.put(fn("open_link",
                "Open a link or address on the phone: https://, tel:, mailto:, geo:, app deep links "
                        + "(spotify:, youtube links, market://...).",
                req(p("url", "string", "The link"))));
        // Handled entirely by LuxWeb.search. count defaults to 6 in run, matching this
        // description.
        t.put(fn("web_search",
                "Search the web from the phone and get the top results (title, link, snippet). "
                        + "Use for news, facts, prices, opening times, anything current. Then web_read the best result.",
                req(p("query", "string", "What to search for")),
                p("count", "integer", "How many results, default 6")));
        // max_chars defaults to 12000 in run before LuxWeb.read is called.
        t.put(fn("web_read",
                "Read a web page as plain text (title and words).",
                req(p("url", "string", "The page")),
                p("max_chars", "integer", "Longest text to return, default 12000")));

        // ------------------------------------------------ their own apps ----------
        t.put(fn("set_alarm", "Set an alarm in the clock app.",
                req(p("hour", "integer", "0-23")), req(p("minute", "integer", "0-59")),
                p("label", "string", "Alarm name"),
                pa("days", "Repeat on these days: mon tue wed thu fri sat sun")));
        // setTimer clamps seconds into 1 to 86399, just under one day.
        t.put(fn("set_timer", "Start a countdown timer in the clock app.",
                req(p("seconds", "integer", "Length of the timer in seconds")),
                p("label", "string", "Timer name")));
        // In remind, in_minutes wins over at whenever both are given. With neither, the reminder
        // is due at once.
        t.put(fn("remind",
                "A reminder as a WELUX Bot notification: now, in some minutes, or at a time today/tomorrow.",
                req(p("text", "string", "What to remind them of")),
                p("in_minutes", "number", "Minutes from now"),
                p("at", "string", "Local time HH:MM, or YYYY-MM-DD HH:MM")));
        // calendarAdd treats a start of ten characters or fewer (a bare date) as all day, even
        // when all_day is false.
        t.put(fn("calendar_add", "Open the calendar with a new event filled in, for them to save.",
                req(p("title", "string", "Event title")),
                req(p("start", "string", "Local start, YYYY-MM-DD HH:MM (or YYYY-MM-DD for all day)")),
                p("end", "string", "Local end, same format"),
                p("location", "string", "Where"), p("notes", "string", "Description"),
                p("all_day", "boolean", "All-day event")));
        // calendarRead clamps days into 1 to 31 and starts at midnight of the given day.
        t.put(fn("calendar_read", "Read their calendar events (asks for calendar permission the first time).",
                p("from", "string", "Local date YYYY-MM-DD, default today"),
                p("days", "integer", "How many days, default 1")));
        // contactsFind returns at most 20 phone rows and then at most 10 email rows, each matched
        // as a substring of the display name.
        t.put(fn("contacts_find",
                "Find a contact's phone numbers and email by name (asks for contacts permission the first time).",
                req(p("name", "string", "Who"))));
        // Only the dialler opens. Nothing in this file places a call.
        t.put(fn("call", "Open the dialler with a number ready; they press call.",
                req(p("number", "string", "Phone number"))));
        // app defaults to sms, and any value the switch in message does not know also ends up as
        // sms. subject is used by the email case only.
        t.put(fn("message",
                "Open a message ready to send, for them to press send: sms, whatsapp, email, or any app (share sheet).",
                req(p("text", "string", "The message")), p("to", "string", "Number or email address"),
                pe("app", "Which app, default sms", "sms", "whatsapp", "email", "any"),
                p("subject", "string", "Email subject")));
        // navigate maps each mode to a one-letter code for the navigation URI. Any unknown mode
        // means driving.
        t.put(fn("navigate", "Start directions in the maps app.",
                req(p("destination", "string", "Where to")),
                pe("mode", "How they travel, default driving", "driving", "walking", "transit", "cycling")));
        // run passes on = true when the argument is missing, so a bare call turns the torch on.
        t.put(fn("flashlight", "Turn the torch on or off.",
                req(p("on", "boolean", "true for on"))));
        // When both are given, level wins over change. With neither, volume only reports the
        // current level.
        t.put(fn("volume", "Change the volume.",
                pe("stream", "Which volume, default media", "media", "ring", "alarm", "notification"),
                p("level", "integer", "0-100"),
                pe("change", "Or a step", "up", "down", "mute", "unmute")));
        // toggle, and anything else not listed in the switch in media, sends a play/pause key.
        t.put(fn("media", "Control what is playing in any app.",
                req(pe("action", "What to do", "play", "pause", "toggle", "next", "previous", "stop"))));
        // --------------------------------- their home, through WELUX Home -------------
        t.put(fn("home_read",
                "Their home as WELUX Home (the home app on this phone) sees it now: what is on, then every "
                        + "room with its lights, plugs, TVs, speakers, heating, blinds, locks, appliances (the "
                        + "washer and its time left) and sensors (temperatures, whether someone is in), and the "
                        + "scenes. Use it to answer anything about the home (\"is anything left on?\", \"is the "
                        + "washer done?\", \"how warm is the bedroom?\") or to find what something is called."));
        // homeControl forwards what, action, value and room to WeluxHome. Any follow-up question
        // or confirmation is asked through the Brain, not on screen.
        t.put(fn("home_control",
                "Switch or change something in their home through WELUX Home: lights (on, off, brightness, "
                        + "colour), plugs, TVs and speakers, heating, fans, blinds and garage doors, locks, the "
                        + "vacuum, scenes. Pass what they called it and WELUX Home works out which (\"the light\" "
                        + "is the one that is on in the room they are in). When it must ask which one, or a lock "
                        + "or a garage door needs their yes, the phone asks them itself. Never use the screen "
                        + "tools or open WELUX Home for this.",
                req(p("what", "string", "The thing, room or group in their words: \"kitchen light\", \"the "
                        + "lights\", \"bedroom\", \"TV\", \"heating\", \"everything\", or a scene's name")),
                req(pe("action", "What to do", "on", "off", "toggle", "brightness", "colour", "temperature",
                        "up", "down", "open", "close", "stop", "position", "lock", "unlock", "play", "pause",
                        "next", "previous", "volume", "mute", "unmute", "start", "dock", "activate", "speed")),
                p("value", "string",
                        "brightness, volume, position, speed: a percentage (40) or up / down; temperature: "
                                + "degrees (21); colour: a colour (red, warm white, cool white)"),
                p("room", "string", "The room, when they named it apart from the thing")));

        // Every section of deviceInfo is collected separately, so one service failing only drops
        // its own line.
        t.put(fn("device_info",
                "The phone's state: battery, charging, network, storage, memory, volume, do not disturb, "
                        + "model, Android version, time and time zone."));
        // location reads the newest cached fix first and asks for a fresh one only when there is
        // none.
        t.put(fn("location",
                "Where the phone is (approximate), with the place name when it can be found. "
                        + "Asks for location permission the first time. Use for weather, nearby places, directions."));
        // panel only matters on Android 10 and later, and only for wifi, internet, nfc and sound.
        // Every other page opens the full settings screen.
        t.put(fn("open_settings", "Open a settings screen.",
                req(pe("page", "Which screen", "wifi", "bluetooth", "internet", "mobile_data", "airplane",
                        "display", "sound", "notifications", "battery", "location", "apps", "storage",
                        "security", "accessibility", "date", "language", "about", "nfc", "hotspot", "dnd",
                        "assistant", "welux_app")),
                p("panel", "boolean", "Prefer a small panel over the full screen")));
        // For write, the text is put on the clipboard under the label "WELUX Bot". Read returns
        // only the first item, coerced to text.
        t.put(fn("clipboard", "Read or write the clipboard.",
                req(pe("action", "read or write", "read", "write")),
                p("text", "string", "Text to copy, for write")));
        t.put(fn("share", "Open the share sheet with some text or a link.",
                req(p("text", "string", "What to share"))));
        // The app filter matches anywhere in the formatted line, not only in the app's name.
        t.put(fn("notifications",
                "Read the notifications on the phone (needs WELUX Bot's notification access).",
                p("app", "string", "Only from this app")));
        // key must be the bracketed key printed by the notifications tool.
        t.put(fn("notification_reply",
                "Reply to a notification that has a reply box (a chat message). Only after the user has said to send it.",
                req(p("key", "string", "The notification's key from notifications")),
                req(p("text", "string", "The reply"))));
        // Studio.remember decides what counts as nothing to remember; a null result becomes a
        // failure.
        t.put(fn("memory_save",
                "Remember a fact about the user, a preference, or a lesson from being corrected, for every "
                        + "future conversation. One fact per call, written in the third person.",
                req(p("fact", "string", "The fact, e.g. \"Their partner is called Sam\""))));
        t.put(fn("memory_forget", "Forget memories containing some words (or by id).",
                req(p("match", "string", "Words in the memory to forget"))));

        // ----------------------------------------- skills: make it, keep it --------
        t.put(fn("run_code",
                "Run JavaScript on the phone now and get the result: the way to do anything no tool does. "
                        + "The code is the body of an async function; `input` holds the input. `welux` gives "
                        + "you the phone: await welux.tool(name, args) runs any tool here and returns its text; "
                        + "await welux.ask(prompt) asks the AI (no tools) and returns its words; await "
                        + "welux.fetch(url, {method, headers, body}) -> {status, text}; welux.say(text) speaks; "
                        + "welux.notify(title, text); await welux.store.get(key) / welux.store.set(key, value). "
                        + "`return` what you want back; console.log lines come back too. 60 s limit.",
                req(p("code", "string", "JavaScript, the body of an async function")),
                p("input", "object", "Passed in as `input`")));
        // Studio.saveSkill returns an empty string on success and an error message otherwise.
        // skillSave passes that message straight back.
        t.put(fn("skill_save",
                "Save JavaScript as a named skill so next time it is one step (skill_run). Same API as "
                        + "run_code. Write it general: take what varies from `input`. Test it with run_code first.",
                req(p("name", "string", "Short name, e.g. morning_brief")),
                req(p("description", "string", "What it does and what input it takes")),
                req(p("code", "string", "The JavaScript"))));
        t.put(fn("skill_run", "Run a skill you saved before.",
                req(p("name", "string", "The skill")), p("input", "object", "Its input")));
        t.put(fn("skill_delete", "Delete a saved skill.",
                req(p("name", "string", "The skill"))));
        // appBuild only checks that html contains a "<". Everything else about size and name is
        // left to Studio.saveApp.
        t.put(fn("app_build",
                "Build a small interactive app for the user, show it in the chat and keep it on their phone. "
                        + "html is ONE complete page: inline CSS and JS, no external scripts or styles. Make it "
                        + "beautiful and mobile-first: dark (#08090C), gold accent #E8C68F, rounded cards, large "
                        + "touch targets, smooth transitions. In its script `welux` is ready: await "
                        + "welux.ask(prompt[, {json:true}]) for AI, await welux.tool(name, args), welux.say(text), "
                        + "await welux.store.get/set (kept between opens), await welux.fetch(url, opts), "
                        + "welux.vibrate(ms), welux.close(). Build one for anything they'd reuse: calculators, "
                        + "trackers, timers, quizzes, games, converters, checklists, dashboards.",
                req(p("name", "string", "App name")),
                p("emoji", "string", "One emoji for its icon"),
                req(p("description", "string", "What it is for")),
                req(p("html", "string", "The whole page"))));
        t.put(fn("app_open", "Open an app you built before.",
                req(p("name", "string", "The app"))));
        t.put(fn("app_delete", "Delete an app you built.",
                req(p("name", "string", "The app"))));

        // -------------------------------------- asking, and the user's other servers -
        t.put(fn("ask_user",
                "Ask the user something and wait for the answer. Offer 2-4 short options when you can "
                        + "(they tap one). Only when a wrong guess would matter: otherwise make the sensible "
                        + "choice and say so.",
                req(p("question", "string", "The question")),
                pa("options", "Short answers to choose from")));
        t.put(fn("servers_list", "List the user's WELUX servers and whether you are allowed to work on each."));
        // Routed to ServerGate.ask with the Host's cookie and the Brain, so a server that has not
        // been allowed can be asked about first.
        t.put(fn("server_ask",
                "Hand a task to the WELUX AI on one of the user's servers (it works as root on that machine) "
                        + "and wait for its answer. Only for work that must happen on a server - never for "
                        + "things this phone can do. A server they have not allowed is asked about first.",
                req(p("server", "string", "Server name or id")),
                req(p("request", "string", "What to do there"))));
        // The finished array is stored by the constructor and returned unchanged by schemas().
        return t;
    }

    // --------------------------------------------------------------- schemas --

    /** Build one function schema from properties marked with __required. */
    private static JSONObject fn(String name, String description, JSONObject... props) {
        // The __name and __required markers are read and then removed, so the model never sees
        // them. The property objects are changed in place, so each one can go into one schema
        // only. Example: req(p("text","string","…")) gives properties.text = {type, description}
        // and required = ["text"].
        try {
            JSONObject properties = new JSONObject();
            JSONArray required = new JSONArray();
            for (JSONObject prop : props) {
                String pname = prop.getString("__name");
                boolean req = prop.optBoolean("__required");
                prop.remove("__name");
                prop.remove("__required");
                properties.put(pname, prop);
                if (req) required.put(pname);
            }
            JSONObject params = new JSONObject().put("type", "object").put("properties", properties);
            // "required" is left out when no property is required. screen_read, for example, gets
            // only type and an empty properties object.
            if (required.length() > 0) params.put("required", required);
            return new JSONObject().put("type", "function").put("function",
                    new JSONObject().put("name", name).put("description", description).put("parameters", params));
        } catch (Exception e) {
            // A JSONException here comes from the fixed table above. It is rethrown unchecked, so
            // the constructor fails.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The property carries its name in the temporary __name key, which fn strips when it places
     * the property under that name.
     */
    private static JSONObject p(String name, String type, String description) {
        try {
            JSONObject prop = new JSONObject().put("type", type).put("description", description).put("__name", name);
            // Object inputs may carry any keys.
            if ("object".equals(type)) prop.put("additionalProperties", true);
            return prop;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The enum limits what the model may send. The handlers still keep their own defaults for
     * missing values.
     */
    private static JSONObject pe(String name, String description, String... options) {
        try {
            JSONArray a = new JSONArray();
            for (String o : options) a.put(o);
            return p(name, "string", description).put("enum", a);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A string array, used for alarm days and ask_user options. Neither is ever required.
     */
    private static JSONObject pa(String name, String description) {
        try {
            return new JSONObject().put("type", "array").put("description", description)
                    .put("__name", name).put("items", new JSONObject().put("type", "string"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * If the put fails, the property comes back unchanged and so becomes optional without any
     * error.
     */
    private static JSONObject req(JSONObject p) {
        try { return p.put("__required", true); } catch (Exception e) { return p; }
    }

    // --------------------------------------------------------------- describe --

    @Override
    public String describe(String name, JSONObject args) {
        // Gives the short line shown while a tool runs. Names with no case fall back to the raw
        // tool name, so adding a tool without a label still shows something.
        switch (name) {
            case "screen_read": return "Reading the screen";
            case "screen_look": return "Looking at the screen";
            case CHECKER:
                // by_phone = "again" picks the wording for a repeated check. The same key is
                // handed to Brain.checkWords by checkWork.
                return "again".equals(args.optString("by_phone")) ? "Checking again" : "Checking it worked";
            case "screen_tap":
                // An element label is used only while lastMap still has that id. Because lastMap
                // is replaced by every read, the label names whatever the newest map numbers that
                // way.
                if (args.has("element") && lastMap != null
                        && lastMap.byId(args.optInt("element")) != null)
                    return "Tapping \u201c" + lastMap.byId(args.optInt("element")).spoken() + "\u201d";
                if (args.has("text")) return "Tapping \u201c" + args.optString("text") + "\u201d";
                return "Tapping the screen";
            // BrainLink.clip shortens the typed text to 40 for the label. The full text is still
            // what gets typed.
            case "screen_type": return "Typing \u201c" + BrainLink.clip(args.optString("text"), 40) + "\u201d";
            case "screen_scroll": return "Scrolling " + args.optString("direction", "down");
            case "screen_swipe": return "Swiping";
            case "phone_key": return "Pressing " + args.optString("key").replace('_', ' ');
            case "wait": return args.has("for_text") ? "Waiting for \u201c" + args.optString("for_text") + "\u201d" : "Waiting a moment";
            case "open_app": return "Opening " + args.optString("name");
            case "list_apps": return "Looking through your apps";
            case "open_link": return "Opening " + BrainLink.clip(args.optString("url"), 48);
            case "web_search": return "Searching \u201c" + BrainLink.clip(args.optString("query"), 48) + "\u201d";
            case "web_read": return "Reading " + host(args.optString("url"));
            // Locale.UK keeps ASCII digits; hour 7, minute 5 reads "Setting an alarm for 07:05".
            case "set_alarm": return String.format(Locale.UK, "Setting an alarm for %02d:%02d",
                    args.optInt("hour"), args.optInt("minute"));
            // duration turns seconds into words, so 90 reads "Starting a 1 min 30 s timer" and 300
            // reads "Starting a 5 minutes timer".
            case "set_timer": return "Starting a " + duration(args.optInt("seconds")) + " timer";
            case "remind": return "Setting a reminder";
            case "calendar_add": return "Adding \u201c" + BrainLink.clip(args.optString("title"), 40) + "\u201d to your calendar";
            case "calendar_read": return "Checking your calendar";
            case "contacts_find": return "Finding " + args.optString("name") + " in your contacts";
            case "call": return "Opening the dialler";
            case "message": return "Writing a message";
            case "navigate": return "Directions to " + BrainLink.clip(args.optString("destination"), 40);
            case "flashlight": return args.optBoolean("on") ? "Torch on" : "Torch off";
            case "volume": return "Changing the volume";
            case "media": return "Media: " + args.optString("action");
            case "home_read": return "Looking at your home";
            case "home_control": return homeLabel(args);
            case "device_info": return "Checking the phone";
            case "location": return "Finding where you are";
            case "open_settings": return "Opening " + args.optString("page").replace('_', ' ') + " settings";
            case "clipboard": return "write".equals(args.optString("action")) ? "Copying to the clipboard" : "Reading the clipboard";
            case "share": return "Sharing";
            case "notifications": return "Reading your notifications";
            case "notification_reply": return "Replying";
            case "memory_save": return "Remembering that";
            case "memory_forget": return "Forgetting that";
            case "run_code": return "Writing and running some code";
            case "skill_save": return "Saving a new skill: " + args.optString("name");
            case "skill_run": return "Running " + args.optString("name");
            case "skill_delete": return "Deleting skill " + args.optString("name");
            case "app_build": return "Building " + args.optString("name");
            case "app_open": return "Opening " + args.optString("name");
            case "app_delete": return "Deleting " + args.optString("name");
            case "ask_user": return "Asking you";
            case "servers_list": return "Checking your servers";
            case "server_ask": return "Asking WELUX on " + args.optString("server");
            default: return name;
        }
    }

    /**
     * Dispatches one tool call by name. Handlers report failure through Brain.Result.fail, and
     * exceptions that escape them are turned into failures here, so run itself never throws.
     */
    @Override
    public Brain.Result run(String name, JSONObject a, Brain brain) {
        // Count the tools that may change the screen.
        if (changesScreen(name)) screenActs.incrementAndGet();
        // The screen-change count has already been raised, so a tool that throws below is still
        // counted as an act.
        try {
            switch (name) {
                case "screen_read":        return screenRead();
                case "screen_look":        return screenLook(a.optString("focus"));
                case "check_work":         return checkWork(a);
                case "screen_tap":         return screenTap(a);
                case "screen_type":        return screenType(a);
                case "screen_scroll":      return screenScroll(a);
                case "screen_swipe":       return screenSwipe(a);
                case "phone_key":          return phoneKey(a.optString("key"));
                case "wait":               return waitFor(a);
                case "open_app":           return openApp(a.optString("name"));
                case "list_apps":          return listApps(a.optString("query"));
                case "open_link":          return openLink(a.optString("url"));
                // LuxWeb builds the whole result; only the count default is applied here.
                case "web_search":         return LuxWeb.search(a.optString("query"), a.optInt("count", 6));
                case "web_read":           return LuxWeb.read(a.optString("url"), a.optInt("max_chars", 12000));
                case "set_alarm":          return setAlarm(a);
                case "set_timer":          return setTimer(a);
                case "remind":             return remind(a);
                case "calendar_add":       return calendarAdd(a);
                case "calendar_read":      return calendarRead(a);
                case "contacts_find":      return contactsFind(a.optString("name"));
                case "call":               return call(a.optString("number"));
                case "message":            return message(a);
                case "navigate":           return navigate(a);
                // A missing on argument means on, unlike optBoolean's usual false.
                case "flashlight":         return flashlight(a.optBoolean("on", true));
                case "volume":             return volume(a);
                case "media":              return media(a.optString("action"));
                case "home_read":          return homeRead();
                case "home_control":       return homeControl(a, brain);
                case "device_info":        return deviceInfo();
                case "location":           return location();
                case "open_settings":      return openSettings(a.optString("page"), a.optBoolean("panel"));
                case "clipboard":          return clipboard(a);
                case "share":              return share(a.optString("text"));
                case "notifications":      return notifications(a.optString("app"));
                case "notification_reply": return notificationReply(a);
                case "memory_save":        return memorySave(a.optString("fact"));
                case "memory_forget":      return memoryForget(a.optString("match"));
                // The tag "scratch" separates one-off code from skills, which run under "skill_"
                // plus the skill's key.
                case "run_code":           return runCode(a.optString("code"), a.optJSONObject("input"), "scratch");
                case "skill_save":         return skillSave(a);
                case "skill_run":          return skillRun(a.optString("name"), a.optJSONObject("input"));
                case "skill_delete":       return skillDelete(a.optString("name"));
                case "app_build":          return appBuild(a);
                case "app_open":           return appOpen(a.optString("name"));
                case "app_delete":         return appDelete(a.optString("name"));
                case "ask_user":           return askUser(a, brain);
                // Both server tools use the Host's cookie.
                case "servers_list":       return ServerGate.list(ctx(), host.cookie());
                case "server_ask":         return ServerGate.ask(ctx(), host.cookie(), a.optString("server"),
                        a.optString("request"), brain);
                default:
                    return Brain.Result.fail("There is no tool called " + name + " on this phone.");
            }
        } catch (SecurityException e) {
            // Caught before the general Exception, so refusals by Android, such as a missing
            // permission, get their own message.
            return Brain.Result.fail("Android refused that: " + e.getMessage());
        } catch (Exception e) {
            // Any other failure is reported with the exception's toString, so its class name
            // reaches the model.
            return Brain.Result.fail("That did not work on the phone: " + e);
        }
    }

    /** One of these tools, when the model writes code that calls it. */
    String runForCode(String name, JSONObject a, Brain brain) {
        // Entry point for tools called from generated code. ask_user needs a live conversation, so
        // without a Brain it answers with plain text instead of running.
        if ("ask_user".equals(name) && brain == null) {
            return "ask_user only works inside a conversation.";
        }
        // From code, home_control does not ask the user: it reports the question back instead.
        if ("home_control".equals(name)) brain = null;
        // A null argument object becomes empty, so handlers can call optX without null checks. The
        // Result is flattened to text, with "ERROR: " in front of a failure.
        Brain.Result r = run(name, a == null ? new JSONObject() : a, brain);
        return (r.ok ? "" : "ERROR: ") + r.text;
    }

    // =============================================================== the hands ==

    /** The failure that explains why the screen access is not there. */
    private Brain.Result screenGone() {
        // Builds the failure text from WeluxServiceSwitch: what the switch shows, whether the
        // skill is on, whether it is permitted and why it is off now.
        int shown = WeluxServiceSwitch.shown(ctx());
        return Brain.Result.fail(WeluxServiceSwitch.toolWords(
                shown, !WeluxServiceSwitch.skillOff(),
                WeluxServiceSwitch.permitted(ctx()),
                WeluxServiceSwitch.offWhyNow(ctx())));
    }

    /** The accessibility hands when they are connected, or null. */
    private WeluxScreenAccess hands() { return WeluxScreenAccess.get(); }

    /** Their bank. Not allowed to be looked at, never mind photographed. */
    private Brain.Result guardBank() {
        // Returns null to allow the action. It blocks when a protected app is in front now, or
        // when one was in front at press time and nothing has been done since, because then the
        // press snapshot still shows that app.
        if (!WeluxScreenAccess.protectedAppInFront()
                && !(host.pressProtected() && !host.actedSincePress())) return null;
        return Brain.Result.fail("A banking or protected app is in front. WELUX Bot never reads, "
                + "photographs or presses anything in those apps - tell the user to do this "
                + "part themselves.");
    }

    /** Null when the screen can be used; otherwise why it cannot. Waits a few seconds for it to connect. */
    private Brain.Result needScreen() {
        // Fast path: when access is already ready, even the protected-app check is left to the
        // caller. That is why the screen handlers call guardBank themselves.
        if (WeluxScreenAccess.ready()) return null;
        Brain.Result bank = guardBank();
        if (bank != null) return bank;
        int asked = 0;
        // cardUp is asked for once; any error is ignored and the polling below goes on anyway.
        try { WeluxServiceSwitch.cardUp(ctx(), false); } catch (Exception ignored) {}
        // Up to 1.5 s, or 3 s while the switch shows state 3.
        while (asked < 30 && !WeluxScreenAccess.ready()
                && (asked < 15 || WeluxServiceSwitch.shown(ctx()) == 3)) {
            // Polls every 100 ms and ends early as soon as ready() turns true.
            sleep(100);
            asked++;
        }
        // One last check after the loop, because access may connect during the final sleep.
        if (WeluxScreenAccess.ready()) return null;
        return screenGone();
    }

    /** The device's real pixel size. */
    private int[] screenSize() {
        // getRealMetrics gives the full panel size including system bars. If that fails, the
        // resource metrics are used, which may be smaller. Coordinates given to the tap and swipe
        // tools are in these real pixels.
        DisplayMetrics m = new DisplayMetrics();
        try {
            ((WindowManager) ctx().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(m);
        } catch (Exception e) {
            m = ctx().getResources().getDisplayMetrics();
        }
        return new int[]{m.widthPixels, m.heightPixels};
    }

    /**
     * Reads what is on screen: the live accessibility tree when it is connected,
     * otherwise what was read when the assistant was opened, if nothing has been
     * done since.
     */
    ScreenMap readMap() {
        // Tries the live accessibility tree first. Otherwise it uses the press-time map, but only
        // while nothing has been done since. Either map is named with its app's label and stored
        // in lastMap. It returns null when neither can be used.
        int[] wh = screenSize();
        WeluxScreenAccess a = hands();
        if (a != null) {
            ScreenMap m = ScreenMap.live(a, wh[0], wh[1]);
            // The assignment stores and returns the map in one step, so every successful read
            // replaces the numbering that later taps use.
            if (m != null) return lastMap = m.named(appLabel(m.app));
        }
        ScreenMap p = host.pressMap();
        // After any act, the press map may no longer match the screen, so null is returned rather
        // than stale elements.
        if (p == null || host.actedSincePress()) return null;
        return lastMap = p.named(appLabel(p.app));
    }

    /**
     * Reads the screen as text. guardBank comes first, so a protected app is never read even from
     * the press-time map.
     */
    private Brain.Result screenRead() {
        Brain.Result gone = guardBank();
        if (gone != null) return gone;
        // The result of needScreen is not used here: even when live access stays away, readMap can
        // still return the press-time map. Only when no map comes back is the reason asked for
        // again and returned.
        if (!WeluxScreenAccess.ready()) needScreen();
        ScreenMap m = readMap();
        if (m == null) {
            Brain.Result notUp = needScreen();
            if (notUp != null) return notUp;
            return Brain.Result.fail("The screen could not be read.");
        }
        String text = m.describe(140);
        // An empty map gets a hint to use screen_look. The summary counts elements, e.g. "12
        // things on Settings", or says "screen" when the app label is empty.
        return Brain.Result.ok(m.empty()
                ? text + "(Nothing readable on screen - it may be a game, video or picture: use screen_look.)"
                : text).summary(m.elements.size() + " things on "
                        + (m.appLabel.isEmpty() ? "screen" : m.appLabel));
    }

    /** The latest map: tool calls read then tap in separate calls, by element number. */
    private volatile ScreenMap lastMap;

    /** Tools that may change the screen. */
    static boolean changesScreen(String name) {
        // A null name counts as not changing the screen. open_app, open_link and the intent tools
        // also call noteActed, but they are not counted here or in screenActs.
        switch (name == null ? "" : name) {
            case "screen_tap":
            case "screen_type":
            case "screen_scroll":
            case "screen_swipe":
            case "phone_key":
            case "open_settings":
                return true;
            default:
                return false;
        }
    }

    /**
     * Tells the Brain which tools count as acting on the screen, using the same list as the
     * counter.
     */
    @Override
    public boolean acts(String name) { return changesScreen(name); }

    @Override
    public long actsSoFar() { return screenActs.get(); }

    /**
     * Only live access counts. The press-time screenshot does not make the screen lookable.
     */
    @Override
    public boolean canLook() { return WeluxScreenAccess.ready(); }

    @Override
    public String checker() { return CHECKER; }

    /**
     * Reads the screen as it is now, with a picture when one can be taken, so the AI
     * can judge whether what was asked is really done.
     */
    private Brain.Result checkWork(JSONObject a) {
        // The order matters. guardBank runs first, then Brain.checkWords builds the framing text,
        // then needScreen. Only after a 700 ms settle is a fresh picture taken, with justActed =
        // true so the press shot is never used, and then a fresh read. The result counts as ok
        // when either the read or the picture worked.
        Brain.Result gone = guardBank();
        if (gone != null) return gone;
        String words = Brain.checkWords(a.optString("asked"), a.optString("claim"),
                a.optString("by_phone"));
        Brain.Result notUp = needScreen();
        if (notUp != null) {
            return Brain.Result.fail(words
                    + "\n\nTHE SCREEN NOW cannot be seen: " + notUp.text
                    + "\nSo you cannot tell whether it is done: do not say it is. If it needs "
                    + "screen access, start with WAITING: and tell them how to switch it on.")
                    .summary("Could not see the screen");
        }
        // Let the last action settle before looking.
        sleep(700);
        // Called with justActed = true, so screenLook either takes a live shot or fails; it never
        // falls back to the press-time picture.
        Brain.Result shot = screenLook("", true);
        if (shot != null && shot.images.isEmpty()) shot = null;  // only a result with a picture counts as one
        // Read after the picture, so lastMap ends up matching the screen at this moment, after
        // screenLook's own readMap.
        Brain.Result read = screenRead();
        StringBuilder text = new StringBuilder(words).append("\n\nTHE SCREEN NOW");
        if (read.ok) text.append(':').append('\n').append(read.text);
        else { text.append(" could not be read: ").append(read.text)
                .append('\n').append("So you cannot see whether it is done: do not say it is."); }
        if (shot != null) text.append('\n').append("A picture of the screen as it is now is attached.");
        // Example: the read fails but a picture exists. The result is then ok, its text says the
        // screen could not be read, and the image is still attached for the model to judge.
        Brain.Result out = new Brain.Result(text.toString(), read.ok || shot != null).summary(read.ok
                ? (shot != null ? "Looked at the screen again" : "Read the screen again")
                : "Could not see the screen");
        // Only the picture's data URLs are copied from the screenshot result; its text is replaced
        // by the combined text above.
        if (shot != null) for (String img : shot.images) out.image(img);
        return out;
    }

    /**
     * A plain look may reuse the press-time picture when nothing has changed since.
     */
    private Brain.Result screenLook(String focus) { return screenLook(focus, false); }

    /**
     * Picks the picture from one of three places: the press shot while nothing has been done, a
     * live shot when access is up, or the press shot with a warning when access is down and a live
     * picture was not required.
     */
    private Brain.Result screenLook(String focus, boolean justActed) {
        Brain.Result gone = guardBank();
        if (gone != null) return gone;
        Bitmap bmp;
        String taken;
        // Nothing has changed since the assistant was opened: the shot taken then will do.
        if (!justActed && !host.actedSincePress() && host.pressShot() != null) {
            // No live access is needed on this path, so a look works even before the service
            // connects.
            bmp = host.pressShot();
            taken = "when the assistant was opened (nothing has changed on the phone since)";
        } else {
            Brain.Result notUp = needScreen();
            if (notUp != null) {
                // After an act, an old picture would mislead, so justActed or no press shot at all
                // means the failure is returned.
                if (justActed || host.pressShot() == null) return notUp;
                bmp = host.pressShot();
                taken = "when the assistant was opened - it may have changed since, and live screenshots need screen access";
            } else {
            // The pill is hidden while the shot is taken, so it is not in the picture.
            host.stepAside();
            // onMain waits up to 10 s for the pill to hide before the pause below starts.
            onMain(() -> { LuxPill.conceal(true); return null; });
            try {
                // Give the pill time to get out of the way.
                sleep(450);
                // Fetched again after the wait because access can drop in the meantime. The
                // finally block still shows the pill again if that happens.
                WeluxScreenAccess a = hands();
                if (a == null) return screenGone();
                bmp = a.screenshot();
            } finally {
                onMain(() -> { LuxPill.conceal(false); return null; });
            }
            taken = "now";
            }
        }
        // WeluxScreenAccess.screenshot may come back with null; that is reported as its own
        // failure.
        if (bmp == null) return Brain.Result.fail("The screenshot could not be taken.");
        // Scaled so the longer side is at most 1280, at JPEG quality 72. A 1080x2400 shot, for
        // example, becomes 576x1280.
        String url = dataUrl(bmp, 1280, 72);
        if (url == null) return Brain.Result.fail("The screenshot could not be encoded.");
        // The result is not used. The call refreshes lastMap so a tap by number after a look uses
        // the screen as it is now.
        readMap();
        return Brain.Result.ok("Screenshot of the phone screen taken " + taken + ", "
                + bmp.getWidth() + "x" + bmp.getHeight() + " px, is attached below." +
                (focus.isEmpty() ? "" : " Look at: " + focus))
                .image(url).summary("Looked at the screen");
    }

    /** A target: element number from the last map, or written words. */
    private ScreenMap.Element elementFor(JSONObject a) {
        // The volatile field is copied into a local once, so the check and the lookup use the same
        // map even if another read replaces it.
        ScreenMap map = this.lastMap;
        // An element number unknown to the map falls through to the text, when there is text.
        if (a.has("element") && map != null) {
            ScreenMap.Element e = map.byId(a.optInt("element"));
            if (e != null) return e;
        }
        // Text lookups read the screen afresh and search it, which also replaces lastMap.
        String text = a.optString("text");
        if (!text.isEmpty()) {
            ScreenMap m = readMap();
            return m == null ? null : m.find(text);
        }
        return null;
    }

    /**
     * Taps by coordinates, element number or words. needScreen runs before guardBank here, so a
     * connection wait comes first, and protected apps are still refused before any touch.
     */
    private Brain.Result screenTap(JSONObject a) {
        Brain.Result notUp = needScreen(); if (notUp != null) return notUp;
        Brain.Result gone = guardBank();
        if (gone != null) return gone;
        // The Host steps aside and marks the act before the access handle is even fetched, so the
        // press snapshot is treated as stale even when the tap fails.
        host.stepAside();
        host.noteActed();
        WeluxScreenAccess access = hands();
        if (access == null) return screenGone();
        boolean longPress = a.optBoolean("long_press");
        // Coordinates are used only without an element number. With both present, the number wins.
        if (a.has("x") && a.has("y") && !a.has("element")) {
            // The pill lets touches through at the target while the tap is made.
            int ax = (int) a.optDouble("x"), ay = (int) a.optDouble("y");
            // A zero-size Rect at the target point is enough for LuxPill to let that touch
            // through.
            pillsLetTouchesThrough(new Rect(ax, ay, ax, ay));
            boolean ok;
            // The finally block makes the pill touchable again even when tapAt throws.
            try {
                ok = access.tapAt((float) a.optDouble("x"), (float) a.optDouble("y"), longPress);
            } finally {
                pillsTouchableAgain();
            }
            // The 600 ms pause lets the app react before the reply, whether or not the tap
            // succeeded.
            sleep(600);
            if (!ok) return Brain.Result.fail("The tap could not be made.");
            return Brain.Result.ok("Tapped at " + a.optInt("x") + "," + a.optInt("y")
                    + ". Check with screen_read.");
        }
        // Number first, then words; a number for an element the last map lacks falls back to the
        // words.
        ScreenMap.Element el = elementFor(a);
        if (el == null) return Brain.Result.fail(
                "Nothing like that on screen. Use screen_read to see what is there, then tap by number.");
        // The hole in the pill is made at the element's centre, which is where the press is
        // expected to land.
        pillsLetTouchesThrough(centre(el.bounds));
        boolean ok;
        try {
            ok = access.press(el.node, el.bounds, longPress);
        } finally {
            pillsTouchableAgain();
        }
        sleep(600);
        if (!ok) return Brain.Result.fail("Could not tap " + el.spoken() + ".");
        return Brain.Result.ok("Tapped [" + el.id + "] " + el.spoken()
                + ". The screen may have changed: screen_read to check.")
                .summary("Tapped \u201c" + el.spoken() + "\u201d");
    }

    /**
     * Types text, replacing what the field holds. With no element or no match, the text goes to
     * the focused field.
     */
    private Brain.Result screenType(JSONObject a) {
        Brain.Result notUp = needScreen(); if (notUp != null) return notUp;
        Brain.Result gone = guardBank();
        if (gone != null) return gone;
        host.stepAside();
        host.noteActed();
        WeluxScreenAccess access = hands();
        if (access == null) return screenGone();
        // Only the element number is looked up in the last map; text here is the words to type,
        // not a target, so a number the map no longer holds types into the focused field.
        ScreenMap map = this.lastMap;
        ScreenMap.Element el = a.has("element") && map != null ? map.byId(a.optInt("element")) : null;
        // A first attempt without tapping. If it fails on a given field, that field is pressed and
        // the text is typed into whatever then has focus.
        boolean typed = access.typeInto(el == null ? null : el.node, a.optString("text"));
        if (!typed && el != null) {
            // Tapping the field often makes it editable; then type into whatever is focused.
            pillsLetTouchesThrough(centre(el.bounds));
            try {
                access.press(el.node, el.bounds, false);
            } finally {
                pillsTouchableAgain();
            }
            // The 400 ms pause gives the field time to take focus and the keyboard time to come
            // up.
            sleep(400);
            typed = access.typeInto(null, a.optString("text"));
        }
        if (!typed) return Brain.Result.fail(
                "There is no text field to type into. Tap the field first (screen_tap), then type.");
        // A short pause lets the text land before the enter or search action is sent.
        if (a.optBoolean("submit")) {
            sleep(150);
            submit(access);
        }
        sleep(400);
        return Brain.Result.ok("Typed it" + (a.optBoolean("submit") ? " and pressed enter." : "."));
    }

    /** submit=true means "do the thing": search, go, send, done. */
    private void submit(WeluxScreenAccess a) {
        // On Android 11 and later it first tries the IME enter action on the focused input field.
        // If that fails or throws, it looks for a clickable button by its words.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                AccessibilityNodeInfo root = a.getRootInActiveWindow();
                AccessibilityNodeInfo focus = root == null ? null
                        : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                if (focus != null && focus.performAction(AccessibilityNodeInfo.AccessibilityAction
                        .ACTION_IME_ENTER.getId())) return;
            } catch (Exception ignored) { }
        }
        // Without a readable map the method returns without pressing anything.
        ScreenMap m = readMap();
        if (m == null) return;
        // Order matters: "search" is tried before "send", and the first clickable match is
        // pressed, then the loop stops.
        for (String b : new String[]{"search", "send", "go", "done", "enter", "ok"}) {
            ScreenMap.Element el = m.find(b);
            if (el != null && el.clickable) {
                pillsLetTouchesThrough(centre(el.bounds));
                try {
                    a.press(el.node, el.bounds, false);
                } finally {
                    pillsTouchableAgain();
                }
                return;
            }
        }
    }

    /**
     * Scrolls the whole screen or one list. The pill is opened along the strip the gesture
     * crosses, joined with the list's bounds.
     */
    private Brain.Result screenScroll(JSONObject a) {
        Brain.Result notUp = needScreen(); if (notUp != null) return notUp;
        Brain.Result gone = guardBank();
        if (gone != null) return gone;
        host.stepAside();
        host.noteActed();
        ScreenMap.Element el = a.has("element") ? elementFor(a) : null;
        WeluxScreenAccess access = hands();
        if (access == null) return screenGone();
        // The strip comes from scrollArea, built for the same direction that is then scrolled.
        pillsLetTouchesThrough(scrollArea(el, a.optString("direction", "down")));
        boolean ok;
        try {
            // A null node scrolls the screen as a whole; otherwise the chosen list.
            ok = access.scrollWay(el == null ? null : el.node, a.optString("direction", "down"));
        } finally {
            pillsTouchableAgain();
        }
        sleep(500);
        // A false from scrollWay is reported as the probable end of the list.
        if (!ok) return Brain.Result.fail("It would not scroll that way - probably the end of the list.");
        return Brain.Result.ok("Scrolled " + a.optString("direction", "down") + ".");
    }

    /**
     * Draws a straight swipe from (x1,y1) to (x2,y2). The pill is opened over the rectangle that
     * bounds both points.
     */
    private Brain.Result screenSwipe(JSONObject a) {
        Brain.Result notUp = needScreen(); if (notUp != null) return notUp;
        Brain.Result gone = guardBank();
        if (gone != null) return gone;
        host.stepAside();
        host.noteActed();
        WeluxScreenAccess svc = hands();
        if (svc == null) return screenGone();
        // Min and max give a proper Rect for any direction: (100,900) to (100,300) gives left 100,
        // top 300, right 100, bottom 900.
        pillsLetTouchesThrough(new Rect(
                (int) Math.min(a.optDouble("x1"), a.optDouble("x2")),
                (int) Math.min(a.optDouble("y1"), a.optDouble("y2")),
                (int) Math.max(a.optDouble("x1"), a.optDouble("x2")),
                (int) Math.max(a.optDouble("y1"), a.optDouble("y2"))));
        boolean ok;
        try {
            ok = svc.swipe((float) a.optDouble("x1"), (float) a.optDouble("y1"),
                (float) a.optDouble("x2"), (float) a.optDouble("y2"), a.optInt("ms", 300));
        } finally {
            pillsTouchableAgain();
        }
        // Waits the swipe's own length plus 300 ms, so the default is 600 ms.
        sleep(a.optInt("ms", 300) + 300);
        if (!ok) return Brain.Result.fail("The swipe could not be made.");
        return Brain.Result.ok("Swiped.");
    }

    /**
     * System keys have no guardBank check, so back or home still work while a protected app is in
     * front.
     */
    private Brain.Result phoneKey(String key) {
        // The key needs live access; the press snapshot is no use here.
        Brain.Result notUp = needScreen(); if (notUp != null) return notUp;
        host.stepAside();
        host.noteActed();   // back, home or recents leave the app for somewhere else
        WeluxScreenAccess a = hands();
        if (a == null) return screenGone();
        boolean ok = a.key(key);
        sleep(500);
        if (!ok) return Brain.Result.fail("The " + key + " key could not be pressed.");
        return Brain.Result.ok("Pressed " + key + ".");
    }

    /**
     * Waits a fixed time, or polls for words on the screen until a deadline.
     */
    private Brain.Result waitFor(JSONObject a) {
        String words = a.optString("for_text");
        // Clamped into 0.2 to 20 s. seconds = 50 gives 20, and for_text with no seconds gives 10.
        double secs = Math.max(0.2, Math.min(20.0,
                a.optDouble("seconds", words.isEmpty() ? 1.5 : 10.0)));
        long deadline = System.currentTimeMillis() + (long) (secs * 1000);
        // With no words, or with words but no live access, it simply sleeps the full time and
        // reports success.
        if (words.isEmpty() || !WeluxScreenAccess.ready()) {
            sleep((long) (secs * 1000));
            return Brain.Result.ok("Waited " + secs + " s.");
        }
        // Reads the screen every 500 ms; each read also refreshes lastMap.
        while (System.currentTimeMillis() < deadline) {
            ScreenMap m = readMap();
            if (m != null && m.find(words) != null)
                return Brain.Result.ok("\u201c" + words + "\u201d is on screen now.");
            sleep(500);
        }
        return Brain.Result.fail("\u201c" + words + "\u201d did not appear within " + secs + " s.");
    }

    // =========================================================== apps and links =

    /** Everything a launcher would put in front of them. */
    static final class AppInfo {
        /**
         * label falls back to the package name when the launcher label is null.
         */
        final String label, pkg, activity;
        AppInfo(String label, String pkg, String activity) {
            this.label = label;
            this.pkg = pkg;
            this.activity = activity;
        }
    }

    /**
     * One entry per launcher activity, so an app with two launcher activities appears twice.
     */
    List<AppInfo> installed() {
        PackageManager pm = ctx().getPackageManager();
        // Only activities in the launcher category are listed, so apps with no launcher icon
        // cannot be matched or opened by name.
        List<ResolveInfo> found = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        List<AppInfo> out = new ArrayList<>();
        for (ResolveInfo ri : found) {
            CharSequence label = ri.loadLabel(pm);
            out.add(new AppInfo(label == null ? ri.activityInfo.packageName : label.toString(),
                    ri.activityInfo.packageName, ri.activityInfo.name));
        }
        return out;
    }

    /** How well a name matches an app: exact beats prefix beats contains beats package. */
    static int score(String asked, String label, String pkg) {
        // Lower-cased and stripped to a-z, 0-9 and spaces, so "Maps!" becomes "maps". Names in
        // other scripts are reduced to nothing and score 0.
        String a = asked == null ? "" : asked.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", "").trim();
        String l = label == null ? "" : label.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", "").trim();
        String p = pkg == null ? "" : pkg.toLowerCase(Locale.ROOT);
        // An ask that is empty after cleaning matches nothing.
        if (a.isEmpty()) return 0;
        if (l.equals(a)) return 100;
        if (l.replace(" ", "").equals(a.replace(" ", ""))) return 95;
        if (l.startsWith(a)) return 80;
        if (l.contains(a)) return 70;
        // Matches the ask containing the whole label: ask "city maps" and label "maps" score 60.
        // Labels under three letters are skipped here, so short names do not match everything.
        if (a.contains(l) && l.length() >= 3) return 60;
        // Compared against the package with the ask's spaces removed, so "play store" is looked
        // for as "playstore".
        if (p.contains(a.replace(" ", ""))) return 50;
        // words of the ask (3 letters or more) found in the name
        int words = 0, hit = 0;
        // Word fallback. Ask "music player pro" with label "player music" finds two of three long
        // words and scores 30 + 2·5 = 40.
        for (String w : a.split(" ")) {
            if (w.length() < 3) continue;
            words++;
            if (l.contains(w)) hit++;
        }
        // Any single hit scores at least 35, above openApp's bar of 30.
        if (words > 0 && hit > 0) return 30 + hit * 5;
        return 0;
    }

    /**
     * Opens the installed app whose launcher label best matches the name, or lists some installed
     * apps when nothing scores at least 30.
     */
    private Brain.Result openApp(String asked) {
        List<AppInfo> apps = installed();
        AppInfo best = null;
        int bestScore = 0;
        for (AppInfo ai : apps) {
            int s = score(asked, ai.label, ai.pkg);
            // Strictly greater, so on a tie the first app in the list wins.
            if (s > bestScore) { bestScore = s; best = ai; }
        }
        // The bar of 30 means only word-level matches or better open an app.
        if (best == null || bestScore < 30) {
            StringBuilder list = new StringBuilder();
            for (AppInfo ai : apps) {
                // The length check runs before each append, so the list ends just past 600
                // characters.
                if (list.length() > 600) break;
                list.append(ai.label).append(", ");
            }
            return Brain.Result.fail("No app called \u201c" + asked
                    + "\u201d is installed. Some that are: " + list + "... "
                    + "(open_link with a market:// link opens the Play Store)");
        }
        // For a protected app, WeluxServiceSwitch.leaveFor runs before launching. The Host is
        // neither stepped aside nor told of an act on this path.
        if (BankGuard.covers(best.pkg)) {
            // A protected app: the screen access steps away before it opens.
            boolean left = WeluxServiceSwitch.leaveFor(ctx(), best.pkg);
            // The launch result is not checked here; the reply comes from
            // WeluxServiceSwitch.openedWords.
            startOrFail(ctx().getPackageManager().getLaunchIntentForPackage(best.pkg));
            return Brain.Result.ok(
                    WeluxServiceSwitch.openedWords(best.label, left,
                            WeluxServiceSwitch.permitted(ctx())));
        }
        // An explicit component, so exactly the launcher activity that scored best opens.
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(best.pkg, best.activity);
        host.stepAside();
        host.noteActed();
        if (!startOrFail(launch))
            return Brain.Result.fail("Android would not open " + best.label + ".");
        // Called only after a successful start.
        WeluxServiceSwitch.seenElsewhere();
        // 900 ms for the app to come up before the model is told to read it.
        sleep(900);
        return Brain.Result.ok("Opened " + best.label + " (" + best.pkg + ")."
                + " Use screen_read to see it.").summary("Opened " + best.label);
    }

    /**
     * An empty query lists every launcher entry, with no length cap. Otherwise only entries
     * scoring at least 30 are listed.
     */
    private Brain.Result listApps(String query) {
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (AppInfo ai : installed()) {
            if (!query.isEmpty() && score(query, ai.label, ai.pkg) < 30) continue;
            out.append(ai.label).append(" (").append(ai.pkg).append(")\n");
            n++;
        }
        return Brain.Result.ok(n == 0 ? "No apps match." : out.toString())
                .summary(n + " apps");
    }

    /**
     * Opens a link. One without a scheme is taken as an https:// address; an intent:
     * link is opened only as a browsable intent, with no component or selector.
     */
    private Brain.Result openLink(String link) {
        // A null or blank link fails before any intent is built.
        String url = link == null ? "" : link.trim();
        if (url.isEmpty()) return Brain.Result.fail("No link given.");
        if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            url = "https://" + url;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // An intent: URI is rebuilt with the browsable category and with no component or selector.
        // Only activities that accept browsable intents can then receive it.
        if (url.startsWith("intent:")) {
            try {
                i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
            } catch (Exception e) {
                return Brain.Result.fail("That intent link could not be read.");
            }
        }
        // A link that opens inside a protected app is treated like opening that app.
        String landsIn = null;
        boolean covered = false;
        boolean left = false;
        try {
            // Finds which package would open the link, to decide whether it lands in a protected
            // app. Any error leaves it treated as not protected.
            ResolveInfo ri = ctx().getPackageManager().resolveActivity(i,
                    PackageManager.MATCH_DEFAULT_ONLY);
            landsIn = ri == null || ri.activityInfo == null ? null : ri.activityInfo.packageName;
            covered = landsIn != null && BankGuard.covers(landsIn);
            if (covered) left = WeluxServiceSwitch.leaveFor(ctx(), landsIn);
        } catch (Exception ignored) {}
        // The Host steps aside only for ordinary links. For a covered one,
        // WeluxServiceSwitch.leaveFor has already acted.
        if (!covered) host.stepAside();
        host.noteActed();
        if (!startOrFail(i)) return Brain.Result.fail("Nothing on this phone opens " + url);
        sleep(700);
        if (covered) {
            return Brain.Result.ok(WeluxServiceSwitch.openedWords(url, left,
                    WeluxServiceSwitch.permitted(ctx())));
        }
        return Brain.Result.ok("Opened " + url);
    }

    // ============================================================ their own apps =

    private Brain.Result setAlarm(JSONObject a) {
        // EXTRA_SKIP_UI asks the clock app to set the alarm without showing its screen. Missing
        // hour or minute become 0.
        Intent i = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, a.optInt("hour"))
                .putExtra(AlarmClock.EXTRA_MINUTES, a.optInt("minute"))
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        if (!a.optString("label").isEmpty())
            i.putExtra(AlarmClock.EXTRA_MESSAGE, a.optString("label"));
        // Days that match no name are dropped. If none match, no EXTRA_DAYS is sent and the alarm
        // does not repeat.
        JSONArray days = a.optJSONArray("days");
        if (days != null && days.length() > 0) {
            ArrayList<Integer> ds = new ArrayList<>();
            // Index + 1 gives Calendar's day numbers: "wed" is at index 3, so 4,
            // Calendar.WEDNESDAY. Because startsWith is used, "wednesday" matches too.
            String[] dn = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
            for (int k = 0; k < days.length(); k++) {
                String d = days.optString(k).toLowerCase(Locale.ROOT);
                for (int j = 0; j < 7; j++)
                    if (d.startsWith(dn[j])) ds.add(j + 1); // Calendar.DAY_OF_WEEK constants
            }
            // Repeated days are kept as given. The list goes in as an ArrayList<Integer>, the type
            // EXTRA_DAYS expects.
            if (!ds.isEmpty()) i.putExtra(AlarmClock.EXTRA_DAYS, ds);
        }
        if (!startOrFail(i)) return Brain.Result.fail("There is no clock app that takes alarms.");
        return Brain.Result.ok(String.format(Locale.UK, "Alarm set for %02d:%02d.",
                a.optInt("hour"), a.optInt("minute")));
    }

    private Brain.Result setTimer(JSONObject a) {
        // A missing or zero length becomes 1 s, and 90000 becomes 86399.
        int secs = Math.max(1, Math.min(86399, a.optInt("seconds")));
        Intent i = new Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, secs)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        if (!a.optString("label").isEmpty())
            i.putExtra(AlarmClock.EXTRA_MESSAGE, a.optString("label"));
        if (!startOrFail(i)) return Brain.Result.fail("There is no clock app that takes timers.");
        return Brain.Result.ok("Timer started: " + duration(secs) + ".");
    }

    private Brain.Result remind(JSONObject a) {
        String text = a.optString("text");
        long when = System.currentTimeMillis();
        // Fractions are allowed: 1.5 minutes adds 90000 ms.
        if (a.has("in_minutes")) {
            when += (long) (a.optDouble("in_minutes") * 60000);
        } else if (!a.optString("at").isEmpty()) {
            // A bare time is allowed here. "07:30" after 07:30 today means 07:30 tomorrow.
            Long t = parseLocal(a.optString("at"), true);
            if (t == null) return Brain.Result.fail("Give the time as HH:MM or YYYY-MM-DD HH:MM.");
            when = t;
        }
        LuxReminders.schedule(ctx(), text, when);
        // A time less than a minute away is shown as "now"; anything later is formatted in UK
        // style as day, date and time.
        return Brain.Result.ok("Reminder set for " + (when - System.currentTimeMillis() < 60000
                ? "now" : new SimpleDateFormat("EEE d MMM 'at' HH:mm", Locale.UK).format(new Date(when)))
                + ": " + text);
    }

    private Brain.Result calendarAdd(JSONObject a) {
        // A date-only start, ten characters or fewer, forces an all-day event.
        boolean allDay = a.optBoolean("all_day")
                || a.optString("start").trim().length() <= 10;
        Long start = parseLocal(a.optString("start"), false);
        if (start == null) return Brain.Result.fail("Give the start as YYYY-MM-DD HH:MM.");
        // An end that fails to parse is treated as missing and gets the default below.
        Long end = a.optString("end").isEmpty() ? null : parseLocal(a.optString("end"), false);
        // The default end is one day after the start for all-day events, otherwise one hour.
        if (end == null) end = start + (allDay ? 86400000L : 3600000L);
        Intent i = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, a.optString("title"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
        if (!a.optString("location").isEmpty())
            i.putExtra(CalendarContract.Events.EVENT_LOCATION, a.optString("location"));
        if (!a.optString("notes").isEmpty())
            i.putExtra(CalendarContract.Events.DESCRIPTION, a.optString("notes"));
        // ACTION_INSERT opens the calendar app's own edit screen; nothing is written to the
        // calendar here.
        host.stepAside();
        host.noteActed();   // opens the calendar app, not ours
        // The filled-in screen opens; saving is one tap of theirs.
        if (!startOrFail(i))
            return Brain.Result.fail("There is no calendar app.");
        return Brain.Result.ok("The calendar is open with the event filled in. They need to "
                + "tap Save (or ask them, then press Save with screen_tap).");
    }

    private Brain.Result calendarRead(JSONObject a) {
        // host.permission decides whether to ask. A refusal ends the call without touching the
        // provider.
        if (!host.permission(Manifest.permission.READ_CALENDAR))
            return Brain.Result.fail("They did not allow WELUX Bot to read the calendar.");
        Calendar from = Calendar.getInstance();
        Long start = a.optString("from").isEmpty() ? null : parseLocal(a.optString("from"), false);
        if (start != null) from.setTimeInMillis(start);
        // Moves to midnight of the requested day, or of today when from is missing or does not
        // parse.
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        long t0 = from.getTimeInMillis();
        // days is clamped into 1 to 31. days = 7 covers from midnight on the first day to midnight
        // seven days later.
        long t1 = t0 + Math.max(1, Math.min(31, a.optInt("days", 1))) * 86400000L;

        // The Instances URI takes the window's begin and end millis as path parts, so repeating
        // events are expanded within it.
        Uri.Builder ub = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(ub, t0);
        ContentUris.appendId(ub, t1);
        StringBuilder out = new StringBuilder();
        SimpleDateFormat df = new SimpleDateFormat("EEE d MMM HH:mm", Locale.UK);
        int n = 0;
        try (Cursor c = ctx().getContentResolver().query(ub.build(),
                new String[]{CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END,
                        CalendarContract.Instances.ALL_DAY,
                        CalendarContract.Instances.EVENT_LOCATION},
                null, null, CalendarContract.Instances.BEGIN + " ASC")) {
            // At most 60 rows, sorted by start time. All-day rows print "All day" with no date.
            while (c != null && c.moveToNext() && n < 60) {
                boolean all = c.getInt(3) == 1;
                out.append(all ? "All day" : df.format(new Date(c.getLong(1))))
                        .append(" \u2014 ").append(c.getString(0));
                String where = c.getString(4);
                if (where != null && !where.isEmpty()) out.append(" @ ").append(where);
                out.append('\n');
                n++;
            }
        }
        return Brain.Result.ok(out.length() == 0 ? "Nothing in the calendar for that time."
                : out.toString());
    }

    private Brain.Result contactsFind(String name) {
        if (!host.permission(Manifest.permission.READ_CONTACTS))
            return Brain.Result.fail("They did not allow WELUX Bot to read contacts. "
                    + "You can open the contacts app instead.");
        StringBuilder out = new StringBuilder();
        // The name is wrapped in % for a substring LIKE, bound as a selection argument rather than
        // joined into the SQL.
        String like = "%" + name.trim() + "%";
        try (Cursor c = ctx().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
                new String[]{like}, null)) {
            int n = 0;
            while (c != null && c.moveToNext() && n < 20) {
                // Gives the label for the phone type, with "" for a custom type that has no label.
                CharSequence type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        ctx().getResources(), c.getInt(2), "");
                out.append(c.getString(0)).append(": ").append(c.getString(1))
                        .append(" (").append(type).append(")\n");
                n++;
            }
        }
        // The email query runs after the phone query, so emails follow the numbers in the output.
        try (Cursor c = ctx().getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?",
                new String[]{like}, null)) {
            int n = 0;
            while (c != null && c.moveToNext() && n < 10) {
                out.append(c.getString(0)).append(": ").append(c.getString(1))
                        .append(" (email)\n");
                n++;
            }
        }
        if (out.length() == 0) return Brain.Result.ok("No contact matches \u201c" + name + "\u201d.");
        return Brain.Result.ok(out.toString());
    }

    private Brain.Result call(String number) {
        host.stepAside();
        host.noteActed();   // the dialler is not our app
        // Uri.encode percent-encodes the number, including a leading + and spaces, inside the tel:
        // URI.
        if (!startOrFail(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + Uri.encode(number.trim())))))
            return Brain.Result.fail("There is no dialler on this phone.");
        return Brain.Result.ok("The dialler is open with " + number + ". They press call.");
    }

    private Brain.Result message(JSONObject a) {
        String text = a.optString("text"), to = a.optString("to").trim();
        Intent send;
        // Any value not handled below, including a missing app, builds an SMS.
        switch (a.optString("app", "sms")) {
            case "whatsapp":
                // Only digits are kept for the chat link, so "+12 34-56" becomes "123456".
                String num = to.replaceAll("[^0-9]", "");
                send = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/" + num + "?text=" + Uri.encode(text)));
                break;
            case "email":
                send = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + Uri.encode(to)))
                        .putExtra(Intent.EXTRA_SUBJECT, a.optString("subject"))
                        .putExtra(Intent.EXTRA_TEXT, text);
                break;
            case "any":
                send = Intent.createChooser(
                        new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, text), "Send with");
                break;
            default: // sms
                // The text goes in the "sms_body" extra that SMS apps read from an smsto: intent.
                send = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(to)))
                        .putExtra("sms_body", text);
                break;
        }
        host.stepAside();
        host.noteActed();
        if (!startOrFail(send))
            return Brain.Result.fail("No app on this phone sends that kind of message.");
        return Brain.Result.ok("The message is open and ready, not sent. They press send - or, "
                + "if they have told you to send it, screen_read and tap Send.");
    }

    private Brain.Result navigate(JSONObject a) {
        String dest = a.optString("destination"), mode = a.optString("mode", "driving");
        String m;
        // One-letter travel codes for the navigation URI: w walking, r transit, b cycling, d
        // driving.
        switch (mode) {
            case "walking": m = "w"; break;
            case "transit": m = "r"; break;
            case "cycling": m = "b"; break;
            default: m = "d";
        }
        host.stepAside();
        host.noteActed();
        // Turn-by-turn directions first, then just the map.
        if (startOrFail(new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + Uri.encode(dest) + "&mode=" + m))))
            return Brain.Result.ok("Directions to " + dest + " started.");
        // Fallback when nothing handles the navigation URI: geo:0,0?q= opens a map search for the
        // destination.
        if (startOrFail(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(dest)))))
            return Brain.Result.ok("The map is open on " + dest + ".");
        return Brain.Result.fail("There is no maps app on this phone.");
    }

    private Brain.Result flashlight(boolean on) throws Exception {
        CameraManager cm = (CameraManager) ctx().getSystemService(Context.CAMERA_SERVICE);
        // Only the first camera that reports a flash is used. CameraManager errors are thrown on
        // to run, which turns them into failures.
        for (String id : cm.getCameraIdList()) {
            Boolean flash = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (Boolean.TRUE.equals(flash)) {
                cm.setTorchMode(id, on);
                return Brain.Result.ok("Torch " + (on ? "on." : "off."));
            }
        }
        return Brain.Result.fail("This phone has no torch.");
    }

    private Brain.Result volume(JSONObject a) {
        AudioManager am = (AudioManager) ctx().getSystemService(Context.AUDIO_SERVICE);
        String s = a.optString("stream", "media");
        int stream;
        switch (s) {
            case "ring": stream = AudioManager.STREAM_RING; break;
            case "alarm": stream = AudioManager.STREAM_ALARM; break;
            case "notification": stream = AudioManager.STREAM_NOTIFICATION; break;
            default: stream = AudioManager.STREAM_MUSIC;
        }
        // The stream's maximum step count differs from stream to stream and from device to device,
        // so percentages are mapped onto it.
        int max = am.getStreamMaxVolume(stream);
        String change = a.optString("change");
        // The level is clamped into 0 to 100 and scaled: 40 with a maximum of 15 gives round(6.0)
        // = 6 steps, which is reported back as 40%.
        if (a.has("level")) {
            am.setStreamVolume(stream, Math.round(Math.max(0, Math.min(100, a.optInt("level"))) * max / 100f),
                    AudioManager.FLAG_SHOW_UI);
        } else if (!change.isEmpty()) {
            switch (change) {
                case "up": am.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); break;
                case "down": am.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); break;
                case "mute": am.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI); break;
                // "unmute" and any other value go here, since the enum offers only four steps.
                default: am.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI);
            }
        }
        // Read back after the change and shown as a percentage of the maximum. Math.max guards a
        // maximum of 0.
        int now = am.getStreamVolume(stream);
        return Brain.Result.ok(a.optString("stream", "media") + " volume is now "
                + Math.round(now * 100f / Math.max(1, max)) + "%.");
    }

    private Brain.Result media(String action) {
        int key;
        // "toggle" and any unknown action become PLAY_PAUSE.
        switch (action) {
            case "play": key = KeyEvent.KEYCODE_MEDIA_PLAY; break;
            case "pause": key = KeyEvent.KEYCODE_MEDIA_PAUSE; break;
            case "next": key = KeyEvent.KEYCODE_MEDIA_NEXT; break;
            case "previous": key = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
            case "stop": key = KeyEvent.KEYCODE_MEDIA_STOP; break;
            default: key = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        }
        AudioManager am = (AudioManager) ctx().getSystemService(Context.AUDIO_SERVICE);
        // A down and an up event together make one whole key press for the active media session.
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        // The 300 ms pause gives the player time to react before isMusicActive is checked.
        sleep(300);
        return Brain.Result.ok("Sent " + action + " to the media player"
                + (am.isMusicActive() ? " - something is playing now." : "."));
    }

    private Brain.Result deviceInfo() {
        StringBuilder s = new StringBuilder();
        Context c = ctx();
        // With a null receiver, registerReceiver only returns the last sticky battery broadcast
        // and registers nothing.
        Intent batt = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batt != null) {
            int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int plug = batt.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Level is scaled by EXTRA_SCALE, e.g. 45 of 50 is 90%. Any nonzero plugged value
            // counts as charging.
            s.append("Battery: ").append(Math.round(level * 100f / Math.max(1, scale)))
                    .append('%').append(plug != 0 ? ", charging" : ", not charging").append('\n');
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // Checked in order Wi-Fi, mobile, ethernet. Any other transport reads "connected", and
            // no capabilities reads "offline".
            String net = nc == null ? "offline"
                    : nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
                    : nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobile data"
                    : nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "connected";
            s.append("Network: ").append(net).append('\n');
        } catch (Exception ignored) { }
        try {
            StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
            // Whole GiB by integer division, so 63.9 GiB prints as 63.
            s.append("Storage: ").append(sf.getAvailableBytes() / (1 << 30)).append(" GB free of ")
                    .append(sf.getTotalBytes() / (1 << 30)).append(" GB\n");
        } catch (Exception ignored) { }
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Shifting by 20 turns bytes into whole MiB.
            s.append("Memory: ").append(mi.availMem >> 20).append(" MB free of ")
                    .append(mi.totalMem >> 20).append(" MB\n");
        } catch (Exception ignored) { }
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            int ringer = am.getRingerMode();
            s.append("Ringer: ").append(ringer == AudioManager.RINGER_MODE_SILENT ? "silent"
                    : ringer == AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "normal")
                    .append(", media volume ").append(Math.round(am.getStreamVolume(AudioManager.STREAM_MUSIC)
                            * 100f / Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)))).append("%\n");
            NotificationManager nm = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Any interruption filter other than ALL is reported as do not disturb on.
            s.append("Do not disturb: ").append(nm.getCurrentInterruptionFilter()
                    == NotificationManager.INTERRUPTION_FILTER_ALL ? "off" : "on").append('\n');
        } catch (Exception ignored) { }
        s.append("Phone: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append('\n');
        s.append("Now: ").append(new SimpleDateFormat("EEEE d MMMM yyyy, HH:mm", Locale.UK)
                .format(new Date())).append(" (").append(TimeZone.getDefault().getID()).append(")\n");
        // The screen access line comes from WeluxServiceSwitch.statusWords; notification access is
        // reported from WeluxNotifications.allowed.
        int screenShown = WeluxServiceSwitch.shown(ctx());
        s.append("Screen access: ").append(WeluxServiceSwitch.statusWords(screenShown,
                !WeluxServiceSwitch.skillOff(), WeluxServiceSwitch.comesByItself(ctx())))
                .append(", notification access: ")
                .append(!WeluxNotifications.allowed(ctx()) ? "off" : "on").append('\n');
        return Brain.Result.ok(s.toString());
    }

    private Brain.Result location() {
        // Coarse location is enough. A refusal ends the call before LocationManager is touched.
        if (!host.permission(Manifest.permission.ACCESS_COARSE_LOCATION))
            return Brain.Result.fail("They did not allow WELUX Bot to know the phone's location.");
        LocationManager lm = (LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are asked. A SecurityException from one of them skips that
        // provider only.
        for (String p : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(p);
                // Keep the newest fix of all the providers.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException ignored) { }
        }
        // Nothing known yet: ask for a fresh fix.
        if (best == null) best = freshLocation(lm);
        if (best == null) {
            return Brain.Result.fail("The phone does not know where it is right now (location may be off).");
        }
        String where = "";
        try {
            // Reverse geocoding in the UK locale, first result only. It may need the network, and
            // any failure just leaves the place name empty.
            List<Address> a = new Geocoder(ctx(), Locale.UK)
                    .getFromLocation(best.getLatitude(), best.getLongitude(), 1);
            if (a != null && !a.isEmpty()) {
                // Each part is added only when present, so a result with no admin area reads
                // "Town, Country".
                Address ad = a.get(0);
                where = (ad.getLocality() == null ? "" : ad.getLocality() + ", ")
                        + (ad.getAdminArea() == null ? "" : ad.getAdminArea() + ", ")
                        + (ad.getCountryName() == null ? "" : ad.getCountryName());
            }
        } catch (Exception ignored) { }
        // Age in whole minutes: a fix 150 s old shows as 2 min.
        long ageMin = (System.currentTimeMillis() - best.getTime()) / 60000;
        // Four decimals in the text, three in the forecast query, with timezone=auto so the reply
        // uses local time.
        return Brain.Result.ok(String.format(Locale.UK,
                "Latitude %.4f, longitude %.4f (accurate to about %d m, %d min old)%s",
                best.getLatitude(), best.getLongitude(), (int) best.getAccuracy(), ageMin,
                where.isEmpty() ? "" : ". Near: " + where)
                + ". For weather, web_read "
                + String.format(Locale.UK,
                "https://api.open-meteo.com/v1/forecast?latitude=%.3f&longitude=%.3f&current=temperature_2m,weather_code,wind_speed_10m&daily=temperature_2m_max,temperature_2m_min,precipitation_probability_max&timezone=auto",
                best.getLatitude(), best.getLongitude()));
    }

    /**
     * Asks the network provider for a single fresh fix and waits up to 8 seconds
     * for it. Returns null when none comes.
     */
    private Location freshLocation(LocationManager lm) {
        // Wait state shared between the main-thread listener and this thread. The latch opens on
        // the first fix or on a failed request.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Location> got = new AtomicReference<>();
        final LocationListener l = new LocationListener() {
            @Override public void onLocationChanged(Location loc) { got.set(loc); done.countDown(); }
            @Override public void onStatusChanged(String p, int s, Bundle e) { }
            @Override public void onProviderEnabled(String p) { }
            @Override public void onProviderDisabled(String p) { }
        };
        // The request is posted to the main thread and delivers on the main looper, while this
        // thread waits on the latch.
        main.post(() -> {
            try {
                lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, l, Looper.getMainLooper());
            } catch (Exception e) { done.countDown(); }
        });
        // Waits at most 8 s. An interrupt ends the wait early and returns whatever fix has
        // arrived.
        try { done.await(8, TimeUnit.SECONDS); }
        catch (InterruptedException e) { /* take what there is */ }
        // The listener is removed whether or not a fix came, so no later updates stay registered.
        main.post(() -> { try { lm.removeUpdates(l); } catch (Exception ignored) { } });
        return got.get();
    }

    private Brain.Result openSettings(String page, boolean panel) {
        // Panels need Android 10. Pages without a panel, and panels that fail to start, go on to
        // the full settings screens below.
        if (panel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String panelAction = null;
            switch (page) {
                // wifi and internet share the connectivity panel.
                case "wifi": case "internet": panelAction = Settings.Panel.ACTION_INTERNET_CONNECTIVITY; break;
                case "nfc": panelAction = Settings.Panel.ACTION_NFC; break;
                case "sound": panelAction = Settings.Panel.ACTION_VOLUME; break;
            }
            if (panelAction != null) {
                host.stepAside();
                host.noteActed();
                if (startOrFail(new Intent(panelAction)))
                    return Brain.Result.ok("The " + page + " panel is open.");
            }
        }
        Intent i;
        switch (page) {
            case "wifi":
            case "bluetooth":
                i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                if ("bluetooth".equals(page)) i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            case "internet":
            case "mobile_data":
                // internet and mobile_data both open the data roaming settings screen.
                i = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS); break;
            case "airplane":
                i = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS); break;
            case "display":
                i = new Intent(Settings.ACTION_DISPLAY_SETTINGS); break;
            case "sound":
                i = new Intent(Settings.ACTION_SOUND_SETTINGS); break;
            case "battery":
                i = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY); break;
            case "location":
                i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); break;
            case "notifications":
                i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx().getPackageName())
                        : new Intent(Settings.ACTION_SETTINGS);
                break;
            case "apps":
                i = new Intent(Settings.ACTION_APPLICATION_SETTINGS); break;
            case "storage":
                i = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS); break;
            case "security":
                i = new Intent(Settings.ACTION_SECURITY_SETTINGS); break;
            case "accessibility":
                // WeluxServiceSwitch.waitUntilListed is called before the accessibility settings
                // open; the text it adds is appended to the reply below.
                WeluxServiceSwitch.waitUntilListed(ctx());
                i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS); break;
            case "date":
                i = new Intent(Settings.ACTION_DATE_SETTINGS); break;
            case "language":
                i = new Intent(Settings.ACTION_LOCALE_SETTINGS); break;
            case "about":
                i = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS); break;
            case "nfc":
                i = new Intent(Settings.ACTION_NFC_SETTINGS); break;
            case "hotspot":
                // hotspot opens the wireless settings screen.
                i = new Intent(Settings.ACTION_WIRELESS_SETTINGS); break;
            case "dnd":
                i = new Intent(Settings.ACTION_ZEN_MODE_PRIORITY_SETTINGS); break;
            case "welux_app":
                i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + ctx().getPackageName())); break;
            case "assistant":
                i = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS); break;
            default:
                i = new Intent(Settings.ACTION_SETTINGS);
        }
        host.stepAside();
        host.noteActed();   // the settings app comes to the front
        // Only the accessibility page adds WeluxServiceSwitch.settingsWords to the reply.
        String warn = "accessibility".equals(page)
                ? WeluxServiceSwitch.settingsWords(!WeluxServiceSwitch.skillOff()) : "";
        if (startOrFail(i)) return Brain.Result.ok("The " + page.replace('_', ' ')
                + " settings are open." + warn);
        // Fallback to the main settings screen when this phone has no activity for the chosen
        // page.
        if (startOrFail(new Intent(Settings.ACTION_SETTINGS)))
            return Brain.Result.ok("Settings are open (that page is not on this phone).");
        return Brain.Result.fail("Settings would not open.");
    }

    private Brain.Result clipboard(JSONObject a) {
        // Clipboard calls go through onMain, so both the read and the write run on the main
        // thread.
        ClipboardManager cm = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        if ("write".equals(a.optString("action"))) {
            String text = a.optString("text");
            // The write is not checked; "Copied." is returned once onMain returns.
            onMain(() -> { cm.setPrimaryClip(ClipData.newPlainText("WELUX Bot", text)); return null; });
            return Brain.Result.ok("Copied.");
        }
        // A timeout or an exception in onMain gives null, which is reported like an empty
        // clipboard.
        String clip = onMain(() -> {
            ClipData cd = cm.getPrimaryClip();
            if (cd == null || cd.getItemCount() == 0) return "";
            CharSequence t = cd.getItemAt(0).coerceToText(ctx());
            return t == null ? "" : t.toString();
        });
        return Brain.Result.ok(clip == null || clip.isEmpty()
                ? "The clipboard is empty (or Android hid it from WELUX Bot)."
                : "Clipboard: " + clip);
    }

    private Brain.Result share(String text) {
        host.stepAside();
        host.noteActed();   // the share sheet covers the screen
        // Always wrapped in a chooser, so the user picks the app.
        if (startOrFail(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text), "Share")))
            return Brain.Result.ok("The share sheet is open.");
        return Brain.Result.fail("Nothing to share with.");
    }

    private Brain.Result notifications(String appFilter) {
        // readyOrWake may nudge the listener. If it is still not ready, the message explains
        // whether access is off or not yet connected.
        if (!WeluxNotifications.readyOrWake(ctx()))
            return Brain.Result.fail(notificationsMissing(true));
        StringBuilder s = new StringBuilder();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.UK);
        for (WeluxNotifications.Note n : WeluxNotifications.notes()) {
            // Each line shows the time, the note and its key, so notification_reply can quote the
            // key.
            String line = df.format(new Date(n.when)) + " " + n.line() + "  [key: " + n.key + "]";
            // The filter is a case-insensitive substring of the whole line, so it also matches the
            // text and the key, not only the app.
            if (!appFilter.isEmpty() && !line.toLowerCase(Locale.ROOT)
                    .contains(appFilter.toLowerCase(Locale.ROOT))) continue;
            s.append(line).append('\n');
            // Stops once past 8000 characters; the line that crosses that mark is kept.
            if (s.length() > 8000) break;
        }
        return Brain.Result.ok(s.length() == 0 ? "No notifications." : s.toString());
    }

    /** Why notification access is not there, and, for reading, how to switch it on. */
    private String notificationsMissing(boolean forRead) {
        // Access can be granted while the listener is not yet connected, so that case gets a retry
        // hint instead of setup steps.
        if (WeluxNotifications.allowed(ctx()))
            return "Notification access is switched on, but Android has not connected it to "
                    + "WELUX Bot yet. Try the same step again in a moment.";
        if (forRead)
            return "Notification access is off. "
                    + "They can switch it on for WELUX Bot in Settings > Notifications > "
                    + "Device & app notifications (or Notification access).";
        return "Notification access is off.";
    }

    private Brain.Result notificationReply(JSONObject a) {
        if (!WeluxNotifications.readyOrWake(ctx()))
            return Brain.Result.fail(notificationsMissing(false));
        // Marked as an act before sending, since a reply goes out to another app.
        host.noteActed();
        return WeluxNotifications.reply(a.optString("key"), a.optString("text"))
                ? Brain.Result.ok("Replied.")
                : Brain.Result.fail("That notification has no reply box (or has gone).");
    }

    // ============================================================ memory hands ==

    private Brain.Result memorySave(String fact) {
        // The current time is stored with the fact. Studio.remember returns the stored memory, or
        // null when it keeps nothing.
        Studio.Memory m = Studio.get(ctx()).remember(fact, System.currentTimeMillis());
        // The id is shown in the reply so the fact can later be forgotten by id.
        if (m == null) return Brain.Result.fail("Nothing to remember.");
        return Brain.Result.ok("Remembered (" + m.id + "): " + m.text)
                .summary("Remembered: " + BrainLink.clip(m.text, 80));
    }

    private Brain.Result memoryForget(String match) {
        // Returns how many memories Studio.forget removed; zero gets its own reply.
        int n = Studio.get(ctx()).forget(match);
        return Brain.Result.ok(n == 0 ? "No memory matched."
                : "Forgot " + n + (n == 1 ? " memory." : " memories."));
    }

    // ===================================================== skills: host calls ===

    private Brain.Result runCode(String code, JSONObject input, String tag) {
        // Blank code is refused before the sandbox starts.
        if (code == null || code.trim().isEmpty()) return Brain.Result.fail("No code given.");
        // The sandbox gets this object, the input (an empty object when missing), the tag and a
        // 60000 ms limit.
        JsSandbox.Outcome out = JsSandbox.run(ctx(), this, code,
                input == null ? new JSONObject() : input, tag, 60_000);
        StringBuilder s = new StringBuilder();
        // Console lines come first, then either the result or the error.
        if (!out.logs.isEmpty()) s.append("console:\n").append(out.logs).append('\n');
        if (out.ok) {
            s.append("result: ").append(out.result);
            return Brain.Result.ok(s.toString()).summary("Code ran");
        }
        s.append("error: ").append(out.error);
        // The summary keeps only the first line of the error, clipped to 80 characters.
        return Brain.Result.fail(s.toString())
                .summary("Code failed: " + BrainLink.clip(Brain.firstLine(out.error), 80));
    }

    private Brain.Result skillSave(JSONObject a) {
        String err = Studio.get(ctx()).saveSkill(a.optString("name"), a.optString("description"),
                a.optString("code"), System.currentTimeMillis());
        // An empty string from saveSkill means it was saved.
        if (!err.isEmpty()) return Brain.Result.fail(err);
        return Brain.Result.ok("Saved skill " + a.optString("name")
                + ". It is listed in your system prompt from now on; run it with skill_run."
        ).summary("New skill: " + a.optString("name"));
    }

    private Brain.Result skillRun(String name, JSONObject input) {
        Studio.Skill s = Studio.get(ctx()).skill(name);
        if (s == null) return Brain.Result.fail("There is no skill called " + name + ".");
        // The run is counted before the code runs, so failed runs count too.
        Studio.get(ctx()).countRun(s.name);
        return runCode(s.code, input, "skill_" + Studio.skillKey(s.name));
    }

    private Brain.Result skillDelete(String name) {
        return Studio.get(ctx()).deleteSkill(name)
                ? Brain.Result.ok("Deleted " + name + ".")
                : Brain.Result.fail("There is no skill called " + name + ".");
    }

    private Brain.Result appBuild(JSONObject a) {
        String html = a.optString("html");
        // The only check here is that the page holds a "<". Name and size limits are left to
        // saveApp.
        if (!html.toLowerCase(Locale.ROOT).contains("<")) {
            return Brain.Result.fail("html must be a whole page.");
        }
        Studio.App app = Studio.get(ctx()).saveApp(a.optString("name"), a.optString("emoji"),
                a.optString("description"), html, System.currentTimeMillis());
        // A null from saveApp gets the limits written into the message.
        if (app == null) return Brain.Result.fail("The app could not be saved "
                + "(a name up to 40 characters and a page under 300 KB).");
        // The app is shown in the chat only after it has been saved.
        host.showApp(app);
        return Brain.Result.ok("Built " + app.name + " and it is open in the chat. It is saved on "
                + "the phone; app_open opens it again. If something in it is wrong, app_build again "
                + "with the same name to replace it."
        ).summary(app.emoji + " " + app.name + " is ready");
    }

    private Brain.Result appOpen(String name) {
        // Studio.app looks the app up by name; a null means there is no such app.
        Studio.App app = Studio.get(ctx()).app(name);
        if (app == null) return Brain.Result.fail("There is no app called " + name + ".");
        host.showApp(app);
        return Brain.Result.ok("Opened " + app.name + " in the chat.");
    }

    private Brain.Result appDelete(String name) {
        return Studio.get(ctx()).deleteApp(name)
                ? Brain.Result.ok("Deleted " + name + ".")
                : Brain.Result.fail("There is no app called " + name + ".");
    }

    /** The short line shown for a home_control call: what is being done, and to what. */
    static String homeLabel(JSONObject a) {
        // Builds the label shown for a home_control call. what is trimmed and clipped to 40
        // characters.
        String what = BrainLink.clip(a.optString("what").trim(), 40);
        String room = a.optString("room").trim();
        // The room is added only when what does not already name it: "kitchen light" with room
        // "kitchen" stays as it is, and "lamp" with room "bedroom" becomes "lamp in bedroom".
        if (!room.isEmpty() && !what.toLowerCase(Locale.ROOT).contains(room.toLowerCase(Locale.ROOT)))
            what = what + " in " + room;
        if (what.isEmpty()) what = "something at home";
        String value = a.optString("value").trim();
        // optString returns "null" for a JSON null, so that text is treated as no value.
        if ("null".equals(value)) value = "";
        // Keeps digits and dots only: "40%" becomes "40", and "up" becomes "", which sends volume
        // to its wording without a number.
        String number = value.replaceAll("[^0-9.]", "");
        // Each action maps to a present-tense line. An unknown action reads "Changing …".
        switch (a.optString("action")) {
            case "activate": return "Starting " + what;
            case "colour":
                if (value.isEmpty()) return "Changing the colour of " + what;
                return "Making " + what + " " + value;
            case "previous": return "Going back on " + what;
            case "toggle": return "Switching " + what;
            case "unlock": return "Unlocking " + what;
            case "unmute": return "Unmuting " + what;
            case "volume":
                if (number.isEmpty()) return "Changing the volume on " + what;
                return "Volume " + number + "% on " + what;
            case "on": return "Turning on " + what;
            case "up": return "Turning " + what + " up";
            case "off": return "Turning off " + what;
            case "dock": return "Sending " + what + " home";
            case "down": return "Turning " + what + " down";
            case "lock": return "Locking " + what;
            case "mute": return "Muting " + what;
            case "next": return "Skipping on " + what;
            case "open": return "Opening " + what;
            case "play": return "Playing " + what;
            case "stop": return "Stopping " + what;
            case "close": return "Closing " + what;
            case "pause": return "Pausing " + what;
            case "speed": return "Changing the speed of " + what;
            case "start": return "Starting " + what;
            case "temperature":
                if (number.isEmpty()) return "Changing " + what;
                return "Setting " + what + " to " + number + "\u00b0";
            case "brightness":
                // For brightness, the words "up" and "down" are checked before the number, so they
                // get their own verbs.
                if ("up".equals(value)) return "Brightening " + what;
                if ("down".equals(value)) return "Dimming " + what;
                if (number.isEmpty()) return "Changing " + what;
                return "Setting " + what + " to " + number + "%";
            case "position": return "Moving " + what;
            default: return "Changing " + what;
        }
    }

    private Brain.Result homeRead() {
        // The welux_home skill must be on and the home app installed before any call is made.
        if (!AssistSkills.on("welux_home"))
            return Brain.Result.fail(AssistSkills.refused("welux_home"));
        if (!WeluxHome.installed(ctx()))
            return Brain.Result.fail(WeluxHome.missing(ctx()));
        // A read with a 20000 ms limit. When connected is false the text is still used, but the
        // summary says it is the last known state.
        JSONObject r = WeluxHome.call(ctx(), "read", null, null, 20_000);
        if (r.optBoolean("ok")) {
            return Brain.Result.ok(r.optString("text"))
                    .summary(r.optBoolean("connected", true)
                            ? "Read your home" : "Your home, as it was last seen");
        }
        return Brain.Result.fail(r.optString("said", "WELUX Home did not answer."));
    }

    private Brain.Result homeControl(JSONObject a, Brain brain) throws Exception {
        if (!AssistSkills.on("welux_home"))
            return Brain.Result.fail(AssistSkills.refused("welux_home"));
        if (!WeluxHome.installed(ctx()))
            return Brain.Result.fail(WeluxHome.missing(ctx()));
        // The request carries what and action as given. value and room are added only when they
        // hold real text.
        JSONObject req = new JSONObject()
                .put("what", a.optString("what"))
                .put("action", a.optString("action"));
        String value = a.optString("value").trim();
        // A JSON null arrives as the text "null" and is dropped, like an empty value.
        if (!value.isEmpty() && !"null".equals(value)) req.put("value", value);
        String room = a.optString("room").trim();
        if (!room.isEmpty() && !"null".equals(room)) req.put("room", room);
        // Only the owner's first name, from WeluxHome.firstName, is sent.
        req.put("owner", WeluxHome.firstName(host.owner()));

        // The first "do" call waits up to 30 s. Each follow-up below sends back the reply's token
        // with the chosen answer.
        JSONObject r = WeluxHome.call(ctx(), "do", null, req, 30_000);
        // WELUX Home may come back with a question (which one?) or a confirmation
        // (a lock, a garage door). Ask them on the phone and send back the answer,
        // at most three times.
        for (int round = 0; round < 3; round++) {
            if (r.has("ask")) {
                String question = r.optString("ask");
                List<String> choices = new ArrayList<>();
                JSONArray opts = r.optJSONArray("options");
                // A missing options array leaves the choice list empty.
                if (opts != null) for (int i = 0; i < opts.length(); i++) choices.add(opts.optString(i));

                // runForCode sets brain to null, so from code the question goes back as a failure
                // listing the choices.
                if (brain == null) {
                    // Said back rather than silently resolved to the first option.
                    return Brain.Result.fail("WELUX Home asks: " + question
                            + " Nothing was changed. Call home_control again with one of: "
                            + String.join(", ", choices) + '.');
                }
                // Only one question can wait at a time, so a second one is refused.
                if (brain.asking()) {
                    return Brain.Result.fail("Another question is waiting for them: ask this "
                            + "once that is answered.");
                }
                // Waits up to 180 s. A null answer means none came, and nothing is sent back.
                String answered = brain.ask(question, choices, 180_000);
                if (answered == null)
                    return Brain.Result.fail("They did not answer, so nothing was changed.");
                // Only an answer that plainly names exactly one of the choices is acted on.
                String pick = pickHome(choices, answered);
                if (pick == null) {
                    return Brain.Result.ok("WELUX Home asked \"" + question
                            + "\" and they said \"" + answered
                            + "\". Nothing was changed. If they said no or changed their mind, "
                            + "leave it; if they named something else, call home_control again "
                            + "with exactly that.").summary("You said: "
                                    + BrainLink.clip(answered, 60));
                }
                // The exact text of the chosen option is sent, never the user's own words.
                r = WeluxHome.call(ctx(), "do", null, new JSONObject()
                        .put("token", r.optString("token"))
                        .put("choice", pick), 30_000);
                continue;
            }
            if (r.has("confirm")) {
                // A yes here lets this one action happen, nothing more.
                String confirm = r.optString("confirm");
                if (brain == null) {
                    return Brain.Result.fail("That needs their yes first, on the phone: "
                            + confirm + " Nothing was changed.");
                }
                if (brain.asking()) {
                    return Brain.Result.fail("Another question is waiting for them: ask this "
                            + "once that is answered.");
                }
                // Yes and No are the tap choices. Any answer other than "Yes" is sent back as
                // "no".
                List<String> yesNo = new ArrayList<>();
                yesNo.add("Yes");
                yesNo.add("No");
                String out = confirm + " Tap Yes to do it.";
                // A null answer means nothing was tapped in time, and nothing is sent back.
                String answered = brain.askTapped(out, yesNo, 180_000);
                if (answered == null)
                    return Brain.Result.fail("They did not tap Yes, so nothing was changed.");
                // Only the confirmation's token goes back, so the yes covers that one pending
                // action.
                r = WeluxHome.call(ctx(), "do", null, new JSONObject()
                        .put("token", r.optString("token"))
                        .put("choice", "Yes".equals(answered) ? "yes" : "no"), 30_000);
                continue;
            }
            // After three rounds the loop ends even if WeluxHome asks again; that reply then goes
            // to the outcome check below.
            break;   // an answer, or a flat refusal to answer at all
        }
        // said is WeluxHome's own account. An ok with no words reads "Done.", and a failure with
        // no words gets a fallback line.
        String done = r.optString("said").trim();
        if (r.optBoolean("ok")) return Brain.Result.ok(done.isEmpty() ? "Done." : done).summary(done);
        return Brain.Result.fail(done.isEmpty() ? "WELUX Home could not do that." : done);
    }

    /**
     * What they said to a question with tap-chips, made into one of them, or null
     * when it is not plainly one choice: a refusal, a new order, or words that fit
     * more than one.
     */
    static String pickHome(List<String> choices, String said) {
        // Example with the choices "Kitchen light", "Hall light" and "All of them": "The kitchen
        // one." becomes "the kitchen one", then {kitchen} once filler words are removed, and
        // returns "Kitchen light". "light" fits two choices, so it returns null. "both" returns
        // "All of them".
        if (said == null) return null;
        // Curly apostrophes become straight and trailing punctuation is cut, so "Kitchen light!"
        // still matches a choice exactly.
        String in = said.trim().toLowerCase(Locale.ROOT)
                .replace('\u2019', '\'').replaceAll("[.!?,]+$", "").trim();
        if (in.isEmpty()) return null;
        // An exact match wins before any refusal or order test, so a choice that itself contains
        // "on" or "no" can still be picked.
        for (String c : choices) {
            if (c.toLowerCase(Locale.ROOT).equals(in)) return c;   // asked for by name, exactly
        }
        // Refusal or new-order words end the match with null, and the caller then reports the
        // answer without changing anything.
        if (REFUSED.matcher(in).find() || ORDERED.matcher(in).find()) return null;
        // The words that are left must all be found in exactly one choice.
        Set<String> spare = homeWords(in);
        // Filler words are removed so that only the words that name the thing are left to match.
        spare.removeAll(Arrays.asList("the", "one", "ones", "please", "that", "this", "it",
                "a", "an", "in", "of", "just", "only", "room"));
        // No words left, or more than four, is not a plain pick.
        if (spare.isEmpty() || spare.size() > 4) return null;
        // "all", "both", "everything" pick "All of them" and nothing else.
        if (new HashSet<>(Arrays.asList("all", "both", "everything", "them"))
                .containsAll(spare)) {
            // When no "All of them" choice exists, "all" or "both" picks nothing instead of
            // guessing.
            for (String c : choices) if (c.equalsIgnoreCase("All of them")) return c;
            return null;
        }
        // Counts the choices that contain every remaining word. "All of them" is skipped here, so
        // a general word cannot land on it.
        int hits = 0;
        String hit = null;
        for (String c : choices) {
            if (c.equalsIgnoreCase("All of them")) continue;
            // Both sides go through homeWords, so "lights" in the answer matches "light" in a
            // choice.
            if (homeWords(c.toLowerCase(Locale.ROOT)).containsAll(spare)) {
                hits++;
                hit = c;
            }
        }
        // Exactly one fitting choice, or null.
        return hits == 1 ? hit : null;
    }

    /**
     * Splits text into a set of words, in first-seen order. A possessive 's and apostrophes are
     * dropped first.
     */
    private static Set<String> homeWords(String s) {
        Set<String> out = new LinkedHashSet<>();
        // Any run of characters other than a-z and 0-9 splits words; callers pass lower-cased
        // text.
        for (String w : s.replace("'s", "").replace("'", "").split("[^a-z0-9]+")) {
            if (w.isEmpty()) continue;
            // A crude singular: "lights" becomes "light". "glass" keeps its s because of the
            // double s, and "bus" keeps it because it is only three letters.
            if (w.length() > 3 && w.endsWith("s") && !w.endsWith("ss")) w = w.substring(0, w.length() - 1);
            out.add(w);
        }
        return out;
    }

    /**
     * Whole-word matches. "wait", "stop" and "leave" also count as refusals.
     */
    private static final Pattern REFUSED = Pattern.compile(
            "\\b(no|nope|nah|not|none|neither|nor|nothing|never|cancel|stop|leave|don't|dont|forget|wait)\\b");
    /**
     * Words that start a new instruction. Because "on" is here, "the one on the left" returns
     * null.
     */
    private static final Pattern ORDERED = Pattern.compile(
            "\\b(turn|switch|on|off|instead|but|and|then|open|close|lock|unlock|set|make|dim)\\b");

    /**
     * Asks through the Brain and waits up to 600 s. Without a Brain there is no conversation to
     * ask in.
     */
    private Brain.Result askUser(JSONObject a, Brain brain) {
        if (brain == null) return Brain.Result.fail("No conversation to ask in.");
        // One question at a time.
        if (brain.asking()) {
            return Brain.Result.fail("Another question is already waiting for them: ask this "
                    + "once that one is answered.");
        }
        List<String> options = new ArrayList<>();
        JSONArray opts = a.optJSONArray("options");
        // At most six options are passed on; the rest are dropped.
        if (opts != null) for (int i = 0; i < opts.length() && i < 6; i++) options.add(opts.optString(i));
        // A null answer means none came within the wait.
        String answer = brain.ask(a.optString("question"), options, 600_000);
        if (answer == null) return Brain.Result.fail("They did not answer.");
        return Brain.Result.ok("They answered: " + answer)
                .summary("You said: " + BrainLink.clip(answer, 60));
    }

    // ----------------------------------------------------------- plumbing ------

    private boolean startOrFail(Intent i) {
        // A null intent, such as a missing launch intent, counts as not started.
        if (i == null) return false;
        // NEW_TASK is needed because the Context may not be an Activity. The flag is added to the
        // caller's own Intent object.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started on the main thread. An exception, or onMain giving null after its 10 s timeout,
        // both mean false.
        Boolean ok = onMain(() -> {
            try {
                ctx().startActivity(i);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return Boolean.TRUE.equals(ok);
    }

    /** Lets touches through the pill around a spot, and gives it a moment when it did. */
    private void pillsLetTouchesThrough(Rect around) {
        // LuxPill.letTouchesThrough runs on the main thread. The 50 ms pause is taken only when it
        // reports true.
        Boolean cut = onMain(() -> LuxPill.letTouchesThrough(around));
        if (Boolean.TRUE.equals(cut)) sleep(50);
    }

    /**
     * A null area puts the pill back to its normal touch handling.
     */
    private void pillsTouchableAgain() {
        onMain(() -> {
            LuxPill.letTouchesThrough(null);
            return null;
        });
    }

    /** The strip a scroll gesture crosses, joined with the list's own bounds. */
    private Rect scrollArea(ScreenMap.Element el, String direction) {
        // The strip a finger crosses. On a 1080x2400 screen, vertical gives Rect(539,720,541,1728)
        // and horizontal gives Rect(216,1199,918,1201).
        int[] wh = screenSize();
        Rect column;
        // Horizontal scrolls get a 2 px tall row at mid-height, from 20% to 85% of the width.
        if ("left".equals(direction) || "right".equals(direction)) {
            column = new Rect((int) (wh[0] * 0.2f), wh[1] / 2 - 1, (int) (wh[0] * 0.85f), wh[1] / 2 + 1);
        } else {
            // Vertical scrolls get a 2 px wide column at the centre, from 30% to 72% of the
            // height.
            column = new Rect(wh[0] / 2 - 1, (int) (wh[1] * 0.3f), wh[0] / 2 + 1, (int) (wh[1] * 0.72f));
        }
        // Joined with a list's non-empty bounds, so a gesture inside that list also passes through
        // the pill.
        if (el != null && !el.bounds.isEmpty()) column.union(el.bounds);
        return column;
    }

    /**
     * A zero-size Rect at the centre of the bounds, e.g. (0,0,100,40) gives (50,20,50,20).
     */
    private static Rect centre(Rect b) {
        return new Rect(b.centerX(), b.centerY(), b.centerX(), b.centerY());
    }

    /**
     * Runs a task on the main thread and returns its value, or null when it throws or takes longer
     * than 10 s.
     */
    private <T> T onMain(Callable<T> task) {
        // Already on the main thread: posting and waiting would deadlock, so the task runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { return task.call(); } catch (Exception e) { return null; }
        }
        AtomicReference<T> out = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The finally block opens the latch even when the task throws, so the caller is not held
        // for the full timeout.
        main.post(() -> {
            try { out.set(task.call()); } catch (Exception ignored) { }
            finally { done.countDown(); }
        });
        // After a timeout the posted task may still run later; its value is then lost. An
        // interrupt restores the flag.
        try { done.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // Null when the task did not finish in time or returned null.
        return out.get();
    }

    /**
     * Empty for a null or unknown package, so readMap names the map with "".
     */
    private String appLabel(String pkg) {
        if (pkg == null || pkg.isEmpty()) return "";
        try {
            PackageManager pm = ctx().getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Restores the interrupt flag, so later sleeps on the same thread return at once.
     */
    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A bitmap as a JPEG data: URL, scaled down so its longer side fits maxSide. */
    static String dataUrl(Bitmap bmp, int maxSide, int quality) {
        // Only scales down: k is capped at 1, so a small bitmap is encoded at its own size.
        if (bmp == null) return null;
        try {
            Bitmap b = bmp;
            int w = bmp.getWidth(), h = bmp.getHeight();
            // k is maxSide over the longer side: 2400 tall with maxSide 1280 gives k ≈ 0.533.
            float k = Math.min(1f, (float) maxSide / Math.max(w, h));
            // Each side is rounded and kept at least 1 px, so a very thin image still scales.
            if (k < 1f) b = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(w * k)),
                    Math.max(1, Math.round(h * k)), true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            // NO_WRAP keeps the base64 on one line, as a data URL needs.
            return "data:image/jpeg;base64,"
                    + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** yyyy-MM-dd HH:mm, yyyy-MM-dd, or a bare time (today, or tomorrow if it has passed). */
    static Long parseLocal(String s, boolean timeOnlyAllowed) {
        // A 'T' between date and time becomes a space, so ISO-style values are accepted. Parsing
        // uses the device's time zone.
        String t = s == null ? "" : s.trim().replace('T', ' ');
        try {
            // Seconds are allowed but dropped by cutting to at most 16 characters before parsing;
            // a one-digit hour leaves the whole 15 characters.
            if (t.matches("\\d{4}-\\d{2}-\\d{2} \\d{1,2}:\\d{2}(:\\d{2})?")) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK)
                        .parse(t.substring(0, Math.min(16, t.length())).trim()).getTime();
            }
            // A bare date means midnight at the start of that day.
            if (t.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(t).getTime();
            }
            // A bare time is only allowed when the caller asks for it; remind does, the calendar
            // tools do not.
            if (timeOnlyAllowed && t.matches("\\d{1,2}:\\d{2}")) {
                String[] p = t.split(":");
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(p[1]));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // A time already past today rolls over to tomorrow, so "23:00" at 23:30 means
                // tomorrow night.
                if (cal.getTimeInMillis() < System.currentTimeMillis()) cal.add(Calendar.DAY_OF_MONTH, 1);
                return cal.getTimeInMillis();
            }
        } catch (Exception ignored) { }
        // Null for any text that matches no form or fails to parse; callers turn that into their
        // own message.
        return null;
    }

    /**
     * Whole hours first, then whole minutes, then minutes and seconds: 7200 gives "2 hours", 5400
     * gives "90 minutes", 90 gives "1 min 30 s", 45 gives "45 seconds".
     */
    static String duration(int seconds) {
        if (seconds % 3600 == 0 && seconds >= 3600)
            return (seconds / 3600) + (seconds == 3600 ? " hour" : " hours");
        if (seconds % 60 == 0 && seconds >= 60)
            return (seconds / 60) + (seconds == 60 ? " minute" : " minutes");
        // Only values over 60 that are not whole minutes reach this line.
        if (seconds > 60)
            return (seconds / 60) + " min " + (seconds % 60) + " s";
        return seconds + (seconds == 1 ? " second" : " seconds");
    }

    private static String host(String url) {
        try {
            String h = Uri.parse(url).getHost();
            return h == null ? url : h.replaceFirst("^www\\.", "");
        } catch (Exception e) {
            return url;
        }
    }
}
