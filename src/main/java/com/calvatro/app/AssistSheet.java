/*
 * View pieces for the chats panel: a chat card whose first row takes pills and buttons, a small
 * action chip for that row, and a scroll view whose height stops at a cap. Colours are the panel's.
 */
package com.calvatro.app;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Builds the rows and the list frame of the chats panel, in code. */
final class AssistSheet {
    private AssistSheet() {}

    private static final int INK = 0xFFF3F1EA;
    private static final int MUTED = 0xFF6F7A95;
    private static final int SURFACE = 0xFF121A30;
    private static final int STROKE = 0xFF222C47;

    /** {@code v} dp in pixels, unrounded. */
    static float dp(Context c, float v) {
        return v * c.getResources().getDisplayMetrics().density;
    }

    /** A small text button for a card's first row; it brings its own layout params. */
    static View rowAction(Context c, String label, View.OnClickListener onClick) {
        TextView chip = new TextView(c);
        chip.setText(label);
        chip.setContentDescription(label);
        chip.setTextSize(12f);
        chip.setTextColor(MUTED);
        chip.setBackground(LuxStyle.round(0, dp(c, 8), STROKE, Math.max(1, Math.round(dp(c, 1)))));
        chip.setPadding(Math.round(dp(c, 8)), Math.round(dp(c, 3)),
                Math.round(dp(c, 8)), Math.round(dp(c, 3)));
        chip.setOnClickListener(onClick);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Math.round(dp(c, 6));
        chip.setLayoutParams(lp);
        return chip;
    }

    /**
     * One chat: a vertical card whose child 0 is the horizontal heading row, then the detail line
     * and what was said (gone when empty). A tap anywhere runs {@code onTap}.
     */
    static View rowCard(Context c, CharSequence heading, String detail, CharSequence said,
                        final Runnable onTap) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(dp(c, 14));
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(LuxStyle.round(SURFACE, dp(c, 14), STROKE, Math.max(1, Math.round(dp(c, 1)))));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Math.round(dp(c, 8));
        card.setLayoutParams(lp);

        LinearLayout top = new LinearLayout(c);
        top.setOrientation(LinearLayout.HORIZONTAL);
        TextView title = new TextView(c);
        title.setText(heading);
        title.setTextSize(15f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(INK);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(top);

        TextView line = new TextView(c);
        line.setText(detail);
        line.setTextSize(12f);
        line.setTextColor(MUTED);
        line.setPadding(0, Math.round(dp(c, 4)), 0, 0);
        card.addView(line);

        TextView words = new TextView(c);
        words.setText(said);
        words.setTextSize(13f);
        words.setTextColor(INK);
        words.setMaxLines(3);
        words.setEllipsize(TextUtils.TruncateAt.END);
        words.setPadding(0, Math.round(dp(c, 6)), 0, 0);
        words.setVisibility(said == null || said.length() == 0 ? View.GONE : View.VISIBLE);
        card.addView(words);

        card.setClickable(true);
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onTap.run(); }
        });
        return card;
    }

    /** A scroll view holding {@code content} that wraps it up to {@code maxDp} dp tall. */
    static ScrollView capped(Context c, LinearLayout content, float maxDp) {
        final int cap = Math.round(dp(c, maxDp));
        ScrollView scroll = new ScrollView(c) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int mode = MeasureSpec.getMode(heightSpec);
                int size = MeasureSpec.getSize(heightSpec);
                int most = mode == MeasureSpec.UNSPECIFIED ? cap : Math.min(cap, size);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(most, MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(content, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        return scroll;
    }
}
