/*
 * Turns speech into text and replies into sound, keeping one listening turn and two voices in step
 * for a Listener. The listen, finish and stop calls post onto the main looper and open or close a
 * turn on the LuxEar. LuxEar callbacks then update micOpen and listening and forward the result,
 * while a watchdog and a release grace close turns that never end on their own. Replies go through
 * say or read to speak, which sends them to the WeluxVoice when that is switched on and otherwise
 * to the phone's TextToSpeech. Text the WeluxVoice cannot speak also falls back to the phone. The
 * volatile silenced flag lets shutUp cancel phone retries that are already queued.
 */
package com.calvatro.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/** The assistant's ear and voice: the welux ear and voice, with the phone's own text-to-speech as fallback. */
final class AssistVoice {
 /**
  * A non-empty saved name is handed to the welux voice before every reply; when KEY_WELUX_VOICE
  * was never stored the welux voice counts as switched on.
  */
 static final String KEY_VOICE_NAME = "welux_voice_name";
 static final String KEY_WELUX_VOICE = "welux_voice";

 private final Context ctx;
 /**
  * The turn and speech paths post onto this handler, so their field changes and timers run in
  * order on the main thread.
  */
 private final Handler main = new Handler(Looper.getMainLooper());
 private final Listener listener;
 private final WeluxVoice server;

 interface Listener {
  void onListening();
  /** Live voice level, 0..1. */
  default void onLevel(float level) { }
  void onHeard(String text, boolean finished);
  void onSilence();
  /** Tap-recording ended without audible speech: nothing transcribed. */
  default void onNothingSaid() { }
  void onHearFailed(String code);
  /** Whether the phone voice or the welux voice is playing. */
  void onSpeaking(boolean on);
 }

 AssistVoice(Context ctx, Listener listener) {
  this.ctx = ctx.getApplicationContext();
  this.listener = listener;
  // Only the welux voice's "stopped" report is held back while the phone engine is speaking; a
  // "started" report always passes through.
  server = new WeluxVoice(new WeluxVoice.Back() {
   @Override public void onSpeaking(boolean on) {
    if (!on && speaking()) return; // phone TTS still has the floor: its own callbacks report release
    listener.onSpeaking(on);
   }
   /** Text the welux voice could not speak is spoken by the phone TTS instead. */
   @Override public void unspoken(String text) {
    // Posted with QUEUE_ADD and retry false, so it is queued after any phone speech and clears an
    // earlier hard stop.
    main.post(() -> phoneSpeak(text, TextToSpeech.QUEUE_ADD, false));
   }
  });
  // Engine setup finishes asynchronously in onInit; until then phoneSpeak re-posts itself.
  initTextToSpeech();
 }

 /**
  * Live Talk: while set, an EMPTY voice name selects the Live Talk voice.
  * The user's own explicit voice pick still wins.
  */
 private volatile boolean liveVoice;

 /** Live Talk toggle → re-pick the engine voice on the next utterance. */
 void liveVoice(boolean on) { liveVoice = on; }

 /** Picks the welux voice for the next reply and tells whether the welux
  *  voice is switched on (default on); otherwise the on-device voice speaks. */
 private boolean useServer() {
  // Sets the welux voice on every call, even when the result then routes to the phone. Example:
  // saved "" with liveVoice set selects LiveTalk.VOICE, while any non-empty saved name wins in
  // both modes.
  SharedPreferences p = LuxSession.settings(ctx);
  String saved = p.getString(KEY_VOICE_NAME, "");
  server.voice(!saved.isEmpty() ? saved : (liveVoice ? LiveTalk.VOICE : ""));
  return p.getBoolean(KEY_WELUX_VOICE, true);
 }

 /** During a phone call the voices use voice-communication audio attributes. */
 void forCall(boolean active) {
  server.forCall(active);
  // Any failure while setting the attributes is swallowed; with tts null only the welux voice
  // changes.
  main.post(() -> { try { if (tts != null) tts.setAudioAttributes(new android.media.AudioAttributes.Builder()
    .setUsage(active ? android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION
      : android.media.AudioAttributes.USAGE_ASSISTANT)
    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build()); } catch (Exception ignored) { } });
 }

