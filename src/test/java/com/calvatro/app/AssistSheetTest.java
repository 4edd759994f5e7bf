package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistSheetTest {
    private static int measured(ScrollView scroll) {
        int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), any);
        return scroll.getMeasuredHeight();
    }

    /** The chats panel's list: cards whose first row takes pills, in a list that stops at its cap. */
    @Test
    public void cardsTapAndTheListStopsAtItsCap() {
        Context c = RuntimeEnvironment.getApplication();
        final int[] taps = {0};
        LinearLayout rows = new LinearLayout(c);
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = AssistSheet.capped(c, rows, 420f);
        View card = AssistSheet.rowCard(c, "Deploy", "srv \u00b7 Done", "",
                new Runnable() { @Override public void run() { taps[0]++; } });
        rows.addView(card);
        int one = measured(scroll);
        assertTrue(one > 0 && one < AssistSheet.dp(c, 420));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) ((LinearLayout) card).getChildAt(0)).getOrientation());
        assertEquals(View.GONE, ((LinearLayout) card).getChildAt(2).getVisibility());
        card.performClick();
        assertEquals(1, taps[0]);

        for (int i = 0; i < 40; i++) rows.addView(AssistSheet.rowCard(c, "Chat " + i, "srv", "said", null));
        assertEquals(Math.round(AssistSheet.dp(c, 420)), measured(scroll));
        assertTrue(rows.getMeasuredHeight() > measured(scroll));
    }
}
