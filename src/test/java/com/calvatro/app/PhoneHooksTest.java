/*
 * Registers a webhook through PhoneHooks and fires it by spoken phrases through AssistActions. A
 * JDK HttpServer on the loopback address records each request's method, Authorization header and
 * body.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneHooksTest {

    /** A hook added as the Skills screen adds it, fired by name against a server on this machine. */
    @Test
    public void namedHookIsFiredWithItsTokenAndItsReplyIsSaid() throws Exception {
        List<String> heard = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for the hook's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lights", exchange -> {
            heard.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "porch is on".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            // The name's outer spaces and the lower-case method are tidied: the action comes out
            // as hook.Porch lights and the request arrives as POST.
            PhoneHooks.add(new PhoneHooks.Hook(" Porch lights ", "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/lights", "post", "s3cret"));
            // The phrase finds the hook by its name regardless of case.
            AssistActions.Result fired = AssistActions.run("Trigger porch lights");
            assertEquals("hook.Porch lights", fired.action);
            assertEquals("Porch lights: 200 — porch is on", fired.say);
            assertFalse(fired.complete);                // the server is told what the phone did
            // A second wording naming the same hook fires it again.
            assertEquals("Porch lights: 200 — porch is on",
                    AssistActions.run("tell the porch lights to come on").say);
            // Both calls sent the token as a Bearer header and an empty JSON object as the body.
            assertEquals("[POST Bearer s3cret {}, POST Bearer s3cret {}]", heard.toString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
