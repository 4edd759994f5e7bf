/*
 * Draws a draggable overlay window over other apps and writes what it does to a private
 * preferences store. The window shows either a round bubble or a wider status pill. show() checks
 * the overlay permission, builds the window once through build(), then relabels it through
 * update(); hide() removes it and clears the view fields. All state lives in static fields, so
 * there is at most one bubble per process, and taps send open, stop and end requests to the
 * current Owner. Touches go through drag(), which tells a drag, a tap and a hold apart, and a
 * main-thread pulse blinks the dot or bubble while the assistant is busy.
 */
package com.calvatro.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** WELUX Bot's floating bubble, drawn over other apps. */
final class AssistBubble {

    private static final String TAG = "WELUXAssist";

    private static final String PREFS = "welux_watch";
    /**
     * Gap between pulse ticks. Each tick flips the alpha once, so a full dim-and-back blink takes
     * two ticks, 1400 ms.
     */
    private static final long PULSE_MS = 700L;

    /**
     * Background of the pill, the dark colour passed through LuxStyle.alpha with 0.95.
     */
    private static final int BG = LuxStyle.alpha(0xFF0B1020, 0.95f);
    private static final int GOLD = 0xFFF0B429;
    private static final int TEXT = 0xFFF3F1EA;
    private static final int MUTED = 0xFF6F7A95;
    private static final int STROKE = 0xFF222C47;
    /**
     * Side of the round bubble in dp; dp() turns 48 into 144 px at density 3.
     */
    private static final int BUBBLE_DP = 48;

    /**
     * Store keys. X and Y hold the last dragged window position in pixels; BOX, LINE and FOLD hold
     * on-screen boxes written by box(); the rest hold timestamped log lines.
     */
    private static final String KEY_X = "bubble_x";
    private static final String KEY_Y = "bubble_y";
    private static final String KEY_NOTE = "last_pill";
    private static final String KEY_BOX = "bubble_box";
    private static final String KEY_LINE = "bubble_line";
    private static final String KEY_FOLD = "bubble_fold";
    private static final String KEY_CONTROL = "last_control";
    private static final String KEY_WALKIE = "last_walkie";

    /**
     * Callbacks the bubble makes to the session holding it. Each tap reads the owner field at that
     * moment, so a cleared owner means taps do nothing.
     */
    interface Owner {
        void openCard();
        void stopTurn();
        void endSession();
    }

    /**
     * Set by build() and cleared by hide() or a failed build; showing() reports whether view is
     * non-null.
     */
    private static WindowManager manager;
    private static View view;
    private static WindowManager.LayoutParams params;
    /**
     * Replaced on every show() and cleared by hide() or forget(); hide(Owner) only acts when its
     * argument matches this.
     */
    private static Owner owner;
    private static TextView bubble;
    private static LinearLayout row;
    private static TextView dot;
    private static TextView label;
    private static TextView stop;
    private static TextView fold;
    /**
     * Main-looper handler, made lazily by startPulse() and kept after hide(), so the same handler
     * serves every later bubble.
     */
    private static Handler main;
    /**
     * True from startPulse() until stopPulse(); the pulse runnable stops rescheduling itself once
     * it is false.
     */
    private static boolean pulsing;
    /**
     * Set by update() from the peek word. While it is false the pulse still ticks but changes no
     * alpha.
     */
    private static boolean moving;
    /**
     * Whether the pill row is showing instead of the bubble; build() always resets it to false.
     */
    private static boolean expanded;
    /**
     * Reposts itself every PULSE_MS on the main looper but only changes alpha while moving. It
     * toggles between 1 and 0.35, on the dot when the pill is open or on the bubble when folded;
     * any alpha above 0.6 counts as bright.
     */
    private static final Runnable pulse = new Runnable() {
        @Override public void run() {
            if (!pulsing) return;
            View dotView = expanded ? dot : bubble;
            if (moving && dotView != null) {
                dotView.setAlpha(dotView.getAlpha() > 0.6f ? 0.35f : 1f);
            }
            if (main != null) main.postDelayed(this, PULSE_MS);
        }
    };

    private AssistBubble() {}

