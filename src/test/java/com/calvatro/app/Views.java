package com.calvatro.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import welux.WeluxStub;

/** What the tests read off a window built in code, the main looper they run it on, a fresh process and the stand-in. */
final class Views {
    private Views() {}

    /** Drops each class's one-per-process instance (its static "shared"), as a new process starts without it. */
    static void newProcess(Class<?>... holders) throws ReflectiveOperationException {
        for (Class<?> one : holders) {
            Field shared = one.getDeclaredField("shared");
            shared.setAccessible(true);
            shared.set(null, null);
        }
    }

    /** Starts the WELUX stand-in, hearing these words, points the base setting at it and signs in there. */
    static WeluxStub served(String heard) throws Exception {
        WeluxStub stub = WeluxStub.start(0, heard);
        LuxSession.settings(RuntimeEnvironment.getApplication()).edit()
                .putString(LuxSession.KEY_BASE, stub.url()).commit();
        CookieManager.getInstance().setCookie(stub.url(), "welux_token=t");
        return stub;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void until(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 20_000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Every text view under v, in drawing order. */
    static List<TextView> all(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static <T extends View> T first(View v, Class<T> kind) {
        if (kind.isInstance(v)) return kind.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), kind);
                if (found != null) return found;
            }
        return null;
    }

    /** Whether a shown text under root holds the words. */
    static boolean shows(View root, String words) {
        for (TextView t : all(root)) if (t.isShown() && t.getText().toString().contains(words)) return true;
        return false;
    }

    /** The shown text view under root whose text is the label, or null. */
    static TextView find(View root, String label) {
        for (TextView t : all(root)) if (t.isShown() && t.getText().toString().equals(label)) return t;
        return null;
    }
}
