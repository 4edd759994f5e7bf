/*
 * Turns a polled list of helper jobs into notifications and tracks a time watermark between polls.
 * The caller passes the jobs, the watermark and the quiet-hours flag to decide, then stores
 * newest(jobs, watermark) as the next watermark. The optional delivered set filters out ids
 * already shown. Each surviving job becomes one Note with a status-based title and a one-line
 * reply.
 */
package com.calvatro.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * What to tell the user when a helper task finishes.
 *
 * Pure decision, no Android.
 *
 * Nothing is reported during quiet hours, for a job still running, for a job
 * no newer than the watermark, or for a job id already delivered.
 */
public final class JobWatch {

    private JobWatch() {
    }

    /** How many characters of a reply become the notification body. */
    static final int BODY_CHARS = 160;

    /** A finished job, as the dashboard reports it. */
    public static final class Job {
        public final String id;
        public final String status;
        public final String reply;
        public final long atMs;
        public final int files;
        public final String chatId;

        public Job(String id, String status, String reply, long atMs, int files) {
            this(id, status, reply, atMs, files, "");
        }

        public Job(String id, String status, String reply, long atMs, int files,
                   String chatId) {
            this.id = id == null ? "" : id;
            this.status = status == null ? "" : status;
            this.reply = reply == null ? "" : reply;
            this.atMs = atMs;
            this.files = files;
            this.chatId = chatId == null ? "" : chatId;
        }
    }

    /** What to show. */
    public static final class Note {
        public final String tag;    // the notification tag
        public final String title;
        public final String body;
        public final String job;    // the job that produced this Note
        public final String chat;   // the conversation the job belongs to

        Note(String tag, String title, String body) {
            this(tag, title, body, "", "");
        }

        Note(String tag, String title, String body, String job, String chat) {
            this.tag = tag;
            this.title = title;
            this.body = body;
            this.job = job == null ? "" : job;
            this.chat = chat == null ? "" : chat;
        }
    }

    /** Notes for the jobs that finished since {@code watermarkMs}, oldest first. */
    public static List<Note> decide(List<Job> jobs, long watermarkMs, boolean quietHours) {
        return decide(jobs, watermarkMs, quietHours, null);
    }

    /**
     * As above, but also skips any job whose id is in {@code delivered}.
     */
    public static List<Note> decide(List<Job> jobs, long watermarkMs, boolean quietHours,
                                    Set<String> delivered) {
        List<Note> notes = new ArrayList<>();
        // Quiet hours return nothing and change no state. Only newest moves the watermark, so the
        // caller decides whether these jobs are reported later.
        if (jobs == null || quietHours) return notes;

        List<Job> fresh = new ArrayList<>();
        for (Job j : jobs) {
            if (j == null) continue;
            if ("running".equals(j.status)) continue;          // not done yet
            // The test is strictly newer, so a job stamped exactly at the watermark counts as
            // already seen.
            if (j.atMs <= watermarkMs) continue;              // nothing new
            if (delivered != null && delivered.contains(j.id)) continue;
            fresh.add(j);
        }
        // Oldest first by atMs. Equal times keep their input order because Collections.sort is
        // stable.
        Collections.sort(fresh, new Comparator<Job>() {
            public int compare(Job a, Job b) {
                return Long.compare(a.atMs, b.atMs);
            }
        });
        for (Job j : fresh) notes.add(note(j));
        return notes;
    }

    /**
     * The watermark to keep after a poll: the newest job time seen, never
     * lower than the current watermark.
     */
    public static long newest(List<Job> jobs, long watermarkMs) {
        // Counts every non-null job, running ones included, and ignores quiet hours. It never
        // drops below the given watermark, so null or empty input returns it unchanged.
        long newest = watermarkMs;
        if (jobs == null) return newest;
        for (Job j : jobs) {
            if (j != null && j.atMs > newest) newest = j.atMs;
        }
        return newest;
    }

    private static Note note(Job j) {
        String title;
        if ("interrupted".equals(j.status)) {
            title = "The helper was interrupted";
        } else if ("error".equals(j.status) || "failed".equals(j.status)) {
            title = "The helper hit a problem";
        } else {
            // Any status other than interrupted, error or failed gets this title, since running
            // jobs were already filtered out.
            title = "The helper has finished";
        }

        StringBuilder body = new StringBuilder(oneLine(j.reply));
        // A blank or whitespace-only reply gets this fixed prompt instead.
        if (body.length() == 0) body.append("Open WELUX Bot to read the answer.");

        if (j.files > 0) {
            // For example, files = 3 appends " — 3 files changed".
            body.append(" — ").append(j.files)
                .append(j.files == 1 ? " file changed" : " files changed");
        }
        return new Note("welux-assistant", title, body.toString(),
                j.id, j.chatId);
    }

    /** A reply reduced to one line: whitespace collapsed, cut at a word
     *  boundary when it is too long. */
    static String oneLine(String text) {
        if (text == null) return "";
        String flat = text.replaceAll("\\s+", " ").trim();
        if (flat.length() <= BODY_CHARS) return flat;
        // The search runs backward from index 160. A 200-character reply whose last space is at
        // 150 is cut there, while a last space before 80 gives a hard cut at 160.
        int cut = flat.lastIndexOf(' ', BODY_CHARS);
        if (cut < BODY_CHARS / 2) cut = BODY_CHARS;
        return flat.substring(0, cut).trim() + "\u2026";
    }
}
