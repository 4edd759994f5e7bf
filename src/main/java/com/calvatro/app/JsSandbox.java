package com.calvatro.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs model-written JavaScript in a WebView, together with a small fixed set of verbs:
 *
 *   welux.tool(name,args)  → the tool dispatcher in {@link PhoneTools}.
 *   welux.ask(prompt)      → one round via BrainLink on the WELUX account.
 *   welux.fetch(url)       → an HTTP request with a real User-Agent.
 *   welux.say/notify/vibrate → the obvious outputs.
 *   welux.store            → a small persistent key/value scoped to this run/app.
 *
 * One engine serves both a one-shot code run and a long-lived interactive app; the
 * difference is only whether the engine is destroyed when the code settles or
 * when the user closes the container. Everything the engine touches goes through
 * {@link Bridge}, which carries the scope it was built for.
 */
final class JsSandbox {

    /** What one code run produced: the JSON the code returned, or the error it hit. */
    static final class Outcome {
        /** true = the promise resolved; false = it threw, or never settled in time. */
        boolean ok;
        /** The return value, JSON-encoded ("null" if it returned nothing). */
        String result = "null";
        /** The thrown error (or timeout reason) when not {@code ok}. */
        String error = "";
        /** Everything the code printed, newest last. */
        String logs = "";
    }

    /**
     * The verbs model code can call. Injected into every page. The page sends
     * {@code {id,kind,arg,extra}} and the reply comes back later through
     * {@code __wr(id, ok, value)}.
     */
    static final String SHIM =
            "(function(){if(window.welux)return;"
                    + "var seq=0,waits={};"
                    + "window.__wr=function(id,ok,v){var w=waits[id];if(!w)return;delete waits[id];"
                    + "ok?w.res(v):w.rej(new Error(v));};"
                    + "function call(k,a,b){return new Promise(function(res,rej){var id=++seq;"
                    + "waits[id]={res:res,rej:rej};WeluxBridge.call(id,k,a==null?'':String(a),b==null?'':String(b));});}"
                    + "function pick(t){var m=String(t).match(/```(?:json)?\\s*([\\s\\S]*?)```/);var s=m?m[1]:String(t);"
                    + "var i=s.search(/[\\[{]/);return JSON.parse(i>0?s.slice(i):s);}"
                    + "window.welux={"
                    + "tool:function(n,a){return call('tool',n,JSON.stringify(a||{}));},"
                    + "ask:function(p,o){return call('ask',p,JSON.stringify(o||{}))"
                    + ".then(function(t){return o&&o.json?pick(t):t;});},"
                    + "fetch:function(u,o){return call('fetch',u,JSON.stringify(o||{}))"
                    + ".then(function(t){return JSON.parse(t);});},"
                    + "say:function(t){WeluxBridge.say(String(t));},"
                    + "notify:function(t,b){WeluxBridge.notify(String(t),String(b||''));},"
                    + "vibrate:function(ms){WeluxBridge.vibrate(ms||30);},"
                    + "close:function(){WeluxBridge.close();},"
                    + "store:{get:function(k){return call('get',k).then(function(v){return v===''?null:JSON.parse(v);});},"
                    + "set:function(k,v){return call('set',k,JSON.stringify(v===undefined?null:v));}},"
                    + "log:function(){console.log.apply(console,arguments);}"
                    + "};})();";

    /** Runs bridge calls off the main thread. */
    private static final ExecutorService WORK = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private JsSandbox() {
    }

