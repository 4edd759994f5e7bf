/*
 * Stand-in for the parts of the WELUX service that LuxWeb, AppUpdate, WeluxVoice, LuxSession's
 * GPU poll and the WELUX Plan notices reach. Registered on WeluxStub's server. It serves a few
 * web pages of its own and searches them, offers newestVersion as the newest app release,
 * answers every voice request with a plain tone (not speech), says the GPU voice is off, and
 * keeps the answers given to WELUX Plan notices in memory.
 */
package welux;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExtrasStub {
    private ExtrasStub() {}

    /** The versionCode the service offers as its newest release. */
    public static volatile int newestVersion = 2;
    /** Answers the phone gave to WELUX Plan notices: {job,kind,words}. */
    public static final List<JSONObject> answers = java.util.Collections.synchronizedList(new ArrayList<>());

    /** The pages the stand-in serves under /web/, by name. */
    static final Map<String, String> PAGES = new TreeMap<>();
    static {
        PAGES.put("ferry.html", "<html><head><title>Harbour ferry timetable</title><style>p{color:red}</style></head>"
            + "<body><h1>Harbour ferry</h1><p>The ferry leaves the harbour every 40 minutes from 06:20 to 22:00.</p>"
            + "<script>var hidden = 'not text';</script><p>Tickets cost &pound;4 &amp; children travel free.</p></body></html>");
        PAGES.put("bakery.html", "<html><head><title>Corner bakery</title></head><body><p>The corner bakery opens at 07:00"
            + " and sells sourdough bread until it runs out.</p></body></html>");
        PAGES.put("weather.json", "{\"place\":\"Harbour\",\"temperature\":14,\"wind\":\"light\"}");
    }

    interface Step { void run(HttpExchange x) throws Exception; }

    private static void on(HttpServer server, String path, Step step) {
        server.createContext(path, x -> {
            try { step.run(x); } catch (Exception e) { x.sendResponseHeaders(500, -1); x.close(); }
        });
    }

    public static void register(HttpServer server) {
        on(server, "/web/", ExtrasStub::page);
        on(server, "/downloads/", x -> send(x, 200, "application/vnd.android.package-archive",
            ("stand-in package " + newestVersion).getBytes(StandardCharsets.UTF_8)));
        on(server, "/api/phone/search", x -> { if (signedIn(x)) search(x); });
        on(server, "/api/phone/app-version", x -> { if (signedIn(x)) json(x, 200, new JSONObject()
            .put("versionCode", newestVersion).put("versionName", "1." + newestVersion)
            .put("url", "/downloads/welux-bot-" + newestVersion + ".apk")); });
        on(server, "/api/phone/voice", x -> { if (signedIn(x)) send(x, 200, "audio/wav", tone()); });
        on(server, "/live-gpu/", x -> { if (signedIn(x)) json(x, 200, new JSONObject().put("state", "off")
            .put("message", "The instant voice is off on this stand-in.")); });
        on(server, "/api/haven/answer", x -> { if (signedIn(x)) answer(x); });
    }

    private static void page(HttpExchange x) throws Exception {
        String name = x.getRequestURI().getPath().substring("/web/".length());
        String page = PAGES.get(name);
        if (page == null) { send(x, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8)); return; }
        send(x, 200, name.endsWith(".json") ? "application/json" : "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Ranks the own pages by how many of the query's words their text holds. */
    private static void search(HttpExchange x) throws Exception {
        Map<String, String> q = query(x);
        String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\W+");
        int count = Integer.parseInt(q.getOrDefault("count", "6"));
        String self = "http://" + x.getRequestHeaders().getFirst("Host") + "/web/";
        List<Object[]> hits = new ArrayList<>();
        for (Map.Entry<String, String> p : PAGES.entrySet()) {
            String text = p.getValue().replaceAll("(?s)<(script|style)\\b.*?</\\1>", " ").replaceAll("<[^>]+>", " ")
                .replaceAll("\\s+", " ").trim();
            int score = 0;
            for (String w : words) if (w.length() > 2 && text.toLowerCase(Locale.ROOT).contains(w)) score++;
            if (score == 0) continue;
            String title = p.getValue().replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
            hits.add(new Object[] { score, new JSONObject().put("title", title.startsWith("{") ? p.getKey() : title)
                .put("url", self + p.getKey()).put("snippet", text.length() > 120 ? text.substring(0, 120) : text) });
        }
        hits.sort((a, b) -> (Integer) b[0] - (Integer) a[0]);
        JSONArray results = new JSONArray();
        for (int i = 0; i < hits.size() && i < count; i++) results.put(hits.get(i)[1]);
        json(x, 200, new JSONObject().put("results", results));
    }

    /** An answer to a WELUX Plan notice, kept in answers. */
    private static void answer(HttpExchange x) throws Exception {
        JSONObject a = body(x);
        if (a.optString("kind").isEmpty()) { json(x, 400, new JSONObject().put("error", "no answer")); return; }
        answers.add(a);
        json(x, 200, new JSONObject().put("ok", true));
    }

    /** A quarter second of a 440 Hz tone as 16 kHz mono 16-bit WAV. */
    static byte[] tone() {
        int rate = 16000, samples = rate / 4;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    private static boolean signedIn(HttpExchange x) throws Exception {
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        if (cookie != null && cookie.contains("welux_token")) return true;
        json(x, 401, new JSONObject().put("error", "sign in"));
        return false;
    }

    private static Map<String, String> query(HttpExchange x) {
        Map<String, String> out = new TreeMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JSONObject body(HttpExchange x) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        x.getRequestBody().transferTo(o);
        try { return new JSONObject(o.toString(StandardCharsets.UTF_8)); } catch (Exception e) { return new JSONObject(); }
    }

    private static void json(HttpExchange x, int status, JSONObject o) throws Exception {
        send(x, status, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }
}
