/*
 * Reports and clears the account session using only the WebView cookie jar and one
 * shared-preferences string. signedIn reads the host's cookie line through cookie() and looks for
 * a non-empty welux_token. noteSignedIn stores a formatted time that since returns. forgetSession
 * expires only the session cookie and keeps that time, while signOut expires every cookie the host
 * reports and removes it. Errors are swallowed throughout, and WeluxApp.context() is needed only
 * for the preference calls.
 */
package com.calvatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The one place that knows whether this phone is signed in to an account.
 *
 * <p>The session is the welux_token cookie held in the WebView's cookie jar.
 * "Signed in" is decided locally, from that cookie, with no network call.
 */
final class WeluxAccount {

    /** The account host. */
    static final String HOST = "https://host.vendor.example";

    /** The sign-in page, returning to the account page afterwards. */
    static final String SIGN_IN_PAGE = "https://vendor.example/signin?next=%2Faccount";

    private static final String SESSION_COOKIE = "welux_token";
    private static final String PREFS = "welux_phone";
    private static final String KEY_LAST_SIGNED_IN = "account_last_signed_in";

    private WeluxAccount() {}

    /** Is there a session in this WebView right now? */
    static boolean signedIn() {
        String cookies = cookie();
        // A non-empty welux_token counts; the value is not validated here.
        for (String part : cookies.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String name = part.substring(0, eq).trim();
            if (name.equals(SESSION_COOKIE)) {
                // The first welux_token found decides; "welux_token=" with a blank value counts as
                // signed out.
                return !part.substring(eq + 1).trim().isEmpty();
            }
        }
        return false;
    }

    /** The account host this phone signs in to: the base setting when one is set, else HOST. */
    private static String host() {
        return AssistClient.base(WeluxApp.context(), HOST);
    }

    /** The raw cookie line for the host, or empty. */
    static String cookie() {
        try {
            String c = CookieManager.getInstance().getCookie(host());
            // A null result and any thrown exception both become an empty string, so callers can
            // split it directly.
            return c == null ? "" : c;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * When this phone last noted a sign-in, formatted for display. Empty
     * until then.
     */
    static String since() {
        Context ctx = WeluxApp.context();
        // With no context there is nothing to read, so the since line is empty.
        if (ctx == null) return "";
        SharedPreferences p = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return p.getString(KEY_LAST_SIGNED_IN, "");
    }

    /** Remember that this phone is signed in now, for the since line. */
    static void noteSignedIn() {
        Context ctx = WeluxApp.context();
        if (ctx == null) return;
        // Stored as ready-to-show text, so since() returns it unchanged.
        String when = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.UK)
                .format(new Date());
        ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_LAST_SIGNED_IN, when).apply();
    }

    /**
     * Expire the session cookie on the host and on both forms of the parent
     * domain, leaving the stored "since" line as it is.
     */
    static void forgetSession() {
        try {
            CookieManager cm = CookieManager.getInstance();
            String host = host();
            // Max-Age=0 expires the cookie. It is sent host-only and with both forms of Domain, so
            // whichever of the three scopes it was stored under gets expired.
            cm.setCookie(host + "/", SESSION_COOKIE + "=; Max-Age=0; Path=/");
            cm.setCookie(host + "/", SESSION_COOKIE + "=; Max-Age=0; Path=/; Domain=.vendor.example");
            cm.setCookie(host + "/", SESSION_COOKIE + "=; Max-Age=0; Path=/; Domain=vendor.example");
            // flush writes the cookie changes to persistent storage.
            cm.flush();
        } catch (Exception ignored) {
            // Best-effort.
        }
    }

    /**
     * Drop this phone's session: expire every cookie for the host, and clears
     * the stored "since" line. Best-effort and silent.
     */
    static void signOut() {
        // Expire each cookie on the bare host and on the dotted and undotted
        // parent domain, then the two-factor cookie.
        try {
            CookieManager cm = CookieManager.getInstance();
            String host = host();
            String all = cm.getCookie(host);
            if (all != null && !all.isEmpty()) {
                for (String part : all.split(";")) {
                    // The text before the first "=" is the name, so "a=b=c" yields "a".
                    String name = part.split("=")[0].trim();
                    if (name.isEmpty()) continue;
                    cm.setCookie(host + "/", name + "=; Max-Age=0; Path=/");
                    cm.setCookie(host + "/", name + "=; Max-Age=0; Path=/; Domain=.vendor.example");
                    cm.setCookie(host + "/", name + "=; Max-Age=0; Path=/; Domain=vendor.example");
                }
            }
            // welux_2fa is expired on the dotted domain whether or not the host's cookie line
            // listed it.
            cm.setCookie(host + "/", "welux_2fa=; Max-Age=0; Path=/; Domain=.vendor.example");
            cm.flush();
        } catch (Exception ignored) {
            // Best-effort.
        }
        // Runs even when cookie expiry threw, so since() is empty after any signOut made with a
        // context.
        Context ctx = WeluxApp.context();
        if (ctx != null) {
            ctx.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().remove(KEY_LAST_SIGNED_IN).apply();
        }
    }
}
