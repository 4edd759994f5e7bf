/*
 * Checks ServersScreen against WeluxStub, whose URL the constructor writes straight into the base
 * preference. Signed in through the stub's cookie, the screen lists own and shared machines and
 * offers Rename only on own ones, and a rename made in its dialog reaches the server. With no
 * cookie, the screen says to sign in. waitFor polls the looper and the window's text, because the
 * screen's answers arrive after it is built.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import welux.WeluxStub;

@RunWith(RobolectricTestRunner.class)
public class ServersScreenTest {
    private final WeluxStub stub;

    /** The app points at the stand-in through the base setting (LuxSession.KEY_BASE). */
    public ServersScreenTest() throws Exception {
        stub = WeluxStub.start(0, "");
        RuntimeEnvironment.getApplication().getSharedPreferences("lux_settings", Context.MODE_PRIVATE)
            .edit().putString("base", stub.url()).commit();
    }

    @After
    public void stopStub() { stub.stop(); }

    @Test
    public void listsOwnAndSharedMachinesAndRenamesOne() throws Exception {
        // Signs in for the stub's address; the client built below uses the same token to read the
        // result back.
        CookieManager.getInstance().setCookie(stub.url(), "welux_token=t");
        Activity screen = Robolectric.buildActivity(ServersScreen.class).setup().get();
        String shown = waitFor(screen, "Studio");
        assertTrue(shown.contains("Web shop") && shown.contains("m2"));
        assertTrue(shown.contains("Team box") && shown.contains("Shared by ada@team.example") && shown.contains("Can view"));

        List<View> all = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), all);
        int renames = 0;
        for (View v : all) if (v instanceof Button && ((Button) v).getText().toString().equals("Rename")) renames++;
        // Each of the two own machines gets a Rename button, and the shared one gets none.
        assertEquals("only own machines can be renamed", 2, renames);
        // Clicks the first Rename in traversal order, which belongs to the machine the server
        // lists first among the own ones.
        for (View v : all) {
            if (v instanceof Button && ((Button) v).getText().toString().equals("Rename")) { v.performClick(); break; }
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<View> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        // Every text field in the dialog gets the new name.
        for (View v : fields) if (v instanceof EditText) ((EditText) v).setText("Workshop");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(screen, "Workshop").contains("Workshop"));
        // Read back from the server itself, which shows the rename was saved and not only redrawn.
        assertEquals("Workshop", new AssistClient(stub.url(), "welux_token=t").machines().own.get(0).name);
    }

    @Test
    public void signedOutShowsWhyNothingCameBack() throws Exception {
        // With the cookie jar empty, the screen's requests go out unsigned.
        CookieManager.getInstance().removeAllCookies(null);
        Activity screen = Robolectric.buildActivity(ServersScreen.class).setup().get();
        waitFor(screen, "Sign in on WELUX");
    }

    private static String waitFor(Activity screen, String words) throws InterruptedException {
        String shown = "";
        // Runs at most 100 rounds of 50 ms, about five seconds. Each round idles the main looper
        // and gathers the text of every text view, hidden ones included.
        for (int i = 0; i < 100 && !shown.contains(words); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            List<View> all = new ArrayList<>();
            collect(screen.getWindow().getDecorView(), all);
            StringBuilder text = new StringBuilder();
            for (View v : all) if (v instanceof TextView) text.append(((TextView) v).getText()).append('\n');
            shown = text.toString();
        }
        // On failure, the message holds the words sought and all the text gathered.
        assertTrue(words + " in " + shown, shown.contains(words));
        return shown;
    }

    private static void collect(View v, List<View> into) {
        into.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
    }
}
