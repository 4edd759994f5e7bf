/*
 * Keeps at most one floating WELUX window on screen: either a capsule that follows a running turn,
 * or a draggable bubble that stands in for a minimised chat. A session moves it between the two
 * shapes through show, say, step, state, answer, minimised, cover and hide. All state lives in
 * static fields that are read and written on the main thread, and background work only posts back
 * through MAIN. The capsule goes into the current screen-access service or, failing that, an app
 * overlay; the bubble and its dismiss cross need the screen-access service. Every new shape is
 * drawn only after removeWindow, the single teardown path, so two shapes are never up together.
 */
package com.calvatro.app;

import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * WELUX, floating. Two shapes, one window each, never both.
 *
 * The CAPSULE shows a running turn: an orb, what it is doing, its current step, and a stop
 * button. When the turn finishes it shows the answer and offers to open the chat.
 *
 * The BUBBLE is the chat minimised: the orb in a draggable disc that snaps to a screen edge,
 * carries a mark for an unread answer, and is put away by dragging it onto a cross. It is drawn
 * as a screen-access window and only while the screen is awake and unlocked.
 */
final class LuxPill {

    /**
     * Only static members are used; no instance is ever made.
     */
    private LuxPill() {
    }

    // ---- capsule -------------------------------------------------------------------------

    private static WindowManager wm;
    /**
     * Root of the shown window for either shape. Null means nothing is drawn, and most entry
     * points test it before touching the capsule's text views.
     */
    private static View view;
    /**
     * Params of whichever window is shown. setTouchable edits them in place and re-applies them,
     * so they must be the same object that was added.
     */
    private static WindowManager.LayoutParams shownLp;
    private static LuxOrb orb;
    private static TextView words;
    /**
     * words and stepLine belong to the capsule and are only meaningful while view is a capsule.
     */
    private static TextView stepLine;
    private static TextView action;
    /**
     * The last session passed to show or minimised. Taps, the stop button and dismiss act on it.
     */
    private static LuxSession session;
    /**
     * Turns the capsule's action button from stop into open-chat once an answer has arrived.
     */
    private static boolean finished;

    // ---- bubble (minimised chat) ---------------------------------------------------------

    static final int BUBBLE_DP = 56;
    static final int ROOM_DP = 6;       // padding around the disc, room for the corner mark
    static final int TARGET_DP = 64;
    static final int CATCH_DP = 80;     // how close counts as "on the cross"
    /**
     * Delay after an answer before the capsule collapses into the bubble.
     */
    static final long ANSWER_MS = 6000L;
    /**
     * Used instead of ANSWER_MS when no bubble may follow; after it the capsule simply hides.
     */
    static final long ANSWER_ONLY_MS = 9000L;

    /**
     * Preference keys for the bubble's side and its height, which is stored as a fraction of
     * screen height.
     */
    private static final String KEY_Y = "bubble_y";
    private static final String KEY_RIGHT = "bubble_right";

    private static LuxOrb bubbleOrb;
    private static View dot;                    // marks an answer that has not been seen yet
    private static WindowManager.LayoutParams bubbleLp;

    private static View target;                 // the dismiss cross, shown only while dragging
    private static View targetRing;
    /**
     * Application context, set by show and minimised. canBubble and watchScreen do nothing useful
     * until it is set.
     */
    private static Context app;

    private static boolean bubbleShape;         // which shape the shown window is
    private static boolean wanted;              // the bubble may appear while this holds
    private static boolean covered;             // the chat has been brought back in front
    private static boolean unread;              // an answer landed that has not been seen
    private static boolean concealed;           // shapes are kept invisible while this holds

    /**
     * The runnables are constants so removeCallbacks cancels exactly the pending instance; a fresh
     * lambda would never match.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable TOUCHABLE = () -> setTouchable(true);
    private static final Runnable HIDE = LuxPill::hide;
    private static final Runnable COLLAPSE = LuxPill::collapse;
    private static BroadcastReceiver screenWatch;
    private static int asks;                    // generation of the pending screen check, newest wins

    /**
     * Calls alive first, so a shape left by a replaced service instance is dropped and reported as
     * not showing.
     */
    static boolean showing() {
        alive();
        return view != null;
    }

    /**
     * A shape drawn in a screen-access window belongs to the service instance it was drawn in;
     * once that instance is no longer the current one, the shape is torn down.
     */
    private static void alive() {
        final View v = view;
        // Capsules hosted as app overlays pass straight through; only shapes drawn in a
        // WeluxScreenAccess are checked.
        if (v == null || !(v.getContext() instanceof WeluxScreenAccess)) return;
        // A null current instance also counts as different, so the shape is removed when the
        // service is gone.
        if (WeluxScreenAccess.get() != v.getContext()) removeWindow();
    }

