/*
 * Drives spoken volume and media commands through AssistActions on Robolectric's audio and media
 * session services. Volume is set, raised and muted on the music stream, then pause and next go to
 * the transport controls of the one active controller.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTransportControls;

@RunWith(RobolectricTestRunner.class)
public class PhoneMediaTest {

    /** Volume through the music stream, then transport on the player the active sessions show. */
    @Test
    public void spokenVolumeAndMediaCommandsWorkTheMusic() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals("Volume set to 40%.", AssistActions.run("volume to 40%").say);     // 6 of the 15 steps
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // One step up, from 6 to 7 of 15, gives 46.7%, said as 47%.
        assertEquals("Volume is now 47%.", AssistActions.run("turn it up").say);
        assertEquals("volume.mute", AssistActions.run("mute").action);
        // Mute is reported under the action volume.mute and leaves the music stream muted.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        MediaController radio = new MediaController(app, new MediaSession(app, "radio").getSessionToken());
        shadowOf(radio).setPackageName("com.example.radio");
        // Once added to the session manager, the controller is the player the commands reach, and
        // the replies name it by package.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(radio);
        ShadowTransportControls controls = shadowOf(radio.getTransportControls());
        assertEquals("Paused com.example.radio.", AssistActions.run("pause the music").say);
        // The shadow controls record the last action performed, so each command can be checked in
        // turn.
        assertEquals(PlaybackState.ACTION_PAUSE, controls.getLastPerformedAction());
        assertEquals("Next track in com.example.radio.", AssistActions.run("next song").say);
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, controls.getLastPerformedAction());
    }
}
