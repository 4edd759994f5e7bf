/*
 * The web_search and web_read tools. search asks the WELUX service's search for the query and
 * lists the hits as numbered title, link and snippet; read fetches the page it is given and
 * returns an HTML page as its title and visible words, and any other text or JSON as it comes.
 * Every failure is a Brain.Result failure; both run on the brain's worker thread and block.
 */
package com.calvatro.app;

import android.content.Context;
import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Web search through WELUX, and reading one page. */
final class LuxWeb {
    private LuxWeb() {}

    /**
     * Caps the bytes kept from any response. Reading stops once the buffer reaches this size, so
     * the last 16 KiB chunk can take it slightly past the cap.
     */
    private static final int MAX_BYTES = 3 * 1024 * 1024;
    /**
     * The browser-like agent is sent only when a page is read; search names itself as the
     * assistant.
     */
    private static final String BROWSER = "Mozilla/5.0 (Linux; Android 14; Pixel) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36";

    static Brain.Result search(String query, int count) {
        String q = query == null ? "" : query.trim();
        if (q.isEmpty()) return Brain.Result.fail("Nothing to search for.");
        // The count is clamped to the range 1 to 10, so 0 becomes 1 and 25 becomes 10.
        int n = Math.max(1, Math.min(10, count));
        try {
            Context c = WeluxApp.context();
            // Trailing slashes are stripped from the base below, so a base ending in "/" does not
            // produce "//api".
            String base = c == null ? LuxSession.DEFAULT_BASE : LuxSession.base(c);
            HttpURLConnection h = (HttpURLConnection) new URL(base.replaceAll("/+$", "")
                    + "/api/phone/search?q=" + Uri.encode(q) + "&count=" + n).openConnection();
            h.setConnectTimeout(12_000);
            h.setReadTimeout(20_000);
            h.setRequestProperty("User-Agent", "WELUX-Android-Assistant");
            h.setRequestProperty("Accept", "application/json");
            // A Cookie header is added only when there are cookies to send.
            String cookie = c == null ? "" : WeluxCookies.header(c);
            if (!cookie.isEmpty()) h.setRequestProperty("Cookie", cookie);
            int status = h.getResponseCode();
            // For a status of 400 or more the error stream is read, and the body is read before
            // the connection is dropped.
            String body = text(status >= 400 ? h.getErrorStream() : h.getInputStream());
            h.disconnect();
            // A 401 is checked before the general check for 400 and above, so it gets its own
            // message.
            if (status == 401) return Brain.Result.fail("The web search did not work: sign in to WELUX first.");
            if (status >= 400) return Brain.Result.fail("The web search did not work: WELUX answered " + status + ".");
            JSONArray hits = new JSONObject(body).optJSONArray("results");
            StringBuilder out = new StringBuilder();
            int shown = 0;
            // A hit without a url is skipped and does not count. With n = 3 and the second hit
            // lacking a url, hits one, three and four are shown, numbered 1 to 3.
            for (int i = 0; hits != null && i < hits.length() && shown < n; i++) {
                JSONObject hit = hits.optJSONObject(i);
                if (hit == null || hit.optString("url").isEmpty()) continue;
                shown++;
                if (out.length() > 0) out.append('\n');
                // When a hit has no title, its url is used as the title.
                out.append(shown).append(". ").append(hit.optString("title", hit.optString("url")))
                   .append("\n   ").append(hit.optString("url"));
                if (!hit.optString("snippet").isEmpty()) out.append("\n   ").append(hit.optString("snippet"));
            }
            // Having no usable hits is still a success, reported with a message instead of a
            // failure.
            if (shown == 0) return Brain.Result.ok("No results for “" + q + "”.");
            return Brain.Result.ok(out.toString()).summary(shown + (shown == 1 ? " result" : " results"));
        } catch (Exception e) {
            return Brain.Result.fail("The web search did not work: " + e.getMessage());
        }
    }

    static Brain.Result read(String url, int maxChars) {
        String u = url == null ? "" : url.trim();
        if (u.isEmpty()) return Brain.Result.fail("No address to read.");
        // A bare address such as "example.com/a" is given https in front of it.
        if (!u.contains("://")) u = "https://" + u;
        Uri parsed = Uri.parse(u);
        // A missing scheme becomes the string "null", which fails the check that follows.
        String scheme = String.valueOf(parsed.getScheme()).toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return Brain.Result.fail("Only http and https pages can be read.");
        // maxChars is clamped to the range 500 to 50,000.
        int cap = Math.max(500, Math.min(50_000, maxChars));
        try {
            HttpURLConnection h = (HttpURLConnection) new URL(u).openConnection();
            h.setConnectTimeout(12_000);
            h.setReadTimeout(20_000);
            h.setInstanceFollowRedirects(true);
            h.setRequestProperty("User-Agent", BROWSER);
            int status = h.getResponseCode();
            // An error status fails here, before any body is read.
            if (status >= 400) { h.disconnect(); return Brain.Result.fail("The page answered " + status + "."); }
            String type = String.valueOf(h.getContentType()).toLowerCase(Locale.ROOT);
            String body = text(h.getInputStream());
            h.disconnect();
            String page;
            if (type.contains("html") || type.equals("null") && body.trim().startsWith("<")) page = plain(body);
            else if (type.startsWith("text/") || type.contains("json") || type.contains("xml")) page = body;
            else return Brain.Result.fail("That address is not a page of text (" + type + ").");
            // With a cap of 500 and a page of 1,200 characters, the first 500 are kept, followed
            // by "… [cut at 500 of 1200 characters]".
            if (page.length() > cap) page = page.substring(0, cap) + "… [cut at " + cap + " of " + page.length() + " characters]";
            return Brain.Result.ok(page).summary("Read " + parsed.getHost());
        } catch (Exception e) {
            return Brain.Result.fail("The page could not be read: " + e.getMessage());
        }
    }

    /** An HTML page as "Title: …" and its visible words, paragraph breaks kept. */
    private static String plain(String html) {
        // The title comes from the first title element, matched without regard to case and across
        // lines.
        Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        String title = t.find() ? words(t.group(1)) : "";
        // Whole script, style, noscript and head blocks are removed, with \1 matching the closing
        // tag of the same name. This also removes the title, which is why it is captured first.
        String body = html.replaceAll("(?is)<(script|style|noscript|head)\\b.*?</\\1\\s*>", " ");
        // After the HTML is turned into text, non-breaking spaces become spaces and object markers
        // are removed. Runs of spaces are collapsed, spaces around newlines are trimmed, and three
        // or more newlines become one blank line.
        String text = Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY).toString()
                .replace('\u00a0', ' ').replace("\uFFFC", "")
                .replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll(" *\\n *", "\n").replaceAll("\\n{3,}", "\n\n").trim();
        return title.isEmpty() ? text : "Title: " + title + "\n\n" + text;
    }

    private static String words(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " ").trim();
    }

    private static String text(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // A null stream, such as a missing error stream, gives an empty string.
        if (in == null) return "";
        try (InputStream s = in) {
            byte[] b = new byte[16 * 1024];
            int n;
            while ((n = s.read(b)) > 0 && buf.size() < MAX_BYTES) buf.write(b, 0, n);
        }
        // The bytes are always decoded as UTF-8, whatever charset the response declared.
        return buf.toString("UTF-8");
    }
}
