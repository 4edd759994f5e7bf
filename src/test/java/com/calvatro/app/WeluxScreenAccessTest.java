/*
 * Tests the WeluxScreenAccess accessibility service using Robolectric shadows for the windows
 * Android would expose. Helpers build AccessibilityNodeInfo trees in one application window and
 * connect the service. The test then drives it through PhoneTools commands and AssistActions.run
 * phrases, and the shadows record the node actions, gestures and global actions that result. The
 * cases are reading and acting on numbered elements, a press by gesture with no node, and a
 * protected package in front. In that last case the service disables its own component until
 * WeluxServiceSwitch.cardUp. WeluxScreenAccess.letGo runs after each test.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityService;

@RunWith(RobolectricTestRunner.class)
public class WeluxScreenAccessTest {
    /**
     * Package the test expects WeluxScreenAccess to treat as protected.
     */
    private static final String BANK = "com.example.mybank";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void letGo() { WeluxScreenAccess.letGo(); }

    /**
     * Bounds are left, top, right, bottom on screen; each node is visible to the user, and text
     * may be null for containers.
     */
    private static AccessibilityNodeInfo node(String pkg, String cls, String text, int l, int t, int r, int b) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setPackageName(pkg);
        n.setClassName(cls);
        n.setText(text);
        n.setVisibleToUser(true);
        n.setBoundsInScreen(new Rect(l, t, r, b));
        return n;
    }

    /** One application window holding these nodes, on the 320x470 screen Robolectric gives. */
    private static void showWindow(WeluxScreenAccess s, String pkg, AccessibilityNodeInfo... kids) {
        // The root spans the whole 320x470 screen, and each kid becomes its direct child in the
        // order given.
        AccessibilityNodeInfo root = node(pkg, "android.widget.FrameLayout", null, 0, 0, 320, 470);
        for (AccessibilityNodeInfo k : kids) shadowOf(root).addChild(k);
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        shadowOf(w).setRoot(root);
        shadowOf(w).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        // Replaces the window list the service reads, so calling this again swaps what it sees
        // without any event.
        shadowOf(s).setWindows(Collections.singletonList(w));
    }

    /** Bound as Android binds it: created, its windows readable, then connected. */
    private static WeluxScreenAccess connect(String pkg, AccessibilityNodeInfo... kids) {
        // Windows are set before onServiceConnected, so the service already sees them when it
        // connects.
        WeluxScreenAccess s = Robolectric.buildService(WeluxScreenAccess.class).create().get();
        showWindow(s, pkg, kids);
        s.onServiceConnected();
        return s;
    }

    /**
     * The host grants every permission, reports an action since the last press, and returns null
     * for the press map and screenshot.
     */
    private PhoneTools tools() {
        return new PhoneTools(new PhoneTools.Host() {
            @Override public Context context() { return app; }
            @Override public boolean permission(String perm) { return true; }
            @Override public void stepAside() { }
            @Override public void noteActed() { }
            @Override public boolean actedSincePress() { return true; }
            @Override public ScreenMap pressMap() { return null; }
            @Override public Bitmap pressShot() { return null; }
            @Override public String owner() { return "Sam"; }
            @Override public String cookie() { return ""; }
            @Override public void showApp(Studio.App a) { }
            @Override public void speak(String words) { }
            @Override public String language() { return "en"; }
        });
    }

    @Test
    public void readsTheScreenIntoNumberedElementsAndTapsTypesAndScrollsThroughTheService() throws Exception {
        AccessibilityNodeInfo title = node("com.example.shop", "android.widget.TextView", "Basket", 10, 10, 300, 40);
        AccessibilityNodeInfo field = node("com.example.shop", "android.widget.EditText", "", 10, 60, 300, 100);
        field.setEditable(true);
        field.setFocused(true);
        AccessibilityNodeInfo buy = node("com.example.shop", "android.widget.Button", "Buy now", 10, 120, 150, 160);
        buy.setClickable(true);
        AccessibilityNodeInfo list = node("com.example.shop", "androidx.recyclerview.widget.RecyclerView", null, 0, 200, 320, 460);
        list.setScrollable(true);
        // The four kids become elements 1 to 4 in the order added.
        WeluxScreenAccess s = connect("com.example.shop", title, field, buy, list);
        assertSame(s, WeluxScreenAccess.get());
        assertEquals("com.example.shop", s.foregroundPackage());
        PhoneTools tools = tools();

        String read = tools.run("screen_read", new JSONObject(), null).text;
        // Each element is placed at its centre. Basket spans 10 to 300 and 10 to 40, giving
        // 155,25. The field gives 155,80, Buy now (10 to 150, 120 to 160) gives 80,140, and the
        // list (0 to 320, 200 to 460) gives 160,330.
        assertTrue(read, read.contains("[1] text \"Basket\" at 155,25\n[2] field (focused) at 155,80\n"
                + "[3] button \"Buy now\" at 80,140\n[4] list (scrolls) at 160,330"));
        // The spoken read-out keeps only texts that are not empty, so the empty field and the
        // textless list are left out.
        assertEquals("On your screen:\nBasket\nBuy now", AssistActions.run("read the screen").say);

        // Element 3 is the Buy now button, and its only recorded action must be ACTION_CLICK.
        assertTrue(tools.run("screen_tap", new JSONObject().put("element", 3), null).ok);
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(buy).getPerformedActions());
        // With no element named, the text must land in the field, the one editable and focused
        // node, as a SET_TEXT argument.
        assertTrue(tools.run("screen_type", new JSONObject().put("text", "two mugs"), null).ok);
        assertEquals("two mugs", shadowOf(field).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
        // "up" must become ACTION_SCROLL_BACKWARD and the spoken "scroll down"
        // ACTION_SCROLL_FORWARD on the list, the only scrollable node, in that order.
        assertTrue(tools.run("screen_scroll", new JSONObject().put("element", 4).put("direction", "up"), null).ok);
        assertEquals("Scrolled down.", AssistActions.run("scroll down").say);
        assertEquals(java.util.Arrays.asList(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD), shadowOf(list).getPerformedActions());
    }

    @Test
    public void pressesWithoutANodeByGestureAndKnowsBothQuickSettingsNames() throws Exception {
        final WeluxScreenAccess s = connect("com.example.shop");
        final boolean[] pressed = {false};
        // press runs on a worker thread, since the test itself has to complete the gesture
        // callback while press is still waiting.
        Thread worker = new Thread(() -> pressed[0] = s.press(null, new Rect(0, 0, 100, 40), false));
        worker.start();
        // Polls up to 200 times at 10 ms, about two seconds, for the gesture to be dispatched.
        for (int i = 0; i < 200 && shadowOf(s).getGesturesDispatched().isEmpty(); i++) Thread.sleep(10);
        // The tap waits for Android's verdict on the gesture.
        ShadowAccessibilityService.GestureDispatch tap = shadowOf(s).getGesturesDispatched().get(0);
        assertTrue(worker.isAlive());
        // Reporting the gesture as completed lets press return, and pressed[0] must then be true.
        tap.callback().onCompleted(tap.description());
        worker.join(3000);
        assertTrue(pressed[0]);
        android.graphics.RectF where = new android.graphics.RectF();
        tap.description().getStroke(0).getPath().computeBounds(where, true);
        // The stroke's bounds centre on 50,20, the middle of Rect(0, 0, 100, 40), so a press with
        // no node lands at the centre of its rect.
        assertEquals(50f, where.centerX(), 0.5f);
        assertEquals(20f, where.centerY(), 0.5f);

        // "quick" through global and "quick_settings" through key both perform
        // GLOBAL_ACTION_QUICK_SETTINGS, so it is recorded twice. "volume_up" is refused by key and
        // records nothing.
        assertTrue(s.global("quick"));
        assertTrue(s.key("quick_settings"));
        assertFalse(s.key("volume_up"));
        assertEquals(java.util.Arrays.asList(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS,
                AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS), shadowOf(s).getGlobalActionsPerformed());
    }

    @Test
    public void refusesWhileABankAppIsInFrontAndHoldsOffUntilWeluxIsOpened() throws Exception {
        ComponentName me = new ComponentName(app, WeluxScreenAccess.class);
        // Lists this service as an enabled accessibility service in secure settings, as after the
        // user turns it on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, me.flattenToString());
        WeluxScreenAccess s = connect("com.example.shop");
        AccessibilityNodeInfo pay = node(BANK, "android.widget.Button", "Send money", 10, 120, 150, 160);
        pay.setClickable(true);
        // The window swap comes after connect, so the service first saw the shop app and now sees
        // BANK with no event sent.
        showWindow(s, BANK, pay);

        assertTrue(WeluxScreenAccess.protectedAppInFront());
        assertEquals(1, WeluxScreenAccess.protectedState());
        assertEquals(BankGuard.SENTENCE, AssistActions.run("read the screen").say);
        assertEquals(BankGuard.SENTENCE, AssistActions.run("tap send money").say);
        // The tap by text fails and the pay node records no action, so the refusal comes before
        // any node is touched.
        assertFalse(tools().run("screen_tap", new JSONObject().put("text", "send money"), null).ok);
        assertTrue(shadowOf(pay).getPerformedActions().isEmpty());

        // The bank app comes to the front: screen access steps away and holds off.
        AccessibilityEvent front = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        front.setPackageName(BANK);
        // A window-state change naming BANK must clear get() and set heldOff, and the package
        // manager must report the component disabled.
        s.onAccessibilityEvent(front);
        assertNull(WeluxScreenAccess.get());
        assertTrue(WeluxServiceSwitch.heldOff(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(me));
        // Once the service is gone, the spoken refusal names the package and how access comes
        // back.
        assertEquals("Screen access is off for now: a banking, card or crypto app was in front (" + BANK
                + "). It comes back by itself when you open the WELUX Bot app.", AssistActions.run("read the screen").say);

        // The popup card over another app does not bring it back; opening WELUX Bot does.
        WeluxServiceSwitch.cardOver(app);
        assertTrue(WeluxServiceSwitch.heldOff(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(me));
        // The true argument is what sets this call apart from cardOver: afterwards heldOff is
        // clear and the component reads ENABLED again.
        WeluxServiceSwitch.cardUp(app, true);
        assertFalse(WeluxServiceSwitch.heldOff(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(me));
        assertEquals(3, WeluxServiceSwitch.shown(app));
    }
}
