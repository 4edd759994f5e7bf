/*
 * Robolectric tests that AssistVoice speaks a reply in the service's voice while a welux_token
 * cookie is set, and through the phone's TextToSpeech when it is not. up() starts WeluxStub on a
 * free loopback port and stores its address under LuxSession.KEY_BASE, and down() stops it. The
 * listener records only speaking events, and until() waits for those events before each test
 * checks who spoke.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import welux.WeluxStub;

@RunWith(RobolectricTestRunner.class)
public class WeluxVoiceTest {
    private WeluxStub stub;
    private final List<String> heard = new ArrayList<>();
    private AssistVoice voice;

    @Before
    public void up() throws Exception {
        stub = WeluxStub.start(0, "");
        Context c = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the stub's address is stored before AssistVoice is built on
        // the next line.
        LuxSession.settings(c).edit().putString(LuxSession.KEY_BASE, stub.url()).commit();
        voice = new AssistVoice(c, new AssistVoice.Listener() {
            public void onListening() { }
            public void onHeard(String text, boolean finished) { }
            public void onSilence() { }
            public void onHearFailed(String code) { }
            public void onSpeaking(boolean on) { heard.add("speaking " + on); }
        });
    }

    @After
    public void down() { stub.stop(); }

    private void until(String last) throws Exception {
        // The main looper is idled every 20 ms so queued callbacks run while the stub answers on
        // its own threads. After 10 s the test fails and shows what was heard.
        for (long end = System.currentTimeMillis() + 10_000; heard.isEmpty() || !heard.get(heard.size() - 1).equals(last); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("heard only " + heard);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aReplyIsSpokenInTheServicesVoice() throws Exception {
        // With a non-blank token, the stub's /api/phone/voice answers a WAV tone instead of 401.
        CookieManager.getInstance().setCookie(stub.url(), "welux_token=t");
        voice.say("The ferry leaves at noon.");
        until("speaking false");
        assertEquals("speaking true", heard.get(0));
        // A null proves the phone's TextToSpeech was never handed the text.
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void whatTheServiceCannotSpeakThePhoneSays() throws Exception {
        // Without the cookie, WeluxStub.refused answers the voice request with 401.
        CookieManager.getInstance().removeAllCookies(null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        voice.say("The ferry leaves at noon.");
        until("speaking false");
        assertEquals("The ferry leaves at noon.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }
}
