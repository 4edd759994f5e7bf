/*
 * Checks ServerGate against WeluxStub. The constructor commits the stub's URL into the base
 * preference before any test runs, and @After stops the stub. Once machine m1 is allowed as
 * Studio, a request that names it in lower case runs through to the stub's done answer. m2, never
 * allowed, is refused when the last argument is null.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import welux.WeluxStub;

@RunWith(RobolectricTestRunner.class)
public class ServerGateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final WeluxStub stub;

    public ServerGateTest() throws Exception {
        stub = WeluxStub.start(0, "");
        app.getSharedPreferences(LuxSession.PREFS, Context.MODE_PRIVATE).edit().putString(LuxSession.KEY_BASE, stub.url()).commit();
    }

    @After
    public void stopStub() { stub.stop(); }

    @Test
    public void anAllowedServerRunsTheRequestToItsAnswer() {
        // The listing describes a shared machine by its name, id, state and sharer.
        assertTrue(ServerGate.list(app, "welux_token=t").text.contains("Team box (id s1, running, shared by ada@team.example)"));
        ServerGate.set(app, "m1", "Studio", true);
        Brain.Result answer = ServerGate.ask(app, "welux_token=t", "studio", "tidy the logs", null);
        assertTrue(answer.ok);
        assertEquals("WELUX on Studio (done):\nDone: tidy the logs.", answer.text);
    }

    @Test
    public void aServerNotAllowedWithNobodyToAskIsRefused() {
        Brain.Result answer = ServerGate.ask(app, "welux_token=t", "m2", "tidy the logs", null);
        assertFalse(answer.ok);
        assertTrue(answer.text.contains("not allowed"));
    }
}
