/*
 * Checks LuxAccount's chat calls against a local WeluxStub. Chats saved under one session cookie
 * come back from list newest first, with their update time in epoch milliseconds. open returns a
 * chat's turns until forget removes it, and an empty session is refused with a sign-in message.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import welux.WeluxStub;

@RunWith(RobolectricTestRunner.class)
public class LuxAccountTest {
    private final WeluxStub stub;
    private static final String SESSION = "welux_token=t";

    /**
     * JUnit builds a new instance for each test, so every test gets its own stub, which stopStub
     * shuts down afterwards.
     */
    public LuxAccountTest() throws Exception { stub = WeluxStub.start(0, ""); }

    @After
    public void stopStub() { stub.stop(); }

    @Test
    public void chatsAreSavedListedNewestFirstOpenedAndForgotten() throws Exception {
        JSONArray turns = new JSONArray().put(new JSONObject().put("role", "user").put("content", "hello"));
        LuxAccount.save(stub.url(), SESSION, "pold", "m1", "Old", "2026-01-02T10:00:00.000Z", turns);
        // This timestamp has no milliseconds, unlike the first, so the list shows that both forms
        // parse.
        LuxAccount.save(stub.url(), SESSION, "pnew", "m1", "New", "2026-01-03T10:00:00Z", turns);
        List<LuxAccount.Row> rows = LuxAccount.list(stub.url(), SESSION);
        assertEquals("pnew", rows.get(0).id);
        // The newer save comes first, and its updated value is the second timestamp in epoch
        // milliseconds.
        assertEquals(1767434400000L, rows.get(0).updated);
        assertEquals("hello", LuxAccount.open(stub.url(), SESSION, "pold").getJSONArray("turns").getJSONObject(0).getString("content"));
        assertTrue(LuxAccount.forget(stub.url(), SESSION, "pold"));
        // After forget, open gives null rather than throwing.
        assertNull("a chat the account no longer holds", LuxAccount.open(stub.url(), SESSION, "pold"));
        assertEquals(1, LuxAccount.list(stub.url(), SESSION).size());
    }

    @Test
    public void noSessionAsksToSignIn() throws Exception {
        try {
            // An empty session string makes list throw IOException, so reaching fail means the
            // refusal did not happen.
            LuxAccount.list(stub.url(), "");
            fail();
        } catch (IOException e) {
            assertEquals("Sign in to WELUX to see your chats.", e.getMessage());
        }
    }
}
