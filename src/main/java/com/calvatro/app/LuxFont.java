/*
 * Loads the bundled typefaces from assets on first request and caches one Typeface per weight
 * band, plus the display face, in static fields. Both public methods are synchronized on the
 * class, so each face is loaded at most once even with several threads. A face that fails to load
 * is replaced by its system fallback, which is cached too, so the asset is not read again.
 */
package com.calvatro.app;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

/**
 * The typefaces carried in the app, loaded from assets and cached.
 * Bricolage Grotesque (variable) is the display face; Figtree is the
 * body face. Loading degrades rather than crashes: when an asset
 * cannot be read, the given system face is used instead.
 */
final class LuxFont {

    // Weights asked by the callers.
    static final int REGULAR = 400;
    static final int MEDIUM = 500;
    static final int SEMIBOLD = 600;
    static final int BOLD = 700;
    static final int EXTRABOLD = 800;

    private static final String BODY_ASSET_PREFIX = "fonts/Figtree-";
    private static final String DISPLAY_ASSET = "fonts/BricolageGrotesque-VF.ttf";

    private static Typeface extrabold;
    private static Typeface bold;
    private static Typeface semibold;
    private static Typeface medium;
    private static Typeface regular;
    private static Typeface display;

    private LuxFont() {
    }

    /** The display face (Bricolage Grotesque) at extrabold weight. */
    static synchronized Typeface display(Context context) {
        // The fallback argument body(context, EXTRABOLD) is evaluated before load runs, so the
        // extrabold body face is loaded and cached even when the display asset loads fine.
        if (display == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                display = load(context, DISPLAY_ASSET, "'wght' 800, 'opsz' 24",
                        body(context, EXTRABOLD));
            } else {
                display = body(context, EXTRABOLD);
            }
        }
        return display;
    }

    /** The body face (Figtree) at the given weight. */
    static synchronized Typeface body(Context context, int weight) {
        // Weights are bucketed downward by threshold: 900 maps to extrabold, 650 to semibold, and
        // anything under 500, such as 300, to regular.
        if (weight >= EXTRABOLD) {
            if (extrabold == null) {
                extrabold = load(context, BODY_ASSET_PREFIX + "ExtraBold.ttf", null, Typeface.DEFAULT_BOLD);
            }
            return extrabold;
        }
        if (weight >= BOLD) {
            if (bold == null) {
                bold = load(context, BODY_ASSET_PREFIX + "Bold.ttf", null, Typeface.DEFAULT_BOLD);
            }
            return bold;
        }
        if (weight >= SEMIBOLD) {
            if (semibold == null) {
                semibold = load(context, BODY_ASSET_PREFIX + "SemiBold.ttf", null, Typeface.DEFAULT_BOLD);
            }
            return semibold;
        }
        if (weight >= MEDIUM) {
            if (medium == null) {
                medium = load(context, BODY_ASSET_PREFIX + "Medium.ttf", null, Typeface.DEFAULT);
            }
            return medium;
        }
        if (regular == null) {
            regular = load(context, BODY_ASSET_PREFIX + "Regular.ttf", null, Typeface.DEFAULT);
        }
        return regular;
    }

    private static Typeface load(Context context, String asset, String axes, Typeface fallback) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Typeface.Builder is used because it can apply the variation axes string that
                // sets the display face's weight and optical size.
                Typeface.Builder builder = new Typeface.Builder(context.getAssets(), asset);
                if (axes != null) {
                    builder.setFontVariationSettings(axes);
                }
                Typeface loaded = builder.build();
                // A null build falls through to createFromAsset, which takes no axes, so a
                // variable font then shows at its default instance.
                if (loaded != null) {
                    return loaded;
                }
            }
            return Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
