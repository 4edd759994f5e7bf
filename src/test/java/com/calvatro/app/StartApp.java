/*
 * Launches WELUX Bot under Robolectric with native graphics on a 400x760 dp screen, types one
 * message, waits for the reply and saves a picture of the window. It points the base setting and a
 * cookie at a WeluxStub and builds either WeluxAssistActivity or WeluxAppActivity from a launcher
 * intent. It then finds and clicks the send control and waits in two phases: first for work to
 * begin, then for it to end. All waiting goes through run, which advances the main looper's clock
 * in step with real time. Finally it prints the shown text and draws the decor view to a PNG.
 */
package com.calvatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import welux.WeluxStub;

/**
 * Starts WELUX Bot with Robolectric as its Android host, the way the launcher does, against the
 * WELUX stand-in; not a test (the test command leaves it out). The README gives the command:
 * -Dwelux.open=app|card picks the launcher activity, -Dwelux.say the words typed and sent,
 * -Dwelux.png where the picture of the window goes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        String open = System.getProperty("welux.open", "app");
        String words = System.getProperty("welux.say", "What can you do?");
        String png = System.getProperty("welux.png", "target/welux-window.png");
        Context app = RuntimeEnvironment.getApplication();
        WeluxStub stub = WeluxStub.start(0, words);
        try {
            LuxSession.settings(app).edit().putString(LuxSession.KEY_BASE, stub.url()).commit();
            // The cookie the sign-in stand-in sets, in the jar of the stand-in's address.
            CookieManager.getInstance().setCookie(stub.url(), "welux_token=stand-in");
            // Any value other than card opens the app window.
            boolean card = open.equals("card");
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, (card ? WeluxAssistActivity.class : WeluxAppActivity.class).getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity window = card ? Robolectric.buildActivity(WeluxAssistActivity.class, launch).setup().get()
                : Robolectric.buildActivity(WeluxAppActivity.class, launch).setup().get();
            View root = window.getWindow().getDecorView();
            // Runs a full second with no early exit, so startup work on the looper finishes before
            // typing.
            run(Duration.ofSeconds(1), () -> false);

            EditText box = first(root, EditText.class);
            box.setText(words);
            View send = sendOf(root, card);
            send.performClick();

            // The card reports its own busy state through a private field; in the app window, the
            // work is the session brain's.
            BooleanSupplier working = card ? () -> cardOf(window).busy() : () -> LuxSession.get(app).brain.running();
            // Waits up to 5 s for work to begin, so the next wait cannot end before the turn has
            // started. It then waits up to 180 s for the work to end, and one more second for the
            // last updates to draw.
            run(Duration.ofSeconds(5), working);
            run(Duration.ofSeconds(180), () -> !working.getAsBoolean());
            run(Duration.ofSeconds(1), () -> false);

            StringBuilder shown = new StringBuilder();
            text(root, shown);
            System.out.println("---- " + window.getClass().getSimpleName() + " shows ----\n" + shown + "----");
            // Sized to the laid-out root; createBitmap throws if either side is zero.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture of the window: " + png);
        } finally {
            stub.stop();
        }
    }

    /** Runs the main looper, its clock with the real one, until done holds or the time is up. */
    private static void run(Duration most, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each step, so a condition that already holds returns at
        // once. Each step advances the looper's clock 20 ms, then sleeps 20 ms so work on other
        // threads moves at the same pace.
        long end = System.currentTimeMillis() + most.toMillis();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static AssistCard cardOf(Activity activity) {
        try {
            Field card = WeluxAssistActivity.class.getDeclaredField("card");
            card.setAccessible(true);
            return (AssistCard) card.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static View sendOf(View v, boolean card) {
        // In card mode the send control is found by its content description; in the app it is a
        // shown text view reading Send. The search is depth first, the first match wins, and it
        // returns null when nothing matches.
        if (v.isShown() && (card ? AssistWalkie.stripSendLabel(false).equals(v.getContentDescription())
                : v instanceof TextView && ((TextView) v).getText().toString().equals("Send"))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = sendOf(((ViewGroup) v).getChildAt(i), card);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T first(View v, Class<T> kind) {
        // Unlike Views.first, this matches only a view shown on screen.
        if (kind.isInstance(v) && v.isShown()) return kind.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), kind);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void text(View v, StringBuilder shown) {
        // A hidden view's whole subtree is skipped, and empty texts add no line.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) shown.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), shown);
        }
    }
}
