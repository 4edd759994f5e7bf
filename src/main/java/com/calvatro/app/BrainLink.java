/*
 * Sends phone turns to the WELUX service over HTTP and turns its replies into Brain.Round results.
 * Every request goes through open, which points at base plus PATH and applies the cookie, timeouts
 * and user agent; account uses it for a GET and round for a JSON POST. After a successful POST,
 * read walks the server-sent event lines, passing text deltas and thinking counts to the Stream as
 * they arrive, and returns on a done or error event. The constructor fixes all fields, and the
 * stop flag is the only thing a caller changes during a round.
 */
package com.calvatro.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Talks to WELUX: one POST per round, the session cookie on every call, and a reader for WELUX's SSE. */
final class BrainLink implements Brain.Link {

  /**
   * Used whenever the caller supplies a null or empty base.
   */
  static final String BASE = "https://host.assistant.example";
  static final String PATH = "/api/phone/turn";

  private final String base;
  private final String cookie;
  private final String language;
  private final String chatId;
  private final String chatTitle;

  BrainLink(String base, String cookie, String language) { this(base, cookie, language, "", ""); }

  BrainLink(String base, String cookie, String language, String chatId, String chatTitle) {
    this.base = base == null || base.isEmpty() ? AssistClient.base(WeluxApp.context(), BASE) : base.replaceAll("/+$", "");
    // Nulls become empty strings so later code can test isEmpty without a null guard.
    this.cookie = cookie == null ? "" : cookie;
    this.language = language == null ? "" : language;
    this.chatId = chatId == null ? "" : chatId;
    this.chatTitle = chatTitle == null ? "" : chatTitle;
  }

  /**
   * Result of account(); ok, name and balanceCents come from the JSON body only on a successful
   * status, otherwise they are false, empty and 0.
   */
  static final class Account {
    final boolean ok;
    final String name;
    final double balanceCents;
    final String error; // "signin" | "verify" | "offline" | "HTTP <code>" | ""
    Account(boolean ok, String name, double balanceCents, String error) {
      this.ok = ok; this.name = name == null ? "" : name; this.balanceCents = balanceCents; this.error = error == null ? "" : error;
    }
  }