    /**
     * Set down a timestamped line in the walkie log, keeping only the latest lines.
     *
     * @param context for the store
     * @param line the line to add
     */
    static void walkie(Context context, String line) {
        // Every failure is swallowed, so logging never disturbs the caller.
        try {
            String when = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            String kept = prefs(context).getString(KEY_WALKIE, "");
            String[] lines = kept.isEmpty() ? new String[0] : kept.split("\n");
            // Keep only the most recent few lines, so that the store never grows.
            StringBuilder next = new StringBuilder();
            // Starting at lines.length - 7 keeps the last seven old lines. With ten stored lines
            // the loop copies indexes 3 to 9, and the new line makes eight in all.
            for (int index = Math.max(0, lines.length - 7); index < lines.length; index++) {
                next.append(lines[index]).append("\n");
            }
            // The new line gets no trailing newline, so the next split yields exactly the stored
            // lines with no empty entry at the end.
            next.append(when).append(" ").append(line);
            // commit() writes synchronously, so the line is stored before this method returns.
            prefs(context).edit().putString(KEY_WALKIE, next.toString()).commit();
        } catch (Throwable ignored) {}
    }

    /**
     * Set down the last tapped control, with the time.
     *
     * @param context for the store
     * @param line the control that was tapped
     */
    static void control(Context context, String line) {
        try {
            String when = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            // Only the latest control is kept; each call overwrites the previous one.
            prefs(context).edit().putString(KEY_CONTROL, when + " " + line).commit();
        } catch (Throwable ignored) {}
    }

    /**
     * Write down one line of what the pill has just done, with the time.
     *
     * @param context for the store
     * @param line what just happened
     */
    static void note(Context context, String line) {
        try {
            String when = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            // Overwrites the previous note, so the store holds a single latest line, the one most
            // methods here write through.
            prefs(context).edit().putString(KEY_NOTE, when + " " + line).commit();
        } catch (Throwable ignored) {}
    }

