/*
 * Gathers conversations from several machines and the account's saved copies into one ranked list,
 * and builds the panel that shows it. load() gets the machine list, then reads each machine's job
 * list and the account's saved chats in parallel on a small thread pool. from() turns jobs into
 * rows. ofAccount() attaches saved chats to matching machine rows or adds them as new rows.
 * oneRowPerChat() then collapses rows that share an account id, and the result is sorted into a
 * Board. For a search, look() asks the account, results() merges and scores those hits with the
 * listed rows, and Panel.show() draws the cards and sends every edit of the search box back
 * through Searcher.
 */
package com.calvatro.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gathers the assistant conversations of every machine the user can reach,
 * together with the account's saved copies, into one searchable list, and
 * draws the panel that shows it.
 */
public final class AssistChats {

    /**
     * The private constructor stops code outside the class from creating instances; every member
     * here is static or a nested type.
     */
    private AssistChats() { }

    /** One conversation. */
    public static final class Chat {
        /** The machine that owns the conversation; empty when unknown. */
        public final String serverId;
        /** Human label of that machine; may be blank. */
        public final String serverName;
        /** The job id, or the account's chat id for a saved copy. May be blank. */
        public final String jobId;
        /** The conversation title. May be blank. */
        public final String title;
        /** The user's original prompt / goal. May be blank. */
        public final String request;
        /** What the model is working on right now. May be blank. */
        public final String step;
        /** The reported status word (running, failed, …). */
        public final String status;
        /** Milliseconds since the job started. */
        public final long elapsedMs;
        /** Whether the job is still working. */
        public final boolean running;
        /** Whether this row is a copy kept in the user's account. */
        public final boolean saved;
        /** Wall-clock time (ms since epoch) of the last update; 0 when unknown. */
        public final long whenMs;
        /** The text shown under the heading and searched. May be blank. */
        public final String excerpt;
        /** True when the account's search matched this conversation. */
        public final boolean matched;
        /** How well this row answered the search; higher is stronger. */
        public final int score;
        /** The account's id for the conversation, or empty when unknown. */
        public final String chatId;
        /** True when the row is drawn with the "Unseen" pill. */
        public final boolean unseen;

        /**
         * The shorter constructors pass defaults for the fields they leave out: not saved, whenMs
         * 0 (unknown), blank excerpt, not matched, score 0, no account id and no Unseen pill.
         */
        Chat(String serverId, String serverName, String jobId, String title,
                String request, String step, String status, long elapsedMs,
                boolean running) {
            this(serverId, serverName, jobId, title, request, step, status,
                    elapsedMs, running, false, 0L, "", false, 0);
        }

        Chat(String serverId, String serverName, String jobId, String title,
                String request, String step, String status, long elapsedMs,
                boolean running, boolean saved) {
            this(serverId, serverName, jobId, title, request, step, status,
                    elapsedMs, running, saved, 0L, "", false, 0);
        }

        Chat(String serverId, String serverName, String jobId, String title,
                String request, String step, String status, long elapsedMs,
                boolean running, boolean saved, long whenMs) {
            this(serverId, serverName, jobId, title, request, step, status,
                    elapsedMs, running, saved, whenMs, "", false, 0);
        }

        Chat(String serverId, String serverName, String jobId, String title,
                String request, String step, String status, long elapsedMs,
                boolean running, boolean saved, long whenMs, String excerpt,
                boolean matched, int score) {
            this(serverId, serverName, jobId, title, request, step, status,
                    elapsedMs, running, saved, whenMs, excerpt, matched, score,
                    "");
        }

        Chat(String serverId, String serverName, String jobId, String title,
                String request, String step, String status, long elapsedMs,
                boolean running, boolean saved, long whenMs, String excerpt,
                boolean matched, int score, String chatId) {
            this(serverId, serverName, jobId, title, request, step, status,
                    elapsedMs, running, saved, whenMs, excerpt, matched, score,
                    chatId, false);
        }

        /** Null strings become empty strings. */
        Chat(String serverId, String serverName, String jobId, String title,
                String request, String step, String status, long elapsedMs,
                boolean running, boolean saved, long whenMs, String excerpt,
                boolean matched, int score, String chatId, boolean unseen) {
            // Every string field is normalised here, so the rest of the class can call isEmpty()
            // or equals() on them without null checks; numbers and flags are stored exactly as
            // given.
            this.serverId = serverId == null ? "" : serverId;
            this.serverName = serverName == null ? "" : serverName;
            this.jobId = jobId == null ? "" : jobId;
            this.title = title == null ? "" : title;
            this.request = request == null ? "" : request;
            this.step = step == null ? "" : step;
            this.status = status == null ? "" : status;
            this.elapsedMs = elapsedMs;
            this.running = running;
            this.saved = saved;
            this.whenMs = whenMs;
            this.excerpt = excerpt == null ? "" : excerpt;
            this.matched = matched;
            this.score = score;
            this.chatId = chatId == null ? "" : chatId;
            this.unseen = unseen;
        }

        /** This row marked as matched by a search, showing {@code text} when
         *  it has any, its own excerpt otherwise. */
        Chat found(String text) {
            // Only the matched flag changes, plus the excerpt when a non-blank text is given;
            // score, account id and the Unseen flag carry over, and results() sets the score
            // afterwards through scored().
            return new Chat(serverId, serverName, jobId, title, request, step,
                    status, elapsedMs, running, saved, whenMs,
                    text == null || text.isEmpty() ? excerpt : text, true,
                    score, chatId, unseen);
        }

        /** The same row with a different search score. */
        Chat scored(int points) {
            // results() calls this with the value from score(), so its comparator can sort by
            // points without scoring any row twice.
            return new Chat(serverId, serverName, jobId, title, request, step,
                    status, elapsedMs, running, saved, whenMs, excerpt,
                    matched, points, chatId, unseen);
        }

        /** The same row, now known by the account's id; this row itself when
         *  the id is blank or unchanged. */
        Chat onChat(String id) {
            // Returning the same instance for a blank or identical id lets ofAccount() call this
            // on every match without creating needless copies.
            if (id == null || id.isEmpty() || id.equals(chatId)) return this;
            return new Chat(serverId, serverName, jobId, title, request, step,
                    status, elapsedMs, running, saved, whenMs, excerpt,
                    matched, score, id, unseen);
        }

        /** The same row, drawn with or without its "Unseen" pill. */
        Chat asUnseen(boolean now) {
            // Returns the same instance when the flag is unchanged, so callers can apply it to
            // every row cheaply.
            if (now == unseen) return this;
            return new Chat(serverId, serverName, jobId, title, request, step,
                    status, elapsedMs, running, saved, whenMs, excerpt,
                    matched, score, chatId, now);
        }

        /** This row showing {@code text} instead of its excerpt; this row
         *  itself when the text is blank or unchanged. */
        Chat said(String text) {
            // oneRowPerChat(), ofAccount() and results() use this to carry a better excerpt onto a
            // row; a blank text never erases an excerpt the row already has.
            if (text == null || text.isEmpty() || text.equals(excerpt)) return this;
            return new Chat(serverId, serverName, jobId, title, request, step,
                    status, elapsedMs, running, saved, whenMs, text, matched,
                    score, chatId, unseen);
        }

        /** The account's id of the conversation once it has one, the job id
         *  before that. */
        String accountKey() {
            // Example: a row with jobId "j1" and no chatId gives "j1"; after onChat("c9") the same
            // conversation gives "c9".
            return chatId.isEmpty() ? jobId : chatId;
        }

        /** Identity used to merge rows of the same conversation. */
        String key() {
            // results() keys its map on this value. Two rows with the same accountKey() merge into
            // one, so a machine row carrying a chat id meets the account's hit for that chat, and
            // so do two rows with neither id that share a machine and title; the row read later
            // replaces the earlier one.
            if (!accountKey().isEmpty()) return accountKey();
            // Without a chat id or a job id, the machine and title identify the row.
            return serverId + "/" + title;
        }

