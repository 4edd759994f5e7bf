/*
 * Shows every machine on the account in a scrolling list that is rebuilt from scratch whenever
 * something changes. onCreate builds an empty vertical body, draws it once and starts load. load
 * fetches the customer's own and shared machines on a worker thread and hands both lists and any
 * error message back to the UI thread. There render clears the body and redraws it from the fields
 * machines, shared, error and loading. card builds one machine's tile, with a rename action for
 * machines not marked shared and a panel link for every machine; a finished rename calls load
 * again.
 */
package com.calvatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every machine on the account, the customer's own and those shared with them, with a rename action for
 * their own machines and a link to each machine's page in the panel.
 */
public class ServersScreen extends Activity {

    private static final int BG = 0xFF0B1020;
    private static final int SURFACE = 0xFF121A30;
    private static final int STROKE = 0xFF222C47;
    private static final int TEXT = 0xFFF3F1EA;
    private static final int MUTED = 0xFF6F7A95;
    private static final int GOLD = 0xFFF0B429;
    private static final int ON_GOLD = 0xFF1A1408;
    private static final int GOOD = 0xFF5FD18A;
    private static final int SKY = 0xFF9AA4BD;

    /**
     * Vertical container inside the scroll view; render empties and refills it, so any view added
     * to it elsewhere lasts only until the next render.
     */
    private LinearLayout body;
    /**
     * True while a fetch is in flight; it is set and cleared only on the UI thread, so load never
     * runs two fetches at once.
     */
    private boolean loading;
    /**
     * Replaced wholesale, never edited, when a fetch returns; a failed fetch leaves both lists
     * empty.
     */
    private List<AssistClient.Server> machines = new ArrayList<>();
    private List<AssistClient.Server> shared = new ArrayList<>();
    /**
     * Empty means the last fetch succeeded; otherwise render shows this message in place of the
     * status notes.
     */
    private String error = "";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        body.setPadding(pad, pad + dp(8), pad, pad);
        scroll.addView(body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        // Runs before load sets loading, so this pass shows the no-machines note; onResume, which
        // follows onCreate, renders again once loading is true.
        render();
        load();
    }

    @Override
    protected void onResume() {
        // On first start this follows onCreate, so its load call returns at once because loading
        // is already true; later resumes redraw the old lists while a fresh fetch runs.
        super.onResume();
        // Refresh the list on the way back in.
        if (body != null) { render(); load(); }
    }

    private void load() {
        // A second call while a fetch runs is dropped, and the running fetch's result is what the
        // next render shows.
        if (loading) return;
        loading = true;
        // The cookie header is read here on the UI thread and captured for the worker thread.
        final String cookie = WeluxCookies.header(this);
        new Thread(new Runnable() { public void run() {
            // Starting from empty lists means a failure hands the UI thread two empty lists
            // together with the message, so nothing stale stays on screen.
            List<AssistClient.Server> ours = new ArrayList<AssistClient.Server>();
            List<AssistClient.Server> theirs = new ArrayList<AssistClient.Server>();
            String failure = "";
            try {
                AssistClient.Machines all = new AssistClient("https://host.example", cookie).machines();
                ours = all.own;
                theirs = all.shared;
            } catch (Exception e) {
                // A message-less exception still yields a non-empty error, so render never
                // mistakes a failure for success.
                failure = e.getMessage() == null ? "Could not read your account" : e.getMessage();
            }
            final List<AssistClient.Server> got = ours;
            final List<AssistClient.Server> sharedGot = theirs;
            final String why = failure;
            // All field writes and the redraw happen back on the UI thread; the worker thread
            // touches no views.
            runOnUiThread(new Runnable() { public void run() {
                // Cleared before render so the note chooses correctly between the empty-account
                // text and the loading text.
                loading = false;
                machines = got;
                shared = sharedGot;
                error = why;
                render();
            }});
        }}, "welux-servers").start();
    }