 /** True while either the phone voice or the welux voice is speaking. */
 boolean talking() { return speaking() || server.speaking(); }

 static boolean canListen(Context c) {
  // A thrown exception counts as no permission.
  try { return c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }
  catch (Exception e) { return false; }
 }

 private LuxEar ear;
 private boolean micOpen;      // the welux ear is open
 private String lastHeard;     // last words heard in this turn
 private boolean listening;    // UI feedback state
 private boolean hold;         // the caller keeps the mic for the whole gesture
 private boolean byButton;     // opened by the button: nothing said is reported quietly
 private boolean heardAnything;// words were heard in this turn
 private Runnable releaseGrace;// grace after finish() before the turn is closed
 private Runnable watchdog;    // backstop: closes a mic that never ends on its own
 private Runnable idleSilence; // idle-silence timer

 boolean listening() { return listening; }

 void listen() { listen(false); }

 /** Silence and length limits of a held mic and of an ordinary listen. */
 private static final long HOLD_SILENCE_MS = 60_000;
 private static final long HOLD_LIMIT_MS = 60_000;
 /**
  * The watchdog fires 6 s past these limits: 66 s for a held mic and 31 s for an ordinary listen.
  */
 private static final long LISTEN_LIMIT_MS = 25_000;

 void listen(boolean hold) { listen(hold, false); }

 /** hold = the tap-and-hold voice path: longer silences and a longer limit
  *  are allowed before the mic closes. */
 void listen(boolean hold, boolean byButton) {
  // hold is set here on the main thread before open, because the shared ear callbacks read it
  // later when they arm the watchdog.
  main.post(new Runnable() { @Override public void run() {
   AssistVoice.this.hold = hold;
   open(byButton);
  } });
 }

 /** The finger lifted: asks the ear to finalize, and closes the turn after a
  *  grace period if no final result arrives. */
 void finish() { main.post(new Runnable() { @Override public void run() {
  // Does nothing without an open mic; a second finish while the grace is pending asks the ear
  // again but does not arm a second timer.
  if (ear == null || !micOpen) return;
  ear.finish();
  if (releaseGrace == null) {
   // After 9.5 s, if no result has closed the mic, the last words are reported as finished, or
   // silence if there were none. lastHeard is read before close() because close() clears it.
   releaseGrace = new Runnable() { @Override public void run() {
    releaseGrace = null;
    if (!micOpen) return;
    String heard = lastHeard;
    close();
    if (heard != null && !heard.isEmpty()) listener.onHeard(heard, true);
    else listener.onSilence();
   } };
   main.postDelayed(releaseGrace, 9_500);
  }
 } }); }

 void stopListening() { main.post(new Runnable() { @Override public void run() { close(); } }); }

 private void open(boolean byButton) {
  // Every open first closes the previous turn and cancels its timers, so only one turn is ever
  // live.
  close();
  lastHeard = null;
  this.byButton = byButton;
  heardAnything = false;
  // Missing record permission is reported with the same "audio-capture" code that name() gives
  // ERROR_AUDIO.
  if (!canListen(ctx)) {
   DeviceReport.ear(ctx, "voice", "not opened: canListen=false");
   listener.onHearFailed("audio-capture");
   return;
  }
  // The ear is built once and reused; its callbacks read the current hold and byButton fields, so
  // later opens in another mode behave correctly.
  if (ear == null) ear = new LuxEar(ctx, new LuxEar.Back() {
   @Override public void onListening() {
    listening = true; micOpen = true;
    listener.onListening();
    // A new watchdog is armed each time the ear reports listening. close() cancels it, and its
    // micOpen check makes it do nothing once the turn has ended.
    watchdog = new Runnable() { @Override public void run() {
     if (!micOpen) return;
     close();
     listener.onSilence();
    } };
    main.postDelayed(watchdog, hold ? HOLD_LIMIT_MS + 6_000 : LISTEN_LIMIT_MS + 6_000);
   }
   @Override public void onLevel(float level) { listener.onLevel(level); }
   @Override public void onHeard(String text, boolean finished) {
    // Any result closes the turn and is forwarded with finished true, whatever flag the ear
    // passed.
    micOpen = false; heardAnything = true; lastHeard = text; listening = false;
    listener.onHeard(text, true);
   }
   @Override public void onEnded() { micOpen = false; listening = false; }
   @Override public void onNothingSaid() {
    micOpen = false; listening = false;
    // Reads the field, not the open() parameter, so the mode of the current turn decides.
    if (AssistVoice.this.byButton) listener.onNothingSaid();
    else listener.onSilence();
   }
   @Override public void onUnavailable(String reason) {
    micOpen = false; listening = false;
    listener.onHearFailed(reason);
   }
  });
  // Traced values: a held mic passes 60 000, 0, 60 000; a button tap passes 900, 6 000, 25 000;
  // any other listen passes 900, 10 000, 25 000.
  ear.open(byButton, (int) (hold ? HOLD_SILENCE_MS : LuxEar.END_SILENCE_MS),
   hold ? 0 : (byButton ? LuxEar.NOTHING_SAID_MS : 10_000),
   (int) (hold ? HOLD_LIMIT_MS : LISTEN_LIMIT_MS));
 }

