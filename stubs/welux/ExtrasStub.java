/*
 * Stand-in for the parts of the WELUX service that LuxWeb, AppUpdate, WeluxVoice, LuxSession's
 * GPU poll and WELUX Plan reach, registered on WeluxStub's server. It serves a few web pages of
 * its own and searches them, offers newestVersion as the newest app release, answers every voice
 * request with a plain tone (not speech), says the GPU voice is off, and keeps WELUX Plan's
 * notices and the answers given to them in memory.
 */
package welux;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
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
    /** WELUX Plan's notices: {id,category,read,at,key,title,body}, key as "<kind>:<job>". */
    public static final List<JSONObject> notices = Collections.synchronizedList(new ArrayList<>());
    /** Answers the phone gave to notices: {job,kind,words}. */
    public static final List<JSONObject> answers = Collections.synchronizedList(new ArrayList<>());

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

    /** Registers the handlers and starts from one waiting Plan check-in. */
    public static void register(HttpServer server) throws Exception {
        newestVersion = 2;
        answers.clear();
        notices.clear();
        notices.add(new JSONObject().put("id", "n1").put("category", "checkin").put("read", false).put("at", WeluxStub.now())
            .put("key", "checkin:job-1").put("title", "Check-in").put("body", "How is the plan going?"));
        server.createContext("/web/", x -> handle(x, false, ExtrasStub::page));
        server.createContext("/downloads/", x -> handle(x, false, y -> send(y, "application/vnd.android.package-archive",
            ("stand-in package " + newestVersion).getBytes(StandardCharsets.UTF_8))));
        server.createContext("/api/phone/search", x -> handle(x, true, ExtrasStub::search));
        server.createContext("/api/phone/app-version", x -> handle(x, true, y -> WeluxStub.send(y, 200, new JSONObject()
            .put("versionCode", newestVersion).put("versionName", "1." + newestVersion)
            .put("url", "/downloads/welux-bot-" + newestVersion + ".apk").toString())));
        server.createContext("/api/phone/voice", x -> handle(x, true, y -> send(y, "audio/wav", tone())));
        server.createContext("/live-gpu/", x -> handle(x, true, y -> WeluxStub.send(y, 200, new JSONObject()
            .put("state", "off").put("message", "The instant voice is off on this stand-in.").toString())));
        server.createContext("/api/haven/", x -> handle(x, true, ExtrasStub::plan));
    }

    private static void handle(HttpExchange x, boolean signed, Step step) {
        try {
            if (!signed || !WeluxStub.refused(x)) step.run(x);
        } catch (Exception e) {
            try { WeluxStub.send(x, 500, WeluxStub.error(String.valueOf(e.getMessage()))); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    private static void page(HttpExchange x) throws Exception {
        String name = x.getRequestURI().getPath().substring("/web/".length());
        String page = PAGES.get(name);
        if (page == null) WeluxStub.send(x, 404, WeluxStub.error("No such page."));
        else send(x, name.endsWith(".json") ? "application/json" : "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Ranks the own pages by how many of the query's words their text holds. */
    private static void search(HttpExchange x) throws Exception {
        String[] words = WeluxStub.param(x, "q").toLowerCase(Locale.ROOT).split("\\W+");
        String count = WeluxStub.param(x, "count");
        String self = "http://" + x.getRequestHeaders().getFirst("Host") + "/web/";
        List<Object[]> hits = new ArrayList<>();
        for (Map.Entry<String, String> p : PAGES.entrySet()) {
            String text = p.getValue().replaceAll("(?s)<(script|style)\\b.*?</\\1>", " ").replaceAll("<[^>]+>", " ")
                .replaceAll("\\s+", " ").trim();
            int score = 0;
            for (String w : words) if (w.length() > 2 && text.toLowerCase(Locale.ROOT).contains(w)) score++;
            if (score == 0) continue;
            String title = p.getValue().startsWith("<") ? p.getValue().replaceAll("(?s).*<title>(.*?)</title>.*", "$1") : p.getKey();
            hits.add(new Object[] { score, new JSONObject().put("title", title).put("url", self + p.getKey())
                .put("snippet", text.length() > 120 ? text.substring(0, 120) : text) });
        }
        hits.sort((a, b) -> (Integer) b[0] - (Integer) a[0]);
        JSONArray results = new JSONArray();
        for (int i = 0; i < hits.size() && i < (count.isEmpty() ? 6 : Integer.parseInt(count)); i++) results.put(hits.get(i)[1]);
        WeluxStub.send(x, 200, new JSONObject().put("results", results).toString());
    }

    /** WELUX Plan: the notices, their read marks and the answers to them. */
    private static void plan(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        synchronized (notices) {
            if (path.equals("/api/haven/notices")) {
                WeluxStub.send(x, 200, new JSONObject().put("notices", new JSONArray(notices)).toString());
            } else if (path.equals("/api/haven/notices/read")) {
                JSONArray ids = WeluxStub.json(x).optJSONArray("ids");
                for (JSONObject n : notices)
                    for (int i = 0; ids != null && i < ids.length(); i++)
                        if (n.optString("id").equals(ids.optString(i))) n.put("read", true);
                WeluxStub.send(x, 200, "{\"ok\":true}");
            } else if (path.equals("/api/haven/answer")) {
                JSONObject a = WeluxStub.json(x);
                if (a.optString("kind").isEmpty()) { WeluxStub.send(x, 400, WeluxStub.error("No answer.")); return; }
                answers.add(a);
                WeluxStub.send(x, 200, "{\"ok\":true}");
            } else {
                WeluxStub.send(x, 404, WeluxStub.error("Nothing here."));
            }
        }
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

    private static void send(HttpExchange x, String type, byte[] body) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }
}
