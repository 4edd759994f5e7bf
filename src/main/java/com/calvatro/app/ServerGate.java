/*
 * Keeps per-server permission flags in private shared preferences and backs the tools that list a
 * user's servers and run a request on one. ask resolves the server with find. If the server is not
 * yet allowed, it asks the user through Brain with three choices and saves the flag only for the
 * always choice. It then starts a job and polls it every two seconds until it finishes, is
 * stopped, or 20 minutes pass.
 */
package com.calvatro.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

final class ServerGate {
    private ServerGate() {}

    /**
     * Layout: the key serverId holds the allow flag, and "name:" + serverId holds its display
     * name.
     */
    private static final String PREFS = "lux_server_access";

    /**
     * Uses the application context, so any Context (including an Activity) can be passed without
     * holding on to it.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Servers never set, or set to false, count as not allowed.
     */
    static boolean allowed(Context context, String serverId) {
        return prefs(context).getBoolean(serverId, false);
    }

    /**
     * apply() writes in the background; allowed() reads the new value through the same preferences
     * object straight away.
     */
    static void set(Context context, String serverId, String name, boolean allow) {
        prefs(context).edit()
            .putBoolean(serverId, allow)
            .putString("name:" + serverId, name == null ? "" : name)
            .apply();
    }

    /**
     * Skips name entries and non-true flags, giving text like "Name (id), otherid" where no name
     * was stored.
     */
    static String allowedNames(Context context) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
            if (e.getKey().startsWith("name:")) continue;
            if (!Boolean.TRUE.equals(e.getValue())) continue;
            String name = prefs(context).getString("name:" + e.getKey(), "");
            if (sb.length() > 0) sb.append(", ");
            sb.append(name.isEmpty() ? e.getKey() : name + " (" + e.getKey() + ")");
        }
        return sb.toString();
    }

    // ---- the tools ----

    static Brain.Result list(Context context, String token) {
        try {
            AssistClient client = new AssistClient("https://assist-host.example", token);
            AssistClient.Machines machines = client.machines();
            if (machines.isEmpty()) return Brain.Result.ok("They have no WELUX servers.");
            StringBuilder sb = new StringBuilder("Their WELUX servers:\n");
            for (AssistClient.Server server : machines.all()) {
                // Each line looks like "- Label (id x, online) — you MAY work on it", with "?" for
                // an empty status and an owner note for shared servers.
                sb.append("- ").append(server.label())
                    .append(" (id ").append(server.id)
                    .append(", ").append(server.status.isEmpty() ? "?" : server.status)
                    .append(server.shared
                        ? ", shared by " + (server.owner.isEmpty() ? "someone else" : server.owner) : "")
                    .append(") — ")
                    .append(allowed(context, server.id)
                        ? "you MAY work on it"
                        : "NOT allowed: server_ask will ask them first")
                    .append('\n');
            }
            return Brain.Result.ok(sb.toString())
                .summary(machines.all().size() + " servers");
        } catch (Exception e) {
            return Brain.Result.fail("Could not read their servers: " + e.getMessage());
        }
    }

    /**
     * Lookup order: exact id (case-insensitive), then exact label, then label substring; within
     * each pass the first server in list order wins. An empty query resolves only when there is
     * exactly one server.
     */
    static AssistClient.Server find(List<AssistClient.Server> servers, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return servers.size() == 1 ? servers.get(0) : null;
        for (AssistClient.Server server : servers) {
            if (server.id.equalsIgnoreCase(q)) return server;
        }
        for (AssistClient.Server server : servers) {
            if (server.label().toLowerCase(Locale.ROOT).equals(q)) return server;
        }
        for (AssistClient.Server server : servers) {
            if (server.label().toLowerCase(Locale.ROOT).contains(q)) return server;
        }
        return null;
    }

    /**
     * Runs a request on one of their servers, asking them first unless that server is allowed,
     * then polls the job and returns its answer, waiting up to 20 minutes.
     */
    static Brain.Result ask(
        Context context,
        String token,
        String serverQuery,
        String request,
        Brain brain
    ) {
        // A blank request fails before any network call.
        if (request == null || request.trim().isEmpty()) {
            return Brain.Result.fail("No request given.");
        }
        AssistClient client = new AssistClient("https://assist-host.example", token);
        List<AssistClient.Server> servers;
        try {
            servers = client.machines().all();
        } catch (Exception e) {
            return Brain.Result.fail("Could not read their servers: " + e.getMessage());
        }
        AssistClient.Server server = find(servers, serverQuery);
        if (server == null) {
            return Brain.Result.fail(
                "No server called “" + serverQuery + "” on their account. servers_list shows them.");
        }

        if (!allowed(context, server.id)) {
            if (brain == null) {
                return Brain.Result.fail("That server is not allowed, and there is nobody to ask.");
            }
            // The prompt offers the three fixed choices, with the request clipped to 400
            // characters and a 5-minute wait (5 * 60000 ms).
            String answer = brain.ask(
                "WELUX Bot wants to work on your server “" + server.label() + "”:\n\n"
                    + BrainLink.clip(request.trim(), 400),
                new ArrayList<>(Arrays.asList(ALLOW_ONCE, ALLOW_ALWAYS, DENY)),
                5 * 60_000L
            );
            // A null answer counts as refusal. Besides the two allow choices, free replies
            // starting with the word yes, ok, sure and the like are accepted; "Don't allow" and
            // "Surely not" match none of these and are refused.
            if (answer == null
                || (!answer.equalsIgnoreCase(ALLOW_ONCE)
                    && !answer.equalsIgnoreCase(ALLOW_ALWAYS)
                    && !answer.toLowerCase(Locale.ROOT).matches("^(yes|yeah|yep|ok|okay|sure|go|do it|allow)\\b.*"))) {
                return Brain.Result.fail(
                    "They did not allow WELUX Bot to work on " + server.label()
                        + ". Do not try again unless they ask you to.");
            }
            // Only the always choice is saved. "Allow once" leaves the flag false, so the next
            // request for this server asks again.
            if (answer.equalsIgnoreCase(ALLOW_ALWAYS)) {
                set(context, server.id, server.label(), true);
            }
        }

        try {
            String jobId = client.startJob(
                server.id,
                request.trim(),
                null,
                "build",
                new JSONArray(),
                new JSONArray(),
                new JSONArray(),
                ""
            );
            JobWatchService.phoneOwned(context, jobId);
            long started = System.currentTimeMillis();
            long limit = 20 * 60_000L;
            String lastStep = "";
            // The stop flag is checked before each 2-second sleep, giving roughly 600 polls within
            // the 20-minute limit.
            while (System.currentTimeMillis() - started < limit) {
                if (brain != null && brain.stopping()) {
                    try { client.stopJob(server.id, jobId); } catch (Exception ignored) {}
                    return Brain.Result.fail("Stopped; the server job was cancelled.");
                }
                PhoneTools.sleep(2000L);
                AssistClient.Job job;
                try {
                    job = client.fetchJob(server.id, jobId);
                } catch (Exception e) {
                    // A failed fetch skips to the next poll without ending the loop; only the time
                    // limit or a stop ends it.
                    continue; // one bad poll is not the job dying
                }
                String step = AssistTalk.progress(job.step);
                // Progress is reported only when the step text changes, so repeated polls do not
                // resend it.
                if (brain != null && !step.isEmpty() && !step.equals(lastStep)) {
                    brain.progress("On " + server.label() + ": " + step);
                    lastStep = step;
                }
                if (!job.running()) {
                    // Answer fallback order: reply, then draft, then error, then a fixed
                    // placeholder.
                    String said = job.reply.isEmpty() ? job.draft : job.reply;
                    if (said.isEmpty()) {
                        said = job.error.isEmpty() ? "(it finished without saying anything)" : job.error;
                    }
                    return Brain.Result.ok(
                        "WELUX on " + server.label() + " (" + job.status + "):\n" + said
                    ).summary(server.label() + " answered");
                }
            }
            // On timeout the job is not stopped; only the stop path above cancels it.
            return Brain.Result.fail(
                "The server job is still running after 20 minutes; it carries on, and its answer will be in the website chat for "
                    + server.label() + ".");
        } catch (Exception e) {
            return Brain.Result.fail("The server would not take the job: " + e.getMessage());
        }
    }

    /**
     * These strings are shown as the choices in ask and compared against the answer, so changing
     * them changes what counts as consent.
     */
    static final String ALLOW_ONCE = "Allow once";
    static final String ALLOW_ALWAYS = "Always allow";
    static final String DENY = "Don't allow";
}