    /**
     * Say whether we are allowed to draw over other apps.
     *
     * @param context for the check
     * @return true when the bubble may be drawn
     */
    static boolean allowed(Context context) {
        // Any error from the check is treated as no permission.
        try {
            return Settings.canDrawOverlays(context);
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Open the overlay permission settings for this app.
     *
     * @param context for the activity
     */
    static void ask(Context context) {
        try {
            // First tries this app's own permission page through a package URI; if that activity
            // cannot be started, the catch retries with no URI.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK is needed because the context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable error) {
            try { // Fall back to the general overlay settings page
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Say whether the bubble is up at all.
     *
     * @return true while it is visible
     */
    static boolean showing() {
        return view != null;
    }

    /**
     * Put the bubble up, or relabel it when it is already up.
     *
     * @param context for the drawing
     * @param who which of the session's buttons are answered
     * @param peek the status word to show
     * @param target the thing peeked at
     * @return true when the bubble is up
     */
    static boolean show(Context context, Owner who, String peek, String target) {
        // Without permission the bubble is neither built nor relabelled, and the owner is left
        // unchanged.
        if (!allowed(context)) {
            note(context, "refused: no overlay permission");
            return false;
        }
        // The owner is taken over before building, so a show() from another session redirects taps
        // even when the window already exists.
        owner = who;
        // build() runs only when no window is up; later calls just relabel through update().
        if (view == null && !build(context)) {
            note(context, "refused: the window could not be added");
            return false;
        }
        update(peek, target);
        note(context, "shown: " + AssistMinimise.line(peek, target));
        return true;
    }

    /**
     * Change the line being peeked at without moving the bubble.
     *
     * @param peek the status word to show
     * @param target the thing peeked at
     */
    static void update(String peek, String target) {
        // Does nothing before show() or after hide(), so a session that may have lost the bubble
        // can call it freely.
        if (view == null) return;
        if (label != null) {
            label.setText(AssistMinimise.line(peek, target));
            label.setContentDescription("WELUX Bot: " + AssistMinimise.line(peek, target));
        }
        // This busy flag decides three things together: whether the dot shows, whether the stop
        // control shows, and whether the pulse blinks.
        moving = AssistMinimise.moving(AssistMinimise.word(peek));
        if (dot != null) {
            // INVISIBLE keeps the dot's space so the label stays put, whereas the stop control
            // below is removed with GONE.
            dot.setVisibility(moving ? View.VISIBLE : View.INVISIBLE);
            // Resetting alpha to full keeps an idle dot or bubble from staying at the 0.35 a pulse
            // tick may have left.
            if (!moving) dot.setAlpha(1f);
        }
        if (bubble != null && !moving) bubble.setAlpha(1f);
        if (stop != null) stop.setVisibility(moving ? View.VISIBLE : View.GONE);
    }

    /** Take the bubble down. */
    static void hide() {
        // The note and log come before the fields are cleared, because the store is reached
        // through view.getContext().
        if (view != null) {
            note(view.getContext(), "hidden: the card is back, or the customer is done");
            Log.i(TAG, PROBE + " down");
        }
        // The pulse stops first, so no pending tick runs against the views being dropped.
        stopPulse();
        if (view != null && manager != null) {
            // Removal errors are ignored, and the fields are cleared anyway, so a later show()
            // builds a fresh window.
            try { manager.removeView(view); } catch (Throwable ignored) {}
        }
        view = null;
        row = null;
        bubble = null;
        fold = null;
        label = null;
        dot = null;
        stop = null;
        owner = null;
    }

    /**
     * Hide the bubble only when it belongs to this session.
     *
     * @param who the session that is letting go
     */
    static void hide(Owner who) {
        // A null session hides unconditionally; any other session only hides the bubble it owns.
        if (who != null && owner != who) return;
        hide();
    }

    /**
     * Write down a line of what the pill has done.
     *
     * @param context for the store
     * @param line what the pill did
     */
    static void record(Context context, String line) {
        // Same as note(), so it overwrites the single latest line.
        note(context, line);
    }

    /**
     * Let go of the bubble's owner when it is the given session.
     *
     * @param who the session being forgotten
     */
    static void forget(Owner who) {
        // Leaves the window up but detaches it from this session, so taps reach no owner until the
        // next show().
        if (owner == who) owner = null;
    }

    /**
     * Stacks the round bubble and the pill row in one frame, with only one visible at a time, adds
     * the frame to the window manager and records where it landed. On any failure it logs, drops
     * the manager and view references and returns false, so show() can refuse.
     */
    private static boolean build(Context context) {
        try {
            manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (manager == null) return false;
            FrameLayout frame = new FrameLayout(context);

            bubble = new TextView(context);
            bubble.setText("");
            bubble.setGravity(Gravity.CENTER);
            bubble.setContentDescription("WELUX Bot: press to open the chat it is working on,"
                    + " hold to see what it is doing");
            // The logo is layered on the ring and inset, so it sits inside the circle.
            GradientDrawable ring = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF5CC8FF, 0xFF1F86D6, 0xFF0B2F66});
            ring.setShape(GradientDrawable.OVAL);
            ring.setStroke(dp(context, 1), STROKE);
            Drawable logo = context.getDrawable(R.drawable.bot_glyph);
            // Layer 1 is the logo, inset on all sides so it sits inside the ring; 5.76 dp at
            // density 2.5 rounds to a 14 px inset.
            LayerDrawable composed = new LayerDrawable(new Drawable[]{ring, logo});
            int inset = dp(context, 5.76f);
            composed.setLayerInset(1, inset, inset, inset, inset);
            bubble.setBackground(composed);
            bubble.setElevation(dp(context, 8));
            frame.addView(bubble, new FrameLayout.LayoutParams(dp(context, BUBBLE_DP), dp(context, BUBBLE_DP)));

            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(context, 13), dp(context, 9), dp(context, 6), dp(context, 9));
            GradientDrawable chip = new GradientDrawable();
            chip.setColor(BG);
            chip.setCornerRadius(dp(context, 24));
            chip.setStroke(dp(context, 1), STROKE);
            row.setBackground(chip);
            row.setElevation(dp(context, 8));

            dot = new TextView(context);
            dot.setText("●");
            dot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            dot.setTextColor(GOLD);
            row.addView(dot);

            label = new TextView(context);
            label.setTextColor(TEXT);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setMaxWidth(dp(context, 250));
            label.setPadding(dp(context, 7), 0, dp(context, 10), 0);
            row.addView(label);

            stop = new TextView(context);
            stop.setText("■");
            stop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            stop.setTextColor(GOLD);
            stop.setPadding(dp(context, 7), dp(context, 8), dp(context, 7), dp(context, 8));
            stop.setContentDescription("Stop the assistant");
            stop.setVisibility(View.GONE);
            // Before the owner handles stopTurn, the label already reads as stopping and the stop
            // control is hidden; with no owner set, nothing more happens.
            stop.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View button) {
                    Owner who = owner;
                    if (label != null) label.setText(AssistMinimise.line("Stopping…", ""));
                    if (stop != null) stop.setVisibility(View.GONE);
                    if (who != null) who.stopTurn();
                }
            });
            row.addView(stop);

            TextView close = new TextView(context);
            close.setText("✕");
            close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            close.setTextColor(MUTED);
            close.setPadding(dp(context, 6), dp(context, 6), dp(context, 8), dp(context, 6));
            close.setContentDescription("End the assistant");
            close.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View button) {
                    // The owner is read before hide(), because hide() clears it; read afterwards
                    // it would always be null and the session would never be told to end.
                    Owner who = owner;
                    hide();
                    if (who != null) who.endSession();
                }
            });
            row.addView(close);

            fold = new TextView(context);
            fold.setText("▾");
            fold.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            fold.setTextColor(MUTED);
            fold.setPadding(dp(context, 9), dp(context, 7), dp(context, 3), dp(context, 7));
            fold.setContentDescription("Hide the status and go back to the bubble");
            fold.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View button) {
                    collapse(button.getContext());
                }
            });
            // Index 0 puts the fold control at the far left, so the row reads fold, dot, label,
            // stop, close.
            row.addView(fold, 0);
            row.setVisibility(View.GONE);
            frame.addView(row, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Both faces get the same touch handler, so either can drag the window. The row also
            // gets a click listener that opens the card, and the bubble gets its own through
            // tapBubble().
            drag(context, bubble);
            drag(context, row);
            tap(row);
            tapBubble(context);

            // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O on; older
            // releases use TYPE_PHONE.
            int window = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // NOT_FOCUSABLE leaves keys and the keyboard with the app below, and NOT_TOUCH_MODAL
            // lets touches outside the window reach that app.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    window,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            // With top-start gravity, x and y are pixel offsets from the top left of the screen,
            // which is what drag() adds to.
            params.gravity = Gravity.TOP | Gravity.START;
            // A saved position wins; the first time, the window sits 12 dp in and 120 dp down.
            params.x = prefs(context).getInt(KEY_X, dp(context, 12));
            params.y = prefs(context).getInt(KEY_Y, dp(context, 120));
            params.setTitle("WELUX Bot");
            // Always begin folded, and never as the line a previous session left open.
            expanded = false;
            bubble.setVisibility(View.VISIBLE);
            row.setVisibility(View.GONE);
            manager.addView(frame, params);
            view = frame;

            // Posted so that box() runs after the first layout, when the on-screen position and
            // size are real.
            frame.post(new Runnable() {
                @Override public void run() {
                    View current = expanded ? row : bubble;
                    box(context, current);
                }
            });
            // The pulse runs from the moment the window is up; update() only decides whether its
            // ticks change anything.
            startPulse();
            // Log where the bubble went up and what it shows.
            int bubbleAt = params.x;
            int bubbleTop = params.y;
            int bubbleWidth = bubble.getMeasuredWidth();
            CharSequence bubbleLine = label != null ? label.getText() : "";
            Log.i(TAG, PROBE + " up"
                    + " x=" + bubbleAt
                    + " y=" + bubbleTop
                    + " w=" + bubbleWidth
                    + " bubble=" + dp(context, BUBBLE_DP)
                    + " line=" + bubbleLine);
            return true;
        } catch (Throwable error) {
            Log.w(TAG, PROBE + " refused", error);
            // Clearing these keeps showing() false, so the next show() tries a full build again.
            manager = null;
            view = null;
            row = null;
            bubble = null;
            fold = null;
            label = null;
            dot = null;
            stop = null;
            return false;
        }
    }

    private static final String PROBE = "WELUXBUBBLE";

    // The pill's on-screen box is read back from where the window manager put the view and
    // written down to the store.
    static void box(Context context, View on) {
        try {
            int[] at = new int[2];
            on.getLocationOnScreen(at);
            // Stored as "x,y WxH" in pixels, for example "36,360 144x144" for the bubble at
            // density 3.
            String box = at[0] + "," + at[1] + " " + on.getWidth() + "x" + on.getHeight();
            prefs(context).edit().putString(KEY_BOX, box).commit();
            Log.i(TAG, PROBE + " box=" + box + (on == bubble ? " (the bubble)" : " (the line)"));
            // The label and fold boxes are only recorded when the row is the view being measured.
            if (on == row && label != null) {
                int[] text = new int[2];
                label.getLocationOnScreen(text);
                String line = text[0] + "," + text[1] + " " + label.getWidth() + "x" + label.getHeight();
                prefs(context).edit().putString(KEY_LINE, line).commit();
                Log.i(TAG, PROBE + " linebox=" + line);
            }
            // Where the hide control sits on screen.
            if (on == row && fold != null) {
                int[] control = new int[2];
                fold.getLocationOnScreen(control);
                String foldbox = control[0] + "," + control[1] + " "
                        + fold.getWidth() + "x" + fold.getHeight();
                prefs(context).edit().putString(KEY_FOLD, foldbox).commit();
                Log.i(TAG, PROBE + " foldbox=" + foldbox);
            }
        } catch (Throwable ignored) {}
    }

    /** Swap the bubble for the status line. */
    private static void expand(Context context) {
        // The guards make repeated calls harmless; a hold on the already open row calls this again
        // and returns here.
        if (view == null || expanded || bubble == null || row == null) return;
        expanded = true;
        bubble.setVisibility(View.GONE);
        row.setVisibility(View.VISIBLE);
        note(context, "expanded: the bubble is showing the line");
        Log.i(TAG, PROBE + " expanded");
        // Posted so the box is measured after the row's new visibility has been laid out.
        row.post(new Runnable() {
            @Override public void run() {
                box(context, row);
            }
        });
    }

    /** Fold the status line back into the bubble. */
    private static void collapse(Context context) {
        // Mirrors expand(): it refuses when already folded or when no window exists.
        if (view == null || !expanded || bubble == null || row == null) return;
        expanded = false;
        row.setVisibility(View.GONE);
        bubble.setVisibility(View.VISIBLE);
        note(context, "collapsed: back to the bubble");
        Log.i(TAG, PROBE + " collapsed");
        bubble.post(new Runnable() {
            @Override public void run() {
                box(context, bubble);
            }
        });
    }

    private static void tapBubble(final Context context) {
        // Reached through performClick() in drag(), because the touch listener consumes every
        // event; the owner is read at tap time.
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View button) {
                note(button.getContext(), "open: the card was asked for");
                Owner who = owner;
                if (who != null) who.openCard();
            }
        });
    }

    private static final long HOLD_MS = 600L; // a press held this long expands the line instead of opening

    // Drag by grabbing; a press that does not move is a tap or a hold.
    private static void drag(final Context context, View on) {
        // Movement within the touch slop, measured as |dx| + |dy|, still counts as a press. With a
        // 16 px slop, dx 10 and dy 8 sum to 18 and begin a drag.
        final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        on.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            private int startX;
            private int startY;
            private boolean dragged;
            @Override public boolean onTouch(View button, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        // The window position at the press is kept, so each move is applied as an
                        // offset from it rather than from the last move.
                        startX = params == null ? 0 : params.x;
                        startY = params == null ? 0 : params.y;
                        dragged = false;
                        // Returning true for DOWN is what lets this listener receive the later
                        // MOVE and UP events.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (params == null) return true;
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        if (!dragged && Math.abs(dx) + Math.abs(dy) > slop) dragged = true;
                        if (!dragged) return true;
                        params.x = startX + Math.round(dx);
                        params.y = startY + Math.round(dy);
                        // Only the top edge is clamped; x may go negative or past the screen edge.
                        if (params.y < 0) params.y = 0;
                        try {
                            if (manager != null && view != null) manager.updateViewLayout(view, params);
                        } catch (Throwable ignored) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (dragged) {
                            // apply() stores the position in the background, unlike the notes,
                            // which use commit().
                            prefs(context).edit()
                                    .putInt(KEY_X, params == null ? 0 : params.x)
                                    .putInt(KEY_Y, params == null ? 0 : params.y)
                                    .apply();
                            return true;
                        }
                        // Hold to expand the line, tap to open.
                        long held = event.getEventTime() - event.getDownTime();
                        // A release after 650 ms expands the row; one after 300 ms becomes a
                        // click. On the row, which is already open, a hold changes nothing and a
                        // tap opens the card.
                        if (held >= HOLD_MS) {
                            note(context, "held: the pill is showing the line");
                            expand(context);
                        } else {
                            note(context, "tapped: the pill");
                            // performClick() fires the click listener set by tapBubble() or tap().
                            button.performClick();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled drag still saves where the window was left; a cancelled
                        // press does nothing.
                        if (dragged) {
                            prefs(context).edit()
                                    .putInt(KEY_X, params == null ? 0 : params.x)
                                    .putInt(KEY_Y, params == null ? 0 : params.y)
                                    .apply();
                        }
                        return true;
                }
                // Other actions, such as extra pointers, are left unhandled.
                return false;
            }
        });
    }

    private static void tap(View on) {
        on.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View button) {
                Owner who = owner;
                note(button.getContext(), "open: the card was asked for");
                if (who != null) who.openCard();
            }
        });
    }

    private static void startPulse() {
        // The handler runs on the main looper, so pulse ticks touch views on the UI thread
        // whichever thread starts them.
        if (main == null) main = new Handler(Looper.getMainLooper());
        pulsing = true;
        main.post(pulse);
    }

    private static void stopPulse() {
        pulsing = false;
        // Removes every pending tick, and pulsing being false stops a tick already running from
        // posting again.
        if (main != null) main.removeCallbacks(pulse);
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the store to this app; all the keys above share this one file.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int dp(Context context, float value) {
        float density = context.getResources().getDisplayMetrics().density;
        // A non-positive density is taken as 1, so dp values pass through unchanged rather than
        // becoming zero.
        return Math.round(value * (density <= 0f ? 1f : density));
    }
}
