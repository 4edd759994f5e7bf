/*
 * A plain stand-in of the WELUX sign-in page, NOT the real sign-in service: GET /signin answers a
 * short page that sets a fresh welux_token session cookie, which is all WeluxSignIn waits for.
 * Registered on WeluxStub's server; nothing is checked, and any visitor is "signed in".
 */
package welux;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class SignInPage {
    private SignInPage() { }

    static void register(HttpServer http) {
        http.createContext("/signin", SignInPage::page);
    }

    private static void page(HttpExchange x) throws java.io.IOException {
        try {
            byte[] page = ("<!doctype html><title>WELUX sign-in stand-in</title>"
                + "<p>Signed in to the WELUX stand-in.</p>").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Set-Cookie", "welux_token=" + UUID.randomUUID() + "; Path=/");
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            x.sendResponseHeaders(200, page.length);
            try (OutputStream out = x.getResponseBody()) { out.write(page); }
        } finally {
            x.close();
        }
    }
}
