/*
 * The accessibility service: the assistant's hands on the screen. While Android has it bound, the
 * static get() hands out the connected instance, which reads every window's node tree (through
 * ScreenMap), takes screenshots, presses, types, scrolls, swipes and fires the system keys. It never
 * stays over a protected app: when a banking, card or crypto app comes to the front it tells
 * WeluxServiceSwitch to step away, and protectedAppInFront()/protectedState() let callers refuse
 * before touching anything. Gestures wait for Android's verdict on a thread of their own, so the
 * instance methods are for worker threads.
 */
package com.calvatro.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public class WeluxScreenAccess extends AccessibilityService {

    /** The connected instance, or null. */
    private static volatile WeluxScreenAccess current;
    /** Other windows are checked for protected apps while the bubble is up. */
    private static volatile boolean watching;
    /** Gesture results arrive here, never on the main thread the caller may be waiting for. */
    private static Handler gestures;

    static WeluxScreenAccess get() { return current; }

    static boolean ready() { return current != null; }

    /** A protected app has a visible window. False with no instance. */
    static boolean protectedAppInFront() {
        WeluxScreenAccess a = current;
        return a != null && a.coveredPackage() != null;
    }

    /** 0 clear, 1 a protected app is visible, 2 unknown (no instance or no readable window). */
    static int protectedState() {
        WeluxScreenAccess a = current;
        if (a == null) return 2;
        try {
            if (a.visiblePackages().isEmpty()) return 2;
            return a.coveredPackage() != null ? 1 : 0;
        } catch (Exception e) {
            return 2;
        }
    }

    static void watchWindows(boolean on) { watching = on; }

    /** The switch has taken the service down: nothing may use this instance any more. */
    static void letGo() { current = null; }

    // ---------------- lifecycle ----------------

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        current = this;
        // Switched on in Settings while the skill is off: it does not stay on.
        if (WeluxServiceSwitch.skillOff()) {
            current = null;
            disableSelf();
            return;
        }
        String bank = coveredPackage();
        if (bank != null) WeluxServiceSwitch.leaveFor(this, bank);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e == null || current != this) return;
        String bank = null;
        if (e.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence p = e.getPackageName();
            if (p != null && BankGuard.covers(p.toString())) bank = p.toString();
        } else if (e.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED && watching) {
            bank = coveredPackage();
        }
        if (bank != null) WeluxServiceSwitch.leaveFor(this, bank);
    }

    @Override
    public void onInterrupt() { }

    @Override
    public boolean onUnbind(Intent intent) {
        gone();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        gone();
        super.onDestroy();
    }

    private void gone() {
        if (current == this) current = null;
        LuxPill.hostGone(this);
    }

    // ---------------- reading ----------------

    /** The root of every window, or of the active one; never null. */
    List<AccessibilityNodeInfo> windowRoots() {
        List<AccessibilityNodeInfo> out = new ArrayList<>();
        try {
            for (AccessibilityWindowInfo w : getWindows()) {
                AccessibilityNodeInfo r = w.getRoot();
                if (r != null) out.add(r);
            }
        } catch (Exception ignored) { }
        if (out.isEmpty()) {
            AccessibilityNodeInfo r = getRootInActiveWindow();
            if (r != null) out.add(r);
        }
        return out;
    }

    /** The app in front (the topmost application window that is not ours), or "". */
    String foregroundPackage() {
        try {
            for (AccessibilityWindowInfo w : getWindows()) {
                if (w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
                String p = packageOf(w.getRoot());
                if (!p.isEmpty() && !p.equals(getPackageName())) return p;
            }
        } catch (Exception ignored) { }
        String p = packageOf(getRootInActiveWindow());
        return p.equals(getPackageName()) ? "" : p;
    }

    /** Every label on the screen, one per line; "" when nothing is readable. */
    String screenText() {
        int[] wh = screenSize();
        ScreenMap m = ScreenMap.live(this, wh[0], wh[1]);
        return m == null ? "" : m.text(4000);
    }

    /** The screen as a software bitmap; null when Android refuses or cannot. */
    Bitmap screenshot() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        for (int attempt = 0; attempt < 2; attempt++) {
            final Bitmap[] got = {null};
            final int[] failed = {0};
            final CountDownLatch done = new CountDownLatch(1);
            try {
                takeScreenshot(Display.DEFAULT_DISPLAY, Runnable::run, new TakeScreenshotCallback() {
                    @Override public void onSuccess(ScreenshotResult r) {
                        try {
                            Bitmap hw = Bitmap.wrapHardwareBuffer(r.getHardwareBuffer(), r.getColorSpace());
                            if (hw != null) got[0] = hw.copy(Bitmap.Config.ARGB_8888, false);
                            r.getHardwareBuffer().close();
                        } catch (Throwable ignored) { }
                        done.countDown();
                    }
                    @Override public void onFailure(int code) {
                        failed[0] = code;
                        done.countDown();
                    }
                });
                done.await(3, TimeUnit.SECONDS);
                // Android allows about one screenshot a second; one more try after a pause.
                if (failed[0] != ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT) return got[0];
                Thread.sleep(1000);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    // ---------------- acting ----------------

    /** Presses the thing on screen with these words. */
    boolean clickText(String label) {
        int[] wh = screenSize();
        ScreenMap m = ScreenMap.live(this, wh[0], wh[1]);
        ScreenMap.Element e = m == null ? null : m.find(label);
        return e != null && press(e.node, e.bounds, false);
    }

    /** Types into the focused field, replacing what it holds. */
    boolean typeText(String words) { return typeInto(null, words); }

    /** Scrolls the first list on screen, or the screen itself. */
    boolean scroll(boolean down) {
        return scrollWay(first(AccessibilityNodeInfo::isScrollable), down ? "down" : "up");
    }

    boolean global(String cmd) { return key(cmd); }

    /** A system key; "quick" and "quick_settings" are the same. Unknown keys give false. */
    boolean key(String key) {
        int action;
        switch (key == null ? "" : key.trim().toLowerCase(Locale.ROOT)) {
            case "back": action = GLOBAL_ACTION_BACK; break;
            case "home": action = GLOBAL_ACTION_HOME; break;
            case "recents": action = GLOBAL_ACTION_RECENTS; break;
            case "notifications": action = GLOBAL_ACTION_NOTIFICATIONS; break;
            case "quick":
            case "quick_settings": action = GLOBAL_ACTION_QUICK_SETTINGS; break;
            case "power_menu": action = GLOBAL_ACTION_POWER_DIALOG; break;
            case "lock_screen": if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false; action = GLOBAL_ACTION_LOCK_SCREEN; break;
            case "screenshot": if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false; action = GLOBAL_ACTION_TAKE_SCREENSHOT; break;
            default: return false;
        }
        return performGlobalAction(action);
    }

    /** A tap (about 50 ms) or a long press (700 ms) at a screen point. */
    boolean tapAt(float x, float y, boolean longPress) {
        Path p = new Path();
        p.moveTo(x, y);
        return gesture(p, longPress ? 700 : 50);
    }

    /** Clicks the node or its nearest clickable ancestor; otherwise taps the centre of bounds. */
    boolean press(AccessibilityNodeInfo node, Rect bounds, boolean longPress) {
        if (node != null && node.refresh()) {
            for (AccessibilityNodeInfo n = node; n != null; n = n.getParent()) {
                if (!(longPress ? n.isLongClickable() : n.isClickable())) continue;
                if (n.performAction(longPress ? AccessibilityNodeInfo.ACTION_LONG_CLICK
                        : AccessibilityNodeInfo.ACTION_CLICK)) return true;
                break;
            }
        }
        return bounds != null && tapAt(bounds.centerX(), bounds.centerY(), longPress);
    }

    /** Sets the text of the node when it is editable, else of the focused field. */
    boolean typeInto(AccessibilityNodeInfo node, String text) {
        AccessibilityNodeInfo target = node != null && node.isEditable() ? node
                : first(n -> n.isFocused() && n.isEditable());
        if (target == null) return false;
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text == null ? "" : text);
        return target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    /**
     * Brings new content in from dir ("down" shows what is below). A list scrolls by its own
     * action; otherwise a swipe crosses the middle of its bounds, or of the screen.
     */
    boolean scrollWay(AccessibilityNodeInfo node, String dir) {
        String d = dir == null ? "down" : dir.trim().toLowerCase(Locale.ROOT);
        boolean ahead = "down".equals(d) || "right".equals(d);
        Rect area = new Rect();
        if (node != null) {
            for (AccessibilityNodeInfo n = node; n != null; n = n.getParent()) {
                if (!n.isScrollable()) continue;
                if (n.performAction(ahead ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                        : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) return true;
                break;
            }
            node.getBoundsInScreen(area);
        }
        if (area.width() < 20 || area.height() < 20) {
            int[] wh = screenSize();
            area.set(0, 0, wh[0], wh[1]);
        }
        float cx = area.centerX(), cy = area.centerY();
        float top = area.top + area.height() * 0.3f, bottom = area.top + area.height() * 0.72f;
        float left = area.left + area.width() * 0.2f, right = area.left + area.width() * 0.85f;
        switch (d) {
            case "down": return swipe(cx, bottom, cx, top, 350);
            case "up": return swipe(cx, top, cx, bottom, 350);
            case "right": return swipe(right, cy, left, cy, 350);
            case "left": return swipe(left, cy, right, cy, 350);
            default: return false;
        }
    }

    /** A straight one-finger line of ms milliseconds. */
    boolean swipe(float x1, float y1, float x2, float y2, int ms) {
        Path p = new Path();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        return gesture(p, ms);
    }

    // ---------------- helpers ----------------

    /** Dispatches one stroke and waits for Android to finish or cancel it. */
    private boolean gesture(Path path, long ms) {
        try {
            long len = Math.max(1, Math.min(ms, GestureDescription.getMaxGestureDuration()));
            GestureDescription g = new GestureDescription.Builder()
                    .addStroke(new GestureDescription.StrokeDescription(path, 0, len)).build();
            final boolean[] ok = {false};
            final CountDownLatch done = new CountDownLatch(1);
            boolean sent = dispatchGesture(g, new GestureResultCallback() {
                @Override public void onCompleted(GestureDescription d) { ok[0] = true; done.countDown(); }
                @Override public void onCancelled(GestureDescription d) { done.countDown(); }
            }, gestureHandler());
            if (!sent) return false;
            done.await(len + 2000, TimeUnit.MILLISECONDS);
            return ok[0];
        } catch (Exception e) {
            return false;
        }
    }

    private static synchronized Handler gestureHandler() {
        if (gestures == null) {
            HandlerThread t = new HandlerThread("welux-hands");
            t.start();
            gestures = new Handler(t.getLooper());
        }
        return gestures;
    }

    /** The first node, breadth first over every window but ours, that fits. */
    private AccessibilityNodeInfo first(Predicate<AccessibilityNodeInfo> fits) {
        ArrayDeque<AccessibilityNodeInfo> queue = new ArrayDeque<>(windowRoots());
        int visited = 0;
        while (!queue.isEmpty() && visited++ < 6000) {
            AccessibilityNodeInfo n = queue.removeFirst();
            if (n == null || getPackageName().equals(packageOf(n))) continue;
            if (fits.test(n)) return n;
            for (int i = 0; i < n.getChildCount(); i++) {
                AccessibilityNodeInfo child = n.getChild(i);
                if (child != null) queue.addLast(child);
            }
        }
        return null;
    }

    /** Packages with a window on screen. */
    private List<String> visiblePackages() {
        List<String> out = new ArrayList<>();
        for (AccessibilityNodeInfo r : windowRoots()) {
            String p = packageOf(r);
            if (!p.isEmpty() && !out.contains(p)) out.add(p);
        }
        return out;
    }

    /** The first visible package behind the bank wall, or null. */
    private String coveredPackage() {
        for (String p : visiblePackages()) if (BankGuard.covers(p)) return p;
        return null;
    }

    private static String packageOf(AccessibilityNodeInfo n) {
        CharSequence p = n == null ? null : n.getPackageName();
        return p == null ? "" : p.toString();
    }

    /** The real panel size, as the tap and swipe coordinates use. */
    private int[] screenSize() {
        DisplayMetrics m = new DisplayMetrics();
        try {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(m);
        } catch (Exception e) {
            m = getResources().getDisplayMetrics();
        }
        return new int[]{m.widthPixels, m.heightPixels};
    }
}
