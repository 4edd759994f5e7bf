/*
 * The WELUX sign-in page in a WebView. The WebView shares the app's one CookieManager, so the
 * session cookie the page sets is the one WeluxAccount, WeluxCookies and the assistant read. When
 * the base setting (lux_settings/base) points the app at another WELUX service, such as the local
 * stand-in, the page comes from there. Each finished page or URL change checks for the session,
 * and the screen closes itself once there is one.
 */
package com.calvatro.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Signs this phone in to WELUX. */
public class WeluxSignIn extends Activity {

    /** The page's own session token when the screen opened, so only a new one counts. */
    private String before = "";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle(R.string.signin_name);
        WebView web = new WebView(this);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, true);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { done(url); }
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) { done(url); }
        });
        setContentView(web);
        // A session that has ended must not count as signing in again.
        WeluxAccount.forgetSession();
        String page = page();
        before = token(page);
        web.loadUrl(page);
    }

    /** WeluxAccount's page, on the service the base setting names when there is one. */
    private String page() {
        String base = AssistClient.base(this, "");
        if (base.isEmpty()) return WeluxAccount.SIGN_IN_PAGE;
        Uri page = Uri.parse(WeluxAccount.SIGN_IN_PAGE);
        return base.replaceAll("/+$", "") + page.getEncodedPath() + "?" + page.getEncodedQuery();
    }

    private void done(String url) {
        String now = token(url);
        if (isFinishing() || !(WeluxAccount.signedIn() || !now.isEmpty() && !now.equals(before))) return;
        CookieManager.getInstance().flush();
        WeluxAccount.noteSignedIn();
        finish();
    }

    /** The welux_token on a page's own site, or empty. */
    private static String token(String url) {
        String line = url == null ? null : CookieManager.getInstance().getCookie(url);
        if (line == null) return "";
        for (String part : line.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("welux_token")) return pair[1].trim();
        }
        return "";
    }
}