    /** Lets the customer give one of their own machines a new name. */
    private void rename(final AssistClient.Server server) {
        final EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setText(server.name);
        // Puts the cursor after the current name so typing appends to it.
        field.setSelection(field.getText().length());
        field.setTextColor(TEXT);
        int pad = dp(12);
        field.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(this)
                .setTitle("Rename " + server.label())
                .setView(field)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name of only spaces counts as empty and is refused with a
                        // toast before any request is sent; the dialog still closes.
                        final String name = field.getText().toString().trim();
                        if (name.isEmpty()) { Toast.makeText(ServersScreen.this, "A machine needs a name.", Toast.LENGTH_SHORT).show(); return; }
                        final String cookie = WeluxCookies.header(ServersScreen.this);
                        // A progress note is appended under the list and updated in place when the
                        // request finishes.
                        final TextView said = note("Renaming " + server.label() + "…", MUTED);
                        body.addView(said);
                        new Thread(new Runnable() { public void run() {
                            String failure = "";
                            // The request runs off the UI thread; any exception becomes the text
                            // shown in the note.
                            try { new AssistClient("https://host.example", cookie).renameServer(server.id, name); }
                            catch (Exception e) { failure = e.getMessage() == null ? "That did not go through." : e.getMessage(); }
                            final String why = failure;
                            runOnUiThread(new Runnable() { public void run() {
                                // Success turns the note GOOD and failure shows the message in
                                // GOLD; either way load refetches, and the render after that fetch
                                // clears the body, note included.
                                if (why.isEmpty()) { said.setText("Renamed to " + name + "."); said.setTextColor(GOOD); }
                                else { said.setText(why); said.setTextColor(GOLD); }
                                load();
                            }});
                        }}, "welux-rename").start();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Opens the panel's own page for one machine. */
    private void openInPanel(AssistClient.Server server) {
        // The machine id is appended to the panel path to address that machine's page.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("https://host.example/panel/" + server.id));
        // startActivity throws when nothing on the device handles the intent; the note added then
        // stays until the next render.
        try { startActivity(open); }
        catch (Exception e) { body.addView(note("This phone has nothing to open the panel with.", GOLD)); }
    }

    private void render() {
        // Everything is rebuilt from the fields, so render can be called any number of times with
        // the same result.
        body.removeAllViews();

        TextView title = text("Your machines", 24, TEXT);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        body.addView(title);

        body.addView(hint("The assistant knows every machine on this account and works on whichever one your "
                + "question is about - rename one here, or open its own page in the panel."));

        // An error hides the status notes but not the lists; after a failed fetch the lists are
        // empty anyway, so only the message shows.
        if (!error.isEmpty()) {
            body.addView(note(error, GOLD));
        } else {
            // Example: on first start, nothing fetched and loading true gives the reading note;
            // the same empty lists with loading false, after a fetch that found nothing, give the
            // no-machines text.
            if (machines.isEmpty() && shared.isEmpty()) {
                body.addView(note(loading ? "Reading your account…" : "This account has no machines yet.", MUTED));
            } else if (machines.isEmpty() && loading) {
                body.addView(note("Reading your account…", MUTED));
            }
        }
        for (AssistClient.Server server : machines) body.addView(card(server));

        // The shared heading and hint appear only when at least one shared machine came back.
        if (!shared.isEmpty()) {
            TextView shelf = text("Shared with you", 18, SKY);
            shelf.setTypeface(shelf.getTypeface(), Typeface.BOLD);
            shelf.setPadding(0, dp(6), 0, 0);
            body.addView(shelf);
            body.addView(hint("Machines other people have opened to this account. The assistant can work on "
                    + "one the same way as your own - and it is not on your bill."));
            for (AssistClient.Server server : shared) body.addView(card(server));
        }

        // The account-wide panel block closes every render, whatever the fetch state.
        body.addView(section("The whole account"));
        LinearLayout more = new LinearLayout(this);
        more.setOrientation(LinearLayout.VERTICAL);
        more.setBackground(rounded(SURFACE, 14, STROKE));
        int pad = dp(14);
        more.setPadding(pad, pad, pad, pad);
        TextView moreTitle = text("Open the panel", 15, TEXT);
        moreTitle.setTypeface(moreTitle.getTypeface(), Typeface.BOLD);
        more.addView(moreTitle);
        TextView moreBody = text("Everything else the website does: files, ports, backups, billing and this list "
                + "in its own shape.", 13, MUTED);
        moreBody.setPadding(0, dp(6), 0, 0);
        more.addView(moreBody);
        Button open = button("Open the panel", true);
        open.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // As in openInPanel, a phone with nothing to open the link gets a note instead.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://host.example/panel"))); }
            catch (Exception e) { body.addView(note("This phone has nothing to open the panel with.", GOLD)); }
        }});
        LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        openParams.topMargin = dp(12);
        more.addView(open, openParams);
        body.addView(more);
    }

    private View card(final AssistClient.Server server) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        // The outline colour marks shared machines at a glance: SKY for shared, STROKE for the
        // customer's own.
        card.setBackground(rounded(SURFACE, 16, server.shared ? SKY : STROKE));
        int pad = dp(14);
        card.setPadding(pad, pad, pad, pad);

        LinearLayout heading = new LinearLayout(this);
        heading.setOrientation(LinearLayout.HORIZONTAL);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = text(server.label(), 17, TEXT);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        // Zero width with weight 1 lets the name take all the space left after the status word,
        // pushing the status to the right edge.
        heading.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // No status word is shown for an empty status; only running is drawn in GOOD, any other
        // value in MUTED.
        if (!server.status.isEmpty()) {
            heading.addView(text(stateWord(server.status), 12, "running".equals(server.status) ? GOOD : MUTED));
        }
        card.addView(heading);

        // A shared machine carries a badge and the permission it was shared with.
        if (server.shared) {
            LinearLayout badges = new LinearLayout(this);
            badges.setOrientation(LinearLayout.HORIZONTAL);
            TextView badge = text("Shared with you", 11, SKY);
            badge.setBackground(rounded(0x1A9AA4BD, 10, SKY));
            int chipPad = dp(8);
            badge.setPadding(chipPad, dp(3), chipPad, dp(3));
            badges.addView(badge);
            TextView perm = text(server.permissionWord(), 11, MUTED);
            perm.setBackground(rounded(SURFACE, 10, STROKE));
            perm.setPadding(chipPad, dp(3), chipPad, dp(3));
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            gap.leftMargin = dp(6);
            badges.addView(perm, gap);
            LinearLayout.LayoutParams badgesParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            badgesParams.topMargin = dp(8);
            card.addView(badges, badgesParams);
        }

        // Shared machines show provenance(); own machines show their purpose, or their id when
        // purpose is empty.
        TextView detail = text(server.shared ? server.provenance()
                : (server.purpose.isEmpty() ? server.id : server.purpose), 12, MUTED);
        detail.setPadding(0, dp(8), 0, 0);
        card.addView(detail);

        // The address line is skipped when publicUrl is empty.
        if (!server.publicUrl.isEmpty()) {
            TextView address = text(server.publicUrl, 12, GOLD);
            address.setPadding(0, dp(4), 0, 0);
            card.addView(address);
        }

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        row.topMargin = dp(12);

        if (!server.shared) {
            // Only the customer's own machines can be renamed.
            Button rename = button("Rename", false);
            rename.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { rename(server); }});
            // Both buttons take weight 1 with zero width, so with Rename present they split the
            // row; on a shared card Panel alone fills it.
            LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            half.leftMargin = dp(8);
            actions.addView(rename, half);
        }
        Button panel = button("Panel", false);
        panel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openInPanel(server); }});
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        half.leftMargin = dp(8);
        actions.addView(panel, half);
        card.addView(actions, row);

        // The card is wrapped in a plain container so this bottom margin spaces the cards apart,
        // since render adds the returned view without its own params.
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wrap.bottomMargin = dp(12);
        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.addView(card, wrap);
        return outer;
    }

    private static String stateWord(String status) {
        if ("running".equals(status)) return "running";
        // Null, empty and stopped all read as stopped; running and any other value are returned as
        // given.
        if (status == null || status.isEmpty() || "stopped".equals(status)) return "stopped";
        return status;
    }

    // --- building blocks ---

    private TextView text(String value, int sp, int colour) {
        TextView view = new TextView(this);
        view.setText(value);
        // Sizes are in sp, so text follows the user's font scale setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(colour);
        // Every text view gets the same body typeface, and callers that need bold set it on top of
        // this one.
        view.setTypeface(LuxFont.body(this, 400));
        return view;
    }

    private TextView hint(String value) {
        TextView view = text(value, 13, MUTED);
        // A hint is a muted paragraph with extra space below it to separate it from what follows.
        view.setPadding(0, dp(8), 0, dp(14));
        return view;
    }

    private TextView section(String value) {
        TextView view = text(value, 16, GOLD);
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setPadding(0, dp(6), 0, dp(8));
        return view;
    }

    private TextView note(String value, int colour) {
        TextView view = text(value, 13, colour);
        // A note has less space below it than a hint, so a run of notes stays close to the list.
        view.setPadding(0, dp(6), 0, dp(10));
        return view;
    }

    private Button button(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        // Keeps the label in the case given instead of the platform's all-caps button style.
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // Primary buttons get the GOLD fill with ON_GOLD text; all others get the SURFACE fill
        // with TEXT.
        button.setTextColor(primary ? ON_GOLD : TEXT);
        button.setBackground(rounded(primary ? GOLD : SURFACE, 10, STROKE));
        return button;
    }

    private GradientDrawable rounded(int fill, int radiusDp, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radiusDp));
        // The corner radius and the one-unit stroke are both converted through dp, so shapes keep
        // their look across screen densities.
        shape.setStroke(dp(1), stroke);
        return shape;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: for example, 16 at density 2.75 gives 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
