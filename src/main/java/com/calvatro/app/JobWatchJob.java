/*
 * Puts a persisted periodic job on the JobScheduler clock and, each time the system runs it, does
 * one queue read through JobWatchWorker.tick on a background thread. schedule, cancel and
 * scheduled all address the same fixed ID, so scheduling again replaces the pending entry rather
 * than adding a second one. onStartJob reads the WebView cookie before it starts the thread. That
 * thread always ends with jobFinished, whether the read posted notifications, failed or threw.
 */
package com.calvatro.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * Periodic JobService that runs the same watch loop as JobWatchService, so
 * finished jobs are still noticed while the foreground service is not running.
 */
public class JobWatchJob extends JobService {

    private static final String TAG = "WELUXAssist";
    /** A fixed job id, unique inside this package. */
    static final int ID = 5719297;
    /** Android's minimum period for a periodic job: 15 minutes. */
    static final long PERIOD_MS = 15L * 60L * 1000L;

    /** Put it on the clock. Safe to call repeatedly. */
    static void schedule(Context context) {
        try {
            JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobs == null) return;
            // Because the builder always uses ID, a repeated call replaces the pending job with
            // that id instead of queuing another copy.
            JobInfo info = new JobInfo.Builder(ID, new ComponentName(context, JobWatchJob.class))
                .setPersisted(true)
                .setPeriodic(PERIOD_MS)
                // Only when there is a network to read the queue over.
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
            // JobScheduler returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), which is what the log
            // text spells out.
            int accepted = jobs.schedule(info);
            Log.i(TAG, "WELUXJOB scheduled: " + accepted + " (1 = accepted)");
        } catch (Throwable problem) {
            // Throwables that are not Exceptions, such as Errors, are wrapped in an
            // IllegalStateException carrying their text, so they are still recorded.
            WeluxApp.record(context, problem instanceof Exception ? (Exception) problem
                : new IllegalStateException(String.valueOf(problem)));
        }
    }

    static void cancel(Context context) {
        try {
            JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobs != null) jobs.cancel(ID);
        } catch (Throwable ignored) {}
    }

    /** Is it on the schedule? */
    static boolean scheduled(Context context) {
        try {
            JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobs == null) return false;
            // getAllPendingJobs lists only this package's jobs, so matching on ID alone is enough.
            for (JobInfo job : jobs.getAllPendingJobs()) {
                if (job.getId() == ID) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Returning true tells the system the work goes on elsewhere; the job stays held until the
     * thread calls jobFinished.
     */
    @Override public boolean onStartJob(JobParameters params) {
        // Read the session here, on the main thread, and carry it into the
        // worker as a value.
        String cookie = JobWatchWorker.cookie();
        new Thread(new Runnable() {
            @Override public void run() {
                int posted = -1;
                try {
                    posted = JobWatchWorker.tick(JobWatchJob.this, cookie);
                } catch (Throwable problem) {
                    WeluxApp.record(JobWatchJob.this, problem instanceof Exception
                        ? (Exception) problem : new IllegalStateException(String.valueOf(problem)));
                }
                // posted stays -1 when tick threw, the same value tick itself returns for a read
                // that failed.
                Log.i(TAG, "WELUXJOB ran: posted=" + posted);
                // false = no reschedule needed: a periodic job is already on
                // its next window.
                try { jobFinished(params, false); } catch (Throwable ignored) {}
            }
        }, "welux-jobwatch-sched").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Ask to be run again; the watermark only moves after a successful read.
        return true;
    }
}
