/*
 * Hosts the assistant card in an activity and drives it through the Android lifecycle. onCreate
 * builds the card, or an error screen if that fails. onStart starts it once, and onResume
 * refreshes it and takes the screen over from the job watcher. onPause and onStop either pause and
 * stop the card or shrink it to the pill. The flags asking, closing, wentToSkills and minimised
 * are shared by these callbacks and decide which of those happens when the window leaves. The card
 * calls back through Host, the pill through Owner, and most side steps run through step so one
 * failure is recorded without stopping the rest.
 */
package com.calvatro.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The assistant card as an activity: full screen when opened from the launcher,
 * a popup otherwise. When it leaves while a turn is running it can shrink to the
 * corner pill and come back from there.
 */
public class WeluxAssistActivity extends Activity implements AssistCard.Host, AssistBubble.Owner {

    /**
     * Read by fromNotification, which removes all three once read so a later onStart does not open
     * the same chat again.
     */
    public static final String EXTRA_NOTIFICATION_CHAT = "welux.notification.chat";
    public static final String EXTRA_NOTIFICATION_JOB = "welux.notification.job";
    public static final String EXTRA_NOTIFICATION_SERVER = "welux.notification.server";
    public static final String EXTRA_PICK_FILES = "welux.pick.files";
    /**
     * Put on the intent by openCard. onNewIntent sees it and restores the card instead of starting
     * it again.
     */
    public static final String EXTRA_RESTORE = "welux.assist.restore";

    private static final String TAG = "WELUXAssist";
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell replies
     * apart, so each must differ from the others.
     */
    private static final int REQ_MIC = 4301;
    private static final int REQ_FILES = 4302;
    private static final int REQ_MEDIA = 4303;
    private static final int REQ_CAMERA = 4304;
    private static final int REQ_NOTIFICATIONS = 4305;

    /**
     * The preference file and key that remember the notification prompt was shown, so
     * askForNotificationsOnce asks at most once while the preferences are kept.
     */
    private static final String NOTIFY_PREFS = "welux_notify";
    private static final String KEY_ASKED_NOTIFICATIONS = "asked_notifications";

    /**
     * Once a second, keeps the screen on while the card is busy and lets it go
     * once the card is idle.
     */
    private final Handler awake = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second until removed. onPause and onDestroy remove it, and onResume
     * removes it before posting so only one chain ever runs.
     */
    private final Runnable awakeTick = new Runnable() {
        @Override public void run() {
            try {
                holdScreen(card != null && card.busy());
            } catch (Throwable t) {
                WeluxApp.record(WeluxAssistActivity.this, t);
            }
            // Sits after the catch, so a failing check is recorded and the loop still goes on.
            awake.postDelayed(this, 1000);
        }
    };

    /**
     * Null when building the card failed in onCreate, which is why every use checks it first.
     */
    private AssistCard card;
    /**
     * Set on the first onResume. onStop only finishes a popup that has actually been on screen.
     */
    private boolean shown;
    /**
     * The MediaStore entry made by cameraIntent. It is handed to ChosenFiles.camera when the
     * camera replies and then cleared.
     */
    private Uri cameraTarget;
    /** True while a picker or the permission prompt is up. */
    private boolean asking;
    /** The card closes this window, or the whole session is ending. */
    private boolean closing;
    /** The pill is showing and the card handed the phone back. */
    private boolean minimised;
    /** The skills screen is over the card. Not a reason to put things small. */
    private boolean wentToSkills;
    /**
     * Decided once in onCreate from the first intent. A later intent through onNewIntent does not
     * change it.
     */
    private boolean asScreen;
    /**
     * Keeps card.start to the first onStart, so coming back from the background does not start the
     * card twice.
     */
    private boolean started;
    /**
     * Mirrors the keep-screen-on flag, so holdScreen only touches the window when the wanted state
     * changes.
     */
    private boolean holding;