    /** A minimised chat may still show the bubble. */
    static boolean wanted() {
        return wanted;
    }

    /** The bubble shape is on screen. */
    static boolean bubbleUp() {
        return view != null && bubbleShape;
    }

    /**
     * One-line diagnostic string, for example "shape=bubble wanted=true covered=false unread=true
     * host=screen-access".
     */
    static String describe() {
        final View v = view;
        return "shape=" + (v == null ? "none" : (bubbleShape ? "bubble" : "capsule"))
                + " wanted=" + wanted + " covered=" + covered + " unread=" + unread
                + " host=" + (v == null ? "-" : (v.getContext() instanceof WeluxScreenAccess ? "screen-access" : "overlay"));
    }

    // ---- capsule -------------------------------------------------------------------------

    static void show(Context ctx, LuxSession s) {
        // These fields are set before any early return, so even when no window can be drawn,
        // wanted is true and pending HIDE or COLLAPSE timers are cancelled.
        session = s;
        app = ctx.getApplicationContext();
        finished = false;
        wanted = true;
        covered = false;
        MAIN.removeCallbacks(HIDE);
        MAIN.removeCallbacks(COLLAPSE);

        // A capsule already up only resets its stop button; anything else gives way to a new one.
        if (view != null && !bubbleShape) {
            action.setText("■");
            action.setTextColor(LuxStyle.WARN);
            return;
        }
        // A bubble is removed here so the new capsule is the only shape.
        removeWindow();

        // Prefer the screen-access window; fall back to an app overlay where that is permitted.
        final Context screen = WeluxScreenAccess.get();
        // The host decides which WindowManager the window is added to and which context builds the
        // views.
        final Context host = screen != null ? screen : app;
        final int type;
        if (screen != null) {
            type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(app)) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            // With neither host available nothing is drawn; view stays null, so later say and step
            // calls are ignored.
            return;
        }

        final float dp = app.getResources().getDisplayMetrics().density;

        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (6 * dp);
        int padEnd = (int) (8 * dp);
        card.setPadding(pad, pad, padEnd, pad);
        card.setBackground(LuxStyle.round(0xF2121A30, 28 * dp, 0x66F0B429, (int) (1.2f * dp)));
        card.setElevation(10 * dp);

        orb = new LuxOrb(host);
        orb.setState(s.state);
        int orbPx = (int) (40 * dp);
        card.addView(orb, new LinearLayout.LayoutParams(orbPx, orbPx));

        LinearLayout lines = new LinearLayout(host);
        lines.setOrientation(LinearLayout.VERTICAL);
        lines.setPadding((int) (8 * dp), 0, (int) (8 * dp), 0);

        words = LuxStyle.text(host, s.live.isEmpty() ? "Working on it…" : s.live, 14, LuxStyle.INK);
        words.setMaxLines(3);
        words.setEllipsize(TextUtils.TruncateAt.END);
        stepLine = LuxStyle.text(host, "", 11, LuxStyle.MUTED);
        stepLine.setSingleLine(true);
        stepLine.setEllipsize(TextUtils.TruncateAt.END);
        lines.addView(words);
        lines.addView(stepLine);
        card.addView(lines, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        action = LuxStyle.bold(host, "■", 15, LuxStyle.WARN);
        action.setGravity(Gravity.CENTER);
        action.setBackground(LuxStyle.round(0x33FF9A5C, 18 * dp, 0, 0));
        action.setOnClickListener(v -> {
            if (finished) {
                openChat();
            } else if (session != null) {
                session.stopTurn();
                action.setText("↗");
                action.setTextColor(LuxStyle.GOLD);
            }
        });
        card.addView(action, new LinearLayout.LayoutParams((int) (36 * dp), (int) (36 * dp)));

        card.setOnClickListener(v -> openChat());

        // Width example: at 1080 px wide and density 3, 1080 × 0.94 = 1015 is below 460 dp = 1380,
        // so the card is 1015 px wide.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                (int) Math.min(app.getResources().getDisplayMetrics().widthPixels * 0.94f, 460 * dp),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Sits 34 dp below the top edge, which is 102 px at density 3.
        lp.y = (int) (34 * dp);
        lp.setTitle("WELUX Bot capsule");

        // view, shownLp and bubbleShape are set only after addView succeeds. If it throws, view is
        // reset to null so no caller treats the capsule as shown.
        try {
            wm = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(card, lp);
            view = card;
            shownLp = lp;
            bubbleShape = false;
            // A new shape must never come up visible while shapes are concealed.
            if (concealed) card.setVisibility(View.INVISIBLE);
            // Enters from transparent and 30 dp above its place (90 px at density 3), sliding down
            // over 220 ms.
            card.setAlpha(0f);
            card.setTranslationY(-30 * dp);
            card.animate().alpha(1f).translationY(0).setDuration(220).start();
        } catch (Exception ignored) {
            view = null;
        }
    }

