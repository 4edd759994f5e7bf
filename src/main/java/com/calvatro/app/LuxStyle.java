/*
 * Builds the app's styled views in code. It holds a fixed ARGB palette, rounded GradientDrawable
 * backgrounds sized in dp, and TextView factories that start from text() and then change weight,
 * size or spacing. Composite controls (chips, buttons, badges, monograms and a grid) are made from
 * those pieces. Nothing is cached: every call returns a new view or drawable, so callers may
 * change what they get, and chipStyle re-applies the active or inactive look to an existing chip.
 * Typefaces come from LuxFont and icons from AssistIcon.
 */
package com.calvatro.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/** The drawing vocabulary shared by the pages: the palette, the shapes, and the small controls every page is built from. */
final class LuxStyle {

    /**
     * Only static helpers, so never instantiated.
     */
    private LuxStyle() {}

    // -- the palette --------------------------------------------------------------------------------------

    static final int BG = 0xFF0B1020;
    static final int SURFACE = 0xFF121A30;
    static final int RAISED = 0xFF19233F;
    static final int SOFT = 0xFF0F1529;
    static final int LINE = 0xFF222C47;
    static final int LINE2 = 0xFF323E60;
    static final int INK = 0xFFF3F1EA;
    static final int MUTED = 0xFF9AA4BD;
    static final int FAINT = 0xFF6F7A95;

    /** WELUX's gold. */
    static final int GOLD = 0xFFF0B429;

    static final int OK = 0xFF5FD18A;
    static final int WARN = 0xFFFF9A5C;

    /** The cube's three faces. */
    static final int CUBE_TOP = 0xFFF6CF6A;
    static final int CUBE_LEFT = 0xFFC98D12;
    static final int CUBE_RIGHT = 0xFF8A5D06;
    /** Ink on gold. */
    static final int MARK_INK = 0xFF1A1408;
    /**
     * An alias, so gold-backed controls use one name for their ink.
     */
    static final int ON_GOLD = MARK_INK;
    /** A soft glow: the gold at low opacity. */
    static final int GLOW = 0x38F0B429;

    // -- geometry -----------------------------------------------------------------------------------------

    static int dp(Context c, float dp) {
        // The int cast truncates. For example, 1 dp at density 2.75 is 2.75 px, which becomes 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    static int alpha(int color, float a) {
        // Clamps a to 0..1, scales it to 0..255 with rounding and replaces the colour's alpha
        // byte. For example, 0.55 gives 140.25, stored as 140, and 0.12 gives 30.6, stored as 31.
        int v = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
        return (color & 0x00FFFFFF) | (v << 24);
    }