    @Override
    protected void onCreate(Bundle saved) {
        // The launcher gets the full-screen theme; the theme must be set before
        // super.onCreate.
        asScreen = fromLauncher();
        if (asScreen) {
            setTheme(R.style.WeluxApp);
        }
        super.onCreate(saved);

        // Runs first and inside step, so a failure is recorded and creation carries on.
        step("accessibility list", new Runnable() { @Override public void run() { WeluxServiceSwitch.scrub(WeluxAssistActivity.this); } });

        if (asScreen) {
            // An opaque window with the app's own background colour.
            Window window = getWindow();
            window.setBackgroundDrawableResource(R.color.welux_bg);
            WindowManager.LayoutParams layout = window.getAttributes();
            layout.format = PixelFormat.OPAQUE;
            window.setAttributes(layout);
            // On SDK 30 and up this is overridden just below with ADJUST_NOTHING, because there
            // the card handles the keyboard inset itself.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Draw under the system bars; the card handles the insets itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Window w = getWindow();
            w.setDecorFitsSystemWindows(false);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // Records whether this instance came from the launcher or as a popup.
        DeviceReport.remember(this, asScreen ? "launcher" : "popup", false, false, "");
        DeviceReport.assist(this, "assist-activity", "activity-created");
        step("cookie store", new Runnable() { @Override public void run() { WeluxCookies.warm(WeluxAssistActivity.this); } });

        try {
            // If building the card or its view throws, card is set back to null and one of the
            // fallback screens is shown instead.
            card = new AssistCard(this, this, asScreen);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                card.ownTheInsets(true);
            }
            setContentView(card.view());
        } catch (Throwable t) {
            WeluxApp.record(this, t);
            card = null;
            try {
                // First fallback is the full error screen. If even that throws, a single TextView
                // is shown, so the activity always has some content.
                setContentView(couldNotDrawTheChat(t));
            } catch (Throwable again) {
                WeluxApp.record(this, again);
                TextView plain = new TextView(this);
                plain.setText("WELUX Bot could not draw the chat. The fault is recorded.");
                plain.setTextColor(0xFFF3F1EA);
                setContentView(plain);
            }
        }

        // The job watcher carries on if it was already watching.
        step("job watcher", new Runnable() { @Override public void run() { if (JobWatchService.watching(WeluxAssistActivity.this)) JobWatchService.start(WeluxAssistActivity.this); } });
        step("notification permission", new Runnable() { @Override public void run() { askForNotificationsOnce(); } });
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceReport.assist(this, "assist-activity", "activity-began");
        // The full-screen card and the popup report to the accessibility switch through different
        // calls.
        step("accessibility for the card", new Runnable() { @Override public void run() { if (asScreen) WeluxServiceSwitch.cardUp(WeluxAssistActivity.this, true); else WeluxServiceSwitch.cardOver(WeluxAssistActivity.this); } });
        // The watcher stands aside while the card is on the screen.
        step("the watcher stands aside", new Runnable() { @Override public void run() { JobWatchService.setVisible(WeluxAssistActivity.this, true); } });
        // Removing before posting keeps repeated resumes from starting a second chain of ticks.
        awake.removeCallbacks(awakeTick);
        awake.post(awakeTick);
        shown = true;
        // Any earlier trip to the skills screen is over by now, so the next leave is judged
        // afresh.
        wentToSkills = false;
        // Coming back from the pill: take it down and restore the card.
        if (minimised) {
            minimised = false;
            step("bring the card back", new Runnable() { @Override public void run() { AssistBubble.hide(WeluxAssistActivity.this); if (card != null) card.restore(); } });
        }
        step("say it is on screen", new Runnable() { @Override public void run() { DeviceReport.remember(WeluxAssistActivity.this, "activity", true, false, ""); DeviceReport.assist(WeluxAssistActivity.this, "assist-activity", "activity"); } });
        step("session handover", new Runnable() { @Override public void run() { AssistDiag.activityVisible(true); } });
        // A failure in either refresh is recorded, and pickUp below still runs under its own
        // guard.
        try {
            if (card != null) card.refreshContext();
            if (card != null) card.refreshMachines();
        } catch (Throwable t) {
            WeluxApp.record(this, t);
        }
        if (card != null) {
            try { card.pickUp(); } catch (Throwable t) { WeluxApp.record(this, t); }
        }
        // An attachment pick was requested through the intent.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_PICK_FILES)) {
            // A missing value falls back to 3, any file. The extra is removed so a later resume
            // does not open the picker again, and nothing is opened while a picker or prompt is
            // already up.
            int kind = getIntent().getIntExtra(EXTRA_PICK_FILES, 3);
            getIntent().removeExtra(EXTRA_PICK_FILES);
            if (!asking) pickAttachments(kind);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DeviceReport.assist(this, "assist-activity", "turned");
        if (card != null) {
            card.screenChanged();
        }
    }