 private void close() {
  // Clears all per-turn state and cancels every pending timer, so a late grace or watchdog cannot
  // close a newer turn.
  listening = false; micOpen = false; lastHeard = null; byButton = false;
  heardAnything = false;
  if (idleSilence != null) { main.removeCallbacks(idleSilence); idleSilence = null; }
  if (releaseGrace != null) { main.removeCallbacks(releaseGrace); releaseGrace = null; }
  if (watchdog != null) { main.removeCallbacks(watchdog); watchdog = null; }
  if (ear != null) ear.close();
 }

 private String first(Bundle b) {
  if (b == null) return null;
  ArrayList<String> all = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
  return (all != null && !all.isEmpty()) ? all.get(0) : null;
 }

 /**
  * Several recognizer errors share a name: no-match and speech-timeout give "no-speech"; network,
  * network-timeout and server give "network"; any other code gives "aborted".
  */
 static String name(int code) {
  switch (code) {
   case SpeechRecognizer.ERROR_AUDIO: return "audio-capture";
   case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "not-allowed";
   case SpeechRecognizer.ERROR_NO_MATCH:
   case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "no-speech";
   case SpeechRecognizer.ERROR_NETWORK:
   case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
   case SpeechRecognizer.ERROR_SERVER: return "network";
   default: return "aborted";
  }
 }

 /* ----- voice — the phone's own text-to-speech ----- */

 private TextToSpeech tts;
 /**
  * Both flags are false while the engine initializes; onInit sets exactly one of them.
  */
 private boolean ttsReady, ttsFailed;
 /** Bumped on every new utterance; the stop check compares against it. */
 private volatile int speechGeneration;
 /** Hard stop: a retry already queued never starts speaking. */
 private volatile boolean silenced;