    /**
     * A full stop. Clearing wanted and unread keeps later answers and screen-on events from
     * bringing the bubble back, and the screen receiver is unregistered.
     */
    static void hide() {
        MAIN.removeCallbacks(HIDE);
        MAIN.removeCallbacks(COLLAPSE);
        wanted = false;
        unread = false;
        removeWindow();
        watchScreen(false);
    }

    /** The chat is in front: drop whichever shape is shown. */
    static void cover() {
        // Unlike hide, this leaves wanted untouched and the screen receiver registered. covered
        // alone blocks showBubble and the receiver's redraw until minimised, or openChat's
        // timeout, clears it.
        covered = true;
        unread = false;
        MAIN.removeCallbacks(HIDE);
        MAIN.removeCallbacks(COLLAPSE);
        removeWindow();
    }

    // ---- bubble --------------------------------------------------------------------------

    /** The chat was minimised: show the bubble where that is allowed. */
    static void minimised(Context ctx, LuxSession s) {
        session = s;
        app = ctx.getApplicationContext();
        covered = false;
        if (view != null && !bubbleShape) {
            // The capsule is up and stays put.
            wanted = true;
            return;
        }
        // When no bubble is allowed, wanted is cleared so later answers do not try to show one.
        if (!canBubble()) {
            // No bubble is allowed.
            wanted = false;
            return;
        }
        wanted = true;
        // showBubble still checks the screen state and the protection state before anything is
        // drawn.
        showBubble();
    }

    /** Put the bubble away, and stand the service down when the session has neither a running
     *  turn nor a screen of its own in front. */
    static void dismiss(Context ctx) {
        // hide runs first, so the shape is gone even when the service is kept running.
        hide();
        final LuxSession s = session;
        // A null ctx falls back to the stored application context. When that is also null, nothing
        // is stood down.
        final Context keep = ctx != null ? ctx.getApplicationContext() : app;
        // The service stays up while a turn is running or while the session has a screen in front.
        if (keep == null || s == null || s.brain.running() || s.front() != null) return;
        try {
            WeluxServiceSwitch.down(keep);
        } catch (Exception ignored) {
        }
    }

    /** The context this shape was drawn in has gone. */
    static void hostGone(Context ctx) {
        // Posted so the check runs on the main thread. It compares the exact context, so a shape
        // drawn in a newer host survives.
        MAIN.post(() -> {
            if (view != null && view.getContext() == ctx) removeWindow();
        });
    }

