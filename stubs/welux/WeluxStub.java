/*
 * A plain stand-in of the WELUX service, NOT the real service: an in-memory JDK HttpServer on a
 * loopback port that answers every request the app makes, so the app can run against this machine.
 * The language model is a plain stand-in that answers from the words it gets and calls a tool when
 * the last user words name an offered tool with JSON arguments; speech recognition hears silence in
 * silent audio and the words it was started with in any other; the service that runs jobs on
 * machines plays a job out over a few polls. Everything is lost when it stops. Requests without a
 * non-blank welux_token cookie get 401. Other stand-ins register their handlers on server() in start().
 */
package welux;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeluxStub {
    /** Polls a job takes from start to its reply. */
    static final int POLLS = 3;

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final String heardWords;
    private final JSONArray own = new JSONArray(), shared = new JSONArray();
    /** Jobs by id, each with the server it runs on under "server". */
    private final Map<String, JSONObject> jobs = new LinkedHashMap<>();
    /** Saved chats by id. */
    private final Map<String, JSONObject> chats = new LinkedHashMap<>();
    private int made;

    private WeluxStub(HttpServer server, String heardWords) throws Exception {
        this.server = server;
        this.heardWords = heardWords == null ? "" : heardWords;
        own.put(new JSONObject().put("id", "m1").put("name", "Studio").put("status", "running")
            .put("purpose", "Web shop").put("publicUrl", ""));
        own.put(new JSONObject().put("id", "m2").put("name", "").put("status", "stopped"));
        shared.put(new JSONObject().put("id", "s1").put("name", "Team box").put("status", "running")
            .put("owner", "ada@team.example").put("permission", "view"));
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one); heard audio gives heardWords. */
    public static WeluxStub start(int port, String heardWords) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        WeluxStub stub = new WeluxStub(http, heardWords);
        http.setExecutor(stub.threads);
        http.createContext("/api/hosting/servers", x -> stub.answer(x, stub::hosting));
        http.createContext("/api/account/chats", x -> stub.answer(x, stub::chats));
        http.createContext("/api/phone/turn", x -> stub.answer(x, stub::turn));
        http.createContext("/api/phone/hear", x -> stub.answer(x, stub::hear));
        // Other stand-ins register their handlers here, one line each.
        ExtrasStub.register(http);
        SignInPage.register(http);
        http.start();
        return stub;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public HttpServer server() { return server; }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** java ... welux.WeluxStub [port [heard words]] */
    public static void main(String[] args) throws Exception {
        WeluxStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787,
            args.length > 1 ? args[1] : "what is on my screen");
        System.out.println("WELUX stand-in at " + stub.url());
    }

    // ── the wire, for every handler ────────────────────────────────────────

    interface Handler { void handle(HttpExchange x) throws Exception; }

    private void answer(HttpExchange x, Handler h) throws IOException {
        try {
            if (!refused(x)) h.handle(x);
        } catch (Exception e) {
            send(x, 500, error(String.valueOf(e.getMessage())));
        } finally {
            x.close();
        }
    }

    /** Sends 401 and says true when the request carries no welux_token cookie or a blank one. */
    public static boolean refused(HttpExchange x) throws IOException {
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair[0].equals("welux_token")) {
                if (pair.length == 2 && !pair[1].trim().isEmpty()) return false;
                break;
            }
        }
        send(x, 401, error("Sign in to WELUX first."));
        return true;
    }

    public static void send(HttpExchange x, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) try (OutputStream os = x.getResponseBody()) { os.write(out); }
    }

    public static byte[] bytes(HttpExchange x) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = x.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static JSONObject json(HttpExchange x) throws Exception {
        String text = new String(bytes(x), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** One query parameter, decoded; "" when absent. */
    public static String param(HttpExchange x, String name) throws IOException {
        String q = x.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return "";
    }

    public static String error(String why) { return new JSONObject(Map.of("error", why)).toString(); }

    public static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    // ── machines, jobs and attachments ─────────────────────────────────────

    private static final Pattern HOSTING = Pattern.compile(
        "/api/hosting/servers(?:/([^/]+)(?:/assistant/(jobs|attachments)(?:/([^/]+)(?:/(steer|stop))?)?)?)?/?");

    private synchronized void hosting(HttpExchange x) throws Exception {
        Matcher m = HOSTING.matcher(x.getRequestURI().getPath());
        String method = x.getRequestMethod();
        if (!m.matches()) { send(x, 404, error("Nothing here.")); return; }
        String server = m.group(1), part = m.group(2), job = m.group(3), act = m.group(4);
        if (server == null) {
            send(x, 200, new JSONObject().put("servers", own).put("shared", shared).toString());
            return;
        }
        JSONObject machine = find(own, server);
        if (machine == null && find(shared, server) == null) { send(x, 404, error("No such machine.")); return; }
        if (part == null) {
            if (machine == null) { send(x, 400, error("Only your own machines can be renamed.")); return; }
            String name = json(x).optString("name", "").trim();
            if (name.isEmpty()) { send(x, 400, error("A machine needs a name.")); return; }
            machine.put("name", name);
            send(x, 200, "{\"ok\":true}");
        } else if (part.equals("attachments")) {
            JSONObject file = json(x);
            byte[] data = Base64.getDecoder().decode(file.optString("data", ""));
            if (data.length > 32 << 20) { send(x, 413, error("That file is too big.")); return; }
            String name = file.optString("name", "").replaceAll("[/\\\\]", "_");
            if (name.isEmpty()) { send(x, 400, error("The file has no name.")); return; }
            send(x, 200, new JSONObject().put("path", "/home/welux/uploads/" + name).toString());
        } else if (job == null && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (JSONObject j : jobs.values()) if (j.getString("server").equals(server)) list.put(poll(j));
            send(x, 200, new JSONObject().put("jobs", list).put("balanceUsd", 12.5).toString());
        } else if (job == null) {
            start(x, server);
        } else {
            JSONObject j = jobs.get(job);
            if (j == null || !j.getString("server").equals(server)) { send(x, 404, error("No such job.")); return; }
            if (act == null) { send(x, 200, new JSONObject().put("job", poll(j)).toString()); return; }
            boolean running = !j.getString("status").matches("done|failed|cancelled");
            if (act.equals("steer")) {
                if (!running) { send(x, 409, error("That job is not running.")); return; }
                String words = json(x).optString("message", "");
                j.getJSONArray("steers").put(words);
                event(j, "narration", "Changing course: " + words);
            } else if (running) {
                j.put("status", "cancelled").put("step", "").put("updatedAt", now());
                event(j, "status", "Stopped");
            }
            send(x, 200, "{\"ok\":true}");
        }
    }

    private void start(HttpExchange x, String server) throws Exception {
        JSONObject asked = json(x);
        String request = asked.optString("request", "").trim();
        if (request.isEmpty()) { send(x, 400, error("No request given.")); return; }
        String id = "job" + (++made);
        JSONObject j = new JSONObject().put("id", id).put("server", server).put("request", request)
            .put("title", request.length() > 40 ? request.substring(0, 40) : request)
            .put("chatId", asked.optString("chatId", "")).put("status", "queued").put("step", "")
            .put("draft", "").put("reply", "").put("error", "").put("files", new JSONArray())
            .put("attachments", asked.optJSONArray("attachments") == null ? new JSONArray() : asked.getJSONArray("attachments"))
            .put("events", new JSONArray()).put("steers", new JSONArray()).put("polls", 0)
            .put("createdAt", now()).put("updatedAt", now());
        event(j, "status", "Queued");
        jobs.put(id, j);
        send(x, 200, new JSONObject().put("job", new JSONObject().put("id", id).put("status", "queued")).toString());
    }

    /** One look at a job moves it on: a few polls of work, then a reply made from its request. */
    private JSONObject poll(JSONObject j) throws Exception {
        if (j.getString("status").matches("done|failed|cancelled")) return j;
        int polls = j.getInt("polls") + 1;
        j.put("polls", polls).put("status", "running").put("updatedAt", now());
        JSONArray steers = j.getJSONArray("steers");
        String request = j.getString("request");
        if (polls == 1) {
            j.put("step", "read_file");
            event(j, "tool_start", "").put("tool", "read_file");
            event(j, "narration", "Looking into it.");
            j.put("draft", "I am working on: " + request + ".");
        } else if (polls < POLLS) {
            j.put("step", "Writing the change");
            j.put("draft", j.getString("draft") + " Nearly there.");
        } else {
            StringBuilder reply = new StringBuilder("Done: " + request + ".");
            for (int i = 0; i < steers.length(); i++) reply.append(" Also: ").append(steers.getString(i)).append('.');
            j.put("status", "done").put("step", "").put("reply", reply.toString()).put("draft", reply.toString());
            event(j, "status", "Finished");
        }
        return j;
    }

    private static JSONObject event(JSONObject job, String type, String text) throws Exception {
        JSONObject e = new JSONObject().put("type", type).put("at", now()).put("text", text);
        job.getJSONArray("events").put(e);
        return e;
    }

    private static JSONObject find(JSONArray list, String id) {
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optString("id").equals(id)) return list.optJSONObject(i);
        return null;
    }

    // ── the account's chats ────────────────────────────────────────────────

    private synchronized void chats(HttpExchange x) throws Exception {
        String method = x.getRequestMethod(), id = param(x, "id"), query = param(x, "q").toLowerCase(Locale.ROOT);
        if (method.equals("POST")) {
            JSONObject chat = json(x).optJSONObject("chat");
            if (chat == null || chat.optString("id").isEmpty()) { send(x, 400, error("That chat has no id.")); return; }
            chats.put(chat.getString("id"), chat);
            send(x, 200, new JSONObject().put("chat", chat).toString());
        } else if (method.equals("DELETE")) {
            chats.remove(id);
            send(x, 200, "{\"ok\":true}");
        } else if (!id.isEmpty()) {
            JSONObject chat = chats.get(id);
            if (chat == null) send(x, 404, error("unknown chat"));
            else send(x, 200, new JSONObject().put("chat", chat).toString());
        } else {
            JSONArray list = new JSONArray();
            for (JSONObject chat : chats.values()) {
                JSONArray turns = chat.optJSONArray("turns") == null ? new JSONArray() : chat.getJSONArray("turns");
                StringBuilder said = new StringBuilder();
                for (int i = 0; i < turns.length(); i++) said.append(turns.getJSONObject(i).optString("content")).append(' ');
                String body = said.toString().trim(), title = chat.optString("title", "");
                String last = turns.length() == 0 ? "" : turns.getJSONObject(turns.length() - 1).optString("content");
                JSONObject row = new JSONObject().put("id", chat.getString("id")).put("title", title)
                    .put("serverId", chat.optString("serverId")).put("updatedAt", chat.optString("updatedAt"))
                    .put("turns", turns.length()).put("lastWords", last)
                    .put("excerpt", body.length() > 120 ? body.substring(0, 120) : body);
                if (!query.isEmpty()) {
                    int hit = body.toLowerCase(Locale.ROOT).indexOf(query);
                    if (hit < 0 && !title.toLowerCase(Locale.ROOT).contains(query)) continue;
                    if (hit >= 0) row.put("matched", true)
                        .put("excerpt", body.substring(Math.max(0, hit - 40), Math.min(body.length(), hit + query.length() + 40)));
                }
                list.put(row);
            }
            send(x, 200, new JSONObject().put("chats", list).toString());
        }
    }

    // ── the phone's turns: a plain stand-in of the model ───────────────────

    private static final Pattern ARGUMENTS = Pattern.compile("\\{.*\\}", Pattern.DOTALL);

    private void turn(HttpExchange x) throws Exception {
        if (x.getRequestMethod().equals("GET")) {
            send(x, 200, "{\"ok\":true,\"name\":\"Stand-in account\",\"balanceCents\":1250}");
            return;
        }
        JSONObject asked = json(x);
        JSONArray messages = asked.optJSONArray("messages") == null ? new JSONArray() : asked.getJSONArray("messages");
        JSONObject last = messages.length() == 0 ? new JSONObject() : messages.getJSONObject(messages.length() - 1);
        String words = text(last.opt("content"));
        JSONArray calls = new JSONArray();
        String answer;
        // After a tool, and at the phone's own notes and verdict questions, the verdict is over what the tool returned.
        String returned = "";
        for (int i = messages.length() - 1; i >= 0 && returned.isEmpty(); i--) {
            JSONObject m = messages.getJSONObject(i);
            if (m.optString("role").equals("tool")) returned = text(m.opt("content"));
            else if (m.optString("role").equals("user") && !phone(text(m.opt("content")))) break;
        }
        if (!returned.isEmpty() && (last.optString("role").equals("tool") || phone(words))) {
            answer = "DONE: " + returned;
        } else {
            answer = words.isEmpty() ? "I did not get any words." : "You said: " + words;
            JSONArray tools = asked.optJSONArray("tools") == null ? new JSONArray() : asked.getJSONArray("tools");
            Matcher args = ARGUMENTS.matcher(words);
            for (int i = 0; i < tools.length() && last.optString("role").equals("user"); i++) {
                String name = tools.getJSONObject(i).optJSONObject("function").optString("name");
                if (name.isEmpty() || !Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(words).find()
                    || !args.find(0)) continue;
                try { new JSONObject(args.group()); } catch (Exception notJson) { continue; }
                calls.put(new JSONObject().put("id", "call" + System.nanoTime()).put("type", "function")
                    .put("function", new JSONObject().put("name", name).put("arguments", args.group())));
                answer = "";
                break;
            }
        }
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            for (String piece : answer.split("(?<= )")) {
                if (!piece.isEmpty()) sse(out, new JSONObject().put("type", "text").put("delta", piece));
            }
            sse(out, new JSONObject().put("type", "done").put("toolCalls", calls)
                .put("spentCents", 1).put("balanceCents", 1249));
        }
    }

    /** The phone's own notes and verdict questions, as opposed to the user's words. */
    private static boolean phone(String words) { return words.startsWith("[Note from the phone") || words.startsWith("[The phone") || words.contains("DONE:"); }

    private static void sse(OutputStream out, JSONObject event) throws IOException {
        out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The words of a message's content, plain or in text parts. */
    private static String text(Object content) {
        if (!(content instanceof JSONArray)) return content == null ? "" : String.valueOf(content).trim();
        StringBuilder words = new StringBuilder();
        JSONArray parts = (JSONArray) content;
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            if (part != null && part.optString("type").equals("text")) words.append(part.optString("text")).append(' ');
        }
        return words.toString().trim();
    }

    // ── hearing: a plain stand-in of speech recognition ────────────────────

    private void hear(HttpExchange x) throws Exception {
        byte[] wav = bytes(x);
        boolean silent = true;
        // 16-bit little-endian samples after the 44-byte header; quiet ones count as silence.
        for (int i = 44; i + 1 < wav.length && silent; i += 2) {
            silent = Math.abs((short) ((wav[i] & 0xff) | (wav[i + 1] << 8))) < 500;
        }
        send(x, 200, new JSONObject().put("text", silent ? "" : heardWords).put("silence", silent).toString());
    }
}
