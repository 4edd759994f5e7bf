/*
 * Runs PhoneTools' web_search and web_read against pages served by a local WeluxStub and checks
 * the text each returns. Search gives numbered results with title, address and snippet. A read
 * gives the page text under its title, without hidden parts or styling, or passes JSON through as
 * is. A blank query, no results, an error status, a non-web address and a refused search each get
 * a distinct message.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welux.WeluxStub;

@RunWith(RobolectricTestRunner.class)
public class LuxWebTest {
    private WeluxStub stub;
    private PhoneTools tools;

    @Before
    public void up() throws Exception {
        stub = Views.served("");
        // The tools come from the session on the application, and each run here passes null as its
        // third argument.
        tools = LuxSession.get(RuntimeEnvironment.getApplication()).tools;
    }

    @After
    public void down() { stub.stop(); }

    @Test
    public void webSearchFindsTheStandInsPagesAndWebReadGivesTheirWords() throws Exception {
        Brain.Result found = tools.run("web_search", new JSONObject().put("query", "ferry timetable"), null);
        assertTrue(found.ok);
        // Each result is numbered, with its address and snippet indented by three spaces.
        assertTrue(found.text, found.text.startsWith("1. Harbour ferry timetable\n   " + stub.url() + "/web/ferry.html\n   "));
        assertEquals("1 result", found.summary);
        Brain.Result page = tools.run("web_read", new JSONObject().put("url", stub.url() + "/web/ferry.html"), null);
        assertTrue(page.ok);
        assertTrue(page.text, page.text.startsWith("Title: Harbour ferry timetable\n\nHarbour ferry\n"));
        assertTrue(page.text.contains("every 40 minutes") && page.text.contains("£4 & children"));
        // Text the page hides and its style rules are left out.
        assertFalse(page.text.contains("hidden") || page.text.contains("color"));
        Brain.Result json = tools.run("web_read", new JSONObject().put("url", stub.url() + "/web/weather.json"), null);
        // A JSON body is returned whole, not turned into page text.
        assertEquals("{\"place\":\"Harbour\",\"temperature\":14,\"wind\":\"light\"}", json.text);
    }

    @Test
    public void emptyMissingAndRefusedAreToldApart() throws Exception {
        assertEquals("Nothing to search for.", tools.run("web_search", new JSONObject().put("query", " "), null).text);
        Brain.Result none = tools.run("web_search", new JSONObject().put("query", "volcano"), null);
        // No results still counts as a success, unlike the refusals below.
        assertTrue(none.ok);
        assertEquals("No results for “volcano”.", none.text);
        assertEquals("The page answered 404.", tools.run("web_read", new JSONObject().put("url", stub.url() + "/web/gone.html"), null).text);
        assertFalse(tools.run("web_read", new JSONObject().put("url", "ftp://127.0.0.1/file"), null).ok);
        // With the cookies gone the search is refused, so it depends on the signed-in cookie.
        CookieManager.getInstance().removeAllCookies(null);
        Brain.Result refused = tools.run("web_search", new JSONObject().put("query", "ferry"), null);
        assertFalse(refused.ok);
        assertTrue(refused.text.startsWith("The web search did not work"));
    }
}
