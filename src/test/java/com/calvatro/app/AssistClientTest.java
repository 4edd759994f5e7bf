/*
 * Exercises AssistClient's HTTP calls against a local WeluxStub server, using a fixed session
 * cookie string. JUnit creates a new instance for each test, so the constructor gives every test
 * its own stub, and @After stops it. The tests cover the life of a job (upload, start, steer,
 * poll, stop, list), saving and searching account chats, and how failures are split between
 * needing sign-in and an unreachable server.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import welux.WeluxStub;

@RunWith(RobolectricTestRunner.class)
public class AssistClientTest {
    private final WeluxStub stub;
    private final AssistClient client;

    public AssistClientTest() throws Exception {
        stub = WeluxStub.start(0, "");
        client = new AssistClient(stub.url() + "/", "welux_token=t");
    }

    @After
    public void stopStub() { stub.stop(); }

    @Test
    public void aJobIsStartedSteeredPolledToItsEndAndAnotherStopped() throws Exception {
        // With an empty argument, serverId resolves to the stub's machine "m1".
        String server = client.serverId("");
        assertEquals("m1", server);
        // The path returned by the upload goes into the job's files array, and fetchJob must hand
        // the same path back in attachments.
        String path = client.uploadAttachment(server, new AssistClient.Picked("notes.txt", "hi".getBytes(), false));
        JSONArray files = new JSONArray().put(new JSONObject().put("name", "notes.txt").put("path", path));
        String id = client.startJob(server, "fix the build", null, "build", files, new JSONArray(),
            new JSONArray().put(server), "chat1");

        AssistClient.Job job = client.fetchJob(server, id);
        assertTrue(job.running());
        assertFalse(job.draft.isEmpty());
        assertTrue(job.events.length() > 0);
        assertEquals("chat1", job.chatId);
        assertEquals(path, job.attachments.getJSONObject(0).getString("path"));
        assertTrue(client.steerJob(server, id, "and the tests"));
        // Fetches until the job stops running, at most ten more times; the test expects it to
        // reach "done" within that bound.
        for (int polls = 0; job.running() && polls < 10; polls++) job = client.fetchJob(server, id);
        assertEquals("done", job.status);
        // The reply must reflect both the first prompt and the steered addition.
        assertTrue(job.reply.contains("fix the build") && job.reply.contains("and the tests"));
        // Steering an ended job returns false rather than throwing.
        assertFalse("an ended job refuses steering", client.steerJob(server, id, "more"));

        String other = client.startJob(server, "deploy", new JSONObject(), "build", new JSONArray(),
            new JSONArray(), new JSONArray(), "");
        client.stopJob(server, other);
        assertEquals("cancelled", client.fetchJob(server, other).status);
        // jobListBody returns the raw body, which parseJobs and balanceUsd each read on their own:
        // both jobs started in this test, and a balance of 12.5.
        String list = client.jobListBody(server);
        assertEquals(2, AssistClient.parseJobs(list).size());
        assertEquals(12.5, AssistClient.balanceUsd(list), 0);
    }

    @Test
    public void chatsAreSavedFoundAndOpened() throws Exception {
        JSONArray turns = new JSONArray().put(new JSONObject().put("role", "user").put("content", "paint the fence blue"));
        client.saveAccountChat("c1", "m1", "Fence", turns);
        assertEquals("c1", client.accountChats().getJSONObject(0).getString("id"));
        assertTrue(client.accountChats("fence blue").getJSONObject(0).getBoolean("matched"));
        assertEquals(0, client.accountChats("roof").length());
        assertEquals(1, client.accountChat("c1").getJSONArray("turns").length());
        assertNull(client.accountChat("gone"));
    }

    @Test
    public void noSessionNeedsSignInAndNoServerIsUnreachable() throws Exception {
        // With no cookie, the IOException's message must be one signInNeeded recognises, and it
        // must not be the Unreachable subtype.
        try {
            new AssistClient(stub.url(), null).machines();
            fail();
        } catch (IOException e) {
            assertTrue(AssistClient.signInNeeded(e.getMessage()));
            assertFalse(e instanceof AssistClient.Unreachable);
        }
        // The URL is kept before the stub stops, so the second client points at a closed server
        // and must fail with Unreachable.
        String gone = stub.url();
        stub.stop();
        try {
            new AssistClient(gone, "welux_token=t").jobs("m1");
            fail();
        } catch (AssistClient.Unreachable e) {
            assertTrue(AssistClient.unreachable(e.getMessage()));
        }
    }
}
