/*
 * Runs LiveGpu against a local Java-WebSocket server to check the message flow of a live voice
 * session. up collects the server's start signal and every non-audio message the client sends.
 * back records each Back callback as a short string, so the tests can poll both queues in order
 * with timeouts. The server answers only the exact session update built by
 * LiveTalk.gpuSessionUpdate, with the three events of one exchange, and can then hang up.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveGpuTest {
    /**
     * Both queues are unbounded, so the server and callback threads never block when adding.
     */
    private final BlockingQueue<String> up = new LinkedBlockingQueue<>(), back = new LinkedBlockingQueue<>();

    private final LiveGpu.Back calls = new LiveGpu.Back() {
        public void onReady() { back.add("ready"); }
        public void onUserWords(String words) { back.add("heard " + words); }
        public void onReply(String text) { back.add("reply " + text); }
        public void onSpeaking(boolean on) { back.add("speaking " + on); }
        public void onEnded(String reason) { back.add("ended"); }
    };

    /** A voice server that answers the session update with the events of one short exchange. */
    private WebSocketServer server(boolean hangUp) throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back with getPort.
        WebSocketServer s = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake hs) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onError(WebSocket conn, Exception e) { }
            @Override public void onStart() { up.add("started"); }
            @Override public void onMessage(WebSocket conn, String message) {
                // Audio frames are ignored, so up holds only the control messages the tests
                // compare.
                if (message.contains("input_audio_buffer.append")) return;
                up.add(message);
                // Any other message is recorded but gets no scripted answer.
                if (!message.equals(LiveTalk.gpuSessionUpdate("Be brief."))) return;
                conn.send("{\"type\":\"session.updated\"}");
                // The transcript is padded with spaces, and the test expects it to reach
                // onUserWords trimmed.
                conn.send("{\"type\":\"conversation.item.input_audio_transcription.completed\",\"transcript\":\" what time is it \"}");
                conn.send("{\"type\":\"response.audio_transcript.done\",\"transcript\":\"It is noon.\"}");
                if (hangUp) conn.close();
            }
        };
        s.start();
        // Waits for onStart so the client does not connect before the server is listening.
        assertEquals("started", up.poll(5, TimeUnit.SECONDS));
        return s;
    }

    @Test
    public void theVoiceServersEventsReachLiveModeAndNothingFollowsClose() throws Exception {
        WebSocketServer s = server(false);
        LiveGpu gpu = new LiveGpu(RuntimeEnvironment.getApplication(), calls);
        gpu.start("ws://127.0.0.1:" + s.getPort(), "Be brief.");
        // The first message from the client must be the session update with the given
        // instructions.
        assertEquals(LiveTalk.gpuSessionUpdate("Be brief."), up.poll(5, TimeUnit.SECONDS));
        assertEquals("ready", back.poll(5, TimeUnit.SECONDS));
        assertEquals("heard what time is it", back.poll(5, TimeUnit.SECONDS));
        assertEquals("reply It is noon.", back.poll(5, TimeUnit.SECONDS));
        gpu.say("Done.");
        assertEquals(LiveTalk.gpuSay("Done."), up.poll(5, TimeUnit.SECONDS));
        gpu.close();
        s.stop(1000);
        // After close, no callback may arrive within 300 ms, not even onEnded.
        assertNull(back.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aServerThatHangsUpEndsTheInstantVoice() throws Exception {
        WebSocketServer s = server(true);
        LiveGpu gpu = new LiveGpu(RuntimeEnvironment.getApplication(), calls);
        gpu.start("ws://127.0.0.1:" + s.getPort(), "Be brief.");
        String last = "";
        while (!last.equals("ended") && last != null) last = back.poll(5, TimeUnit.SECONDS);
        assertEquals("ended", last);
        s.stop(1000);
    }
}