    /**
     * True only for ACTION_MAIN with the launcher category. A missing intent counts as a popup.
     */
    private boolean fromLauncher() {
        Intent i = getIntent();
        if (i == null) return false;
        return Intent.ACTION_MAIN.equals(i.getAction()) && i.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (card != null && !started) {
            started = true;
            step("start the card", new Runnable() { @Override public void run() { card.start(); } });
        }
        // Runs on every start, but the extras are removed after the first use, so each
        // notification intent acts once.
        fromNotification();
    }

    private void fromNotification() {
        Intent i = getIntent();
        if (i == null || card == null) return;
        // Either extra is enough. Any of the three that is missing comes through as null and is
        // passed on as null.
        if (i.hasExtra(EXTRA_NOTIFICATION_CHAT) || i.hasExtra(EXTRA_NOTIFICATION_JOB)) {
            String chat = i.getStringExtra(EXTRA_NOTIFICATION_CHAT);
            String job = i.getStringExtra(EXTRA_NOTIFICATION_JOB);
            String server = i.getStringExtra(EXTRA_NOTIFICATION_SERVER);
            // The values are already held in locals for the Runnable, so the extras can be removed
            // before the chat opens.
            i.removeExtra(EXTRA_NOTIFICATION_CHAT);
            i.removeExtra(EXTRA_NOTIFICATION_JOB);
            i.removeExtra(EXTRA_NOTIFICATION_SERVER);
            step("open the notified chat", new Runnable() { @Override public void run() { card.openFromNotification(chat, job, server); } });
        }
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replaces the stored intent, so onStart and onResume read this intent's extras, such as a
        // pick request.
        setIntent(i);
        // The pill brought the task forward to restore the card.
        if (i != null && i.getBooleanExtra(EXTRA_RESTORE, false)) {
            i.removeExtra(EXTRA_RESTORE);
            minimised = false;
            AssistBubble.hide(this);
            if (card != null) card.restore();
            return;
        }
        // A tap on a notification opens the chat or job it names.
        if (i != null && (i.hasExtra(EXTRA_NOTIFICATION_CHAT) || i.hasExtra(EXTRA_NOTIFICATION_JOB))) {
            fromNotification();
            return;
        }
        // Any other new intent restarts the card. It runs inside step, so a failure is recorded
        // rather than thrown.
        step("start the card again", new Runnable() { @Override public void run() { card.start(); } });
    }