    static GradientDrawable round(int fill, float radius, int stroke, int strokeWidth) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radius);
        // The stroke is added only for a positive width; callers pass 0, 0 for a shape with fill
        // only, and a fill of 0 gives a transparent shape.
        if (strokeWidth > 0) g.setStroke(strokeWidth, stroke);
        return g;
    }

    static GradientDrawable gradient(int a, int b, float radius) {
        // Runs from a at the top-left to b at the bottom-right.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{a, b});
        g.setCornerRadius(radius);
        return g;
    }

    static GradientDrawable card(Context c) {
        return round(SURFACE, dp(c, 20), LINE, dp(c, 1));
    }

    static GradientDrawable tile(Context c) {
        return round(SOFT, dp(c, 14), LINE, dp(c, 1));
    }

    static GradientDrawable raised(Context c) {
        return round(RAISED, dp(c, 14), LINE2, dp(c, 1));
    }

    static GradientDrawable input(Context c) {
        return round(SURFACE, dp(c, 12), LINE, dp(c, 1));
    }

    // -- type ---------------------------------------------------------------------------------------------

    static TextView text(Context c, String s, float sizeSp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        t.setTypeface(LuxFont.body(c, 400));
        // Extra spacing is 0 and the multiplier is 1.22, so line height grows with text size.
        t.setLineSpacing(0, 1.22f);
        return t;
    }

    static TextView bold(Context c, String s, float sizeSp, int color) {
        // bold and strong reuse text() and then only change the weight, to 600 and 700.
        TextView t = text(c, s, sizeSp, color);
        t.setTypeface(LuxFont.body(c, 600));
        return t;
    }

    static TextView strong(Context c, String s, float sizeSp, int color) {
        TextView t = text(c, s, sizeSp, color);
        t.setTypeface(LuxFont.body(c, 700));
        return t;
    }

    /** The display voice: the display typeface with slightly negative tracking. */
    static TextView display(Context c, String s, float sizeSp, int color) {
        // Built without text() because both the typeface and the line spacing differ from the body
        // style.
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        t.setTypeface(LuxFont.display(c));
        t.setLetterSpacing(-0.015f);
        t.setLineSpacing(0, 1.08f);
        return t;
    }

    /** One unbreakable line that shrinks to fit the width (down to 60% of the size), never a two-line wrap. */
    static void oneLine(TextView t, float maxSp) {
        t.setSingleLine(true);
        t.setEllipsize(null);
        // Runs after every layout, so the size follows width and text changes without callers
        // doing anything.
        t.addOnLayoutChangeListener((v, l, tp, r, b, ol, ot, orr, ob) -> {
            int avail = t.getWidth() - t.getTotalPaddingLeft() - t.getTotalPaddingRight();
            // Before the first layout the width is 0, so nothing is measured yet.
            if (avail <= 0) return;
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxSp, t.getResources().getDisplayMetrics());
            TextPaint p = new TextPaint(t.getPaint());
            p.setTextSize(px);
            // Text is always measured at the maximum size, not the current one, so repeated
            // layouts never shrink it again and again.
            float need = p.measureText(t.getText().toString());
            // Scales down in proportion with a 2% margin and a floor of 60%. For example, px 40,
            // avail 300 and need 400 give 29.4, floored to 29. With need 1000 the result would be
            // 11, so the floor of 24 is used.
            float size = need <= avail ? px
                    : Math.max(px * 0.6f, (float) Math.floor(px * avail / need * 0.98f));
            // A change under half a pixel is skipped, so that setting the size, which triggers
            // another layout, does not loop; post moves the change out of the running layout pass.
            if (Math.abs(size - t.getTextSize()) >= 0.5f) {
                t.post(() -> t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size));
            }
        });
    }

    /** The uppercase label above a section. */
    static TextView kicker(Context c, String s) {
        // Locale.ROOT keeps uppercasing the same whatever the device locale is.
        TextView t = text(c, s.toUpperCase(Locale.ROOT), 11.5f, GOLD);
        t.setTypeface(LuxFont.body(c, 800));
        t.setLetterSpacing(0.08f);
        return t;
    }

    /** A pill label, filled gold or outlined. */
    static TextView tag(Context c, String s, boolean filled) {
        TextView t = text(c, s.toUpperCase(Locale.ROOT), 11f, filled ? ON_GOLD : GOLD);
        t.setTypeface(LuxFont.body(c, 800));
        t.setLetterSpacing(0.06f);
        t.setSingleLine(true);
        t.setPadding(dp(c, 8), dp(c, 3), dp(c, 8), dp(c, 3));
        // The outlined form has a transparent fill and a gold stroke at 0.55 alpha.
        t.setBackground(filled ? round(GOLD, dp(c, 6), 0, 0) : round(0, dp(c, 6), alpha(GOLD, 0.55f), dp(c, 1)));
        return t;
    }

    // -- controls -----------------------------------------------------------------------------------------

    static TextView chip(Context c, String s, boolean active) {
        TextView t = text(c, s, 13.5f, INK);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        int h = dp(c, 14);
        t.setPadding(h, dp(c, 8), h, dp(c, 8));
        chipStyle(t, active);
        t.setClickable(true);
        t.setFocusable(true);
        return t;
    }

    static void chipStyle(TextView t, boolean active) {
        Context c = t.getContext();
        t.setTextColor(active ? ON_GOLD : INK);
        t.setTypeface(LuxFont.body(c, active ? 700 : 600));
        // A 999 dp radius is far beyond any chip's height, which gives fully rounded pill ends at
        // any size.
        t.setBackground(active ? round(GOLD, dp(c, 999), 0, 0) : round(SOFT, dp(c, 999), LINE2, dp(c, 1)));
    }

    /** A button: outlined, or filled gold when primary. */
    static TextView button(Context c, String s, boolean primary) {
        TextView t = strong(c, s, 15.5f, primary ? ON_GOLD : INK);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        // A 48 dp minimum height keeps the button tall enough to tap even with small text.
        t.setMinHeight(dp(c, 48));
        t.setPadding(dp(c, 22), 0, dp(c, 22), 0);
        t.setBackground(primary ? round(GOLD, dp(c, 12), 0, 0) : round(0, dp(c, 12), LINE2, dp(c, 1)));
        t.setClickable(true);
        t.setFocusable(true);
        return t;
    }

    /** Themes the system switch to the page: gold on, muted off. */
    static void switchStyle(Switch sw) {
        // The checked state comes first because a ColorStateList uses the first matching set, and
        // the empty set matches every state.
        int[][] states = {{android.R.attr.state_checked}, {}};
        sw.setThumbTintList(new ColorStateList(states, new int[]{GOLD, MUTED}));
        sw.setTrackTintList(new ColorStateList(states, new int[]{alpha(GOLD, 0.45f), LINE2}));
    }

    /** A gold-tinted square holding one gold icon. */
    static View badge(Context c, int glyph, float sizeDp) {
        FrameLayout f = new FrameLayout(c);
        // Corner and icon sizes are fractions of sizeDp. For example, sizeDp 40 gives an 11.6 dp
        // corner and a 22.4 dp icon centred in the frame.
        f.setBackground(round(alpha(GOLD, 0.12f), dp(c, sizeDp * 0.29f), 0, 0));
        f.addView(AssistIcon.of(c, glyph, GOLD, sizeDp * 0.56f),
                new FrameLayout.LayoutParams(dp(c, sizeDp * 0.56f), dp(c, sizeDp * 0.56f), Gravity.CENTER));
        // LinearLayout params are set here, which fits a LinearLayout parent.
        f.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return f;
    }

    /** A monogram tile: the first letter of the name in the display voice, 'A' when there is none. */
    static TextView monogram(Context c, String name, float sizeDp) {
        String s = name == null ? "" : name.trim();
        // codePointAt with the int toUpperCase keeps a letter outside the BMP whole; a null or
        // blank name gives 'A'.
        int letter = s.isEmpty() ? 'A' : Character.toUpperCase(s.codePointAt(0));
        TextView t = display(c, new String(Character.toChars(letter)), sizeDp * 0.42f, GOLD);
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        t.setBackground(round(alpha(GOLD, 0.12f), dp(c, sizeDp * 0.29f), 0, 0));
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return t;
    }

    /** A one dp rule. */
    static View hairline(Context c) {
        View v = new View(c);
        v.setBackgroundColor(LINE);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 1)));
        return v;
    }

    /** Rows of equal cells, {@code columns} to a row, with {@code gap} between cells and rows; an empty trailing
     * cell keeps the columns equal. */
    static LinearLayout grid(Context c, List<View> cells, int columns, int gap) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        // Steps one row at a time. For example, 5 cells in 3 columns makes rows starting at 0 and
        // 3, and the second row holds cells 3 and 4 plus one empty View.
        for (int row = 0; row < cells.size(); row += columns) {
            LinearLayout r = new LinearLayout(c);
            r.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < columns; i++) {
                int at = row + i;
                View cell = at < cells.size() ? cells.get(at) : new View(c);
                // Zero width with weight 1 makes every cell an equal share of the row; height -1
                // fills the row.
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                // gap is used directly as pixels, and only between cells, never before the first
                // one.
                if (i > 0) cp.leftMargin = gap;
                r.addView(cell, cp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Rows after the first get the same gap on top, so spacing is the same both ways.
            if (row > 0) lp.topMargin = gap;
            col.addView(r, lp);
        }
        return col;
    }

    /** A short press feedback: the view shrinks a little and springs back. */
    static void press(View v) {
        // Shrinks to 94% in 70 ms, and the end action then scales back to full size in 120 ms.
        v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(70)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()).start();
    }
}
