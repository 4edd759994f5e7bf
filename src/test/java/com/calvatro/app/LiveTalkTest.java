/*
 * Tests LiveTalk's pure helpers for live voice, with no server or view involved. route sorts heard
 * words into actions depending on whether a job is running. progress and fallbackStatus turn a
 * job's item list into spoken summaries. handoff pulls bracketed task and stop markers out of a
 * reply, and gpuState reads the voice server's status response.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveTalkTest {

    @Test
    public void routesHeardWordsByWhetherAJobRuns() {
        // The same words stop the running job when one runs, and mean quiet when none does.
        assertEquals(LiveTalk.Route.STOP, LiveTalk.route("Stop, please!", true));
        assertEquals(LiveTalk.Route.QUIET, LiveTalk.route("Stop, please!", false));
        // A leading wake phrase and punctuation do not hide a status question while a job runs;
        // without a job the same question is a new request.
        assertEquals(LiveTalk.Route.STATUS, LiveTalk.route("Hey Lux, how's it going so far?", true));
        assertEquals(LiveTalk.Route.NEW, LiveTalk.route("how's it going so far", false));
        // "stop" followed by an object steers the running job instead of stopping it.
        assertEquals(LiveTalk.Route.STEER, LiveTalk.route("stop the music", true));
        assertEquals(LiveTalk.Route.END, LiveTalk.route("Okay, goodbye.", true));
        assertEquals(LiveTalk.Route.QUIET, LiveTalk.route("be quiet", true));
        // Null words with no job count as a new request.
        assertEquals(LiveTalk.Route.NEW, LiveTalk.route(null, false));
        // Only checks that the timing constants are positive.
        assertTrue(LiveTalk.IDLE_END_MS > 0 && LiveTalk.STATUS_MS > 0 && LiveTalk.BARGE_MIN > 0 && LiveTalk.BARGE_FRAMES > 0
                && LiveTalk.END_SILENCE_MS > 0 && LiveTalk.GPU_POLL_MS > 0 && LiveTalk.GPU_HEARTBEAT_MS > 0);
    }

    @Test
    public void progressAndStatusWordsTellWhatTheJobHasDone() throws Exception {
        // Each item has a kind k, text t, optional state s and a time at in milliseconds; the job
        // starts at 1000, the time of the "you" item.
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("k", "step").put("t", "Old step").put("s", "done").put("at", 500))
                .put(new JSONObject().put("k", "you").put("t", "find flights").put("at", 1000))
                .put(new JSONObject().put("k", "step").put("t", "Searching \u201cflights\u201d").put("s", "done").put("at", 2000))
                .put(new JSONObject().put("k", "say").put("t", "Found three.").put("at", 2500))
                .put(new JSONObject().put("k", "step").put("t", "Opening a site").put("s", "failed").put("at", 2600))
                .put(new JSONObject().put("k", "step").put("t", "Reading the page").put("s", "running").put("at", 3000));
        // With start 1000 and now 121000, 120 seconds read as "2 minutes". The step at 500 comes
        // before the start and is left out, and the curly quotes are dropped. The failed step is
        // only counted, while the running step and the last "say" item are named.
        assertEquals("Working for 2 minutes. Done (1): Searching flights. Failed steps: 1. Now: Reading the page. Last said: Found three.",
                LiveTalk.progress(items, 1000, 121_000));
        // The fallback gives the elapsed time, the count of done steps and the running step only.
        assertEquals("Still on it, 2 minutes in, 1 step done. Right now: Reading the page.",
                LiveTalk.fallbackStatus(items, 1000, 121_000));
        // A start of 0 means no job is running.
        assertEquals("I'm not working on anything right now.", LiveTalk.fallbackStatus(items, 0, 121_000));
        assertEquals("Nothing has been done yet.", LiveTalk.progress(null, 0, 5));
        // duration takes seconds: 3660 becomes 1 hour 1 minute, and a count of one takes the
        // singular unit.
        assertEquals("1 hour 1 minute", LiveTalk.duration(3660));
        assertEquals("1 second", LiveTalk.duration(1));
        // The null third argument adds no line.
        assertEquals("They asked: how long\nProgress: Working", LiveTalk.statusUser("how long", "Working", null));
    }

    @Test
    public void handoffSplitsTasksAndStopFromTheSpokenWords() {
        // The text inside the task marker becomes a task, and the rest, trimmed, is what gets
        // spoken.
        LiveTalk.Handoff h = LiveTalk.handoff("Sure, I'll look. [[task: find flights to Rome on Friday]]");
        assertEquals("[find flights to Rome on Friday]", h.tasks.toString());
        assertFalse(h.stop);
        assertEquals("Sure, I'll look.", h.spoken);
        // A stop marker sets stop and leaves no tasks, and the spoken part is the trimmed
        // remainder.
        h = LiveTalk.handoff("[[stop]] Okay, stopping.");
        assertTrue(h.stop && h.tasks.isEmpty());
        assertEquals("Okay, stopping.", h.spoken);
        // The prompt tells the voice model how to write task markers.
        assertTrue(LiveTalk.gpuPrompt("", true).contains("[[task:"));
    }

    @Test
    public void gpuStateIsReadyOnlyWithASecureAddressAndFailuresSayWhy() {
        // Only a wss address counts as ready; an http address turns the state into failed with a
        // message.
        assertTrue(LiveTalk.gpuState(200, "{\"state\":\"ready\",\"ws\":\"wss://v.example/s\"}").ready());
        LiveTalk.GpuState s = LiveTalk.gpuState(200, "{\"state\":\"ready\",\"ws\":\"http://v.example/s\"}");
        assertEquals("failed", s.state);
        assertFalse(s.message.isEmpty());
        assertEquals("off", LiveTalk.gpuState(200, "{\"state\":\"off\"}").state);
        assertTrue(LiveTalk.gpuState(200, "{\"state\":\"starting\",\"etaS\":40}").starting());
        // A non-200 code takes its message from the error field.
        assertEquals("busy", LiveTalk.gpuState(503, "{\"error\":\"busy\"}").message);
        // No code and no body gives failed, and a body that is not JSON still gets a message.
        assertEquals("failed", LiveTalk.gpuState(0, null).state);
        assertFalse(LiveTalk.gpuState(200, "<html>").message.isEmpty());
    }
}
