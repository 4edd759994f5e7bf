/*
 * Decides which apps count as behind the bank wall. WeluxCore's bank operations make the list
 * decision, using the user's extra entries. Android's app category can then overrule a match, and
 * each package's category result is cached once it is read. The extra list is replaced as a whole,
 * so readers see either the old list or the new one.
 */
package com.calvatro.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * The bank wall: which apps welux may never read. The decisions are
 * {@code bank.*} operations in WeluxCore; only the Android app category
 * check lives here.
 */
final class BankGuard {
    /** The notice sentence, from WeluxCore. */
    static final String SENTENCE = WeluxCore.op("bank.sentence");
    static final String KEY_EXTRA = "bank_extra";
    static final String PREFS = "welux_phone";

    /** The user's own extra wall entries. */
    private static volatile List<String> extra = new ArrayList<>();

    /** The OS verdict is stable for an installed package; cache it. */
    private static final ConcurrentHashMap<String, Boolean> SOMETHING_ELSE =
            new ConcurrentHashMap<>();

    private BankGuard() { }

    /** Re-reads the user's wall from its JSON list. */
    static void extra(String jsonArray) {
        // Null or blank input empties the user's list.
        List<String> parsed = new ArrayList<>();
        if (jsonArray != null && !jsonArray.trim().isEmpty()) {
            JSONArray a = WeluxCore.array("bank.parseExtra", WeluxCore.args("list", jsonArray));
            for (int i = 0; i < a.length(); i++) parsed.add(a.optString(i));
        }
        extra = parsed;
    }

    /**
     * Whether this app is behind the wall: the wall must say so, and the
     * operating system must not call it something else.
     *
     * @return true when this app stays unread.
     */
    static boolean covers(String pkg) {
        if (pkg == null || pkg.trim().isEmpty()) return false;
        // The core verdict comes first; the package manager is asked only for apps the core
        // covers.
        if (!WeluxCore.yes("bank.covers", WeluxCore.args("package", pkg, "extra", new JSONArray(extra)))) return false;
        return !saysItIsSomethingElse(pkg);
    }

    /**
     * Whether Android's app category calls this app something other than a
     * bank. A match on the user's own list skips the check.
     */
    private static boolean saysItIsSomethingElse(String pkg) {
        // The package is lowercased before matching, and any non-empty extra entry it contains
        // skips both the category check and the cache.
        String lower = pkg.trim().toLowerCase(Locale.ROOT);
        for (String t : extra) {
            if (t != null && !t.isEmpty() && lower.contains(t)) return false;
        }
        Boolean known = SOMETHING_ELSE.get(pkg);
        if (known != null) return known;
        try {
            Context ctx = WeluxApp.context();
            // Without a context, or below Android O, the answer is false and is not cached.
            if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(pkg, 0);
            // Game, media, social, news and maps categories, or the game flag, mark something else.
            int cat = info.category;
            boolean other = cat == ApplicationInfo.CATEGORY_GAME
                    || cat == ApplicationInfo.CATEGORY_AUDIO
                    || cat == ApplicationInfo.CATEGORY_VIDEO
                    || cat == ApplicationInfo.CATEGORY_IMAGE
                    || cat == ApplicationInfo.CATEGORY_SOCIAL
                    || cat == ApplicationInfo.CATEGORY_NEWS
                    || cat == ApplicationInfo.CATEGORY_MAPS
                    || (info.flags & ApplicationInfo.FLAG_IS_GAME) != 0;
            // Both outcomes are cached under the untrimmed package name.
            SOMETHING_ELSE.put(pkg, other);
            return other;
        } catch (Throwable ignored) {
        }
        // A lookup failure, such as a package that is not installed, also returns false uncached,
        // so the next call asks again.
        return false;
    }

    /** True when ANY of the given apps is on the wall. */
    static boolean coversAny(Iterable<String> packages) {
        if (packages == null) return false;
        // Stops at the first covered package.
        for (String pkg : packages) if (covers(pkg)) return true;
        return false;
    }

    /**
     * The name tokens of the wall.
     *
     * @return The token array.
     */
    static String[] tokens() {
        // Array entries that are not strings are read with optString.
        JSONArray parsed = WeluxCore.array("bank.tokens", null);
        String[] out = new String[parsed.length()];
        for (int i = 0; i < out.length; i++) out[i] = parsed.optString(i);
        return out;
    }
}
