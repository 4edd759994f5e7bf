/*
 * Unit tests for JobWatch's choice of which finished jobs to report and for how its time watermark
 * advances, with no Android runtime.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class JobWatchTest {
    @Test
    public void reportsOnlyFinishedJobsNewerThanTheWatermarkOldestFirst() {
        List<JobWatch.Job> jobs = Arrays.asList(
                new JobWatch.Job("late", "done", "Second reply", 300, 0),
                new JobWatch.Job("run", "running", "", 400, 0),
                new JobWatch.Job("old", "done", "Seen before", 100, 0),
                new JobWatch.Job("early", "failed", "First reply", 200, 0),
                new JobWatch.Job("shown", "done", "Already told", 250, 0));
        // Above the watermark of 100, the running job and the already shown "shown" are skipped,
        // while "failed" counts as finished; the rest come oldest first, 200 then 300.
        List<JobWatch.Note> notes = JobWatch.decide(jobs, 100, false, Collections.singleton("shown"));
        assertEquals(2, notes.size());
        assertEquals("early", notes.get(0).job);
        assertEquals("late", notes.get(1).job);
        // With true as the third argument, nothing is reported.
        assertTrue(JobWatch.decide(jobs, 0, true).isEmpty());
        // newest returns the largest job time, 400, counting running jobs too, but never less than
        // the watermark passed in, as 500 shows.
        assertEquals(400, JobWatch.newest(jobs, 100));
        assertEquals(500, JobWatch.newest(jobs, 500));
    }
}