        /** The conversation's name, falling back to its request, then to a
         *  placeholder naming the machine. Never blank. */
        public String heading() {
            // Example: with no title and the request "Deploy the build. Then report.", firstLine()
            // stops at the first sentence, because it ends after 12 characters, and gives "Deploy
            // the build.". With neither a title nor a request, the heading is "A chat on " plus
            // machine().
            if (!title.isEmpty()) return title;
            String fromRequest = firstLine(request);
            if (!fromRequest.isEmpty()) return fromRequest;
            return "A chat on " + machine();
        }

        /** One short status line: machine plus what the conversation is doing
         *  or how it ended. Never blank. */
        public String line() {
            String what;
            if (running) {
                // A running row shows its step passed through AssistTalk.progress, or "Working…"
                // when the step is blank or that call returns nothing. The elapsed time follows,
                // so 192 000 ms gives the machine, then "Working… · 3m 12s".
                String progress = step.isEmpty() ? "Working…" : AssistTalk.progress(step);
                what = (progress.isEmpty() ? "Working…" : progress) + " · "
                        + elapsed(elapsedMs);
            } else {
                // A finished row shows "Saved" for an account copy, and otherwise the stateWord()
                // of its status. The elapsed time is added only when it is positive and the row is
                // not saved: a failed job of 45 000 ms reads "Failed · 45s". Saved rows built by
                // ofAccount() and look() store their update time in elapsedMs, and this branch
                // never shows it.
                what = saved ? "Saved" : stateWord(status);
                if (elapsedMs > 0 && !saved) {
                    what = what + " · " + elapsed(elapsedMs);
                }
            }
            return machine() + " · " + what;
        }

        /** How long ago the conversation was last updated; empty while it is
         *  running or when its time is unknown. */
        String when() {
            // A running row gets no age here because line() already shows how long it has run; a
            // whenMs of 0 or less means no time was known.
            if (running || whenMs <= 0) return "";
            return ago(whenMs, System.currentTimeMillis());
        }

        /** The excerpt, or the request's first line when there is none, shown
         *  under the heading. Blank when there is none or it repeats the
         *  heading. */
        public String said() {
            // When both title and excerpt are blank, heading() and this fallback both come from
            // firstLine(request). The equality check below then returns blank instead of printing
            // the same text twice.
            String body = excerpt.isEmpty() ? firstLine(request) : excerpt;
            if (body.isEmpty()) return "";
            // Text that only repeats the heading tells the user nothing.
            if (body.equals(heading())) return "";
            return body;
        }

        /** The machine's label, its id, or "Your account". Never blank. */
        public String machine() {
            // The first non-blank of label and id wins; only a row with neither, such as a saved
            // chat with no server, reads "Your account".
            if (!serverName.isEmpty()) return serverName;
            if (!serverId.isEmpty()) return serverId;
            return "Your account";
        }
    }

    /** One refresh of the whole fleet: every chat plus the credit still left. */
    public static final class Board {
        /** All chats across all machines. */
        public final List<Chat> chats;
        /** Remaining credit in USD; 0 when unknown. */
        public final double balanceUsd;
        /** What went wrong, or the empty string on success. */
        public final String error;
        /** The machines the chats were read from. */
        public final List<AssistClient.Server> servers;

        public Board(List<Chat> chats, double balanceUsd, String error) {
            this(chats, balanceUsd, error, null);
        }

        public Board(List<Chat> chats, double balanceUsd, String error,
                List<AssistClient.Server> servers) {
            // Null lists become new empty lists, so callers can loop over chats and servers
            // without checks. Non-null lists are kept by reference, not copied.
            this.chats = chats == null ? new ArrayList<>() : chats;
            this.balanceUsd = balanceUsd;
            this.error = error == null ? "" : error;
            this.servers = servers == null ? new ArrayList<>() : servers;
        }

        /** A new board with the same credit, error and servers and different
         *  chats. */
        public Board with(List<Chat> chats) {
            // The new board keeps a reference to this board's servers list rather than a copy, and
            // keeps the same balance and error text.
            return new Board(chats, balanceUsd, error, servers);
        }

        /** The subset of chats still working. */
        public List<Chat> running() {
            // Builds a new list on every call, in the board's own order, so runningCount() also
            // makes a full pass each time.
            List<Chat> out = new ArrayList<>();
            for (Chat c : chats) {
                if (c.running) out.add(c);
            }
            return out;
        }

        /** How many chats are working right now. */
        public int runningCount() {
            // Creates and discards a list only to count it; call running() once instead when both
            // the rows and the count are needed.
            return running().size();
        }
    }

    /**
     * Turns one machine's jobs into chats, running ones first (longest
     * running first), the rest in the order given.
     *
     * @param serverId the machine the jobs came from
     * @param serverName a human label for that machine
     * @param jobs the machine's jobs; may be null
     * @return the chats. Never null.
     */
    public static List<Chat> from(String serverId, String serverName,
                                  List<AssistClient.Job> jobs) {
        // A null job list gives an empty list. Null jobs and jobs without an id are dropped,
        // because the id becomes the row's jobId and therefore its merge key.
        List<Chat> out = new ArrayList<>();
        if (jobs == null) return out;
        for (AssistClient.Job j : jobs) {
            if (j == null || j.id.isEmpty()) continue;
            // Each row starts unsaved, takes the job's update time as whenMs and the first line of
            // the request as its excerpt. A job that names an account chat id gets that id
            // attached through onChat().
            out.add(new Chat(serverId, serverName, j.id, j.title, j.request,
                    j.step, j.status, j.elapsedMs, j.running(), false,
                    j.updatedAtMs, firstLine(j.request), false, 0));
            if (!j.chatId.isEmpty()) {
                out.set(out.size() - 1, out.get(out.size() - 1).onChat(j.chatId));
            }
        }
        // Collections.sort is stable, so returning 0 for two finished rows keeps them in the
        // machine's own order. Running rows come first, and among them the one with the larger
        // elapsedMs comes first.
        Collections.sort(out, new Comparator<Chat>() {
            @Override
            public int compare(Chat a, Chat b) {
                if (a.running != b.running) return a.running ? -1 : 1;
                if (a.running) return Long.compare(b.elapsedMs, a.elapsedMs);
                return 0; // both finished: the list's own order stands
            }
        });
        return out;
    }

    /** Looks up a server's human label by id, or the empty string when the id
     *  is blank, no server matches, or the list is null. Never null. */
    private static String nameOf(List<AssistClient.Server> servers, String id) {
        // Only the first server whose id matches is used; null entries in the list are passed
        // over.
        if (servers == null || id == null || id.isEmpty()) return "";
        for (AssistClient.Server s : servers) {
            if (s != null && id.equals(s.id)) return s.label();
        }
        return "";
    }

    /**
     * Parses one machine's job-list body into chats, as {@link #from} does.
     *
     * @param serverId the machine the body was fetched from
     * @param serverName a human label for that machine
     * @param body the job-list response body
     */
    public static List<Chat> parse(String serverId, String serverName,
                                   String body) throws IOException {
        // Parsing is left to AssistClient.parseJobs. Any IOException it raises reaches the caller,
        // unlike load(), which turns failures into an error board.
        return from(serverId, serverName, AssistClient.parseJobs(body));
    }

    /**
     * Reads every machine of the account and the account's saved chats and
     * merges them into one board. Never throws; failures surface through
     * {@link Board#error}.
     *
     * @param client the signed-in client to read with.
     * @return the merged board. Never null.
     */
    public static Board load(AssistClient client) {
        // A null list makes the two-argument form ask client.machines() for the machines.
        return load(client, null);
    }

