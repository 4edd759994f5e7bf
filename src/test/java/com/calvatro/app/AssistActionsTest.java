/*
 * Runs typed phrases through AssistActions.run under Robolectric and checks the action, say and
 * handled fields of each result, plus the intents or volume change left behind. The tests cover
 * capitalised commands, launching an installed app by its label, a settings page, an alarm and a
 * timer, the learned-phrase store kept as JSON under learned_actions in the welux_phone
 * preferences, and skills switched off through AssistSkills. The shadow application records
 * started activities, so each getNextStartedActivity takes the next intent recorded.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AssistActionsTest {

    @Test
    public void capitalisedVerbsActOnThePhoneAndKeepTheUsersCase() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("phone.dial", AssistActions.run("Call 07700 900123").action);
        // The dial intent carries the number without its space: "07700 900123" becomes
        // tel:07700900123.
        assertEquals("tel:07700900123", Shadows.shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("sms.compose", AssistActions.run("Text 07700 900123 saying Meet me at Noon").action);
        Intent sms = Shadows.shadowOf(app).getNextStartedActivity();
        // The message body keeps the user's capitals, "Meet me at Noon", instead of being
        // lowercased.
        assertEquals("Meet me at Noon", sms.getStringExtra("sms_body"));
        assertEquals("screen.type", AssistActions.run("Type Hello There").action);
    }

    /** An installed app by its launcher name, a settings page, the clock app's alarm and timer. */
    @Test
    public void opensAppsAndSettingsAndSetsTheClock() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication started = Shadows.shadowOf(app);
        ComponentName radio = new ComponentName("com.example.radio", "com.example.radio.Main");
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        // Registers an activity labelled "Radio Garden" with a launcher filter, so the lowercase
        // phrase "open radio garden" finds it.
        pm.addActivityIfNotPresent(radio).nonLocalizedLabel = "Radio Garden";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(radio, launcher);

        assertEquals("Opened Radio Garden.", AssistActions.run("open radio garden").say);
        assertEquals(radio, started.getNextStartedActivity().getComponent());
        assertEquals("Opened Wi-Fi settings.", AssistActions.run("open the wifi settings").say);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getNextStartedActivity().getAction());
        // "7:30 pm" becomes 24-hour time: 7 + 12 gives hour 19 and minute 30, as the extras below
        // check.
        assertEquals("Alarm set for 19:30.", AssistActions.run("set an alarm for 7:30 pm").say);
        Intent alarm = started.getNextStartedActivity();
        assertEquals(19, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Timer started for 5 minutes.", AssistActions.run("set a timer for 5 minutes").say);
        // The timer length is given in seconds: 5 minutes × 60 = 300.
        assertEquals(300, started.getNextStartedActivity().getIntExtra(AlarmClock.EXTRA_LENGTH, -1));
    }

    /** A short phrase that reached a pattern is replayed for a wording no pattern fits; a stale route goes. */
    @Test
    public void learnedShortPhrasesAreReplayedAndStaleRoutesForgotten() throws Exception {
        assertFalse(AssistActions.run("next!").handled);            // no pattern ends on the "!"
        // Once "next" reaches a pattern, it is stored as a learned short phrase, and that stored
        // route is what lets "next!" give media.next further down.
        assertEquals("media.next", AssistActions.run("next").action);
        assertEquals("volume.up", AssistActions.run("turn the music up now").action);   // five words: not kept
        assertEquals("media.next", AssistActions.run("next!").action);

        SharedPreferences phone = RuntimeEnvironment.getApplication().getSharedPreferences("welux_phone", Context.MODE_PRIVATE);
        JSONObject learned = new JSONObject(phone.getString("learned_actions", "{}"));
        learned.put("play the next one", "media.next");              // left by an older ladder: no media word
        phone.edit().putString("learned_actions", learned.toString()).commit();
        // The planted route is not replayed and is removed. Afterwards the store holds only
        // "next", which also shows that the five-word volume phrase was never kept.
        assertFalse(AssistActions.run("play the next one").handled);
        assertEquals("{\"next\":\"media.next\"}", phone.getString("learned_actions", ""));
    }

    /** A phrase whose skill is switched off gets the refusal, and nothing is done on the phone. */
    @Test
    public void aSkillSwitchedOffIsRefusedBeforeAnythingIsDone() {
        Application app = RuntimeEnvironment.getApplication();
        AssistSkills.set(AssistSkills.CLOCK, false);
        assertEquals(AssistSkills.refused(AssistSkills.CLOCK), AssistActions.run("set a timer for 12 minutes").say);
        // No activity was started, so the timer intent never went out.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // The music volume is read before the media skill is switched off, and it is unchanged
        // after "louder", so the refusal came before any volume step.
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        AssistSkills.set(AssistSkills.MEDIA, false);
        assertEquals(AssistSkills.refused(AssistSkills.MEDIA), AssistActions.run("louder").say);
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
