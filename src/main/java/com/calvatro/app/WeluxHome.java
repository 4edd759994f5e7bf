/*
 * Lets the assistant hand short spoken orders to the home app through its content provider, after
 * confirming that the provider belongs to PACKAGE and that the package is signed with the pinned
 * certificate. installed() gates every call, and state() and missing() turn a failed check into
 * the words the user hears. call() runs one provider call on its own worker thread so the wait has
 * a hard limit, and it turns every failure into a problem() object. reflex() chains it all:
 * AssistSkills.on(), then the text filter mightBeForHome(), then installed(), then a "quick"
 * call() whose answer becomes a Brain.Reflexed or null.
 */
package com.calvatro.app;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;

import java.security.MessageDigest;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Bridge to the WELUX Home app: checks that it is installed and signed with
 * the expected certificate, and calls its content provider (JSON in, JSON
 * out).
 */
final class WeluxHome {

    static final String NAME = "WELUX Home";
    static final String PACKAGE = "com.calvatro.apps.hearth";
    static final String AUTHORITY = "com.calvatro.apps.hearth.bot";
    /**
     * Package of the older app; state() only checks that it is present and never checks its
     * signature.
     */
    static final String OLD_HEARTH = "app.doorbellalert";
    static final String PAGE = "https://smarthome.example/apps/smart-home";
    /** SHA-256 of the only signing certificate accepted. */
    private static final String CERT =
            "ab38fadb075c7563f275e8fa2a2fe4a7f9bfc74e56b0b8e1ff57baf36f62ef79";

    private WeluxHome() {
    }