    /** As {@link #load(AssistClient)}, but uses {@code known} as the machine
     *  list when it is given instead of asking the account for it. The
     *  machines are read concurrently; one that fails is skipped. */
    public static Board load(AssistClient client, List<AssistClient.Server> known) {
        // all first collects machine rows and then the unmatched saved rows. balance and fleet are
        // declared outside the try so the IOException handler can still return what was gathered.
        List<Chat> all = new ArrayList<>();
        double balance = 0;
        List<AssistClient.Server> fleet = known;
        List<Chat> merged;
        try {
            // An empty known list is treated like null, so the account is asked for its machines
            // instead; the list actually read is stored in fleet and returned with the board.
            List<AssistClient.Server> servers = fleet != null && !fleet.isEmpty()
                    ? fleet : client.machines().all();
            fleet = servers;
            final int count = servers.size();
            // result[i] is written only by the task for servers[i] and read
            // only after every task reports back.
            @SuppressWarnings("unchecked")
            final List<Chat>[] result = new List[count];
            final double[] balances = new double[count];
            final JSONArray[] fromAccount = new JSONArray[1];
            // One thread per machine plus one for the account call, capped at six. Three machines
            // get four threads; ten machines get six, and the remaining tasks wait in the queue.
            // With no machines, the single thread still runs the account task.
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(6, count + 1));
            try {
                List<Future<Void>> futures = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    final int at = i;
                    final AssistClient.Server s = servers.get(i);
                    futures.add(pool.submit(new Callable<Void>() {
                        @Override
                        public Void call() {
                            try {
                                String body = client.jobListBody(s.id);
                                result[at] = from(s.id, s.label(),
                                        AssistClient.parseJobs(body));
                                // The balance comes from the same job-list body. A machine whose
                                // read fails leaves its result slot null and its balance slot at
                                // the array's default of 0.
                                balances[at] = AssistClient.balanceUsd(body);
                            } catch (Exception ignored) {
                                // one offline server must not hide the rest
                            }
                            return null;
                        }
                    }));
                }
                // The account's saved chats are read on the same pool.
                futures.add(pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        try {
                            // Only element 0 is used: a one-slot array lets the anonymous task
                            // pass its result back through a final local.
                            fromAccount[0] = client.accountChats();
                        } catch (Exception ignored) {
                            // the machines' rows are shown without them
                        }
                        return null;
                    }
                }));
                for (Future<Void> f : futures) {
                    try {
                        // Each wait allows 30 seconds counted from when that wait begins, so with
                        // several slow tasks the total can run past 30 seconds. Failures are
                        // ignored here because a failed task has simply written nothing.
                        f.get(30, TimeUnit.SECONDS);
                    } catch (Exception ignored) {
                        // a task that failed or timed out is skipped
                    }
                }
            } finally {
                // shutdownNow interrupts any task still running after the waits and stops the pool
                // taking work; the finally block makes it run even when submitting throws.
                pool.shutdownNow();
            }
            // Merged in server order, not completion order.
            for (int i = 0; i < count; i++) {
                // Machines whose read failed left null in their slot and add no rows.
                if (result[i] != null) all.addAll(result[i]);
                // The first non-zero balance in server order is used: balances 0, 12.5 and 8 give
                // 12.5. If every machine reports 0, the board's balance stays 0, which Board
                // documents as unknown.
                if (balance == 0) balance = balances[i];
            }
            if (fromAccount[0] != null) {
                // ofAccount() must run before its result is appended. It rewrites matched machine
                // rows inside all in place and returns only the saved chats that matched no row,
                // which are then added at the end.
                all.addAll(ofAccount(fromAccount[0], fleet, all));
            }
            // Rows that now share an account chat id collapse here before sorting, for example two
            // machine rows tied to the same saved conversation.
            merged = oneRowPerChat(all);
        } catch (IOException e) {
            // An IOException escaping the try returns the rows and balance gathered so far,
            // unsorted and not merged, with the exception's message or a fallback as the error
            // text. The per-task failures and timeouts never reach this handler.
            return new Board(all, balance,
                    e.getMessage() == null ? "Could not read your account" : e.getMessage(),
                    fleet);
        }
        // Running chats first (longest running first), the rest newest first.
        Collections.sort(merged, new Comparator<Chat>() {
            @Override
            public int compare(Chat a, Chat b) {
                // A whenMs of 0 means unknown, so such finished rows sort below every dated
                // finished row.
                if (a.running != b.running) return a.running ? -1 : 1;
                if (a.running) return Long.compare(b.elapsedMs, a.elapsedMs);
                return Long.compare(b.whenMs, a.whenMs);
            }
        });
        return new Board(merged, balance, "", fleet);
    }

    /**
     * The position of the row on {@code serverId} whose title matches
     * {@code title}, or -1. Titles are compared in their plain form; one of
     * at least 24 characters also matches a longer title it begins.
     */
    private static int indexOn(List<Chat> rows, String serverId, String title) {
        // A title that reduces to nothing under plainTitle(), for example one made only of
        // punctuation, cannot match any row.
        if (rows == null || title == null || title.isEmpty()) return -1;
        String wanted = plainTitle(title);
        if (wanted.isEmpty()) return -1;
        for (int i = 0; i < rows.size(); i++) {
            Chat c = rows.get(i);
            // Only rows on the same machine are considered; a null serverId counts as the empty
            // id, so it matches rows that have no machine.
            if (c == null || !c.serverId.equals(serverId == null ? "" : serverId)) continue;
            String have = plainTitle(c.title);
            if (have.isEmpty()) continue;
            if (have.equals(wanted)) return i;
            // A shortened title matches the longer one it begins, but only
            // when it is long enough not to match by chance.
            String shorter = have.length() <= wanted.length() ? have : wanted;
            String longer = have.length() <= wanted.length() ? wanted : have;
            // Example: the saved title "Deploy the staging build now…" reduces to "deploy the
            // staging build now", which is 28 characters. It therefore matches a row titled
            // "Deploy the staging build now and report back". A prefix under 24 characters only
            // matches on exact equality.
            if (shorter.length() >= 24 && longer.startsWith(shorter)) return i;
        }
        return -1;
    }

    /**
     * The position of the row on {@code serverId} that carries the account
     * id {@code chatId}, or -1.
     */
    private static int indexOfChat(List<Chat> rows, String serverId, String chatId) {
        // The first row whose chatId and machine both match wins; a row carrying the same id on
        // another machine is passed over.
        if (rows == null || chatId == null || chatId.isEmpty()) return -1;
        for (int i = 0; i < rows.size(); i++) {
            Chat c = rows.get(i);
            if (c == null || !chatId.equals(c.chatId)) continue;
            if (c.serverId.equals(serverId == null ? "" : serverId)) return i;
        }
        return -1;
    }

    /** A title reduced for comparison: lower-cased, cut before any
     *  "[attached" part, ellipses and other non-alphanumerics turned into
     *  spaces, and spacing collapsed. */
    static String plainTitle(String text) {
        if (text == null) return "";
        // Example: "Deploy… the build [attached notes.txt]" becomes "deploy the build". The
        // attachment tail is dropped, the ellipsis becomes a space, and runs of spaces shrink to
        // one. Any character outside a to z and 0 to 9, accented letters included, also turns into
        // a space.
        String s = text.toLowerCase(Locale.ROOT);
        int at = s.indexOf("[attached");
        if (at >= 0) s = s.substring(0, at);
        s = s.replace("\u2026", " ").replace("...", " ");
        s = s.replaceAll("[^a-z0-9 ]", " ");
        return s.replaceAll("\\s+", " ").trim();
    }

    /**
     * Collapses rows sharing an account chat id into one, kept at the
     * position of the first. The running or newer row wins and takes the
     * other's excerpt. Rows without a chat id are all kept.
     */
    static List<Chat> oneRowPerChat(List<Chat> rows) {
        // Rows without a chat id pass straight through in order. The map holds, for each chat id,
        // the index of its surviving row in out, so a later duplicate can replace it in place.
        List<Chat> out = new ArrayList<>();
        if (rows == null) return out;
        Map<String, Integer> at = new LinkedHashMap<>();
        for (Chat c : rows) {
            if (c == null) continue;
            if (c.chatId.isEmpty()) { out.add(c); continue; }
            Integer i = at.get(c.chatId);
            if (i == null) {
                at.put(c.chatId, out.size());
                out.add(c);
                continue;
            }
            Chat kept = out.get(i);
            // The new row wins when it is running and the kept one is not, or when it is newer and
            // is not a finished row facing a running one. So a running row always beats a finished
            // one; between two rows of the same kind the larger whenMs wins, and a tie keeps the
            // earlier row.
            boolean keepNew = (c.running && !kept.running)
                    || ((c.running || !kept.running) && c.whenMs > kept.whenMs);
            Chat merged = keepNew ? c : kept;
            Chat other = keepNew ? kept : c;
            // The winner then takes the loser's excerpt, through said(), whenever that excerpt is
            // non-blank and different; a blank excerpt on the loser leaves the winner's own
            // excerpt.
            out.set(i, merged.said(other.excerpt));
        }
        return out;
    }

    /**
     * Matches the account's saved chats against the machines' rows. A saved
     * chat that matches a row (by title, account id, or plain title) updates
     * that row's excerpt and id in place; every other one is returned as a
     * new saved row.
     */
    private static List<Chat> ofAccount(JSONArray saved, List<AssistClient.Server> servers,
            List<Chat> machineRows) {
        // rowAt indexes machine rows by "serverId/title" and keeps the first index when a title
        // repeats on one machine. machineRows is the caller's list and is rewritten in place
        // below.
        List<Chat> out = new ArrayList<>();
        Map<String, Integer> rowAt = new LinkedHashMap<>();
        for (int i = 0; i < machineRows.size(); i++) {
            Chat c = machineRows.get(i);
            if (c == null) continue;
            String key = c.serverId + "/" + c.title;
            if (!rowAt.containsKey(key)) rowAt.put(key, i);
        }
        // claimed records the rows already claimed during this call, so two different saved chats
        // cannot both attach to the same row.
        Set<Integer> claimed = new LinkedHashSet<>();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject c = saved.optJSONObject(i);
            if (c == null) continue;
            String chatId = c.optString("id", "");
            // Entries without an id are skipped; the id becomes both jobId and chatId of any new
            // row built below.
            if (chatId.isEmpty()) continue;
            String title = c.optString("title", "");
            String server = c.optString("serverId", "");
            String preview = c.optString("excerpt", "");
            String key = server + "/" + title;
            Integer at = rowAt.get(key);
            // The exact key is tried first: a saved chat on server "a" titled "Plan" looks up
            // "a/Plan".
            int on = at == null ? -1 : at;
            // Without an exact title match, try the account id, then the
            // plain title.
            if (on < 0) {
                on = indexOfChat(machineRows, server, chatId);
                // A row found by account id or by plain title is stored under this key, so a later
                // saved chat with the same machine and title finds it at once.
                if (on >= 0) rowAt.put(key, on);
            }
            if (on < 0) {
                on = indexOn(machineRows, server, title);
                if (on >= 0) rowAt.put(key, on);
            }
            if (on >= 0) {
                Chat kept = machineRows.get(on);
                // mine is true when the row already carries this very chat id; such a row is
                // always updated, even if another saved chat claimed it first.
                boolean mine = !kept.chatId.isEmpty() && kept.chatId.equals(chatId);
                // A row already claimed by another saved chat is not
                // overwritten; that chat gets a row of its own below.
                if (mine || claimed.add(on)) {
                    // The row keeps its machine fields, running state and times; only its excerpt,
                    // when the preview is non-blank, and its account id change.
                    machineRows.set(on, kept.said(preview).onChat(chatId));
                    continue;
                }
            }
            // An unmatched saved chat becomes a row of its own. Its title doubles as the request,
            // its status is "saved", updatedAt fills both elapsedMs and whenMs, it is never
            // running, and the account's matched flag is carried over.
            long when = AssistClient.isoMillis(c.optString("updatedAt", ""));
            out.add(new Chat(server, nameOf(servers, server), chatId,
                    title, title, "", "saved",
                    when, false, true,
                    when, preview,
                    c.optBoolean("matched", false), 0, chatId));
        }
        return out;
    }

    /**
     * Searches the account's saved chats for {@code query} and returns them
     * as saved rows, ready for {@link #results}. Empty for a blank query or
     * on any failure. Never throws.
     */
    public static List<Chat> look(AssistClient client, String query,
            List<AssistClient.Server> servers) {
        List<Chat> out = new ArrayList<>();
        // A query with no words returns before any account call is made.
        if (words(query).length == 0) return out;
        try {
            JSONArray chats = client.accountChats(query);
            for (int i = 0; i < chats.length(); i++) {
                JSONObject c = chats.optJSONObject(i);
                if (c == null) continue;
                String id = c.optString("id", "");
                if (id.isEmpty()) continue;
                String title = c.optString("title", "");
                String server = c.optString("serverId", "");
                long when = AssistClient.isoMillis(c.optString("updatedAt", ""));
                // Rows are built as in ofAccount(), including the account's matched flag, which
                // score() counts as a level-2 hit. If a failure occurs partway through, the rows
                // added before it are kept.
                out.add(new Chat(server, nameOf(servers, server), id, title,
                        title, "", "saved", when, false, true, when,
                        c.optString("excerpt", ""),
                        c.optBoolean("matched", false), 0, id));
            }
        } catch (Exception ignored) {
            // search falls back to the rows already listed
        }
        return out;
    }

    /** Lower-cased words of a query or title, in order, blanks dropped. So
     *  {@code "Fix   CADILLAC login "} yields {@code ["fix", "cadillac", "login"]}. */
    public static String[] words(String text) {
        if (text == null) return new String[0];
        // Trimming first keeps split from producing a leading empty token; an all-blank text still
        // splits into one empty string, which the filter below drops.
        String[] parts = text.trim().toLowerCase(Locale.US).split("\\s+");
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            if (!p.isEmpty()) out.add(p);
        }
        return out.toArray(new String[0]);
    }

    /**
     * True when {@code text} contains every word of {@code query},
     * case-insensitively and in any order. A blank or whitespace-only query
     * matches everything, so an empty search box shows the full list.
     */
    public static boolean matches(String text, String query) {
        String[] need = words(query);
        // Matching is by substring and ignores word order. The query "log" matches text containing
        // "login", and "build deploy" matches "Deploy the build".
        if (need.length == 0) return true;
        if (text == null || text.isEmpty()) return false;
        String haystack = text.toLowerCase(Locale.US);
        for (String w : need) {
            if (!haystack.contains(w)) return false;
        }
        return true;
    }

    /** All the text a chat can be found by: its title, machine, server id,
     *  job id, excerpt, request, step and status line. Never null. */
    static String haystack(Chat c) {
        // Adding line() makes status words such as "Failed" and "Saved", and elapsed labels,
        // searchable even though no field stores them.
        return c.title + " " + c.machine() + " " + c.serverId + " "
                + c.jobId + " " + c.excerpt + " " + c.request
                + " " + c.step + " " + c.line();
    }

    /** How well a chat answers the query: a match in the title is strongest,
     *  then in the excerpt or request, then in the status line or an account
     *  match, then anywhere at all; zero does not answer it. */
    static int score(Chat c, String query) {
        // The checks run from strongest to weakest and the first hit returns, so a row matching in
        // both title and excerpt scores 4. Each level needs every query word within that one
        // field. For "deploy build", with "deploy" only in the title and "build" only in the
        // excerpt, the first three levels fail. The row then scores 2 if the account marked it
        // matched, and 1 otherwise.
        if (matches(c.title, query) && !c.title.isEmpty()) return 4;
        if (matches(c.excerpt, query) && !c.excerpt.isEmpty()) return 3;
        if (matches(c.request, query) && !c.request.isEmpty()) return 3;
        if (matches(c.line() + " " + c.serverId, query)) return 2;
        // The account's search found the words in this conversation.
        if (c.matched) return 2;
        return matches(haystack(c), query) ? 1 : 0;
    }

    /**
     * The conversations to show for {@code query}: the listed rows and the
     * account's search hits merged by {@link Chat#key()}, scored, and sorted
     * running first, then by score, then newest first. A blank query keeps
     * every row.
     */
    public static List<Chat> results(List<Chat> current, List<Chat> found,
            String query) {
        // The listed rows go in first, keyed by key(); the LinkedHashMap keeps their order, and
        // the stable sort below relies on that order for ties.
        Map<String, Chat> all = new LinkedHashMap<>();
        if (current != null) {
            for (Chat c : current) if (c != null) all.put(c.key(), c);
        }
        if (found != null) {
            for (Chat c : found) {
                if (c == null) continue;
                // A hit that is not yet listed is added as it is. A listed row is marked found,
                // taking the hit's excerpt, when the account says it matched; otherwise it only
                // takes the hit's excerpt when that excerpt is non-blank.
                Chat have = all.get(c.key());
                if (have == null)
                    all.put(c.key(), c);
                // The account's search matched it: mark the row found.
                else if (c.matched)
                    all.put(c.key(), have.found(c.excerpt));
                else
                    all.put(c.key(), have.said(c.excerpt));
            }
        }
        boolean searching = words(query).length > 0;
        List<Chat> out = new ArrayList<>();
        for (Chat c : all.values()) {
            if (c == null) continue;
            // Without a query every row scores 1 and is kept, so the order falls back to running
            // first, then newest. With a query, rows scoring 0 are dropped.
            int points = searching ? score(c, query) : 1;
            if (points <= 0) continue;
            out.add(c.scored(points));
        }
        Collections.sort(out, new Comparator<Chat>() {
            @Override
            public int compare(Chat a, Chat b) {
                // Running rows ignore the score and sort by elapsed time, longest first. Finished
                // rows sort by score, highest first, then by whenMs, newest first.
                if (a.running != b.running) return a.running ? -1 : 1;
                if (a.running) return Long.compare(b.elapsedMs, a.elapsedMs);
                if (a.score != b.score) return Integer.compare(b.score, a.score);
                return Long.compare(b.whenMs, a.whenMs);
            }
        });
        return out;
    }

    /** The calendar day a moment falls on, counted from the epoch in the
     *  handset's own zone. */
    static long dayOf(long whenMs) {
        // The zone offset at that instant, daylight saving included, moves the moment to local
        // time before dividing by the 86 400 000 ms in a day. floorDiv keeps moments before the
        // epoch on the correct day instead of rounding toward zero.
        long shifted = whenMs + TimeZone.getDefault().getOffset(whenMs);
        return Math.floorDiv(shifted, 86_400_000L);
    }

    /**
     * A relative caption for a past moment: "just now", "11m ago", "1h ago",
     * "yesterday", "3 days ago", "last week", "2 weeks ago", or a date.
     * Days are counted by calendar day in the handset's zone.
     *
     * @param whenMs the moment, epoch milliseconds; zero or less is blank
     * @param nowMs  the current moment, epoch milliseconds
     */
    public static String ago(long whenMs, long nowMs) {
        if (whenMs <= 0) return "";
        // Seconds are clamped at 0, so a moment slightly in the future reads "just now".
        long s = Math.max(0, (nowMs - whenMs) / 1000);
        long days = dayOf(nowMs) - dayOf(whenMs);
        if (s < 90) return "just now";
        // Within the same local day, 100 s reads "1m ago" and 5 400 s reads "1h ago". A gap under
        // 90 s always reads "just now", even across midnight, while a two-hour gap across midnight
        // reads "yesterday".
        if (days <= 0) return s < 3600 ? s / 60 + "m ago" : (s / 3600) + "h ago";
        if (days == 1) return "yesterday";
        if (days < 7) return days + " days ago";
        if (days < 14) return "last week";
        // Days 7 to 13 read "last week". Days 14 to 34 read whole weeks, so 20 days gives "2 weeks
        // ago". From 35 days on, the day and short month name are shown.
        if (days < 35) return (days / 7) + " weeks ago";
        return new SimpleDateFormat("d MMM", Locale.US).format(new Date(whenMs));
    }

    /** The group label for a chat; always blank. */
    public static String bucket(Chat chat, long nowMs) {
        return "";
    }

    /**
     * A slice of {@code text} about {@code width} characters long around the
     * earliest match of any query word, starting a third of the width before
     * it, with ellipses where text was cut. Without a match, the text cut to
     * width. Whitespace is collapsed first. Blank when there is no text.
     */
    public static String window(String text, String query, int width) {
        if (text == null) return "";
        // Whitespace is collapsed before searching, so every offset below refers to flat, not to
        // the original text.
        String flat = text.replaceAll("\\s+", " ").trim();
        if (flat.isEmpty()) return "";
        String[] words = words(query);
        String lower = flat.toLowerCase(Locale.US);
        int start = -1;
        for (String w : words) {
            int at = lower.indexOf(w);
            // The earliest position of any query word wins, whichever word it belongs to.
            if (at >= 0 && (start < 0 || at < start)) start = at;
        }
        if (start < 0) return cut(flat, width);
        // Example: with width 60 and the first hit at 100 in a 200-character text, from is 80 and
        // to is 140, giving an ellipsis, 60 characters, and another ellipsis. A hit at 10 gives
        // from 0 and no leading ellipsis; near the end, to stops at the text's length.
        int from = Math.max(0, start - width / 3);
        int to = Math.min(flat.length(), from + width);
        String out = flat.substring(from, to).trim();
        if (from > 0) out = "\u2026" + out;
        if (to < flat.length()) out = out + "\u2026";
        return out;
    }

    /** Whitespace-collapsed {@code text} cut to {@code width} characters with a
     *  trailing ellipsis, or everything when it already fits; blank for null. */
    static String cut(String text, int width) {
        if (text == null) return "";
        String flat = text.replaceAll("\\s+", " ").trim();
        // Text that fits is returned whole. Otherwise width - 1 characters plus the ellipsis keep
        // the result at most width long, so width must be at least 1 whenever the text is longer
        // than width.
        if (flat.length() <= width) return flat;
        return flat.substring(0, width - 1).trim() + "\u2026";
    }

    /**
     * Renders how long a run has been going: "just now", "45s", "3m 12s",
     * "1h 4m". Truncates rather than rounds.
     *
     * @param ms elapsed milliseconds; under a second reads "just now"
     * @return a short elapsed-time label, never blank
     */
    public static String elapsed(long ms) {
        // Examples: 45 000 ms gives "45s", 180 000 ms gives "3m", 192 000 ms gives "3m 12s", 3 840
        // 000 ms gives "1h 4m", and 7 200 000 ms gives "2h". Seconds are dropped once an hour is
        // reached.
        if (ms < 1_000) return "just now";
        long totalS = ms / 1_000;
        if (totalS < 60) return totalS + "s";
        long m = totalS / 60;
        long s = totalS % 60;
        if (m < 60) return s == 0 ? m + "m" : m + "m " + s + "s";
        long h = m / 60;
        long mm = m % 60;
        return mm == 0 ? h + "h" : h + "h " + mm + "m";
    }

    /**
     * The word shown for a conversation's status. Unknown statuses read
     * "Finished".
     *
     * @param status the server's status token; may be blank
     * @return a non-empty word
     */
    public static String stateWord(String status) {
        if (status == null) return "Finished";
        // Null reads "Finished" while the empty string reads "Working…". Matching is exact and
        // case-sensitive, so "Failed" with a capital letter falls to the default.
        switch (status) {
            case "failed":
            case "error": return "Failed";
            case "cancelled": return "Stopped";
            case "interrupted": return "Interrupted";
            case "queued":
            case "starting":
            case "running":
            case "": return "Working…";
            default: return "Finished";
        }
    }

    /** The first sentence of a block of text (when it ends after the first
     *  12 characters), cut to 90 characters with an ellipsis. Never null;
     *  blank for blank. */
    static String firstLine(String request) {
        if (request == null) return "";
        String flat = request.replaceAll("\\s+", " ").trim();
        // The cut happens only when the first ". " comes after position 12. "Please deploy the
        // build. Then report." gives "Please deploy the build.", while "Hi there. Deploy it."
        // stays whole because its ". " is at 8.
        int first = flat.indexOf(". ");
        if (first > 12) flat = flat.substring(0, first + 1);
        // Longer text keeps its first 89 characters, trimmed, plus an ellipsis, so the result is
        // never more than 90 characters long.
        return flat.length() <= 90 ? flat : flat.substring(0, 89).trim() + "…";
    }

    // ------------------------------------------------------------------
    // View building.
    // ------------------------------------------------------------------

    /** Paints the words of {@code query} bold and in {@code color} wherever
     *  they occur in {@code text}, case-insensitively. Never null; blank
     *  when {@code text} is null. */
    static CharSequence marked(String text, String query, int color) {
        if (text == null) return "";
        // With no query words the text is returned unchanged as a plain String, with no spans.
        String[] hits = words(query);
        if (hits.length == 0) return text;
        SpannableString out = new SpannableString(text);
        String haystack = text.toLowerCase(Locale.US);
        for (String w : hits) {
            // Every occurrence of each word gets a colour span and a bold span. The search resumes
            // after each hit, so "aa" in "aaa" is marked once. Offsets come from the lower-cased
            // copy and are applied to the original text.
            int at = haystack.indexOf(w);
            while (at >= 0) {
                out.setSpan(new ForegroundColorSpan(color),
                        at, at + w.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new StyleSpan(Typeface.BOLD),
                        at, at + w.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                at = haystack.indexOf(w, at + w.length());
            }
        }
        return out;
    }

    /** Adds the "Unseen" pill to a card. */
    private static View withUnseen(Context context, View card) {
        // show() adds at most one pill per card: running rows get Running, and only rows that are
        // not running can get Unseen.
        return withPill(context, card, "Unseen", 0x40F0B429, INK);
    }

    /** Adds the "Running" pill to a card. */
    private static View withRunning(Context context, View card) {
        return withPill(context, card, "Running", 0x4D8A5D06, INK);
    }

    /**
     * Adds Save and Delete actions to a card; both are handed to the host's
     * {@link Panel.Menu}.
     */
    private static View withActions(Context context, View card, final Chat chat,
                                    final Panel host) {
        // Only LinearLayout cards, and only when a host is given, receive buttons; any other card
        // is returned unchanged.
        if (!(card instanceof LinearLayout) || host == null) return card;
        LinearLayout root = (LinearLayout) card;
        // Join the card's first horizontal row when it has one.
        LinearLayout line = root;
        // The buttons join the card's first child when that child is a horizontal LinearLayout;
        // otherwise they are appended to the card itself.
        if (root.getChildCount() > 0
                && root.getChildAt(0) instanceof LinearLayout
                && ((LinearLayout) root.getChildAt(0)).getOrientation()
                        == LinearLayout.HORIZONTAL) {
            line = (LinearLayout) root.getChildAt(0);
        }
        // Save calls host.act(chat, true), which reaches Menu.download; Delete passes false and
        // reaches Menu.delete.
        View save = AssistSheet.rowAction(context, "Save",
                new View.OnClickListener() { @Override public void onClick(View v) { host.act(chat, true); } });
        line.addView(save);
        View delete = AssistSheet.rowAction(context, "Delete",
                new View.OnClickListener() { @Override public void onClick(View v) { host.act(chat, false); } });
        line.addView(delete);
        return card;
    }

    private static View withPill(Context context, View card, String label, int pillColor, int ink) {
        // As in withActions(), a card that is not a LinearLayout comes back without a pill.
        if (!(card instanceof LinearLayout)) return card;
        LinearLayout root = (LinearLayout) card;
        LinearLayout line = root;
        if (root.getChildCount() > 0
                && root.getChildAt(0) instanceof LinearLayout
                && ((LinearLayout) root.getChildAt(0)).getOrientation()
                        == LinearLayout.HORIZONTAL) {
            line = (LinearLayout) root.getChildAt(0);
        }
        TextView pill = new TextView(context);
        pill.setText(label);
        pill.setTextSize(10f);
        pill.setTypeface(pill.getTypeface(), Typeface.BOLD);
        pill.setTextColor(ink);
        GradientDrawable p = new GradientDrawable();
        p.setColor(pillColor);
        p.setCornerRadius(AssistSheet.dp(context, 8));
        pill.setBackground(p);
        pill.setPadding(Math.round(AssistSheet.dp(context, 7)),
                Math.round(AssistSheet.dp(context, 2)),
                Math.round(AssistSheet.dp(context, 7)),
                Math.round(AssistSheet.dp(context, 2)));
        // The pill is only as large as its label and padding;
        // the left margin keeps it apart from what precedes it on the line.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Math.round(AssistSheet.dp(context, 8));
        line.addView(pill, lp);
        return card;
    }

    /** A centred grey line for an empty list. */
    private static View message(Context context, String text) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(AssistSheet.dp(context, 22));
        root.setPadding(pad, Math.round(AssistSheet.dp(context, 12)),
                pad, Math.round(AssistSheet.dp(context, 10)));
        TextView t = new TextView(context);
        t.setText(text);
        t.setTextColor(MUTED);
        t.setTextSize(13f);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(t);
        return root;
    }

    /** A small uppercase label followed by a rule. */
    private static View divider(Context context, String text) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(AssistSheet.dp(context, 20));
        root.setPadding(pad, Math.round(AssistSheet.dp(context, 14)),
                pad, 0);
        TextView t = new TextView(context);
        t.setText(text.toUpperCase(Locale.US));
        t.setTextSize(10f);
        t.setLetterSpacing(0.16f);
        t.setTextColor(MUTED);
        root.addView(t);
        View line = new View(context);
        line.setBackgroundColor(0xFF222C47);
        // A zero width with weight 1 makes the rule fill whatever width the label leaves. Its
        // height is kept at 1 pixel or more so the rule never rounds away.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                Math.max(1, Math.round(AssistSheet.dp(context, 1))), 1f);
        lp.leftMargin = Math.round(AssistSheet.dp(context, 10));
        root.addView(line, lp);
        return root;
    }

    /** Opens one conversation; supplied by the host. */
    public interface Opener {
        /** Shows the given conversation. */
        void open(Chat chat);
    }

    // Panel colours.
    private static final int INK = 0xFFF3F1EA;
    /**
     * MUTED colours secondary text, hints and icons; AMBER colours the New chat button, the live
     * dot and the highlighted search words.
     */
    private static final int MUTED = 0xFF6F7A95;
    private static final int AMBER = 0xFFF0B429;

    /** A small amber dot whose alpha pulses between dim and bright. */
    private static final class LiveDot extends View {
        /**
         * Each dot owns its animator, which moves alpha from 0.35 to 1 over 700 ms and back,
         * repeating without end while the dot is attached.
         */
        private final ValueAnimator pulse;

        LiveDot(Context context) {
            super(context);
            pulse = ValueAnimator.ofFloat(0.35f, 1.0f);
            pulse.setDuration(700L);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    setAlpha((Float) a.getAnimatedValue());
                }
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The radius is half the shorter side and the centre is the view's middle, so a
            // non-square view still shows a round dot.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(AMBER);
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, p);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Starting on attach and cancelling on detach tie the endless animation to the dot's
            // time in a window; an infinite animator that is never cancelled keeps running after
            // the view is removed.
            pulse.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            pulse.cancel();
            super.onDetachedFromWindow();
        }
    }

    /**
     * The chats panel: optional New chat and Read all buttons, a search box,
     * a count line, and a capped scrolling list of chat cards.
     */
    public static final class Panel {
        /** Shown and spoken when there are no conversations. */
        static final String EMPTY = "No conversations yet";

        /**
         * view is the root the host adds to its layout; the other views are built once in the
         * constructor and reused by every show().
         */
        public final View view;

        private final Context context;
        private final Opener opener;
        private final Searcher searcher;
        private final Note note;
        private final Fresh fresh;
        private final Menu menu;
        private final ReadAll readAll;
        /**
         * rows holds the cards and is rebuilt by every show(); its child count is the number that
         * ReadAll receives.
         */
        private final LinearLayout rows;
        private final TextView more;
        private final EditText box;
        private final TextView count;
        /** The scroll note's pre-draw listener added by the last show(). */
        private ViewTreeObserver.OnPreDrawListener sizing;

        /**
         * The shorter constructors pass null for the callbacks they leave out. Without them there
         * is no New chat button, no Read all button, no Save or Delete on cards, and no summary
         * note.
         */
        public Panel(Context context, final Opener opener, Searcher searcher) {
            this(context, opener, searcher, null, null, null, null);
        }

        public Panel(Context context, final Opener opener, Searcher searcher,
                final Note note) {
            this(context, opener, searcher, note, null, null);
        }

        public Panel(Context context, final Opener opener, Searcher searcher,
                final Note note, final Fresh fresh) {
            this(context, opener, searcher, note, fresh, null);
        }

        public Panel(Context context, final Opener opener, Searcher searcher,
                final Note note, final Fresh fresh, final Menu menu) {
            this(context, opener, searcher, note, fresh, menu, null);
        }

        /** The New chat button is drawn only with {@code fresh}, the Read all
         *  button only with {@code readAll}. */
        public Panel(Context context, final Opener opener, Searcher searcher,
                final Note note, final Fresh fresh, final Menu menu,
                final ReadAll readAll) {
            this.context = context;
            this.opener = opener;
            this.searcher = searcher;
            this.note = note;
            this.fresh = fresh;
            this.menu = menu;
            this.readAll = readAll;
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);

            LinearLayout head = new LinearLayout(context);
            head.setOrientation(LinearLayout.VERTICAL);
            head.setPadding(Math.round(AssistSheet.dp(context, 18)),
                    Math.round(AssistSheet.dp(context, 12)),
                    Math.round(AssistSheet.dp(context, 18)), 0);

            // The header's action buttons, side by side.
            if (fresh != null || readAll != null) {
                // The action row is built only when at least one of its two buttons will be drawn,
                // so a panel without either starts directly with the search field.
                LinearLayout actions = new LinearLayout(context);
                actions.setOrientation(LinearLayout.HORIZONTAL);
                actions.setGravity(Gravity.CENTER_VERTICAL);
                if (fresh != null) {
                    LinearLayout fb = new LinearLayout(context);
                    fb.setOrientation(LinearLayout.HORIZONTAL);
                    fb.setGravity(Gravity.CENTER_VERTICAL);
                    fb.setPadding(Math.round(AssistSheet.dp(context, 13)),
                            Math.round(AssistSheet.dp(context, 8)),
                            Math.round(AssistSheet.dp(context, 16)),
                            Math.round(AssistSheet.dp(context, 8)));
                    GradientDrawable fbg = new GradientDrawable();
                    fbg.setColor(AMBER);
                    fbg.setCornerRadius(AssistSheet.dp(context, 16));
                    fb.setBackground(fbg);
                    fb.setContentDescription("Start a new chat");
                    View fpen = AssistIcon.of(context, AssistIcon.PEN, 0xFF1A1408, 14);
                    fb.addView(fpen, new LinearLayout.LayoutParams(
                            Math.round(AssistSheet.dp(context, 14)),
                            Math.round(AssistSheet.dp(context, 14))));
                    TextView fword = new TextView(context);
                    fword.setText("New chat");
                    fword.setTextSize(13f);
                    fword.setTypeface(fword.getTypeface(), Typeface.BOLD);
                    fword.setTextColor(0xFF1A1408);
                    fword.setPadding(Math.round(AssistSheet.dp(context, 7)), 0, 0, 0);
                    fb.addView(fword);
                    fb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The field is final, so this null check always agrees with the check
                            // that decided whether to draw this button.
                            if (Panel.this.fresh != null) Panel.this.fresh.onNewChat();
                        }
                    });
                    actions.addView(fb);
                }
                if (readAll != null) {
                    LinearLayout ra = new LinearLayout(context);
                    ra.setOrientation(LinearLayout.HORIZONTAL);
                    ra.setGravity(Gravity.CENTER_VERTICAL);
                    ra.setPadding(Math.round(AssistSheet.dp(context, 13)),
                            Math.round(AssistSheet.dp(context, 8)),
                            Math.round(AssistSheet.dp(context, 16)),
                            Math.round(AssistSheet.dp(context, 8)));
                    GradientDrawable rab = new GradientDrawable();
                    rab.setColor(0xFF121A30);
                    rab.setCornerRadius(AssistSheet.dp(context, 16));
                    rab.setStroke(Math.max(1, Math.round(AssistSheet.dp(context, 1))),
                            0xFF222C47);
                    ra.setBackground(rab);
                    ra.setContentDescription("Mark every chat read");
                    View rae = AssistIcon.of(context, AssistIcon.CHECK, MUTED, 14);
                    ra.addView(rae, new LinearLayout.LayoutParams(
                            Math.round(AssistSheet.dp(context, 14)),
                            Math.round(AssistSheet.dp(context, 14))));
                    TextView rat = new TextView(context);
                    rat.setText("Read all");
                    rat.setTextSize(13f);
                    rat.setTypeface(rat.getTypeface(), Typeface.BOLD);
                    rat.setTextColor(INK);
                    rat.setPadding(Math.round(AssistSheet.dp(context, 7)), 0, 0, 0);
                    ra.addView(rat);
                    ra.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The count passed is the number of child views in the list at the
                            // moment of the tap, which after a non-empty show() is the number of
                            // cards.
                            if (Panel.this.readAll != null)
                                Panel.this.readAll.onReadAll(Panel.this.rows.getChildCount());
                        }
                    });
                    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rlp.leftMargin = Math.round(AssistSheet.dp(context, 8));
                    actions.addView(ra, rlp);
                }
                LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                alp.bottomMargin = Math.round(AssistSheet.dp(context, 10));
                head.addView(actions, alp);
            }

            // The search field: a search icon and the box on a rounded band.
            LinearLayout field = new LinearLayout(context);
            field.setOrientation(LinearLayout.HORIZONTAL);
            field.setGravity(Gravity.CENTER_VERTICAL);
            field.setPadding(Math.round(AssistSheet.dp(context, 10)), 0,
                    Math.round(AssistSheet.dp(context, 10)), 0);
            GradientDrawable fieldBg = new GradientDrawable();
            fieldBg.setColor(0xFF121A30);
            fieldBg.setCornerRadius(AssistSheet.dp(context, 14));
            fieldBg.setStroke(Math.max(1, Math.round(AssistSheet.dp(context, 1))),
                    0xFF222C47);
            field.setBackground(fieldBg);
            View glass = AssistIcon.of(context, AssistIcon.SEARCH, MUTED, 16);
            field.addView(glass, new LinearLayout.LayoutParams(
                    Math.round(AssistSheet.dp(context, 16)),
                    Math.round(AssistSheet.dp(context, 16))));
            box = new EditText(context);
            box.setSingleLine(true);
            box.setTextSize(14f);
            box.setTextColor(INK);
            box.setHint("Search every chat — open or closed…");
            box.setHintTextColor(MUTED);
            box.setBackground(null);
            box.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
            // The search action only changes the keyboard's action key; queries reach the Searcher
            // through the text watcher below, not through an editor action listener.
            box.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            box.setPadding(Math.round(AssistSheet.dp(context, 8)),
                    Math.round(AssistSheet.dp(context, 10)), Math.round(AssistSheet.dp(context, 8)),
                    Math.round(AssistSheet.dp(context, 10)));
            field.addView(box, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            head.addView(field, flp);

            // The count line under the search field, hidden until there are rows.
            count = new TextView(context);
            count.setTextSize(11f);
            count.setTextColor(MUTED);
            count.setPadding(0, Math.round(AssistSheet.dp(context, 7)), 0, 0);
            count.setVisibility(View.GONE);
            head.addView(count);
            root.addView(head);

            // The list scrolls inside a capped height.
            rows = new LinearLayout(context);
            rows.setOrientation(LinearLayout.VERTICAL);
            // The list goes inside the ScrollView returned by AssistSheet.capped; show() later
            // compares the list's height with its parent's to decide whether to show the more
            // note.
            ScrollView scroll = AssistSheet.capped(context, rows, 420f);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            slp.topMargin = Math.round(AssistSheet.dp(context, 4));
            root.addView(scroll, slp);

            // Shown only when the list is taller than its scroll view.
            more = new TextView(context);
            more.setText("Scroll for older chats");
            more.setTextSize(11f);
            more.setTextColor(MUTED);
            more.setGravity(Gravity.CENTER_HORIZONTAL);
            more.setPadding(0, Math.round(AssistSheet.dp(context, 6)), 0,
                    Math.round(AssistSheet.dp(context, 4)));
            more.setVisibility(View.GONE);
            root.addView(more);
            this.view = root;

            // Every edit passes the whole current text, untrimmed, to the Searcher, including
            // edits made by withQuery(), because setText also fires text watchers. The panel never
            // filters by itself, so the host must answer by calling show() with new rows.
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int st, int bc, int ac) { }
                @Override
                public void onTextChanged(CharSequence s, int st, int bc, int ca) { }
                @Override
                public void afterTextChanged(Editable s) {
                    if (Panel.this.searcher != null) {
                        Panel.this.searcher.onQuery(s == null ? "" : s.toString());
                    }
                }
            });
        }

        /** Hands a row's action to the host's {@link Menu}: download when
         *  {@code download} is true, delete otherwise. */
        void act(Chat chat, boolean download) {
            // Without a Menu, show() never draws Save or Delete, and this returns without acting.
            if (menu == null) return;
            if (download) menu.download(chat);
            else menu.delete(chat);
        }

        /** The search box's current text, untrimmed. */
        public String query() {
            // The text is returned as typed; show() trims it only for the quoted text in its
            // messages.
            return box.getText() == null ? "" : box.getText().toString();
        }

        /** Sets the search box's text; null clears it. */
        public void withQuery(String text) {
            box.setText(text == null ? "" : text);
        }

        /**
         * Replaces the list with {@code chats}, highlighting the words of
         * {@code query}. An empty list shows a message instead.
         *
         * @param query the search text that produced these rows, untrimmed
         * @param total how many conversations there are in all
         */
        public void show(List<Chat> chats, String query, int total) {
            // All earlier cards, or an earlier empty-list message, are removed first, so each call
            // fully replaces what the list shows; so is the last show()'s listener, when the rows
            // it waited on fitted and it never removed itself.
            rows.removeAllViews();
            if (sizing != null) rows.getViewTreeObserver().removeOnPreDrawListener(sizing);
            boolean searching = words(query).length > 0;
            if (chats == null || chats.isEmpty()) {
                // A search that finds nothing quotes the trimmed query. Only an empty list with no
                // search also tells the Note, so a search with no hits does not report that no
                // conversations exist.
                String msg = searching
                        ? "Nothing matches \u201c" + query.trim() + "\u201d in any chat."
                        : EMPTY + ". Everything you start — open or later closed — can be found here by its words.";
                rows.addView(message(context, msg));
                count.setVisibility(View.GONE);
                more.setVisibility(View.GONE);
                if (note != null && !searching) note.say(EMPTY);
                return;
            }
            if (searching) {
                // Example: 3 rows out of 40 for the query "  login " read "3 of 40 match “login”".
                // total comes from the caller and is not counted from chats.
                count.setText(chats.size() + " of " + total
                        + " match \u201c" + query.trim() + "\u201d");
            } else {
                count.setText("Newest first, by the date of the last response. Type to search every word of every chat, open or closed.");
            }
            count.setVisibility(View.VISIBLE);
            // The note reports total, not the number of rows shown, so it stays the same during a
            // search; a total of 0 with rows present still says EMPTY.
            if (note != null) note.say(total > 0
                    ? (total + " in all \u00b7 newest first \u00b7 search finds any word") : EMPTY);
            for (final Chat c : chats) {
                String detail = c.line();
                String when = c.when();
                if (!when.isEmpty()) detail = detail + " \u00b7 " + when;
                // Heading and excerpt are highlighted in amber with the query words; the detail
                // line joins line() and when() and is not highlighted. A tap calls opener.open
                // with this row's Chat, so opener must be non-null whenever rows are shown.
                View card = AssistSheet.rowCard(context,
                        marked(c.heading(), query, AMBER),
                        detail,
                        marked(c.said(), query, AMBER),
                        new Runnable() { @Override public void run() { opener.open(c); } });
                // The Running pill takes precedence, so a running row that is also unseen shows
                // only Running.
                if (c.running) card = withRunning(context, card);
                else if (c.unseen) card = withUnseen(context, card);
                // Save and Delete are added only for rows marked saved that carry an account id,
                // and only when a Menu was given.
                if (menu != null && c.saved && !c.chatId.isEmpty()) card = withActions(context, card, c, this);
                rows.addView(card);
            }
            // Show the scroll note once the rows are measured taller than
            // their viewport.
            more.setVisibility(View.GONE);
            rows.getViewTreeObserver().addOnPreDrawListener(
                    sizing = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener waits for a real layout: a missing parent or a parent height of
                    // 0 means measuring has not finished, and a list no taller than its parent
                    // needs no note. Returning true lets each frame draw in the meantime.
                    View vp = (View) rows.getParent();
                    if (vp == null || rows.getHeight() <= vp.getHeight() || vp.getHeight() <= 0) return true;
                    // Once the note is shown, the listener removes itself so it stops running on
                    // later frames.
                    rows.getViewTreeObserver().removeOnPreDrawListener(this);
                    more.setVisibility(View.VISIBLE);
                    return true;
                }
            });
        }

        /** Receives the search box's text after every change. */
        public interface Searcher {
            /**
             * Receives the full, untrimmed box text after each change, including changes made
             * through withQuery(); an empty string stands for a cleared box.
             */
            void onQuery(String query);
        }

        /** Marks every chat read; {@code count} is how many rows are shown. */
        public interface ReadAll { void onReadAll(int count); }

        /** Receives a short summary line about the list. */
        public interface Note { void say(String line); }

        /** Acts on one saved conversation; supplied by the host. */
        public interface Menu {
            /** Called for the Save action. */
            void download(Chat chat);
            /** Called for the Delete action. */
            void delete(Chat chat);
        }

        /** Starts a new conversation; supplied by the host. */
        public interface Fresh { void onNewChat(); }
    }
}
