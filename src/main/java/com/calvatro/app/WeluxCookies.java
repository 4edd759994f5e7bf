/*
 * The WELUX session cookie as the WebView's cookie store holds it. warm readies the store, so that
 * cookies are taken and later reads on worker threads are cheap; header reads the session's Cookie
 * line from the jar WeluxAccount looks in. Neither ever throws.
 */
package com.calvatro.app;

import android.content.Context;
import android.webkit.CookieManager;

final class WeluxCookies {
    private WeluxCookies() {}

    /** Gets the cookie store ready; any failure is swallowed. */
    static void warm(Context c) {
        try {
            CookieManager.getInstance().setAcceptCookie(true);
        } catch (Throwable ignored) {
            // no WebView on this phone: there is no session to read either
        }
    }

    /** The raw Cookie line of the WELUX session, or "" when there is none. */
    static String header(Context c) {
        return WeluxAccount.cookie();
    }
}