 private void initTextToSpeech() {
  try {
   tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
    @Override public void onInit(int status) {
     ttsReady = (status == TextToSpeech.SUCCESS);
     ttsFailed = !ttsReady;
     if (ttsReady) { try {
      tts.setLanguage(Locale.getDefault());
      tts.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
       // Progress callbacks may arrive off the main thread, so each one posts its report.
       @Override public void onStart(String id) { main.post(new Runnable() { @Override public void run() { listener.onSpeaking(true); } }); }
       @Override public void onDone(String id) { main.post(new Runnable() { @Override public void run() {
        // A finished utterance reports release only when no queued phone speech and no welux
        // speech is still playing.
        if (!speaking() && !server.speaking()) listener.onSpeaking(false);
       } }); }
       @Override public void onError(String id) { main.post(new Runnable() { @Override public void run() { listener.onSpeaking(false); } }); }
       @Override public void onError(String id, int err) { onError(id); }
      });
     } catch (Exception e) { ttsReady = false; ttsFailed = true; } }
    }
   });
  } catch (Exception e) { ttsFailed = true; }
 }

 /**
  * An engine that throws counts as silent.
  */
 private boolean speaking() { try { return tts != null && tts.isSpeaking(); } catch (Exception e) { return false; } }

 /** SAYS one reply — ADDS to whatever is already being said. */
 void say(String text) {
  // Null or empty text is dropped before anything is posted.
  if (text == null || text.isEmpty()) return;
  main.post(new Runnable() { @Override public void run() { speak(text, TextToSpeech.QUEUE_ADD, false); } });
 }

 /** READS a line aloud, flushing whatever was being said. */
 void read(String text) {
  if (text == null || text.isEmpty()) return;
  main.post(new Runnable() { @Override public void run() { speak(text, TextToSpeech.QUEUE_FLUSH, false); } });
 }

 /**
  * Routes speech to the welux voice when it is switched on; otherwise the
  * on-device text-to-speech speaks.
  */
 private void speak(String text, int queue, boolean retry) {
  // Retries always stay on the phone, and useServer is consulted only for new lines.
  if (retry || !useServer()) { phoneSpeak(text, queue, retry); return; }
  // New speech ends an earlier hard stop.
  silenced = false;
  // Bumping the generation tells a pending shutUp check that new speech started after the stop.
  speechGeneration++;
  // A flush also stops the phone voice and replaces what the welux voice is saying.
  if (queue == TextToSpeech.QUEUE_FLUSH) {
   try { if (tts != null) tts.stop(); } catch (Exception ignored) { }
   server.replace(text);
  } else {
   server.say(text);
  }
  android.util.Log.i("WELUXVoice", (queue == TextToSpeech.QUEUE_FLUSH ? "read (flush, welux voice) " : "say (add, welux voice) ") + text.length() + " chars");
 }

 private void phoneSpeak(String text, int queue, final boolean retry) {
  if (retry && silenced) return; // muted since this retry was armed
  if (!retry) silenced = false; // a NEW line ends the mute; a waiting retry must not
  // A failed or released engine reports "not speaking" at once, so the UI does not wait in the
  // talking state.
  if (ttsFailed || tts == null) { listener.onSpeaking(false); return; }
  try {
   if (!ttsReady) {
    // The engine is still initializing: try again shortly.
    // Retries every 400 ms, keeping the queue mode, until the engine is ready, failed or released,
    // or until shutUp sets silenced.
    main.postDelayed(new Runnable() { @Override public void run() { phoneSpeak(text, queue, true); } }, 400);
    return;
   }
   HashMap<String, String> params = new HashMap<>();
   // Each utterance gets its own id from System.nanoTime() so progress callbacks fire for it.
   params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "welux-" + System.nanoTime());
   speechGeneration++;
   tts.speak(text, queue, params);
   android.util.Log.i("WELUXVoice", (queue == TextToSpeech.QUEUE_FLUSH ? "read (flush) " : "say (add) ") + text.length() + " chars");
   // Speaking is reported as soon as the line is queued, without waiting for onStart.
   listener.onSpeaking(true);
  } catch (Exception e) { listener.onSpeaking(false); }
 }

 /**
  * Also true while the engine is still initializing.
  */
 boolean hasVoice() { return !ttsFailed; }

 /** Stops both voices immediately. */
 void shutUp() {
  main.post(new Runnable() { @Override public void run() {
   // The welux voice is stopped first, then the phone engine, then any waiting retry is muted.
   server.stop();
   try { if (tts != null) tts.stop(); } catch (Exception ignored) { }
   silenced = true; // an armed retry must not un-mute us a moment later
   android.util.Log.i("WELUXVoice", "stop");
   // diagnostic: logs when the engine is still speaking 0.5 s after the stop
   final int generation = speechGeneration;
   main.postDelayed(new Runnable() { @Override public void run() {
    // If any utterance started after the stop, the generations differ and the warning is skipped.
    if (speechGeneration == generation && tts != null && speaking())
     android.util.Log.w("WELUXVoice", "still speaking after stop");
   } }, 500);
   // Reported unconditionally, even if neither voice was speaking.
   listener.onSpeaking(false);
  } });
 }

 /** Releases the voice — app shutdown. */
 void shutdown() {
  // Both calls post in order, so the mic closes before the engine is released.
  stopListening();
  main.post(new Runnable() { @Override public void run() {
   try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) { }
   // With tts null, phoneSpeak reports "not speaking" and forCall leaves the phone voice alone.
   tts = null;
  } });
 }

 /** Maps the recognizer's rms dB to 0..1 for the level meter. */
 static float level(float rmsDb) { float l = (rmsDb + 12f) / 10f; return l < 0 ? 0 : (l > 1 ? 1 : l); }
}
