package com.calvatro.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AssistActionsTest {

    @Test
    public void capitalisedVerbsActOnThePhoneAndKeepTheUsersCase() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("phone.dial", AssistActions.run("Call 07700 900123").action);
        assertEquals("tel:07700900123", Shadows.shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("sms.compose", AssistActions.run("Text 07700 900123 saying Meet me at Noon").action);
        Intent sms = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("Meet me at Noon", sms.getStringExtra("sms_body"));
        assertEquals("screen.type", AssistActions.run("Type Hello There").action);
    }
}