  /** Sign-in and balance check. */
  Account account() {
    HttpURLConnection c = null;
    try {
      c = open("GET");
      int code = c.getResponseCode();
      // For status 400 and up the body sits on the error stream, and readAll turns a missing
      // stream into an empty string.
      String body = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
      if (code == 401) return new Account(false, "", 0, "signin");
      if (code == 403) return new Account(false, "", 0, "verify");
      if (code >= 400) return new Account(false, "", 0, "HTTP " + code);
      // A body that is not JSON throws here and lands in the catch, so it is reported as "offline"
      // like a network failure.
      JSONObject json = new JSONObject(body);
      return new Account(json.optBoolean("ok"), json.optString("name"),
          json.optDouble("balanceCents", 0), "");
    } catch (Exception e) {
      return new Account(false, "", 0, "offline");
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /**
   * Builds the JSON body, posts it, maps 401, 403 and other 4xx/5xx statuses to failed rounds, and
   * otherwise hands the event stream to read; the connection is disconnected on every path.
   */
  @Override
  public Brain.Round round(JSONArray messages, JSONArray tools, String effort, Brain.Stream stream, AtomicBoolean stop) {
    HttpURLConnection c = null;
    try {
      JSONObject body = new JSONObject();
      body.put("messages", messages);
      // When tools is absent or empty the key is omitted, never sent as [].
      if (tools != null && tools.length() > 0) body.put("tools", tools);
      // A null effort is sent as "low".
      body.put("effort", effort == null ? "low" : effort);
      // The phone's language rides along when one is set.
      if (!language.isEmpty()) body.put("language", language);
      // Name the chat this phone has opened, when there is one.
      if (!chatId.isEmpty())
        body.put("chat", new JSONObject().put("id", chatId).put("title", chatTitle));
      // Encoded up front so the exact byte length is known before the connection is opened.
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

      c = open("POST");
      c.setDoOutput(true);
      // The body streams with a fixed Content-Length taken from bytes.length, so it must match
      // what is written below.
      c.setFixedLengthStreamingMode(bytes.length);
      c.setRequestProperty("Content-Type", "application/json");
      c.setRequestProperty("Accept", "text/event-stream");
      OutputStream out = c.getOutputStream();
      out.write(bytes);
      out.close();

      int code = c.getResponseCode();
      if (code == 401) return Brain.Round.failed("signin", "Sign in to WELUX first.");
      if (code == 403) return Brain.Round.failed("verify", "Verify your email address in WELUX first.");
      if (code >= 400) {
        String raw = readAll(c.getErrorStream());
        // A JSON body with an "error" field is reduced to that text; anything else stays raw, so
        // {"error":"quota"} reads as "WELUX answered 402: quota".
        try { raw = new JSONObject(raw).optString("error", raw); } catch (Exception ignore) { /* plain body */ }
        return Brain.Round.failed("http", "WELUX answered " + code + (raw.isEmpty() ? "" : ": " + clip(raw, 200)));
      }
      // The connection stays open while read consumes the stream and is only disconnected in
      // finally after it returns.
      return read(c.getInputStream(), stream, stop);
    } catch (UnknownHostException | ConnectException e) {
      return Brain.Round.failed("offline", "No connection to WELUX.");
    } catch (SocketTimeoutException e) {
      return Brain.Round.failed("offline", "WELUX took too long to answer.");
    } catch (Exception e) {
      // Any other failure after stop has been set is reported as stopped rather than offline.
      if (stop != null && stop.get()) return Brain.Round.failed("stopped", "Stopped.");
      return Brain.Round.failed("offline", e.getMessage() == null ? "The connection broke." : e.getMessage());
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /** Reads WELUX's SSE, relays text deltas as they come, and keeps whatever has been written if the stream ends early. */
  static Brain.Round read(InputStream in, Brain.Stream stream, AtomicBoolean stop) throws IOException {
    BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    StringBuilder written = new StringBuilder();
    String line;
    while ((line = br.readLine()) != null) {
      // Stop is checked once per line received, so it takes effect only when the next line
      // arrives.
      if (stop != null && stop.get()) return Brain.Round.failed("stopped", "Stopped.");
      line = line.trim();
      if (!line.startsWith("data:")) continue;   // only data lines carry a payload
      // "data:" is five characters; "data: {\"type\":\"text\",\"delta\":\"Hi\"}" leaves the JSON
      // object as the payload.
      String payloadText = line.substring(5).trim();
      if (payloadText.isEmpty()) continue;
      JSONObject ev;
      // Lines whose payload is not a JSON object are skipped, not treated as errors.
      try { ev = new JSONObject(payloadText); } catch (Exception ignore) { continue; }
      String kind = ev.optString("type");
      if ("text".equals(kind)) {
        String delta = ev.optString("delta");
        // Deltas are also collected so the text survives if no done event arrives.
        written.append(delta);
        if (stream != null) stream.onText(delta);
      } else if ("thinking".equals(kind)) {
        if (stream != null) stream.onThinking(ev.optInt("chars"));
      } else if ("error".equals(kind)) {
        Brain.Round r = Brain.Round.failed(ev.optString("code", "model"), ev.optString("error", "WELUX did not answer."));
        // A missing balance is reported as -1.
        r.balanceCents = ev.optDouble("balanceCents", -1);
        return r;
      } else if ("done".equals(kind)) {
        Brain.Round r = new Brain.Round();
        // The done event's content wins; the collected deltas are used only when it has none.
        r.content = ev.optString("content", written.toString());
        JSONArray calls = ev.optJSONArray("toolCalls");
        // toolCalls is never left null.
        r.toolCalls = calls == null ? new JSONArray() : calls;
        r.spentCents = ev.optDouble("spentCents", 0);
        r.balanceCents = ev.optDouble("balanceCents", -1);
        return r;
      }
    }
    // The stream ended without a done event: hand over what was written rather than lose it.
    if (written.length() > 0) {
      Brain.Round r = new Brain.Round();
      r.content = written.toString();
      r.toolCalls = new JSONArray();
      return r;
    }
    // Nothing was written and no done or error event came, so the round fails as offline.
    return Brain.Round.failed("offline", "The connection to WELUX broke.");
  }

  private HttpURLConnection open(String method) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(base + PATH).openConnection();
    c.setRequestMethod(method);
    // Connect timeout is 15 s and read timeout 260 s; a read timeout surfaces in round as
    // SocketTimeoutException.
    c.setConnectTimeout(15000);
    c.setReadTimeout(260000);
    if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
    c.setRequestProperty("User-Agent", "WELUX-Android-Assistant");
    return c;
  }

  private static String readAll(InputStream in) {
    if (in == null) return "";
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      char[] buf = new char[4096];
      int n;
      while ((n = br.read(buf)) > 0 && sb.length() < 200000) sb.append(buf, 0, n);
      return sb.toString();
    } catch (IOException e) { return ""; }
  }

  /**
   * A 250-char string with max 200 becomes its first 200 chars plus "…"; null gives an empty
   * string.
   */
  static String clip(String s, int max) { return s == null ? "" : s.length() <= max ? s : s.substring(0, max) + "…"; }
}
