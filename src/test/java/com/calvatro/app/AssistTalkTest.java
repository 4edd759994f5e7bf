/*
 * Checks AssistTalk's spoken text: whole sentences taken from a growing draft, the single result
 * sentence for a finished job, short progress lines and cleaned display text, along with
 * LiveTalk.firstSentences. The first test replays four successive drafts in the same way as the
 * follow() poll loop.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssistTalkTest {
    /** The poll loop of AssistConversation.follow: each whole sentence is said once, as it ends. */
    @Test
    public void aGrowingDraftIsSpokenOneWholeSentenceAtATime() {
        // Poll one has no ended sentence; in poll two the "3.5" point is not an end; poll three
        // ends two more; poll four adds a fenced block that is skipped, a list item, and an
        // unfinished "All".
        String[] polls = {
            "I looked at **the build",
            "I looked at **the build**. It costs 3.5",
            "I looked at **the build**. It costs 3.5 dollars! See [the log](https://ci.example/x/1).",
            "I looked at **the build**. It costs 3.5 dollars! See [the log](https://ci.example/x/1).\n"
                + "```\nrm -rf out. Then\n```\n- check `main`\nAll",
        };
        // spoken is the prefix of the draft already said, and it only advances when newSentences
        // reports a positive through offset with at least one sentence.
        String spoken = "";
        List<String> said = new ArrayList<>();
        for (String draft : polls) {
            AssistTalk.Draft d = AssistTalk.newSentences(spoken, draft);
            if (d.through > 0 && d.sentences.size() > 0) {
                spoken = draft.substring(0, d.through);
                said.addAll(d.sentences);
            }
        }
        assertEquals(Arrays.asList("I looked at the build.", "It costs 3.5 dollars!",
                "See the log.", "check main."), said);
        // finish(): only what was not said yet is spoken of the reply.
        String reply = polls[3] + " done.";
        assertEquals("All done.", AssistTalk.spoken(AssistTalk.remaining(spoken, reply)));
        // A draft that was rewritten is not spoken from the middle.
        assertEquals(0, AssistTalk.newSentences("Hello. ", "Hi there. Next. More").through);
        // With a limit of 2, the cut text gets a note appended; with 9, all of it is kept, with
        // the newline and the double space folded to single spaces.
        assertEquals("One. Two? The rest is on your screen.",
                LiveTalk.firstSentences("One.  Two? And\nthree", 2, true));
        assertEquals("One. Two? And three", LiveTalk.firstSentences("One.  Two? And\nthree", 9, true));
    }

    @Test
    public void aFinishedJobGetsOneResultSentence() {
        // A failure uses the error text with markdown removed and ignores the reply; a count of 1
        // reads "One file changed.", and an interrupted job takes its reply with the heading marks
        // stripped.
        assertEquals("That did not work: The disk is full. One file changed.",
                AssistTalk.result("failed", "ignored", "The disk is `full`.", 1));
        assertEquals("That did not work.", AssistTalk.result("error", "", "", 0));
        assertEquals("That was interrupted. Half done. 3 files changed.",
                AssistTalk.result("interrupted", "## Half done", "", 3));
        assertEquals("Stopped.", AssistTalk.result("cancelled", "", "", 0));
        assertEquals("Done.", AssistTalk.result("done", "", "", 0));
    }

    @Test
    public void stepsAreShortAndToolNamesReadAsWords() {
        // A tool name maps to a phrase; long text is cut to at most 60 characters ending in an
        // ellipsis, with its newlines removed.
        assertEquals("Running a command", AssistTalk.progress("run_shell_command"));
        String line = AssistTalk.progress("Reading every file under src and\n  checking the imports of each one carefully");
        assertTrue(line, line.length() <= 60 && line.endsWith("\u2026") && !line.contains("\n"));
        // Line endings are normalised, runs of blank lines shrink to one, and the trailing newline
        // is dropped.
        assertEquals("a\n\nb", AssistTalk.display("a\r\n\r\n\r\n\r\nb\n"));
    }
}
