/*
 * Drives each PhoneTools tool end to end from the app window. A turn types a tool call into the
 * chat box, presses Send and waits until the session is idle with the tool's answer shown as the
 * last chat item. Robolectric shadows play the device: launcher entries, a sticky battery
 * broadcast, a torch camera, the clipboard, audio and a notification listener. The Rows provider
 * serves contacts and calendar tables, so after each turn a test checks the activity intent,
 * broadcast or system state the tool left. Tools backed by Studio are checked through the system
 * prompt the session builds next, which is read by reflection.
 */
package com.calvatro.app;

import static com.calvatro.app.Views.all;
import static com.calvatro.app.Views.first;
import static com.calvatro.app.Views.idle;
import static com.calvatro.app.Views.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowWebView;

import welux.WeluxStub;

/** PhoneTools' tools, each called by the model stand-in from a typed turn in the app window. */
@RunWith(RobolectricTestRunner.class)
public class PhoneToolsTest {
    private Application app;
    private WeluxStub stub;
    private WeluxAppActivity window;
    private LuxSession session;

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before the window is built, so the base setting and the sign-in cookie are already
        // in place when the activity starts.
        stub = Views.served("");
        // The session and the studio are one per process; each test starts them afresh on its own application.
        Views.newProcess(LuxSession.class, Studio.class);
        // setup() takes the activity through create, start and resume, so the chat box and the
        // Send button exist for turn() to find.
        window = Robolectric.buildActivity(WeluxAppActivity.class).setup().get();
        // Read after the window is built; turn() polls this session's brain and chat items to tell
        // when a turn has ended.
        session = LuxSession.get(app);
    }

    @After
    public void close() { stub.stop(); }

    @Test
    public void appsLinksSettingsAndDeviceStateAreReachedFromATurn() throws Exception {
        // A launcher entry the shadowed package manager returns for MAIN/LAUNCHER queries.
        // open_app below names it in lower case and still finds it, so the name match ignores
        // case.
        ResolveInfo ferry = new ResolveInfo();
        ferry.activityInfo = new ActivityInfo();
        ferry.activityInfo.packageName = "org.harbour.ferry";
        ferry.activityInfo.name = "org.harbour.ferry.Times";
        ferry.nonLocalizedLabel = "Ferry Times";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ferry);
        // A sticky battery broadcast: level 45 on a scale of 50 is 45 / 50 = 90%, and being
        // plugged into AC reads as charging, as device_info reports below.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // Camera "0" advertises a flash, so there is a camera for the flashlight tool; its torch
        // mode is read back after the turn.
        CameraCharacteristics torch = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(torch).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", torch);

        // list_apps answers each match as "Label (package)".
        turn("list_apps {\"query\":\"ferry\"}", "Ferry Times (org.harbour.ferry)");
        turn("open_app {\"name\":\"ferry times\"}", "Opened Ferry Times (org.harbour.ferry).");
        assertEquals("org.harbour.ferry.Times", started().getComponent().getClassName());
        turn("open_link {\"url\":\"harbour.example/times\"}", "Opened https://harbour.example/times");
        assertEquals(Uri.parse("https://harbour.example/times"), started().getData());
        // The page name bluetooth maps to the system Bluetooth settings action.
        turn("open_settings {\"page\":\"bluetooth\"}", "The bluetooth settings are open.");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().getAction());
        // share opens a chooser; the text sits in the inner intent carried under EXTRA_INTENT.
        turn("share {\"text\":\"Ferry at 8\"}", "The share sheet is open.");
        Intent sheet = started();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        assertEquals("Ferry at 8", ((Intent) sheet.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // The write lands in the ClipboardManager, which is checked directly, and the read brings
        // the same text back through the tool.
        turn("clipboard {\"action\":\"write\",\"text\":\"Pier 3\"}", "Copied.");
        assertEquals("Pier 3", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        turn("clipboard {\"action\":\"read\"}", "Clipboard: Pier 3");
        // No notification listener is connected in this test, and the device info lists
        // notification access as off.
        turn("device_info {}", "Battery: 90%, charging");
        assertTrue(shows("notification access: off"));
        turn("flashlight {\"on\":true}", "Torch on.");
        assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
    }

    @Test
    public void calendarContactsCallsMessagesAndMapsAreReachedFromATurn() {
        // Granted first, so the contacts and calendar reads below run against the Rows providers.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR);
        // Registered under the contacts authority, so the phone and email data URIs (data/phones,
        // data/emails) reach Rows, which takes the second path segment as the table name.
        Rows contacts = Robolectric.setupContentProvider(Rows.class, "com.android.contacts");
        // data2 holds the phone type, and 2 is the mobile type, which the answer shows as
        // (Mobile). Babbage's row proves that the name filter leaves other contacts out.
        contacts.db.execSQL("insert into phones values ('Ada Lovelace', '+44 20 7946 0001', 2), ('Charles Babbage', '0161 496 0002', 2)");
        contacts.db.execSQL("insert into emails values ('Ada Lovelace', 'ada@engine.example', 'Work')");
        // Registered under the calendar authority; an instances URI carries its time window as
        // path segments, which Rows turns into an overlap filter.
        Rows calendar = Robolectric.setupContentProvider(Rows.class, "com.android.calendar");
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 10);
        today.set(Calendar.MINUTE, 0);
        long ten = today.getTimeInMillis();
        // Two one-hour events: Ferry inspection today from 10:00 to 11:00 at Pier 3, and Dry dock
        // three days later (ten + 259,200,000 ms). Dry dock lies outside the two-day read, so only
        // the first one appears.
        calendar.db.execSQL("insert into instances values ('Ferry inspection', ?, ?, 0, 'Pier 3'), ('Dry dock', ?, ?, 0, '')",
            new Object[]{ten, ten + 3600_000, ten + 3 * 86400_000L, ten + 3 * 86400_000L + 3600_000});

        turn("contacts_find {\"name\":\"ada\"}", "Ada Lovelace: +44 20 7946 0001 (Mobile)");
        assertTrue(shows("Ada Lovelace: ada@engine.example (email)"));
        assertFalse(shows("Babbage"));
        // The read answers each instance as "HH:mm — title @ location".
        turn("calendar_read {\"days\":2}", "10:00 \u2014 Ferry inspection @ Pier 3");
        assertFalse(shows("Dry dock"));
        // calendar_add writes nothing itself; it opens the calendar's insert screen with the
        // fields filled in. Given only a start, the end is one hour later, as the 3,600,000 ms
        // difference checks.
        turn("calendar_add {\"title\":\"Ferry trip\",\"start\":\"2027-01-05 09:30\"}", "The calendar is open with the event filled in.");
        Intent event = started();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Ferry trip", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(3600_000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
            - event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // call uses ACTION_DIAL, which opens the dialler without placing the call; the tel: data
        // decodes back to the number with its spaces.
        turn("call {\"number\":\"+44 20 7946 0001\"}", "The dialler is open with +44 20 7946 0001.");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+44 20 7946 0001", dial.getData().getSchemeSpecificPart());
        // The message goes out as an smsto: URI with the space percent-encoded and the text in the
        // sms_body extra.
        turn("message {\"to\":\"07700 900123\",\"text\":\"On my way\"}", "The message is open and ready, not sent.");
        Intent sms = started();
        assertEquals("smsto:07700%20900123", sms.getDataString());
        assertEquals("On my way", sms.getStringExtra("sms_body"));
        // Destination and mode become a google.navigation URI: "Pier 3" is encoded as Pier%203,
        // and walking becomes mode=w.
        turn("navigate {\"destination\":\"Pier 3\",\"mode\":\"walking\"}", "Directions to Pier 3 started.");
        assertEquals("google.navigation:q=Pier%203&mode=w", started().getDataString());
        contacts.db.close();
        calendar.db.close();
    }

    @Test
    public void volumeMediaAndNotificationToolsAreReachedFromATurn() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Level 40 is a percentage of the music stream's maximum, rounded: a maximum of 15 would
        // give round(6.0) = 6.
        turn("volume {\"stream\":\"media\",\"level\":40}", "media volume is now 40%.");
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.4f),
            audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A media action is sent as a key press, a down event then an up event. That gives two
        // dispatched events, with the second an ACTION_UP for MEDIA_NEXT.
        turn("media {\"action\":\"next\"}", "Sent next to the media player.");
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(1).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());

        // Robolectric binds no notification listener, so the service is created and told by hand
        // that it is connected. The disconnect in finally runs even when an assertion fails.
        ServiceController<WeluxNotifications> bound = Robolectric.buildService(WeluxNotifications.class).create();
        bound.get().onListenerConnected();
        try {
            // Mutable because sending a reply fills the RemoteInput results into this intent,
            // which an immutable PendingIntent would not accept.
            PendingIntent box = PendingIntent.getBroadcast(app, 1, new Intent("reply.ferry"), PendingIntent.FLAG_MUTABLE);
            // The Reply action carries a RemoteInput under the key answer, which is where the
            // reply text is looked for after sending.
            Notification note = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Skipper").setContentText("Boarding at 8?")
                .addAction(new Notification.Action.Builder(null, "Reply", box)
                    .addRemoteInput(new RemoteInput.Builder("answer").build()).build()).build();
            // The platform builds its key from user, package, id, tag and uid, so the test reads
            // it back with getKey() rather than spelling it out.
            StatusBarNotification posted = new StatusBarNotification("com.chat", "com.chat", 1, null, 1, 1, note,
                Process.myUserHandle(), null, System.currentTimeMillis());
            // Makes the notification active on the listener shadow, where the notifications tool
            // finds it.
            shadowOf(bound.get()).addActiveNotification(posted);

            // Filtered by package, each line reads "package: title — text", then two spaces and
            // the key that the reply tool takes.
            turn("notifications {\"app\":\"com.chat\"}", "com.chat: Skipper \u2014 Boarding at 8?  [key: " + posted.getKey() + "]");
            turn("notification_reply {\"key\":\"" + posted.getKey() + "\",\"text\":\"On my way\"}", "Replied.");
            // The reply sends the action's PendingIntent, which the shadowed app records as its
            // latest broadcast; the RemoteInput results inside it hold the typed text.
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            Intent answer = sent.get(sent.size() - 1);
            assertEquals("reply.ferry", answer.getAction());
            assertEquals("On my way", RemoteInput.getResultsFromIntent(answer).getCharSequence("answer").toString());
        } finally {
            bound.get().onListenerDisconnected();
        }
    }

    /**
     * Robolectric's WebView runs no JavaScript, so run_code and skill_run cannot settle here; this follows
     * what the job does around the code: the studio's stores, the catalogue in the next prompt, the app card
     * and the page's bridge to the phone.
     */
    @Test
    public void memoriesSkillsAndAppsAreKeptInTheStudioFromATurn() throws Exception {
        // The save answer is matched only from "): " onward. The fact then appears as a "- fact"
        // line in the system prompt.
        turn("memory_save {\"fact\":\"Their ferry pass is 4471\"}", "): Their ferry pass is 4471");
        assertTrue(prompt().contains("- Their ferry pass is 4471\n"));
        // Forget matches the fragment inside saved facts and reports how many it removed; after
        // that the pass number leaves no trace in the prompt.
        turn("memory_forget {\"match\":\"ferry pass\"}", "Forgot 1 memory.");
        assertFalse(prompt().contains("4471"));
        // Cyrillic facts keep their text and their saving order, listed one after another in the
        // prompt.
        turn("memory_save {\"fact\":\"Любит чай\"}", "): Любит чай");
        turn("memory_save {\"fact\":\"Живёт в Осло\"}", "): Живёт в Осло");
        assertTrue(prompt().contains("- Любит чай\n- Живёт в Осло\n"));

        // The code is stored but never run here; the prompt's catalogue shows the skill as "-
        // name: description".
        turn("skill_save {\"name\":\"fare\",\"description\":\"Adds up ferry fares\",\"code\":\"return input.a + input.b;\"}",
            "Saved skill fare.");
        assertTrue(prompt().contains("- fare: Adds up ferry fares\n"));
        // After deletion a run finds no skill by that name, and the catalogue drops its line.
        turn("skill_delete {\"name\":\"fare\"}", "Deleted fare.");
        turn("skill_run {\"name\":\"fare\"}", "There is no skill called fare.");
        assertFalse(prompt().contains("- fare:"));

        // The built app is listed in the prompt as "- emoji name: description". It also shows in
        // the window as a card: the emoji, two spaces, the name, a newline and the description.
        turn("app_build {\"name\":\"Fare counter\",\"emoji\":\"#\",\"description\":\"Counts fares\","
            + "\"html\":\"<html><head></head><body><button>Add</button></body></html>\"}", "Built Fare counter");
        assertTrue(prompt().contains("- # Fare counter: Counts fares\n"));
        TextView card = null;
        for (TextView t : all(window.getWindow().getDecorView()))
            if (t.getText().toString().equals("#  Fare counter\nCounts fares")) card = t;
        assertNotNull(card);
        // Clicking the card opens the app's page in a WebView; idle() lets the posted work load
        // it.
        card.performClick();
        idle();
        WebView page = first(window.getWindow().getDecorView(), WebView.class);
        ShadowWebView shown = shadowOf(page);
        // The page is loaded with a base URL whose host is the app's id from Studio, under
        // apps.welux.local.
        String id = Studio.get(app).app("Fare counter").id;
        assertEquals("https://" + id + ".apps.welux.local/", shown.getLastLoadDataWithBaseURL().baseUrl);
        // The shim script is placed first in the page's head, ahead of the page's own body.
        assertTrue(shown.getLastLoadDataWithBaseURL().data.contains("<head><script>" + JsSandbox.SHIM + "</script></head><body><button>"));
        // What the page's welux.store.set and .get send through its bridge, and the answers it gets back.
        JsSandbox.Bridge bridge = (JsSandbox.Bridge) shown.getJavascriptInterface("WeluxBridge");
        bridge.call(1, "set", "count", "3");
        // set answers true with an empty value, and the get that follows returns the stored "3" as
        // a JSON string.
        until(() -> "window.__wr&&window.__wr(1,true,\"\")".equals(shown.getLastEvaluatedJavascript()));
        bridge.call(2, "get", "count", "");
        until(() -> "window.__wr&&window.__wr(2,true,\"3\")".equals(shown.getLastEvaluatedJavascript()));

        // Once the app is opened in the chat and then deleted, the prompt no longer lists it.
        turn("app_open {\"name\":\"Fare counter\"}", "Opened Fare counter in the chat.");
        turn("app_delete {\"name\":\"Fare counter\"}", "Deleted Fare counter.");
        assertFalse(prompt().contains("Fare counter"));
    }

    /** The phone's contacts and calendar as far as the tools read them: a table a path, instances inside their window. */
    public static class Rows extends ContentProvider {
        /**
         * An in-memory database made in onCreate; the tests write rows into it directly and close
         * it themselves.
         */
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // phones holds the display name, the number (data1) and the type code (data2).
            db.execSQL("create table phones (display_name text, data1 text, data2 integer)");
            // An email row carries the contact's name and the address's own label (data4).
            db.execSQL("create table emails (display_name text, data1 text, data4 text)");
            // instances holds the columns the calendar read takes, with begin and end in epoch
            // milliseconds.
            db.execSQL("create table instances (title text, begin integer, end integer, allDay integer, eventLocation text)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            // Instances URIs look like instances/when/<begin>/<end>, so segments 2 and 3 give the
            // window. A row is kept when it begins before the window's end and ends after its
            // start, and the caller's own selection is ignored.
            if (path.get(0).equals("instances"))
                return db.query("instances", columns, "begin < ? and end > ?", new String[]{path.get(3), path.get(2)}, null, null, order);
            // Any other URI takes its second segment as the table, so data/phones reads phones;
            // the caller's selection, arguments and order are passed through.
            return db.query(path.get(1), columns, where, args, null, null, order);
        }

        /**
         * Only query is served: getType and insert give null, and delete and update report no rows
         * changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    // ---------------- helpers ----------------

    /** Types the words and waits for the turn to end with the tool's answer shown. */
    private void turn(String words, String answer) {
        // The first EditText in the window is the chat box.
        first(window.getWindow().getDecorView(), EditText.class).setText(words);
        // Every shown view labelled Send is clicked.
        for (TextView t : all(window.getWindow().getDecorView()))
            if (t.isShown() && t.getText().toString().equals("Send")) t.performClick();
        // All three conditions must hold. running() alone can be false before the turn starts, and
        // text from an earlier turn could match, so the last chat item must also be an answer.
        // until() gives up after 20 seconds.
        until(() -> !session.brain.running() && shows(answer)
            && "answer".equals(session.chat.items.optJSONObject(session.chat.items.length() - 1).optString("k")));
    }

    /**
     * getNextStartedActivity takes intents off the queue in start order, so each call returns the
     * intent of the next launch, or null when there is none.
     */
    private Intent started() { return shadowOf(app).getNextStartedActivity(); }

    /**
     * systemPrompt is private, so reflection calls it on the live session to read the prompt with
     * its memories, skills and apps catalogues.
     */
    private String prompt() throws Exception {
        Method built = LuxSession.class.getDeclaredMethod("systemPrompt");
        built.setAccessible(true);
        return (String) built.invoke(session);
    }

    /**
     * Only text views shown on screen count.
     */
    private boolean shows(String words) { return Views.shows(window.getWindow().getDecorView(), words); }

}