    @Override
    protected void onPause() {
        // Screen holding stops on every leave, before anything else here runs.
        awake.removeCallbacks(awakeTick);
        holdScreen(false);
        step("let the watcher speak", new Runnable() { @Override public void run() { JobWatchService.setVisible(WeluxAssistActivity.this, false); } });
        // Already small: the pill stays up and nothing here takes it down.
        if (minimised) {
            super.onPause();
            return;
        }
        boolean busy = card != null && card.busy();
        Log.i(TAG, "WELUXBUBBLE leave busy=" + busy + " closing=" + closing + " asking=" + asking
                + " covered=" + wentToSkills + " allowed=" + AssistBubble.allowed(this));
        // Whether leaving means going small is decided by AssistMinimise from these five values.
        // Only the launcher screen passes true to putItSmall, so a popup without the overlay
        // permission refuses quietly instead of warning.
        if (card != null && AssistMinimise.leaveMeansMinimise(busy, closing, asking, wentToSkills, AssistBubble.allowed(this))) {
            if (putItSmall(asScreen)) {
                minimised = true;
                WeluxServiceSwitch.pillUp(this);
            } else {
                // Reached when going small failed. The card is paused as usual, unless a picker or
                // prompt is up and its reply still has to reach the card.
                if (card != null && !asking) card.pause();
            }
            super.onPause();
            return;
        }
        if (card != null && !asking) {
            card.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop, on every stop, whether minimised or not.
        AssistDiag.activityVisible(false);
        super.onStop();
        // While the pill is up the card is neither stopped nor finished, and the accessibility
        // switch is told the pill is showing.
        if (minimised) {
            DeviceReport.assist(this, "assist-minimised", "minimised");
            WeluxServiceSwitch.pillUp(this);
            return;
        }
        step("off the accessibility list", new Runnable() { @Override public void run() { WeluxServiceSwitch.down(WeluxAssistActivity.this); } });
        if (card != null && !asking) {
            step("stop the card", new Runnable() { @Override public void run() { card.stop(); } });
        }
        // A configuration change also stops this; only a real leave finishes the popup.
        if (shown && !isChangingConfigurations() && !asking && !asScreen) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Each teardown step has its own guard, so a failed shutdown still lets the pill, the
        // screen flag and the accessibility switch be released.
        if (card != null) {
            step("put the card down", new Runnable() { @Override public void run() { card.shutdown(); } });
        }
        step("take the pill down", new Runnable() { @Override public void run() { AssistBubble.hide(WeluxAssistActivity.this); } });
        try { AssistDiag.cardClosed(); } catch (Throwable t) { WeluxApp.record(this, t); }
        awake.removeCallbacks(awakeTick);
        holdScreen(false);
        step("nothing of WELUX left on", new Runnable() { @Override public void run() { WeluxServiceSwitch.down(WeluxAssistActivity.this); } });
        super.onDestroy();
    }

    private void holdScreen(boolean on) {
        // A repeated call with the same value does nothing. Window errors are ignored, and holding
        // has already been updated by then.
        if (on == holding) return;
        holding = on;
        try {
            if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ignored) {}
    }

    private void askForNotificationsOnce() {
        try {
            // Notifications only need a runtime permission from SDK 33 on, so older phones have
            // nothing to ask.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
            SharedPreferences sp = getSharedPreferences(NOTIFY_PREFS, MODE_PRIVATE);
            if (sp.getBoolean(KEY_ASKED_NOTIFICATIONS, false)) return;
            // The flag is written before the request, so a dismissed prompt, or a request that
            // throws, is never repeated.
            sp.edit().putBoolean(KEY_ASKED_NOTIFICATIONS, true).apply();
            requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIFICATIONS);
        } catch (Exception ignored) {}
    }

    // Host: anything the card does not know how to do alone.

    @Override
    public void screenContextChanged(boolean on) {
    }

    @Override
    public void signIn() {
        try {
            startActivity(new Intent(this, WeluxSignIn.class));
        } catch (Exception ignored) { }
    }