    /** Hide or show whichever shape is drawn without removing it. */
    static void conceal(boolean on) {
        // The flag is kept so show and drawBubble apply it to windows added later.
        concealed = on;
        if (view != null) view.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Lets touches pass through the shown window while it lies near the given area. A null area
     * makes the window touchable again after a short delay.
     */
    static Boolean letTouchesThrough(Rect area) {
        // Any pending restore is cancelled first, so the latest call decides the touch state.
        MAIN.removeCallbacks(TOUCHABLE);
        if (area == null) {
            // A null area makes the window touchable again after 1.5 s, unless another call
            // arrives before then.
            MAIN.postDelayed(TOUCHABLE, 1500L);
            return false;
        }
        final View v = view;
        if (v == null) return false;
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // The window's bounds are grown by 16 dp, which is 48 px at density 3, before comparing.
        int margin = (int) (v.getResources().getDisplayMetrics().density * 16);
        Rect mine = new Rect(at[0] - margin, at[1] - margin,
                at[0] + v.getWidth() + margin, at[1] + v.getHeight() + margin);
        // Rect.intersects needs a real overlap, so growing the area by 1 px makes rectangles that
        // only share an edge count too.
        Rect theirs = new Rect(area.left - 1, area.top - 1, area.right + 1, area.bottom + 1);
        if (!Rect.intersects(mine, theirs)) return false;
        // Returns true only when the not-touchable flag was newly set and the window update
        // succeeded.
        return setTouchable(false);
    }

    private static boolean setTouchable(boolean touchable) {
        final View v = view;
        final WindowManager.LayoutParams lp = shownLp;
        if (v == null || lp == null || wm == null) return false;
        // Flags are compared so an unchanged state costs no window update; in that case the method
        // returns false.
        int before = lp.flags;
        if (touchable) {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        if (lp.flags == before) return false;
        try {
            wm.updateViewLayout(v, lp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void say(String line) {
        // Null or empty lines are ignored so the capsule's text is never blanked. A bubble ignores
        // this call.
        if (view != null && !bubbleShape && line != null && !line.isEmpty()) words.setText(line);
    }

    static void step(String title, String status) {
        if (view == null || bubbleShape) return;
        // Any status other than "running" or "done", null included, gets the cross mark.
        String mark = "running".equals(status) ? "• " : ("done".equals(status) ? "✓ " : "✕ ");
        stepLine.setText(mark + title);
    }

    /**
     * Forwards the state to whichever orb is shown; with no window it does nothing.
     */
    static void state(String state) {
        if (view == null) return;
        if (!bubbleShape) {
            orb.setState(state);
        } else if (bubbleOrb != null) {
            bubbleOrb.setState(state);
        }
    }

    /**
     * Shows the finished answer in the capsule, which then collapses into the bubble (or hides
     * when no bubble is allowed). Without a capsule, the bubble carries the answer as unread.
     */
    static void answer(String text) {
        // The capsule path: the answer replaces the live text, and the action button becomes
        // open-chat because finished is set.
        if (view != null && !bubbleShape) {
            finished = true;
            unread = true;
            words.setText(AssistTalk.display(text));
            words.setMaxLines(4);
            stepLine.setText("Tap to open the chat");
            action.setText("↗");
            action.setTextColor(LuxStyle.GOLD);
            action.setBackground(LuxStyle.round(0x33F0B429, 18 * view.getResources().getDisplayMetrics().density, 0, 0));
            MAIN.removeCallbacks(HIDE);
            MAIN.removeCallbacks(COLLAPSE);
            // Exactly one of the two timers is pending, because both were cancelled just above.
            if (canBubble()) MAIN.postDelayed(COLLAPSE, ANSWER_MS);
            else MAIN.postDelayed(HIDE, ANSWER_ONLY_MS);
            return;
        }
        // No capsule: the bubble keeps the answer, with its mark to say so.
        if (wanted && !covered) {
            // unread is set only when the bubble is still wanted and the chat is not in front.
            // Otherwise the answer leaves no mark.
            unread = true;
            // With no window the bubble is drawn with its dot showing; with a bubble already up
            // only the dot is refreshed.
            if (view == null) showBubble(); else showDot();
        }
    }

    /**
     * Run by the COLLAPSE timer. It does nothing if the capsule is already gone or a bubble is up.
     */
    private static void collapse() {
        if (view == null || bubbleShape) return;
        removeWindow();
        if (wanted && !covered) showBubble();
    }

    /**
     * covered is set before the window is removed, so collapse and the screen receiver do not
     * redraw a shape over the chat.
     */
    private static void openChat() {
        final LuxSession s = session;
        unread = false;
        covered = true;
        removeWindow();
        if (s == null) return;
        s.bringBack();

        // If the chat window has not come to the front after a while, bring the bubble back.
        MAIN.postDelayed(() -> {
            if (!covered || !wanted) return;              // already resolved one way or the other
            if (s.windowInFront()) return;                // the chat is open
            // Clearing covered lets showBubble go ahead; it still checks canBubble and the screen
            // before drawing.
            covered = false;
            showBubble();
        }, 4000);
    }

    /**
     * Both the screen-access service and the app context are needed. The service-switch result
     * decides the rest, and any exception counts as not allowed.
     */
    private static boolean canBubble() {
        if (WeluxScreenAccess.get() == null || app == null) return false;
        try {
            return !WeluxServiceSwitch.leavesWithSession(WeluxServiceSwitch.permitted(app));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Brings the bubble up, but only over a screen that is awake, unlocked and not protected.
     * The protection check runs after a short pause on a background thread, and only the newest
     * request may draw.
     */
    private static void showBubble() {
        // Timers are cancelled first so a pending capsule collapse or hide cannot act after the
        // bubble is requested.
        MAIN.removeCallbacks(HIDE);
        MAIN.removeCallbacks(COLLAPSE);
        alive();                        // drop a shape owned by a gone service instance first
        if (!wanted || covered || app == null) return;
        if (!canBubble()) {
            // When a bubble is no longer allowed, wanting it is given up and the screen receiver
            // is removed.
            wanted = false;
            watchScreen(false);
            return;
        }
        // The receiver is registered even when the screen is unusable right now, so a later
        // SCREEN_ON or USER_PRESENT retries.
        watchScreen(true);
        // A bubble already up is kept; only its dot is brought in line with unread.
        if (view != null && bubbleShape) { showDot(); return; }
        if (!screenUsable()) return;

        // Each request takes a ticket. If two requests come within 400 ms and get tickets 5 and 6,
        // asks is 6 when the first thread posts, so only the second may draw.
        final int ticket = ++asks;
        final Thread guard = new Thread(() -> {
            // An interrupted pause is ignored and the check runs anyway.
            try { Thread.sleep(400); } catch (InterruptedException ignored) { }
            // The protection state is read on this background thread; only its result crosses to
            // the main thread.
            final boolean unprotected = WeluxScreenAccess.protectedState() == 0;
            // The request has to be the newest one, and the state must still allow a bubble.
            MAIN.post(() -> {
                // Every condition is checked again, since any of them may have changed during the
                // pause. view == null keeps a second shape from being added.
                if (ticket == asks && unprotected && wanted && !covered
                        && view == null && canBubble() && screenUsable()) drawBubble();
            });
        }, "welux-bubble-look");
        // A daemon thread never holds the process open.
        guard.setDaemon(true);
        guard.start();
    }

    /** The screen is awake and not behind the keyguard. */
    private static boolean screenUsable() {
        final KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        final PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is not treated as asleep, and a missing KeyguardManager is not
        // treated as locked.
        if (pm != null && !pm.isInteractive()) return false;   // asleep
        return km == null || !km.isKeyguardLocked();           // on, but locked
    }

    /** Removes the bubble when the screen goes off, and asks for it again when the screen comes
     *  back on or is unlocked. */
    private static void watchScreen(boolean on) {
        // Without an application context nothing can be registered, so both directions do nothing.
        if (app == null) return;
        if (on && screenWatch == null) {
            screenWatch = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A null intent gives an empty string and a null action gives text that
                    // matches none of the actions.
                    final String what = "" + (intent == null ? "" : intent.getAction());
                    if (Intent.ACTION_SCREEN_OFF.equals(what)) {
                        // Screen-off removes only the bubble; a capsule stays up.
                        if (bubbleUp()) removeWindow();
                    } else if (Intent.ACTION_USER_PRESENT.equals(what)
                            || Intent.ACTION_SCREEN_ON.equals(what)) {
                        // Screen-on and unlock both ask again, and showBubble's own checks decide
                        // whether to draw.
                        if (view == null && wanted && !covered) showBubble();
                    }
                }
            };
            final IntentFilter transitions = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            transitions.addAction(Intent.ACTION_USER_PRESENT);
            transitions.addAction(Intent.ACTION_SCREEN_ON);
            try {
                // If registration fails, screenWatch stays null so a later call with true tries
                // again.
                app.registerReceiver(screenWatch, transitions);
            } catch (Exception ignored) {
                screenWatch = null;
            }
        } else if (!on && screenWatch != null) {
            try {
                app.unregisterReceiver(screenWatch);
            } catch (Exception ignored) {
            }
            screenWatch = null;
        }
    }

    private static void drawBubble() {
        // The service may have gone since the request; then nothing is drawn.
        final Context host = WeluxScreenAccess.get();
        if (host == null) return;
        removeWindow();                // never two shapes at once

        final float dp = app.getResources().getDisplayMetrics().density;
        // At density 3 the disc is 168 px, the padding 18 px, and the whole window 168 + 2 × 18 =
        // 204 px square.
        final int b = (int) (BUBBLE_DP * dp);
        final int room = (int) (ROOM_DP * dp);

        // On a configuration change such as a rotation the bubble redraws itself for the new
        // screen size.
        final FrameLayout root = new FrameLayout(host) {
            @Override protected void onConfigurationChanged(Configuration c) {
                super.onConfigurationChanged(c);
                MAIN.post(() -> {
                    if (view != this) return;      // torn down in the meantime: nothing to redraw
                    // Tearing down and requesting again passes through the full showBubble checks
                    // and rereads the screen size.
                    removeWindow();
                    showBubble();
                });
            }
        };
        // Turning off clipping lets the dot, pinned to the padded window's top-end corner, overlap
        // the disc's edge without being cut.
        root.setPadding(room, room, room, room);
        root.setClipToPadding(false);

        final FrameLayout disc = new FrameLayout(host);
        disc.setBackground(LuxStyle.round(0xF2121A30, b / 2f, 0x66F0B429, Math.max(1, (int) (1.2f * dp))));
        disc.setElevation(4 * dp);

        bubbleOrb = new LuxOrb(host);
        bubbleOrb.setStill(true);
        final LuxSession s = session;
        // Without a session the orb starts in the "idle" state.
        bubbleOrb.setState(s == null ? "idle" : s.state);
        int orbPx = (int) (46 * dp);
        disc.addView(bubbleOrb, new FrameLayout.LayoutParams(orbPx, orbPx, Gravity.CENTER));
        root.addView(disc, new FrameLayout.LayoutParams(b, b));

        dot = new View(host);
        dot.setBackground(LuxStyle.round(LuxStyle.GOLD, 7 * dp, LuxStyle.SURFACE, Math.max(1, (int) (2f * dp))));
        dot.setElevation(6 * dp);
        int dotPx = (int) (14 * dp);
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(dotPx, dotPx, Gravity.TOP | Gravity.END);
        root.addView(dot, dotLp);
        // The dot starts visible only when an answer is already unread.
        dot.setVisibility(unread ? View.VISIBLE : View.GONE);

        // Accessibility: a name, a click that does what tapping does, and a dismiss.
        root.setContentDescription("WELUX Bot chat. Tap to open it; drag to move it; drag it to the cross to put it away.");
        root.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View h, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(h, info);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS);
            }

            @Override
            public boolean performAccessibilityAction(View h, int actionId, Bundle args) {
                // Dismiss acts like dropping the bubble on the cross, and a click acts like a tap.
                if (actionId == AccessibilityNodeInfo.ACTION_DISMISS) {
                    dismiss(app);
                    return true;
                }
                if (actionId == AccessibilityNodeInfo.ACTION_CLICK) {
                    openChat();
                    return true;
                }
                return super.performAccessibilityAction(h, actionId, args);
            }
        });

        final int[] screen = screenSize(host);
        final SharedPreferences prefs = LuxSession.settings(app);
        // The window is the disc plus the padding on both sides.
        final int whole = b + room * 2;
        final int elev = (int) (4 * dp);
        // Lowest top offset allowed after a drag: 150 dp above the screen bottom, minus the
        // window. At 2400 px tall and density 3 that is 2400 − 450 − 204 = 1746.
        final int bottomClamp = screen[1] - (int) (150 * dp) - whole;
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                whole, whole,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // With no saved side the bubble starts on the right.
        final boolean right = prefs.getBoolean(KEY_RIGHT, true);
        // At 1080 px wide and density 3, the right side gives x = 1080 − 204 − 12 + 18 = 882, so
        // the disc ends 12 px from the edge. The left side gives x = −6, so the disc starts at 12
        // px.
        lp.x = right ? (screen[0] - whole - elev + room) : (elev - room);
        final float savedY = prefs.getFloat(KEY_Y, 0.42f);
        // The saved fraction is turned back into pixels (0.42 × 2400 = 1008) and passed to clampY
        // with the disc size as the upper bound and bottomClamp as the lower.
        lp.y = BubbleRules.clampY((int) (savedY * screen[1]), b, bottomClamp);
        lp.setTitle("WELUX Bot bubble");
        bubbleLp = lp;

        // Drag holds the same params object that is added below, so its edits move this window.
        root.setOnTouchListener(new Drag(host, root, lp, screen, whole, elev, room, b, bottomClamp));

        try {
            wm = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(root, lp);
            view = root;
            shownLp = lp;
            bubbleShape = true;
            if (concealed) root.setVisibility(View.INVISIBLE);
            // Other windows are watched only while the bubble is up.
            WeluxScreenAccess.watchWindows(true);
            // Grows from 60% size and transparent to full over 200 ms.
            root.setScaleX(0.6f);
            root.setScaleY(0.6f);
            root.setAlpha(0f);
            root.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start();
        } catch (Exception ignored) {
            // On failure no window watching was started, because that call comes after addView.
            view = null;
            bubbleOrb = null;
        }
    }

    private static void showDot() {
        // Only a bubble that is currently shown has a dot to update.
        if (dot != null && view != null && bubbleShape) {
            dot.setVisibility(unread ? View.VISIBLE : View.GONE);
        }
    }

    private static void removeWindow() {
        // Fields are cleared before removeView, so every caller sees no shape even if the removal
        // throws. The cross goes with the bubble.
        final View v = view;
        final boolean wasBubble = v != null && bubbleShape;
        view = null;
        shownLp = null;
        bubbleOrb = null;
        dot = null;
        hideTarget();
        // Window watching is stopped only when a bubble was shown, matching drawBubble's
        // watchWindows(true).
        if (wasBubble) WeluxScreenAccess.watchWindows(false);
        if (v != null && wm != null) {
            try {
                wm.removeView(v);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Turns gestures on the bubble into a tap that opens the chat, a drag that moves the window,
     * or a drop on the cross that dismisses it. It also snaps the bubble to the nearer edge and
     * saves where it rests.
     */
    private static final class Drag implements View.OnTouchListener {
        private final int[] screen;
        private final int whole;
        private final int slop;
        private final int edge;
        private final int bottom;
        private final Context host;
        private final View root;
        private final WindowManager.LayoutParams lp;
        private final int room;
        private final int top;

        private float downX;
        private float downY;
        private int startX;
        private int startY;
        private boolean dragging;

        /**
         * top is the disc size and bottom is bottomClamp, both used as the vertical bounds on
         * settle. edge is the gap kept from the screen side.
         */
        Drag(Context ctx, View v, WindowManager.LayoutParams l, int[] sz, int whole, int edge, int room,
                int top, int bottom) {
            host = ctx;
            root = v;
            lp = l;
            screen = sz;
            this.whole = whole;
            this.edge = edge;
            this.room = room;
            this.top = top;
            this.bottom = bottom;
            // The system touch slop separates a tap from a drag.
            slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the window itself moves;
                    // view-relative coordinates would shift under the finger.
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    startX = lp.x;
                    startY = lp.y;
                    dragging = false;
                    // Shrinks slightly while pressed as touch feedback.
                    root.animate().scaleX(0.92f).scaleY(0.92f).setDuration(80).start();
                    // Returning true on down is what keeps the move and up events coming.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - downX;
                    float dy = ev.getRawY() - downY;
                    // Dragging starts once the finger has moved beyond the slop. With a slop of 24
                    // px, a move of 15 and 20 px gives a distance of 25, which starts a drag.
                    if (!dragging && Math.hypot(dx, dy) > slop) {
                        dragging = true;
                        showTarget(host, screen);
                    }
                    if (dragging) {
                        // The window is larger than the disc by its padding, so it may go that
                        // far past either side and let the disc reach the screen edge.
                        lp.x = Math.max(-room, Math.min(screen[0] - whole + room, startX + (int) dx));
                        // During a drag the height is kept only inside the screen. The tighter top
                        // and bottom bounds are applied on settle.
                        lp.y = Math.max(0, Math.min(screen[1] - whole, startY + (int) dy));
                        move();
                        litTarget(near(lp, whole, screen, host));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    root.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
                    // A release that never passed the slop is a tap.
                    if (!dragging) {
                        openChat();
                        return true;
                    }
                    if (near(lp, whole, screen, host)) {
                        hideTarget();
                        root.animate().alpha(0f).scaleX(0.4f).scaleY(0.4f).setDuration(140)
                                .withEndAction(() -> {
                                    // Dismisses only if no newer shape has replaced this bubble
                                    // during the 140 ms fade.
                                    if (view == root || view == null) dismiss(host);
                                })
                                .start();
                        return true;
                    }
                    settle();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    root.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
                    // A cancel without a drag leaves the window where it was.
                    if (dragging) settle();
                    return true;
                default:
                    return false;
            }
        }

        private void move() {
            try {
                // The view == root check keeps a bubble that has been torn down from being
                // updated.
                if (wm != null && view == root) wm.updateViewLayout(root, lp);
            } catch (Exception ignored) {
            }
        }

        private void settle() {
            hideTarget();
            boolean toRight = BubbleRules.toRight(lp.x, whole, screen[0]);
            final int fromX = lp.x;
            // Same end positions as drawBubble uses, so the saved side reproduces this spot.
            final int endX = toRight ? (screen[0] - whole - edge + room) : (edge - room);
            // The clamped height takes effect with the first animation frame's move.
            lp.y = BubbleRules.clampY(lp.y, top, bottom);

            ValueAnimator snap = ValueAnimator.ofFloat(0f, 1f);
            snap.setDuration(180);
            snap.addUpdateListener(a -> {
                float t = (float) a.getAnimatedValue();
                // Linear interpolation: with fromX 500, endX 882 and t 0.5, x = 500 + 382 × 0.5 =
                // 691.
                lp.x = (int) (fromX + (endX - fromX) * t);
                move();
            });
            snap.start();

            // Remember the side, and the height as a fraction of the screen.
            LuxSession.settings(host).edit()
                    .putBoolean(KEY_RIGHT, toRight)
                    .putFloat(KEY_Y, screen[1] > 0 ? lp.y / (float) screen[1] : 0.42f)
                    .apply();
        }
    }

    private static void showTarget(Context ctx, int[] screen) {
        // Shown once per drag; later calls while it is up do nothing.
        if (target != null) return;
        final float dp = ctx.getResources().getDisplayMetrics().density;
        final int t = (int) (TARGET_DP * dp);

        FrameLayout card = new FrameLayout(ctx);
        targetRing = new FrameLayout(ctx);
        targetRing.setBackground(
                LuxStyle.round(0xE6121A30, t / 2f, LuxStyle.LINE2, Math.max(1, (int) (1.5f * dp))));
        ((FrameLayout) targetRing).addView(
                AssistIcon.of(ctx, AssistIcon.CLOSE, LuxStyle.INK, 22),
                new FrameLayout.LayoutParams((int) (22 * dp), (int) (22 * dp), Gravity.CENTER));
        card.addView(targetRing, new FrameLayout.LayoutParams(t, t, Gravity.CENTER));
        card.setContentDescription("Put the bubble away");

        // The window is 1.3 times the ring so the ring can grow to 1.18 when lit without being
        // clipped. At density 3, t = 192 and size = 249.
        final int size = (int) (t * 1.3f);
        // The cross window is not touchable, so it never takes the ongoing gesture from the
        // bubble.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                size, size,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setTitle("WELUX Bot bubble cross");
        // The same centre near() measures the bubble against.
        final int[] at = BubbleRules.targetCentre(screen, dp);
        // Centring the window on the point from BubbleRules keeps the drawn cross where near()
        // measures.
        lp.x = at[0] - size / 2;
        lp.y = at[1] - size / 2;

        try {
            WindowManager m = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            m.addView(card, lp);
            target = card;
            card.setAlpha(0f);
            card.animate().alpha(1f).setDuration(120).start();
        } catch (Exception ignored) {
            target = null;
        }
    }

    /**
     * Does nothing when no cross is up.
     */
    private static void litTarget(boolean lit) {
        if (targetRing == null) return;
        float s = lit ? 1.18f : 1.0f;
        // The scale is animated only when it changes, so repeated move events do not restart the
        // animation.
        if (Math.abs(targetRing.getScaleX() - s) > 0.01f) {
            targetRing.animate().scaleX(s).scaleY(s).setDuration(90).start();
        }
        float dp = targetRing.getResources().getDisplayMetrics().density;
        // The radius follows the ring's current width, so the rebuilt background stays round.
        targetRing.setBackground(LuxStyle.round(lit ? 0xF2B4432A : 0xE6121A30, targetRing.getWidth() / 2f,
                lit ? LuxStyle.WARN : LuxStyle.LINE2, Math.max(1, (int) (1.5f * dp))));
    }

    private static void hideTarget() {
        // Fields are cleared before removal, so a failed removal still leaves no cross recorded.
        final View t = target;
        target = null;
        targetRing = null;
        if (t != null) {
            try {
                ((WindowManager) t.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(t);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Measures from the bubble window's centre, for example x 882 + 102. The catch radius is 80
     * dp, which is 240 px at density 3.
     */
    private static boolean near(WindowManager.LayoutParams bubbleLp, int whole, int[] screen, Context ctx) {
        final float dp = ctx.getResources().getDisplayMetrics().density;
        final int[] at = BubbleRules.targetCentre(screen, dp);
        return BubbleRules.onTarget(bubbleLp.x + whole / 2, bubbleLp.y + whole / 2, at[0], at[1],
                (int) (CATCH_DP * dp));
    }

    private static int[] screenSize(Context ctx) {
        // Full screen size in pixels; falls back to the resources' metrics.
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            // From API 30 the maximum window bounds are used; before that, the display's real
            // metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect bounds = wm.getMaximumWindowMetrics().getBounds();
                return new int[]{bounds.width(), bounds.height()};
            }
            DisplayMetrics m = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(m);
            return new int[]{m.widthPixels, m.heightPixels};
        } catch (Exception ignored) {
            // If the window manager calls throw, the size comes from the context's resource
            // metrics.
            DisplayMetrics m = ctx.getResources().getDisplayMetrics();
            return new int[]{m.widthPixels, m.heightPixels};
        }
    }
}