    /**
     * True only when AUTHORITY resolves to a provider in PACKAGE and PACKAGE passes the
     * certificate check; a null context or any exception gives false.
     */
    static boolean installed(Context context) {
        if (context == null) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ProviderInfo provider =
                    packageManager.resolveContentProvider(AUTHORITY, 0);
            // Another package could declare the same authority, so the resolved owner must be
            // PACKAGE before its signature is worth checking.
            if (provider == null || !PACKAGE.equals(provider.packageName)) {
                return false;
            }
            byte[] wanted = unhex(CERT);
            // From API 28 the platform compares the SHA-256 digest against the package's signing
            // certificates, covering key rotation; older releases use the manual loop below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageManager.hasSigningCertificate(
                        PACKAGE, wanted,
                        PackageManager.CERT_INPUT_SHA256);
            }
            // Every listed signature must hash to CERT, so an APK with several signers where one
            // is foreign is rejected; an empty list is rejected too.
            PackageInfo package_ = packageManager.getPackageInfo(
                    PACKAGE, PackageManager.GET_SIGNATURES);
            if (package_.signatures == null
                    || package_.signatures.length == 0) {
                return false;
            }
            for (Signature signature : package_.signatures) {
                // isEqual compares the two whole arrays, so a digest of another length simply
                // fails.
                if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256")
                                .digest(signature.toByteArray()),
                        wanted)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Where things stand: the current app, an install that is really
     * WELUX Home but too old to be asked, the older Hearth app, or nothing.
     * A home app signed by someone else counts as missing.
     */
    enum State { READY, OLD, OLD_HEARTH, MISSING }

    /**
     * Order matters: READY needs the provider and the signature, OLD needs the right signature
     * without a usable provider, and a PACKAGE signed by another key is reported as MISSING even
     * when OLD_HEARTH is also installed.
     */
    static State state(Context context) {
        if (installed(context)) {
            return State.READY;
        }
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (present(packageManager, PACKAGE)) {
                return signedRight(packageManager) ? State.OLD : State.MISSING;
            }
            if (present(packageManager, OLD_HEARTH)) {
                return State.OLD_HEARTH;
            }
        }
        return State.MISSING;
    }

    /** Signed by the right key? (installed() also needs the provider.) */
    private static boolean signedRight(PackageManager packageManager) {
        // Same certificate test as installed(), without the provider lookup, so state() can tell a
        // genuine but outdated install from a foreign one.
        try {
            byte[] wanted = unhex(CERT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageManager.hasSigningCertificate(
                        PACKAGE, wanted,
                        PackageManager.CERT_INPUT_SHA256);
            }
            PackageInfo package_ = packageManager.getPackageInfo(
                    PACKAGE, PackageManager.GET_SIGNATURES);
            if (package_.signatures == null
                    || package_.signatures.length == 0) {
                return false;
            }
            for (Signature signature : package_.signatures) {
                if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()), wanted)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Flags 0 fetch only basic info; any exception, most often NameNotFoundException, means
     * absent.
     */
    private static boolean present(PackageManager packageManager,
                                   String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** What to tell the user when there is no home app to hand things to. */
    static String missing(Context context) {
        // READY also falls to the default branch, so call this only after a failed check.
        switch (state(context)) {
            case OLD:
                return "WELUX Home on this phone is older than WELUX Bot needs, so"
                        + " it can't be asked yet. It updates itself (or they can get"
                        + " the newest from " + PAGE + "); then ask again.";
            case OLD_HEARTH:
                return "Their old Hearth app is on this phone, and WELUX Bot can't"
                        + " reach it. WELUX Home replaces it (the same home, with WELUX"
                        + " Bot able to switch it): tell them, and offer to open its"
                        + " page: open_link " + PAGE;
            case MISSING:
            default:
                return "WELUX Home (WELUX's home app) is not on this phone, so I"
                        + " can't switch things in their home yet. Tell them WELUX"
                        + " Home does it, and offer to open its page: open_link "
                        + PAGE;
        }
    }

    /**
     * One call into the home app's provider: (method, arg) and optional JSON
     * in, one JSON object out, waiting at most timeoutMillis. Never throws:
     * failures come back as {"ok": false, "error": ..., "said": ...}.
     */
    static JSONObject call(Context context, String method, String arg,
                           JSONObject args, long timeoutMillis) {
        // Re-checked on every call, so an uninstall or re-signing since the last call gives
        // "missing" without the provider ever being touched.
        if (!installed(context)) {
            return problem("missing",
                    "WELUX Home is not on this phone.");
        }
        // A fresh single-thread executor per call lets get() time out on a provider call that is
        // blocked; shutdownNow in the finally block interrupts it, but the provider may still
        // finish the work.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Bundle bundle = worker.submit(() -> {
                        // An unstable client means the provider's process dying raises
                        // DeadObjectException here instead of killing this process.
                        ContentProviderClient client = context.getContentResolver()
                                .acquireUnstableContentProviderClient(
                                        AUTHORITY);
                        if (client == null) {
                            return null;
                        }
                        try {
                            Bundle input = new Bundle();
                            if (args != null) {
                                // Arguments travel as a JSON string under "json", and the answer
                                // is read back from the same key.
                                input.putString("json", args.toString());
                            }
                            return client.call(method, arg, input);
                        } finally {
                            // Closed in finally, so the client is released whether call() returns
                            // or throws.
                            client.close();
                        }
                    }).get(timeoutMillis, TimeUnit.MILLISECONDS);
            // A null client, a null Bundle or a Bundle without "json" all end as "silent".
            String json = bundle == null ? null
                    : bundle.getString("json");
            if (json == null) {
                return problem("silent",
                        "WELUX Home did not answer.");
            }
            // A malformed answer throws JSONException, which the last catch turns into "failed".
            return new JSONObject(json);
        } catch (TimeoutException stillBlocked) {
            // A timeout does not mean the order failed, so the words ask the user to check again.
            return problem("slow", "WELUX Home hasn't answered yet - it "
                    + "may still do it. Ask what is on in a moment to "
                    + "check.");
        } catch (ExecutionException failed) {
            // get() wraps what the worker threw, so the cause picks the code, for example
            // SecurityException gives "refused".
            Throwable cause = failed.getCause();
            if (cause instanceof SecurityException) {
                return problem("refused",
                        "WELUX Home would not let WELUX Bot in.");
            }
            if (cause instanceof DeadObjectException) {
                return problem("died", "WELUX Home stopped while it was "
                        + "being asked - it may still have done it.");
            }
            return problem("failed",
                    "WELUX Home could not be asked.");
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return problem("stopped", "Stopped waiting for WELUX Home "
                    + "- it may still do it.");
        } catch (Exception ignored) {
            return problem("failed",
                    "WELUX Home could not be asked.");
        } finally {
            // Runs on every path, including success, so no worker thread outlives the call.
            worker.shutdownNow();
        }
    }

    /**
     * Builds {"ok": false, "error": code, "said": said}; the empty object in the catch still reads
     * as not ok through optBoolean.
     */
    static JSONObject problem(String code, String said) {
        try {
            return new JSONObject()
                    .put("ok", false)
                    .put("error", code)
                    .put("said", said);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /** First word of a name, sent as the owner with a quick call. */
    static String firstName(String name) {
        // A null name gives "", so the owner field is always a string.
        if (name == null) {
            return "";
        }
        String trimmed = name.trim();
        int space = trimmed.indexOf(' ');
        // Example: "  Ann Lee " is trimmed to "Ann Lee", the space is at 3, so the result is
        // "Ann". With no space the whole trimmed name is returned, and tabs don't split it.
        return space > 0 ? trimmed.substring(0, space) : trimmed;
    }

    // --- quick path ---------------------------------------------------------

    /** Phone and app topics that sound like devices but are not the home's. */
    private static final java.util.regex.Pattern NOT_HOME =
            java.util.regex.Pattern.compile(
            "\\b(torch|flash ?light|wi-?fi|bluetooth|aeroplane|airplane|"
                    + "flight mode|hotspot|mobile data|location|do not disturb|dnd|"
                    + "notifications?|alarms?|timers?|reminders?|screen|phone|"
                    + "ringer|vibrat\\w*|music|songs?|tracks?|playlists?|spotify|"
                    + "youtube|podcasts?|apps?|dark mode|light mode|night mode|"
                    + "volume|brightness|data saver|battery saver|auto ?rotate|nfc)\\b");

    /**
     * Matches an order verb anywhere, or a sentence that ends in on, off or out with an optional
     * "." or "!", so "lights off!" counts.
     */
    private static final java.util.regex.Pattern ORDER =
            java.util.regex.Pattern.compile(
            "\\b(turn|switch|put|shut|flick|flip|power|knock|dim|brighten|"
                    + "set|make|open|close|lock|unlock|start|stop|pause|dock|"
                    + "activate|lower|raise|bring)\\b|\\b(on|off|out)[.!]?$");

    /**
     * Each match strips one lead, such as an address, a please or a can-you, and only at the
     * start.
     */
    private static final java.util.regex.Pattern LEAD =
            java.util.regex.Pattern.compile(
            "^(?:(?:hey|hi|ok|okay)\\s+)?(?:we\\s?lux(?:\\s+bot)?|bot)\\b[\\s,]*"
                    + "|^(?:please|kindly)\\s+"
                    + "|^(?:can|could|would|will)\\s+you\\s+(?:please\\s+)?");

    /**
     * Anchored at the start, and the \b keeps "island" from matching "is" while still catching
     * "it's" or "i".
     */
    private static final java.util.regex.Pattern NOT_AN_ORDER_START =
            java.util.regex.Pattern.compile(
            "^(?:is|isn't|isnt|are|aren't|arent|was|wasn't|were|weren't|am|"
                    + "did|didn't|does|doesn't|do|don't|dont|has|hasn't|have|"
                    + "haven't|had|why|what|what's|whats|which|who|whose|how|"
                    + "when|where|should|shall|i|i'm|im|i've|ive|we|we're|he|"
                    + "she|they|they're|it|it's|its|there|there's|that|that's|"
                    + "this|if|maybe|perhaps|no|not|never|also|and|but|so|"
                    + "then)\\b");

    /** Negations and time clauses: not an order to carry out right now. */
    private static final java.util.regex.Pattern NOT_NOW = java.util.regex.Pattern.compile(
        "\\b(?:not|never|don't|dont|do not|doesn't|didn't|won't|wouldn't|shouldn't|can't|cannot|no longer|without|except|unless|until|after|before|when|whenever|if|later|tomorrow|tonight|minutes?|hours?|seconds?|o'clock|am|pm)\\b");
    /** A contracted subject spells the same verb, but it is talk about one: "it's off", "they're on". */
    private static final java.util.regex.Pattern CONTRACTED = java.util.regex.Pattern.compile(
        "'(?:s|re)\\s+(?:on|off|out)[.!]?$");
    /** Words that describe how things are rather than order a change. */
    private static final java.util.regex.Pattern SAYS_HOW_IT_IS =
            java.util.regex.Pattern.compile(
            "\\b(?:is|are|was|were|be|been|being|has|have|had|got|left|"
                    + "still|already|stays?|stayed)\\b");

    /**
     * Does the text look like a short, immediate order for the home - an
     * order verb, or something trailing on/off - and not a question, a
     * statement, a phone or app topic, or an order for later?
     */
    static boolean mightBeForHome(String text) {
        // Any "?" at all rules the text out as a question before other work.
        if (text == null || text.indexOf('?') >= 0) {
            return false;
        }
        // Curly apostrophes become straight so patterns like "don't" and "it's" match typed text.
        String command = text.toLowerCase(java.util.Locale.ROOT)
                .replace('\u2019', '\'').trim();
        // "hey bot, can you please turn the lights on" - trim the address
        // and the politeness so a real order can still lead the sentence
        for (int pass = 0; pass < 3; pass++) {
            // Three passes peel stacked leads: "hey bot please could you dim it" becomes "please
            // could you dim it", then "could you dim it", then "dim it".
            command = LEAD.matcher(command).replaceFirst("").trim();
        }
        // Over 12 words is taken as more than a quick order and left to the planner.
        if (command.isEmpty() || command.split("\\s+").length > 12) {
            return false;
        }
        // phone and app topics are not the home's
        if (NOT_HOME.matcher(command).find()) {
            return false;
        }
        // a sentence that opens like a question or a statement is talk
        // about an order, not one
        if (NOT_AN_ORDER_START.matcher(command).find()) {
            return false;
        }
        // Any negation, condition or time word anywhere vetoes, for example "dim the lamp in ten
        // minutes" because of "minutes", as does a state word like "still".
        if (NOT_NOW.matcher(command).find()
                || SAYS_HOW_IT_IS.matcher(command).find()) {
            return false;
        }
        // "the lamp's off" ends in off like an order but is a statement, so it is dropped before
        // ORDER can accept it.
        if (CONTRACTED.matcher(command).find()) {
            return false;
        }
        // Reached only when every veto passed, so the final yes rests on ORDER alone.
        return ORDER.matcher(command).find();
    }

    /**
     * Tries the home app's quick path for the text. Returns its answer as a
     * "home_control" result, its own words when it ran out of time, or null
     * when the home app passed, failed otherwise, or is not there.
     */
    static Brain.Reflexed reflex(Context context, String text,
                                 String owner) {
        // The whole body sits in the try because JSONObject.put throws a checked JSONException;
        // any failure gives null.
        try {
        if (!AssistSkills.on("welux_home")
                || !mightBeForHome(text) || !installed(context)) {
            return null;
        }
        // Waits up to 13 seconds and sends only the owner's first name.
        JSONObject answer = call(context, "quick", text,
                new JSONObject().put("owner", firstName(owner)),
                13000L);
        // the home app passed: leave it to the planner
        if (answer.optBoolean("pass")) {
            return null;
        }
        String error = answer.optString("error");
        // An ok answer with empty "said" is dropped, since there would be nothing to say.
        if (answer.optBoolean("ok")) {
            String said = answer.optString("said").trim();
            if (said.isEmpty()) {
                return null;
            }
            // what/action/value go along with the answer
            JSONObject data = new JSONObject()
                    .put("what", answer.optString("what"))
                    .put("action", answer.optString("action"));
            // "value" is added only when present, not JSON null and not empty.
            if (!answer.isNull("value")
                    && !answer.optString("value").isEmpty()) {
                data.put("value", answer.optString("value"));
            }
            return new Brain.Reflexed(said, "home_control",
                    data);
        }
        // "hub_failed" never comes from problem() here, so it can only come from the provider's
        // own answer; like the time-related codes, it is passed on with its words but no tag or
        // data.
        if ("slow".equals(error) || "stopped".equals(error)
                || "hub_failed".equals(error) || "died".equals(error)) {
            // time was the problem, not understanding: pass on the home
            // app's own words
            String said = answer.optString("said").trim();
            if (said.isEmpty()) {
                return null;
            }
            return new Brain.Reflexed(said, null, null);
        }
        // Other errors such as "refused" or "failed" return null, leaving the text to the rest of
        // the assistant.
        return null;
        } catch (Exception ignored) {
            // best-effort
            return null;
        }
    }

    /**
     * Reads two hex digits per byte, so "ff" parses to 255 and the cast stores -1; an odd final
     * digit is ignored.
     */
    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