    @Override
    public void requestMicrophone() {
        // Already granted: the card is told at once and no prompt is shown. Otherwise asking stays
        // true until onRequestPermissionsResult, so onPause and onStop leave the card alone while
        // the prompt is up.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (card != null) card.microphoneAllowed();
            return;
        }
        asking = true;
        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
    }

    @Override
    public void pickAttachments(int kind) {
        Intent pick;
        int requestCode;
        // 1 is the camera, 2 pictures and video, anything else any file.
        if (kind == 1) {
            pick = cameraIntent();
            requestCode = REQ_CAMERA;
        } else if (kind == 2) {
            pick = new Intent(Intent.ACTION_GET_CONTENT);
            // The wildcard type together with EXTRA_MIME_TYPES narrows the choice to images and
            // video.
            pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            requestCode = REQ_MEDIA;
        } else {
            pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("*/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            requestCode = REQ_FILES;
        }
        // Set before launch and cleared in onActivityResult, or just below if the launch throws.
        asking = true;
        try {
            startActivityForResult(Intent.createChooser(pick, "Attach to WELUX Bot"), requestCode);
        } catch (Exception e) {
            asking = false;
            // Nothing handled that kind: fall back to the plain file picker.
            if (kind != 3) {
                pickAttachments(3);
                return;
            }
            if (card != null) card.warn("No file picker on this phone");
        }
    }

    /**
     * A camera intent that writes into a new MediaStore image when one can be
     * created.
     */
    private Intent cameraIntent() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Cleared first, so a failed insert never leaves the previous picture's entry behind.
        cameraTarget = null;
        try {
            ContentValues v = new ContentValues();
            // The current millisecond time makes each file name distinct.
            v.put(MediaStore.Images.Media.DISPLAY_NAME, "WELUX-Bot-" + System.currentTimeMillis() + ".jpg");
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cameraTarget = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        } catch (Exception e) {
            cameraTarget = null;
        }
        // When no entry could be created there is no EXTRA_OUTPUT, and ChosenFiles.camera is given
        // a null target.
        if (cameraTarget != null) {
            i.putExtra(MediaStore.EXTRA_OUTPUT, cameraTarget);
        }
        return i;
    }

    @Override
    public void openServers() {
        try {
            startActivity(new Intent(this, ServersScreen.class));
        } catch (Exception ignored) { }
    }

    @Override
    public void openSkills() {
        // Set before the skills screen starts, so the onPause it causes does not put the card
        // small.
        wentToSkills = true;
        startActivity(new Intent(this, SkillsScreen.class));
    }

    @Override
    public void closeCard() {
        // Set before finish, so the onPause that follows does not shrink the card to the pill.
        closing = true;
        AssistBubble.hide(this);
        finish();
    }

    // ── Small ──

    @Override
    public void minimise() {
        // Asked for by the card, so a missing overlay permission is always explained. The task
        // only goes to the back once the pill is really up, and a failed move is just logged.
        if (putItSmall(true)) {
            minimised = true;
            try {
                moveTaskToBack(true);
            } catch (Throwable t) {
                Log.w(TAG, "could not send the card back", t);
            }
        }
    }

    @Override
    public void openCard() {
        // onResume undoes the rest.
        try {
            Intent i = new Intent(this, WeluxAssistActivity.class);
            // SINGLE_TOP and REORDER_TO_FRONT bring this instance forward, so the request arrives
            // in onNewIntent with EXTRA_RESTORE.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra(EXTRA_RESTORE, true);
            startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "could not bring the card back", t);
        }
    }

    @Override
    public void stopTurn() {
        if (card != null) card.stopTurn();
    }

    @Override
    public void endSession() {
        // Clearing minimised and setting closing first makes the pause and stop that follow finish
        // the card instead of keeping the pill.
        minimised = false;
        closing = true;
        AssistBubble.hide();
        if (card != null) card.shutdown();
        finish();
    }

    /**
     * Shows the pill with the card's current status and answer and minimises
     * the card. Without the overlay permission it refuses, and when asked to
     * tell the person, warns on the card and asks for the permission.
     */
    private boolean putItSmall(boolean tellThePerson) {
        // Checks run in order: a card must exist, overlays must be allowed, then the pill window
        // must come up. Only after all three does the card minimise.
        if (card == null) {
            Log.i(TAG, "WELUXBUBBLE no card to minimise");
            return false;
        }
        if (!AssistBubble.allowed(this)) {
            Log.i(TAG, "WELUXBUBBLE not allowed to draw over other apps");
            AssistBubble.record(this, "refused: no overlay permission (from the card)");
            if (tellThePerson) {
                card.warn("Allow WELUX Bot over other apps and the assistant can stay small while it works");
                AssistBubble.ask(this);
            }
            return false;
        }
        if (card == null) return false;
        // The pill starts from the card's current status and answer, and card.minimise runs only
        // once the window is up.
        if (!AssistBubble.show(this, this, card.statusNow(), card.answerNow())) {
            Log.i(TAG, "WELUXBUBBLE the window would not go up");
            return false;
        }
        card.minimise();
        return true;
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        // Both pickers reply the same way. asking is cleared before the files reach the card.
        if (req == REQ_FILES || req == REQ_MEDIA) {
            asking = false;
            Uri[] picked = ChosenFiles.from(result, data);
            if (card != null) card.attachmentsPicked(picked);
            return;
        }
        if (req == REQ_CAMERA) {
            asking = false;
            // The camera reply also needs the entry made before launch, which is then cleared so
            // it is used only once.
            Uri[] picked = ChosenFiles.camera(result, data, cameraTarget, this);
            cameraTarget = null;
            if (card != null) card.attachmentsPicked(picked);
            return;
        }
        super.onActivityResult(req, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        // Nothing waits on the notification reply, so it is dropped.
        if (req == REQ_NOTIFICATIONS) return;
        if (req != REQ_MIC) {
            super.onRequestPermissionsResult(req, perms, grants);
            return;
        }
        asking = false;
        // An empty grants array, as when the prompt is cancelled, counts as refused.
        boolean granted = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
        if (card != null) {
            if (granted) card.microphoneAllowed();
            else card.microphoneRefused();
        }
    }

    /**
     * Wraps the failure with the step's label, so the record shows which step broke, and always
     * returns normally.
     */
    private void step(String what, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            WeluxApp.record(this, new RuntimeException("step failed: " + what, t));
        }
    }

    private View couldNotDrawTheChat(Throwable t) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackgroundColor(0xFF121A30);
        // 16 dp turned into pixels. For example, at density 2.0 the padding is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad, pad, pad);

        TextView head = new TextView(this);
        head.setText("WELUX Bot could not draw the chat");
        head.setTextColor(0xFFF3F1EA);
        head.setTextSize(18);
        wrap.addView(head);

        TextView body = new TextView(this);
        body.setText("The app is still running. What went wrong is written below, so it can be sent on and fixed rather than just happening again.");
        body.setTextColor(0xFF6F7A95);
        body.setTextSize(13);
        padTop(body, 8);
        wrap.addView(body);

        String last = WeluxApp.lastFailure(this);
        // Shows the last recorded failure if one exists, otherwise the throwable that stopped the
        // card.
        String failure = last == null || last.isEmpty() ? String.valueOf(t) : last;

        Button again = new Button(this);
        again.setText("Try the chat again");
        again.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The stored failure is forgotten before recreate, so a new failure on the next
                // try replaces it.
                WeluxApp.forgetFailure(WeluxAssistActivity.this);
                recreate();
            }
        });
        padTop(again, 16);
        wrap.addView(again);

        Button main = new Button(this);
        main.setText("Open WELUX Bot (the same chat is there)");
        main.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(WeluxAssistActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        padTop(main, 8);
        wrap.addView(main);

        TextView detail = new TextView(this);
        detail.setText(failure);
        detail.setTextColor(0xFF6F7A95);
        detail.setTextSize(11);
        // Selectable so the text of the failure can be copied out.
        detail.setTextIsSelectable(true);
        padTop(detail, 12);
        wrap.addView(detail);

        ScrollView scroll = new ScrollView(this);
        // Wrapped in a scroll view because the failure text can run past the screen.
        scroll.addView(wrap, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    private void padTop(View v, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Turns dp into pixels. For example, 8 dp at density 3.0 gives a top margin of 24 px.
        lp.topMargin = (int) (dp * getResources().getDisplayMetrics().density);
        v.setLayoutParams(lp);
    }
}
