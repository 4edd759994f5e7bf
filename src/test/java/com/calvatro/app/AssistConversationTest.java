package com.calvatro.app;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistConversationTest {

    @Test
    public void theEarsFailuresReadUnderTheirOwnNames() {
        List<String> told = new ArrayList<>();
        AssistConversation talk = new AssistConversation(RuntimeEnvironment.getApplication(), new AssistConversation.Listener() {
            @Override public void onStatus(String text) { }
            @Override public void onHeard(String text) { }
            @Override public void onAnswer(String text, boolean done) { }
            @Override public void onTrail(List<AssistTrail.Line> lines) { }
            @Override public void onSignInNeeded(String reason) { told.add("sign in"); }
            @Override public void onNoMicrophone() { told.add("no microphone"); }
            @Override public void onFailed(String reason) { told.add(reason); }
        });
        talk.onHearFailed("signed-out");
        talk.onHearFailed("offline");
        talk.onHearFailed("unavailable");
        talk.onHearFailed("audio-capture");
        assertEquals("[sign in, The recogniser needs a connection, The recogniser needs a connection, "
                + "The microphone is not working]", told.toString());
    }
}
