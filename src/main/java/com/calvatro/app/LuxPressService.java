/*
 * The assistant service the phone binds when WELUX Bot is its assistant. All it needs to be is
 * present: the press itself arrives in LuxPressSessionService's session.
 */
package com.calvatro.app;

import android.service.voice.VoiceInteractionService;

/** WELUX Bot as the phone's assistant (see xml/voice_interaction_service). */
public class LuxPressService extends VoiceInteractionService {
}
