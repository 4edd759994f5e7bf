/*
 * Checks the AssistChats chat list panel and its results() merge under Robolectric. chat() builds
 * rows that differ only by index, and scrollIn() walks a view tree to find its first ScrollView.
 * The panel test records what the Opener and Menu callbacks receive, clicks one row's Save button
 * and its card, and then lays out forty rows to see the list's height held at its cap.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistChatsTest {
    /**
     * Builds a finished ("done") chat on server "s1" in which only the index varies: chat(0) has
     * job id "j0" and chat id "c0".
     */
    private static AssistChats.Chat chat(int i) {
        return new AssistChats.Chat("s1", "Box", "j" + i, "Deploy " + i, "", "", "done", 0, false,
                true, 0L, "", false, 0, "c" + i);
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order; a leaf
     * that is not a ScrollView yields null.
     */
    private static ScrollView scrollIn(View v) {
        if (v instanceof ScrollView) return (ScrollView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ScrollView found = scrollIn(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The chats panel: a saved chat's card opens it, Save reaches the menu, the list stops at its cap. */
    @Test
    public void panelRowsOpenAndActAndTheListStopsAtItsCap() {
        Context c = RuntimeEnvironment.getApplication();
        final List<AssistChats.Chat> opened = new ArrayList<>();
        final List<AssistChats.Chat> saved = new ArrayList<>();
        // Both callbacks add what they get to a list, so each click can be checked by identity;
        // the three null arguments are callbacks this test never triggers.
        AssistChats.Panel panel = new AssistChats.Panel(c,
                new AssistChats.Opener() { public void open(AssistChats.Chat chat) { opened.add(chat); } },
                null, null, null, new AssistChats.Panel.Menu() {
                    public void download(AssistChats.Chat chat) { saved.add(chat); }
                    public void delete(AssistChats.Chat chat) { }
                });
        List<AssistChats.Chat> one = new ArrayList<>();
        one.add(chat(0));
        panel.show(one, "", 1);
        ArrayList<View> found = new ArrayList<>();
        // The Save control is found by its content description, and one row must give exactly one
        // match.
        panel.view.findViewsWithText(found, "Save", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        found.get(0).performClick();
        assertSame(one.get(0), saved.get(0));
        ((View) found.get(0).getParent().getParent()).performClick();
        assertSame(one.get(0), opened.get(0));

        List<AssistChats.Chat> many = new ArrayList<>();
        for (int i = 0; i < 40; i++) many.add(chat(i));
        panel.show(many, "", 40);
        // A fixed 1000 px width with unbounded height leaves the ScrollView's own cap to decide
        // its height, rather than the parent.
        panel.view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ScrollView scroll = scrollIn(panel.view);
        // The scroll area must measure 420 dp converted and rounded, while its child is taller, so
        // forty rows scroll instead of stretching the panel.
        assertEquals(Math.round(AssistSheet.dp(c, 420)), scroll.getMeasuredHeight());
        assertTrue(scroll.getChildAt(0).getMeasuredHeight() > scroll.getMeasuredHeight());
    }

    /** results(): the account's hit for a chat that a machine row carries marks that row, not a second one. */
    @Test
    public void anAccountHitMergesWithTheMachineRowOfItsChat() {
        // The account hit has job id "c0" and chat id "c0"; the listed row has job "j0" and the
        // same chat id.
        List<AssistChats.Chat> found = new ArrayList<>();
        found.add(new AssistChats.Chat("s1", "Box", "c0", "Deploy 0", "Deploy 0", "", "saved", 0, false,
                true, 0L, "the deploy log", true, 0, "c0"));
        List<AssistChats.Chat> listed = new ArrayList<>();
        listed.add(chat(0));
        // One row comes back, and it keeps the machine row's job id "j0" while taking the
        // account's matched flag.
        List<AssistChats.Chat> shown = AssistChats.results(listed, found, "deploy");
        assertEquals(1, shown.size());
        assertEquals("j0", shown.get(0).jobId);
        assertTrue(shown.get(0).matched);
    }
}
