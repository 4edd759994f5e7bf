/*
 * Checks how AssistMarkdown turns markdown into plain text with styled spans, finds bare links,
 * builds copy text and groups lines into blocks. spans() prints each span as kind, the text it
 * covers and an optional url, so a whole result compares as one string.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssistMarkdownTest {

    /**
     * Span offsets index into the drawn text, not the source; for example, a bold span over "Bo"
     * prints as "1:Bo".
     */
    private static String spans(AssistMarkdown.Drawn d) {
        StringBuilder b = new StringBuilder();
        for (AssistMarkdown.Span s : d.spans)
            b.append(s.kind).append(':').append(d.text, s.start, s.end).append(s.url == null ? "" : "=" + s.url).append(' ');
        return b.toString().trim();
    }

    @Test
    public void drawsMarkdownIntoTextAndSpans() {
        AssistMarkdown.Drawn d = AssistMarkdown.draw("Hi **Bo**, see [docs](https://x.io)");
        assertEquals("Hi Bo, see docs", d.text);
        assertEquals("1:Bo 5:docs=https://x.io", spans(d));
        assertEquals("Hi Bo, see docs", AssistMarkdown.plain("Hi **Bo**, see [docs](https://x.io)"));
    }

    @Test
    public void nestsSpansAndKeepsCodeVerbatim() {
        // A list item becomes a bullet, inline and fenced code keep their asterisks, snake_case
        // underscores stay plain, and the link span is listed after the bold and italic spans
        // nested inside it.
        AssistMarkdown.Drawn d = AssistMarkdown.draw("# Plan\n- [**big** *deal*](https://a.io) ~~old~~\nrun `a*b*` in my_snake_case\n```sh\nx **y**\n```\nok");
        assertEquals("Plan\n\u2022 big deal old\nrun a*b* in my_snake_case\nx **y**\nok", d.text);
        assertEquals("4:Plan 1:big 2:deal 5:big deal=https://a.io 6:old 3:a*b* 3:x **y**", spans(d));
        // Unpaired or spaced stars are left as literal text.
        assertEquals("2 ** 3 and *a lone star", AssistMarkdown.draw("2 ** 3 and *a lone star").text);
    }

    @Test
    public void findsBareLinksButNotFileNames() {
        AssistMarkdown.Drawn d = AssistMarkdown.draw("Go to www.bbc.co.uk/news, or <https://x.io/a> (see https://y.io/b). Open notes.txt.");
        assertEquals("Go to www.bbc.co.uk/news, or https://x.io/a (see https://y.io/b). Open notes.txt.", d.text);
        assertEquals("5:www.bbc.co.uk/news=https://www.bbc.co.uk/news 5:https://x.io/a=https://x.io/a 5:https://y.io/b=https://y.io/b", spans(d));
        // bareHost rejects an empty string, all-numeric labels such as "1.2.3", and "e.g.".
        assertTrue(AssistMarkdown.bareHost("example.com"));
        assertFalse(AssistMarkdown.bareHost(""));
        assertFalse(AssistMarkdown.bareHost("1.2.3"));
        assertFalse(AssistMarkdown.bareHost("e.g."));
    }

    @Test
    public void copyKeepsTheAddressOfANamedLink() {
        // copy() keeps a named link's address in parentheses and drops the bold markers.
        assertEquals("see docs (https://x.io) or example.com", AssistMarkdown.copy("see [docs](https://x.io) or **example.com**"));
    }

    @Test
    public void groupsLinesIntoBlocks() throws Exception {
        // With width 10 the code block's line is too long, so it is wide; the list line joins the
        // intro in one text block, which gives five blocks: text, table, rule, code, text.
        JSONArray b = AssistMarkdown.blocks("Intro\n- a\n| a | b |\n|---|---|\n---\n```py\nprint('a long line')\n```\nEnd", 10);
        assertEquals(5, b.length());
        assertEquals("text|Intro\n- a|false", b.getJSONObject(0).getString("kind") + "|" + b.getJSONObject(0).getString("md") + "|" + b.getJSONObject(0).getBoolean("wide"));
        assertEquals("table", b.getJSONObject(1).getString("kind"));
        assertEquals("rule", b.getJSONObject(2).getString("kind"));
        assertEquals("code py print('a long line') true", b.getJSONObject(3).getString("kind") + " " + b.getJSONObject(3).getString("lang") + " " + b.getJSONObject(3).getString("md") + " " + b.getJSONObject(3).getBoolean("wide"));
        assertEquals("End", b.getJSONObject(4).getString("md"));
    }
}