    /**
     * Run model-written {@code code} as a function body, with {@code input} bound as
     * a local. Blocks the calling thread until it settles or {@code timeoutMs} runs
     * out. The engine is torn down before returning.
     */
    static Outcome run(Context context, PhoneTools tools, String code, JSONObject input,
                       String scope, long timeoutMs) {
        final Outcome out = new Outcome();
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<WebView> holder = new AtomicReference<>();

        // The page builds an async function body and runs it. The code is JSON-quoted,
        // so it can contain any quote without escaping disasters.
        String html = "<!doctype html><html><head><meta charset=utf-8>"
                + "<script>" + SHIM + "</script></head><body><script>(async function(){"
                + "var logs=[];function f(x){try{return typeof x==='string'?x:JSON.stringify(x);}catch(e){return String(x);}}"
                + "console.log=console.info=console.warn=console.error=function(){logs.push(Array.prototype.map.call(arguments,f).join(' '));};"
                + "try{var AF=Object.getPrototypeOf(async function(){}).constructor;"
                + "var fn=new AF('input','welux'," + JSONObject.quote(code) + ");"
                + "var r=await fn(" + (input == null ? "{}" : input.toString()) + ",window.welux);"
                + "var out;try{out=JSON.stringify({result:r===undefined?null:r,logs:logs});}"
                + "catch(e){out=JSON.stringify({result:String(r),logs:logs});}"
                + "WeluxBridge.done(true,out);}catch(e){WeluxBridge.done(false,"
                + "JSON.stringify({error:String(e&&e.stack?e.stack:e),logs:logs}));}"
                + "})();</script></body></html>";

        Bridge bridge = new Bridge(context, tools, scope, null) {
            @Override
            void finished(boolean ok, String json) {
                // Under out's lock, and only while the run still waits: once it has timed out or
                // been stopped, its outcome is already returned and stays as it is.
                synchronized (out) {
                    if (done.getCount() == 0) return;
                    try {
                        JSONObject o = new JSONObject(json);
                        out.ok = ok;
                        // A string result is quoted, so result stays JSON whatever the code returned.
                        Object r = o.opt("result");
                        out.result = !ok ? "" : r instanceof String ? JSONObject.quote((String) r) : String.valueOf(r);
                        out.error = ok ? "" : o.optString("error");
                        JSONArray logs = o.optJSONArray("logs");
                        StringBuilder b = new StringBuilder();
                        for (int i = 0; logs != null && i < logs.length() && b.length() < 6000; i++) {
                            b.append(logs.optString(i)).append('\n');
                        }
                        out.logs = b.toString().trim();
                    } catch (Exception e) {
                        out.ok = false;
                        out.error = "The code's result could not be read: " + e;
                    }
                    done.countDown();
                }
            }
        };

        MAIN.post(() -> {
            try {
                WebView web = make(context, bridge, false);
                bridge.web = web;
                holder.set(web);
                web.loadDataWithBaseURL("https://run.welux.local/" + scope + "/",
                        html, "text/html", "utf-8", null);
            } catch (Throwable t) {
                // A WebView that cannot even initialise must fail the call, not the phone.
                out.ok = false;
                out.error = "The code runner could not start: " + t;
                done.countDown();
            }
        });

        String unsettled = null;
        try {
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS))
                unsettled = "Timed out after " + (timeoutMs / 1000) + " s (an await that never finished?).";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            unsettled = "Stopped.";
        }
        // Set under out's lock, unless the code settled meanwhile; after this the bridge leaves
        // the outcome alone.
        synchronized (out) {
            if (unsettled != null && done.getCount() > 0) {
                out.ok = false;
                out.error = unsettled;
                done.countDown();
            }
        }
        MAIN.post(() -> {
            WebView web = holder.get();
            if (web != null) {
                try {
                    web.destroy();
                } catch (Exception ignored) {
                }
            }
        });
        // Keep the returned result bounded.
        if (out.result.length() > 20_000) out.result = out.result.substring(0, 20_000) + "…[cut]";
        return out;
    }

    /**
     * An interactive app: the model's HTML becomes the UI and keeps running for as
     * long as its view lives. The view is returned already loading; placing it is the
     * container's job.
     */
    static WebView appView(Context context, PhoneTools tools, Studio.App app, Runnable onClose) {
        Bridge bridge = new Bridge(context, tools, "app_" + app.id, onClose);
        WebView web = make(context, bridge, true);
        bridge.web = web;
        String origin = "https://" + app.id + ".apps.welux.local/";
        web.loadDataWithBaseURL(origin, withShim(app.html), "text/html", "utf-8", null);
        return web;
    }

    /**
     * The shim has to exist before the app's own scripts run. Splice it straight
     * after &lt;head&gt;; HTML without one gets a head inserted after &lt;html&gt;,
     * or is wrapped in a fresh document.
     */
    static String withShim(String html) {
        String lower = html.toLowerCase(Locale.ROOT);
        int h = lower.indexOf("<head");
        if (h >= 0) {
            int gt = lower.indexOf('>', h);
            if (gt > 0) return html.substring(0, gt + 1) + "<script>" + SHIM + "</script>" + html.substring(gt + 1);
        }
        int ht = lower.indexOf("<html");
        if (ht >= 0) {
            int gt = lower.indexOf('>', ht);
            if (gt > 0) return html.substring(0, gt + 1) + "<head><script>" + SHIM + "</script></head>" + html.substring(gt + 1);
        }
        return "<!doctype html><html><head><meta charset=utf-8>"
                + "<meta name=viewport content=\"width=device-width,initial-scale=1\">"
                + "<script>" + SHIM + "</script></head><body>" + html + "</body></html>";
    }

    /* ────────────────────────────────────────────── the engine hull */

    private static WebView make(Context context, Bridge bridge, boolean interactive) {
        WebView web = new WebView(context);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);     // localStorage/IndexedDB
        s.setAllowFileAccess(false);      // no reading app-private files through file://
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setTextZoom(100);
        web.setBackgroundColor(LuxStyle.BG);
        // "WeluxBridge" is the object the shim talks to.
        web.addJavascriptInterface(bridge, "WeluxBridge");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
                Uri u = request.getUrl();
                String scheme = u.getScheme() == null ? "" : u.getScheme();
                // Inline data:/blob: and the local main document load; beyond that only
                // http(s) images are let through, everything else is refused.
                if (scheme.equals("data") || scheme.equals("blob")) return null;
                String host = u.getHost() == null ? "" : u.getHost();
                if (host.endsWith("welux.local") && request.isForMainFrame()) return null;
                String accept = request.getRequestHeaders() == null
                        ? "" : String.valueOf(request.getRequestHeaders().get("Accept"));
                boolean sub = accept.startsWith("image/") || u.getPath() != null
                        && u.getPath().toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif|webp|svg|ico|avif)$");
                if (sub && (scheme.equals("https") || scheme.equals("http"))) return null;
                return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
                        null, new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                // Main-frame navigations go to the real browser instead — visible, and
                // under the user's control.
                if (!request.isForMainFrame()) return false;
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {
                }
                return true;
            }
        });
        if (!interactive) {
            // A one-shot run is drawn to nothing.
            web.setWillNotDraw(true);
        }
        return web;
    }

    /**
     * The page's one conversation with the phone. Every call is handled on a pool
     * thread; the reply carries its own id and is delivered on the main thread.
     */
    static class Bridge {
        volatile WebView web;
        final Context context;
        final PhoneTools tools;
        final String scope;
        final Runnable onClose;

        Bridge(Context context, PhoneTools tools, String scope, Runnable onClose) {
            this.context = context.getApplicationContext();
            this.tools = tools;
            this.scope = scope;
            this.onClose = onClose;
        }

        /** Overridden by one-shot runs; interactive apps leave it a no-op. */
        void finished(boolean ok, String json) {
        }

        @JavascriptInterface
        public void done(boolean ok, String json) {
            finished(ok, json);
        }

        @JavascriptInterface
        public void call(final int id, final String kind, final String arg, final String extra) {
            WORK.submit(() -> {
                String reply;
                boolean ok = true;
                try {
                    switch (kind) {
                        case "tool":
                            reply = tools.runForCode(arg,
                                    new JSONObject(extra.isEmpty() ? "{}" : extra),
                                    LuxSession.brainIfRunning());
                            break;
                        case "ask":
                            reply = ask(arg, extra.isEmpty() ? new JSONObject() : new JSONObject(extra));
                            break;
                        case "fetch":
                            reply = fetch(arg, extra.isEmpty()
                                    ? new JSONObject() : new JSONObject(extra));
                            break;
                        case "get":
                            reply = store().getString(arg, "");
                            break;
                        case "set": {
                            store().edit().putString(arg, extra).apply();
                            reply = "";
                            break;
                        }
                        default:
                            ok = false;
                            reply = "unknown call " + kind;
                    }
                } catch (Exception e) {
                    ok = false;
                    reply = String.valueOf(e.getMessage() != null ? e.getMessage() : e);
                }
                final boolean f = ok;
                final String data = reply;
                MAIN.post(() -> {
                    WebView w = web;
                    if (w == null) return;
                    String js = "window.__wr&&window.__wr(" + id + "," + f + ","
                            + JSONObject.quote(data == null ? "" : data) + ")";
                    try {
                        w.evaluateJavascript(js, null);
                    } catch (Exception ignored) {
                    }
                });
            });
        }

        private SharedPreferences store() {
            return context.getSharedPreferences(
                    "lux_store_" + scope.replaceAll("[^A-Za-z0-9_]", "_"), Context.MODE_PRIVATE);
        }

        /** One round on the WELUX account. */
        private String ask(String prompt, JSONObject opt) throws Exception {
            PhoneTools.Host host = tools.host();
            BrainLink link = new BrainLink(LuxSession.base(context), host.cookie(), host.language());
            String system = "You are WELUX AI, answering from inside a small app or skill on the"
                    + " user's phone. Answer exactly what is asked, with no preamble and no sign-off."
                    + (opt.optBoolean("json")
                    ? " Reply with valid JSON only, no prose and no code fences." : "")
                    + (opt.optString("system").isEmpty() ? "" : "\n\n" + opt.optString("system"));
            JSONArray messages = new JSONArray()
                    .put(new JSONObject().put("role", "system").put("content", system))
                    .put(new JSONObject().put("role", "user").put("content", prompt));
            Brain.Round r = link.round(messages, null, opt.optString("effort", "low"), null, null);
            if (r.failed()) throw new Exception(r.error);
            return r.content;
        }

        /** An HTTP request with a real User-Agent, which a bare WebView fetch cannot send. */
        private String fetch(String url, JSONObject opt) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(opt.optString("method", "GET").toUpperCase(Locale.ROOT));
            c.setConnectTimeout(12_000);
            c.setReadTimeout(20_000);
            c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 14; Pixel) AppleWebKit/537.36 "
                            + "(KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36");
            JSONObject headers = opt.optJSONObject("headers");
            if (headers != null) {
                Iterator<String> it = headers.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    c.setRequestProperty(k, headers.optString(k));
                }
            }
            Object body = opt.opt("body");
            if (body != null && body != JSONObject.NULL) {
                byte[] bytes = String.valueOf(body).getBytes("UTF-8");
                c.setDoOutput(true);
                OutputStream o = c.getOutputStream();
                o.write(bytes);
                o.close();
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[16 * 1024];
                int n;
                while ((n = in.read(b)) > 0 && buf.size() < 3 * 1024 * 1024) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            c.disconnect();
            return new JSONObject()
                    .put("status", status)
                    .put("text", buf.toString("UTF-8"))
                    .toString();
        }

        @JavascriptInterface
        public void say(String text) {
            tools.host().speak(text);
        }

        @JavascriptInterface
        public void notify(String title, String body) {
            LuxReminders.post(context, (int) (System.currentTimeMillis() & 0x7fffffff),
                    title + (body == null || body.isEmpty() ? "" : " — " + body));
        }

        /** A one-shot vibration, clamped to 5–1000 ms. */
        @JavascriptInterface
        public void vibrate(int ms) {
            try {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                int duration = Math.max(5, Math.min(1000, ms));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(duration);
                }
            } catch (Exception ignored) {
            }
        }

        @JavascriptInterface
        public void close() {
            if (onClose != null) MAIN.post(onClose);
        }
    }
}
