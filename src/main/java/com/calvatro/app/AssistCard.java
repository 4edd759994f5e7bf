/*
 * The assistant card that WeluxAssistActivity shows: a tab strip and controls on top, the chat in
 * the middle and the walkie footer below, with the chats drawer laid over it when asked for. Every
 * view is built in code. The card owns the AssistConversation and hears it through
 * AssistConversation.Listener, always on the main thread; work that reads the network (machines,
 * the chats list, a search, picked files) runs on a short-lived thread and posts back to main.
 * Whatever only the activity can do goes out through Host.
 */
package com.calvatro.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The assistant card: one conversation, drawn and driven. */
final class AssistCard implements AssistConversation.Listener, AssistHold.Listener {

    /** What the card asks of the activity that holds it. */
    interface Host {
        void screenContextChanged(boolean on);
        void signIn();
        void requestMicrophone();
        /** 1 the camera, 2 pictures and video, 3 any file. */
        void pickAttachments(int kind);
        void openServers();
        void openSkills();
        void closeCard();
        void minimise();
    }

    private final Activity activity;
    private final Host host;
    private final boolean asScreen;
    private final AssistConversation conv;
    private final Handler main = new Handler(Looper.getMainLooper());

    private final FrameLayout root;
    private final LinearLayout card;
    private final LinearLayout tabRow;
    private final View screenControl;
    private final TextView machine;
    private final TextView status;
    private final TextView warning;
    private final ScrollView scroll;
    private final LinearLayout transcript;
    private final TextView stop;
    private final LinearLayout attachMenu;
    private final LinearLayout chips;
    private final EditText input;
    private final TextView strip;
    private final FrameLayout waveBox;
    private final AssistWaveView wave;
    private final View mic;
    private final View send;
    private final LinearLayout drawer;
    private final TextView drawerNote;
    private final AssistChats.Panel panel;

    /** The last status and answer, for the pill. */
    private String statusText = "";
    private String answerText = "";
    /** The kept requests as they stood at the last pick-up, so a send that did not go is not tried again and again. */
    private String flushed = "";
    /** The pill stands in for the card. */
    private boolean small;
    /** Read from the conversation's callbacks: the microphone is open, or the answer is read out. */
    private boolean listening;
    private boolean talking;
    /** The microphone is being held down (a hold, not a tap). */
    private boolean holding;
    private boolean screenOn;
    private AssistLive.Words live = AssistLive.NONE;

    /** The answer being built, replaced in place until it is done. */
    private TextView answerBubble;
    /** The voice path reports the same words twice; the second report draws nothing. */
    private String lastWords = "";
    private View emptyView;
    private LinearLayout trailBlock;
    private final List<AssistTrail.Line> trail = new ArrayList<>();
    private boolean trailOpen;

    private final List<AssistClient.Picked> picked = new ArrayList<>();
    private List<AssistClient.Server> machines = new ArrayList<>();
    private List<AssistChats.Chat> rows = new ArrayList<>();
    private int total;

    private final Runnable holdNow = new Runnable() {
        @Override public void run() {
            holding = true;
            AssistBubble.walkie(activity, "mic held");
            conv.holdStart();
        }
    };
    private final Runnable hideWarning = new Runnable() {
        @Override public void run() { warning.setVisibility(View.GONE); }
    };

    /** The hardware buttons drive a push-to-talk press through AssistHold. */
    private final View.OnKeyListener keys = new View.OnKeyListener() {
        @Override public boolean onKey(View v, int code, KeyEvent e) {
            if (!AssistHold.isButton(code)) return false;
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) AssistHold.press();
            else if (e.getAction() == KeyEvent.ACTION_UP) AssistHold.release();
            return true;
        }
    };

    AssistCard(Activity activity, Host host, boolean asScreen) {
        this.activity = activity;
        this.host = host;
        this.asScreen = asScreen;
        conv = new AssistConversation(activity, this);
        Context c = activity;

        root = new FrameLayout(c);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setOnKeyListener(keys);

        card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        if (asScreen) card.setBackgroundColor(LuxStyle.BG);
        else card.setBackground(LuxStyle.card(c));
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        root.addView(card, cardParams());

        // Top: the open chats, then the controls.
        LinearLayout top = row();
        HorizontalScrollView tabScroll = new HorizontalScrollView(c);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabRow = row();
        tabScroll.addView(tabRow);
        top.addView(tabScroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(control(AssistIcon.CHAT, "Chats", () -> openDrawer(true)));
        screenControl = control(AssistIcon.SCREEN, "The screen", this::toggleScreen);
        top.addView(screenControl);
        top.addView(control(AssistIcon.SERVER, "Servers", host::openServers));
        top.addView(control(AssistIcon.SKILLS, "Skills", host::openSkills));
        top.addView(control(AssistIcon.MINIMISE, "Minimise", host::minimise));
        top.addView(control(AssistIcon.CLOSE, "Close", host::closeCard));
        card.addView(top);

        LinearLayout line = row();
        machine = LuxStyle.chip(c, "", false);
        machine.setContentDescription("The machine WELUX works on");
        machine.setVisibility(View.GONE);
        machine.setOnClickListener(v -> chooseMachine());
        line.addView(machine);
        status = LuxStyle.text(c, "", 13f, LuxStyle.MUTED);
        status.setPadding(dp(8), 0, 0, 0);
        line.addView(status, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineLp.topMargin = dp(8);
        card.addView(line, lineLp);

        warning = LuxStyle.text(c, "", 13f, LuxStyle.WARN);
        warning.setVisibility(View.GONE);
        card.addView(warning);

        scroll = new ScrollView(c);
        transcript = new LinearLayout(c);
        transcript.setOrientation(LinearLayout.VERTICAL);
        transcript.setPadding(0, dp(4), 0, dp(8));
        scroll.addView(transcript);
        card.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        stop = LuxStyle.button(c, "Stop", false);
        stop.setVisibility(View.GONE);
        stop.setOnClickListener(v -> { AssistBubble.control(activity, "Stop"); conv.stopTurn(); });
        card.addView(stop);

        attachMenu = row();
        attachMenu.setVisibility(View.GONE);
        attachMenu.addView(control(AssistIcon.CAMERA, "Camera", () -> attach(1)));
        attachMenu.addView(control(AssistIcon.PHOTO, "Photos and videos", () -> attach(2)));
        attachMenu.addView(control(AssistIcon.FILE, "A file", () -> attach(3)));
        card.addView(attachMenu);
        chips = row();
        card.addView(chips);

        // The walkie footer.
        LinearLayout foot = row();
        foot.setBackground(LuxStyle.input(c));
        foot.setPadding(dp(4), dp(4), dp(4), dp(4));
        foot.addView(control(AssistIcon.ATTACH, "Attach", () ->
                attachMenu.setVisibility(attachMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)));
        input = new EditText(c);
        input.setHint(AssistWalkie.stripHint());
        input.setHintTextColor(LuxStyle.FAINT);
        input.setTextColor(LuxStyle.INK);
        input.setBackground(null);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setSingleLine(true);
        input.setOnKeyListener(keys);
        input.setOnEditorActionListener((v, action, e) -> {
            if (action != EditorInfo.IME_ACTION_SEND) return false;
            sendTyped();
            return true;
        });
        foot.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        strip = LuxStyle.text(c, "", 14f, LuxStyle.INK);
        strip.setPadding(dp(8), dp(8), dp(8), dp(8));
        // A tap on the live words closes the microphone, so there is room to type.
        strip.setOnClickListener(v -> { AssistBubble.walkie(activity, "strip tapped"); conv.holdCancel(); });
        foot.addView(strip, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        waveBox = new FrameLayout(c);
        wave = new AssistWaveView(c, LuxStyle.GOLD);
        waveBox.addView(wave, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        foot.addView(waveBox, waveParams());
        mic = control(AssistIcon.MIC, "", this::tapMic);
        mic.setOnTouchListener(this::touchMic);
        foot.addView(mic);
        send = control(AssistIcon.SEND, "", this::sendTyped);
        foot.addView(send);
        LinearLayout.LayoutParams footLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footLp.topMargin = dp(6);
        card.addView(foot, footLp);

        // The chats drawer, over the card.
        drawer = new LinearLayout(c);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setBackground(asScreen ? LuxStyle.round(LuxStyle.BG, 0, 0, 0) : LuxStyle.card(c));
        drawer.setPadding(0, dp(10), 0, dp(10));
        drawer.setClickable(true);
        drawer.setVisibility(View.GONE);
        LinearLayout head = row();
        head.setPadding(dp(18), 0, dp(12), 0);
        LinearLayout words = new LinearLayout(c);
        words.setOrientation(LinearLayout.VERTICAL);
        words.addView(LuxStyle.display(c, "Chats", 22f, LuxStyle.INK));
        drawerNote = LuxStyle.text(c, "", 12f, LuxStyle.FAINT);
        words.addView(drawerNote);
        head.addView(words, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(control(AssistIcon.CLOSE, "Close the chats", () -> openDrawer(false)));
        drawer.addView(head);
        panel = new AssistChats.Panel(c, this::open, this::search, drawerNote::setText,
                () -> { conv.newChat(); openDrawer(false); }, new AssistChats.Panel.Menu() {
                    @Override public void download(AssistChats.Chat chat) {
                        conv.openAccountChat(chat.chatId, chat.serverId);
                        openDrawer(false);
                    }
                    @Override public void delete(AssistChats.Chat chat) { forget(chat); }
                }, count -> readAll());
        drawer.addView(panel.view);
        root.addView(drawer, cardParams());

        screenOn = AssistSkills.on(AssistSkills.SCREEN);
        drawScreenControl();
        AssistHold.watch(this);
        redraw();
        drawTabs();
        drawFoot();
        root.requestFocus();
    }

    // ── What the activity calls ──

    /** The window is not fitted to the system bars, so the root pads itself for them and the keyboard. */
    void ownTheInsets(boolean own) {
        if (!own) {
            root.setOnApplyWindowInsetsListener(null);
            return;
        }
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            android.graphics.Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsets.CONSUMED;
        });
    }

    View view() {
        return root;
    }

    void start() {
        conv.start();
    }

    void restore() {
        small = false;
        conv.unHush();
        redraw();
        status.setText(statusText);
        drawTabs();
        drawFoot();
    }

    void minimise() {
        small = true;
        AssistBubble.update(statusNow(), answerNow());
    }

    boolean busy() {
        return conv.busy();
    }

    String statusNow() {
        return statusText;
    }

    String answerNow() {
        return AssistMarkdown.plain(answerText);
    }

    /** The SCREEN control shows whether WELUX Bot may read the screen: the screen skill. */
    void refreshContext() {
        boolean on = AssistSkills.on(AssistSkills.SCREEN);
        if (on != screenOn) {
            screenOn = on;
            host.screenContextChanged(on);
        }
        drawScreenControl();
    }

    void refreshMachines() {
        final AssistClient client = conv.client();
        new Thread(() -> {
            try {
                final List<AssistClient.Server> found = client.machines().all();
                main.post(() -> {
                    machines = found;
                    conv.machinesSeen(found);
                    drawMachine();
                });
            } catch (Exception ignored) {
                // The chip keeps what it showed; the next resume asks again.
            }
        }, "welux-card-machines").start();
    }

    void pickUp() {
        conv.resume();
        flushed = conv.outbox();
        conv.flushOutbox();
    }

    void pause() {
        conv.hush();
    }

    void stop() {
        conv.stop();
    }

    void shutdown() {
        conv.shutdown();
        AssistHold.unwatch(this);
        if (host instanceof AssistBubble.Owner) AssistBubble.forget((AssistBubble.Owner) host);
    }

    void stopTurn() {
        conv.stopTurn();
    }

    void openFromNotification(String chat, String job, String server) {
        if (!conv.openNotification(chat, job, server)) warn("That chat could not be opened");
    }

    void microphoneAllowed() {
        conv.start();
    }

    void microphoneRefused() {
        listening = false;
        setStatus("The microphone is not allowed");
        drawFoot();
    }

    void warn(String text) {
        warning.setText(text);
        warning.setVisibility(View.VISIBLE);
        main.removeCallbacks(hideWarning);
        main.postDelayed(hideWarning, 6000);
    }

    /** Reads each picked file off the main thread; they go out with the next send. */
    void attachmentsPicked(final Uri[] uris) {
        if (uris == null || uris.length == 0) return;
        final ContentResolver resolver = activity.getContentResolver();
        new Thread(() -> {
            final List<AssistClient.Picked> got = new ArrayList<>();
            final List<String> unread = new ArrayList<>();
            for (Uri uri : uris) {
                if (uri == null) continue;
                try (InputStream in = resolver.openInputStream(uri)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    String mime = resolver.getType(uri);
                    got.add(new AssistClient.Picked(nameOf(resolver, uri), out.toByteArray(),
                            mime != null && mime.startsWith("image/")));
                } catch (Exception e) {
                    unread.add(nameOf(resolver, uri));
                }
            }
            main.post(() -> {
                picked.addAll(got);
                drawChips();
                if (!unread.isEmpty()) warn("Could not read " + TextUtils.join(", ", unread));
            });
        }, "welux-card-files").start();
    }

    void screenChanged() {
        card.setLayoutParams(cardParams());
        drawer.setLayoutParams(cardParams());
        waveBox.setLayoutParams(waveParams());
        root.requestLayout();
    }

    // ── AssistConversation.Listener ──

    @Override public void onStatus(String text) {
        String said = text == null ? "" : text;
        listening = "Listening…".equals(said);
        talking = "Reading the answer…".equals(said);
        if (listening) live = AssistLive.NONE;
        setStatus(said);
        if (trailBlock != null) drawTrail();
        drawFoot();
    }

    @Override public void onHeard(String text) {
        live = AssistLive.heard(live, text, true);
        listening = false;
        drawFoot();
        said(text, true);
    }

    @Override public void onHeardLive(String text) {
        live = AssistLive.heard(live, text, false);
        AssistHold.spoke();
        listening = true;
        drawFoot();
    }

    @Override public void onSteer(String said) {
        said(said, false);
    }

    @Override public void onAnswer(String text, boolean done) {
        answerText = text == null ? "" : text;
        if (answerBubble == null) {
            answerBubble = bubble(false, answerText);
        } else {
            answerBubble.setText(drawn(answerText));
            answerBubble.setTag(answerText);
            scrollDown();
        }
        if (done) {
            answerBubble = null;
            lastWords = "";
        }
        drawStop();
        toPill();
        // The turn has ended and a kept request has gone: the next one goes, as on a pick-up.
        if (done && !conv.outbox().isEmpty() && !conv.outbox().equals(flushed)) { stop(); pickUp(); }
    }

    @Override public void onTrail(List<AssistTrail.Line> lines) {
        trail.addAll(lines);
        if (trailBlock == null) {
            trailBlock = new LinearLayout(activity);
            trailBlock.setOrientation(LinearLayout.VERTICAL);
            trailBlock.setPadding(dp(4), dp(8), dp(4), 0);
            dropEmpty();
            transcript.addView(trailBlock);
        }
        drawTrail();
        scrollDown();
    }

    @Override public void onChatOpened(String request, JSONArray attachments) {
        // The conversation has already put the request into the chat's turns.
        redraw();
    }

    @Override public void onTranscript() {
        redraw();
    }

    @Override public void onHoldFaded() {
        AssistHold.faded();
        live = AssistLive.NONE;
        listening = false;
        drawFoot();
    }

    @Override public void onTabs() {
        drawTabs();
        drawStop();
    }

    @Override public void onLevel(float level) {
        if (listening) wave.push(level);
    }

    @Override public void onSignInNeeded(String reason) {
        warn(reason);
        host.signIn();
    }

    @Override public void onNoMicrophone() {
        listening = false;
        drawFoot();
        host.requestMicrophone();
    }

    @Override public void onFailed(String reason) {
        listening = false;
        drawFoot();
        TextView failed = LuxStyle.text(activity, reason, 13.5f, LuxStyle.WARN);
        failed.setPadding(dp(4), dp(8), dp(4), 0);
        dropEmpty();
        transcript.addView(failed);
        scrollDown();
    }

    // ── AssistHold.Listener: the hardware button ──

    @Override public void onButtonDown() {
        AssistBubble.walkie(activity, "button down");
        conv.holdStart(true);
    }

    @Override public void onButtonUp(int result) {
        boolean sends = result == AssistHold.SEND;
        AssistBubble.walkie(activity, sends ? "button up: send" : "button up: quiet");
        if (sends) conv.holdEnd();
        else conv.holdCancel();
    }

    // ── Drawing ──

    private void setStatus(String text) {
        if (!text.isEmpty()) statusText = text;
        status.setText(text);
        drawStop();
        toPill();
    }

    private void toPill() {
        if (small) AssistBubble.update(statusNow(), answerNow());
    }

    /** The open chat's turns, from the conversation. */
    private void redraw() {
        transcript.removeAllViews();
        answerBubble = null;
        trailBlock = null;
        trail.clear();
        lastWords = "";
        emptyView = null;
        for (String[] turn : conv.turns()) bubble(!"assistant".equals(turn[0]), turn[1]);
        if (!conv.chatInFrontHasTurns()) {
            emptyView = LuxStyle.text(activity,
                    "Ask WELUX Bot anything: type below, or tap the microphone and talk.", 14f, LuxStyle.FAINT);
            emptyView.setPadding(dp(4), dp(16), dp(4), 0);
            transcript.addView(emptyView);
        }
        drawStop();
    }

    /** A new request or a steer from the person. */
    private void said(String words, boolean newTurn) {
        String text = words == null ? "" : words.trim();
        if (text.isEmpty() || text.equals(lastWords)) return;
        lastWords = text;
        if (newTurn) {
            answerBubble = null;
            trailBlock = null;
            trail.clear();
        }
        bubble(true, text);
    }

    private TextView bubble(boolean mine, String text) {
        dropEmpty();
        TextView t = LuxStyle.text(activity, "", 15f, LuxStyle.INK);
        t.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        if (mine) {
            t.setText(text);
            t.setBackground(LuxStyle.round(LuxStyle.RAISED, dp(14), 0, 0));
            lp.gravity = Gravity.END;
            lp.leftMargin = dp(40);
        } else {
            t.setText(drawn(text));
            t.setTag(text);
            t.setBackground(LuxStyle.round(LuxStyle.SOFT, dp(14), LuxStyle.LINE, dp(1)));
            t.setMovementMethod(LinkMovementMethod.getInstance());
            // A long press copies the answer as the core words it for copying.
            t.setOnLongClickListener(v -> {
                ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setPrimaryClip(ClipData.newPlainText("WELUX Bot", AssistMarkdown.copy((String) v.getTag())));
                warn("Copied");
                return true;
            });
            lp.rightMargin = dp(24);
        }
        transcript.addView(t, lp);
        scrollDown();
        return t;
    }

    /** Markdown as the core draws it: its text, with each run painted. */
    private static CharSequence drawn(String md) {
        AssistMarkdown.Drawn d = AssistMarkdown.draw(md);
        SpannableString s = new SpannableString(d.text);
        for (AssistMarkdown.Span span : d.spans) {
            if (span.start < 0 || span.end > d.text.length() || span.start >= span.end) continue;
            Object paint;
            switch (span.kind) {
                case AssistMarkdown.BOLD: paint = new StyleSpan(Typeface.BOLD); break;
                case AssistMarkdown.ITALIC: paint = new StyleSpan(Typeface.ITALIC); break;
                case AssistMarkdown.CODE: paint = new TypefaceSpan("monospace"); break;
                case AssistMarkdown.HEAD:
                    s.setSpan(new StyleSpan(Typeface.BOLD), span.start, span.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    paint = new RelativeSizeSpan(1.15f);
                    break;
                case AssistMarkdown.LINK: paint = span.url == null ? null : new URLSpan(span.url); break;
                case AssistMarkdown.STRIKE: paint = new StrikethroughSpan(); break;
                default: paint = null;
            }
            if (paint != null) s.setSpan(paint, span.start, span.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /** What WELUX is busy with: a rolled-up header, and the lines once opened. */
    private void drawTrail() {
        trailBlock.removeAllViews();
        List<AssistTrail.Line> lines = AssistTrail.joined(trail);
        int n = lines.size();
        String label = "Stopped".equals(statusText) ? AssistTrail.stoppedLabel(n) : AssistTrail.rowLabel(n);
        TextView head = LuxStyle.bold(activity, label + " \u00b7 " + AssistTrail.hint(trailOpen), 12.5f, LuxStyle.GOLD);
        head.setOnClickListener(v -> { trailOpen = !trailOpen; drawTrail(); });
        trailBlock.addView(head);
        String now = AssistTrail.status(lines);
        if (!trailOpen) {
            if (!now.isEmpty()) trailBlock.addView(LuxStyle.text(activity, now, 13f, LuxStyle.MUTED));
            return;
        }
        for (AssistTrail.Line line : lines) {
            boolean message = AssistTrail.isMessage(line.kind);
            trailBlock.addView(LuxStyle.text(activity, (message ? "" : "\u00b7 ") + line.text, 13f,
                    message ? LuxStyle.INK : LuxStyle.MUTED));
        }
    }

    private void drawStop() {
        boolean ended = "Done".equals(statusText) || "Stopped".equals(statusText);
        boolean going = conv.chatInFrontRunning() || (conv.busy() && !ended);
        stop.setVisibility(going ? View.VISIBLE : View.GONE);
    }

    /** The walkie footer: AssistWalkie words every label from listening and talking. */
    private void drawFoot() {
        boolean plain = AssistWalkie.strip(listening, talking);
        input.setVisibility(plain ? View.VISIBLE : View.GONE);
        strip.setVisibility(plain ? View.GONE : View.VISIBLE);
        strip.setText(AssistWalkie.stripWords(AssistLive.words(live), AssistWalkie.stripHint(), listening, talking));
        waveBox.setVisibility(listening ? View.VISIBLE : View.GONE);
        waveBox.setContentDescription(AssistHold.hint(listening));
        if (!listening) wave.clear();
        mic.setContentDescription(AssistWalkie.micLabel(listening, talking));
        send.setContentDescription(AssistWalkie.stripSendLabel(listening));
    }

    private void drawTabs() {
        tabRow.removeAllViews();
        AssistTabs set = conv.openChats();
        for (final AssistTabs.Tab tab : set.tabs) {
            String title = tab.title == null || tab.title.isEmpty() ? AssistTabs.NEW : tab.title;
            if (tab.running()) title = "\u25cf " + title;
            else if (tab.fresh) title = title + " \u00b7 new";
            TextView chip = LuxStyle.chip(activity, title, tab.id.equals(set.active));
            chip.setOnClickListener(v -> { AssistBubble.control(activity, "tab"); conv.selectTab(tab.id); });
            tabRow.addView(chip);
            tabRow.addView(control(AssistIcon.CLOSE, "Close " + title, () -> conv.closeTab(tab.id), 14));
        }
        tabRow.addView(control(AssistIcon.PLUS, "New chat", conv::newChat));
    }

    private void drawChips() {
        chips.removeAllViews();
        for (final AssistClient.Picked pick : picked) {
            TextView chip = LuxStyle.chip(activity, pick.name + "  \u2715", false);
            chip.setContentDescription("Remove " + pick.name);
            chip.setOnClickListener(v -> { picked.remove(pick); drawChips(); });
            chips.addView(chip);
        }
    }

    private void drawMachine() {
        String id = conv.serverIdNow();
        String label = "";
        for (AssistClient.Server s : machines) if (s.id.equals(id)) label = s.label();
        machine.setText(label.isEmpty() ? "Any machine" : label);
        machine.setVisibility(machines.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void drawScreenControl() {
        screenControl.setAlpha(screenOn ? 1f : 0.4f);
        screenControl.setContentDescription(screenOn ? "WELUX Bot may read the screen" : "WELUX Bot does not read the screen");
    }

    // ── What the person does ──

    private void toggleScreen() {
        AssistSkills.set(AssistSkills.SCREEN, !screenOn);
        refreshContext();
    }

    private void chooseMachine() {
        PopupMenu menu = new PopupMenu(activity, machine);
        for (int i = 0; i < machines.size(); i++) menu.getMenu().add(0, i, i, machines.get(i).label());
        menu.setOnMenuItemClickListener(item -> {
            conv.adoptServer(machines.get(item.getItemId()).id);
            drawMachine();
            return true;
        });
        menu.show();
    }

    private void attach(int kind) {
        attachMenu.setVisibility(View.GONE);
        host.pickAttachments(kind);
    }

    private void sendTyped() {
        if (listening) {
            AssistBubble.walkie(activity, "send the heard words");
            conv.holdEnd();
            return;
        }
        String words = input.getText().toString();
        if (words.trim().isEmpty()) {
            if (!picked.isEmpty()) warn("Add a few words to send with the files");
            return;
        }
        conv.ask(words, new ArrayList<>(picked));
        input.setText("");
        picked.clear();
        drawChips();
    }

    private void tapMic() {
        if (holding) {
            // The hold already ended on the finger lifting.
            holding = false;
            return;
        }
        if (talking) {
            AssistBubble.walkie(activity, "tap: interrupt");
            conv.hushVoice();
        } else if (AssistWalkie.tapSends(listening)) {
            AssistBubble.walkie(activity, "tap: send");
            conv.holdEnd();
        } else {
            AssistBubble.walkie(activity, "tap: listen");
            conv.start();
        }
    }

    /** A press held past AssistWalkie.HOLD_MIN_MS listens until let go; a shorter one is a tap. */
    private boolean touchMic(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                holding = false;
                main.postDelayed(holdNow, AssistWalkie.HOLD_MIN_MS);
                break;
            case MotionEvent.ACTION_UP:
                main.removeCallbacks(holdNow);
                if (holding) {
                    AssistBubble.walkie(activity, "mic let go");
                    conv.holdEnd();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                main.removeCallbacks(holdNow);
                if (holding) {
                    holding = false;
                    AssistBubble.walkie(activity, "hold abandoned");
                    conv.holdCancel();
                }
                break;
            default:
                break;
        }
        return false;
    }

    // ── The chats drawer ──

    private void openDrawer(boolean open) {
        drawer.setVisibility(open ? View.VISIBLE : View.GONE);
        if (!open) return;
        drawerNote.setText("Reading your chats…");
        final AssistClient client = conv.client();
        final List<AssistClient.Server> known = new ArrayList<>(machines);
        new Thread(() -> {
            final AssistChats.Board board = AssistChats.load(client, known);
            main.post(() -> showBoard(board));
        }, "welux-card-chats").start();
    }

    private void showBoard(AssistChats.Board board) {
        conv.machinesSeen(board.servers);
        Set<String> ended = new HashSet<>();
        Set<String> running = new HashSet<>();
        for (AssistChats.Chat chat : board.chats) (chat.running ? running : ended).add(chat.jobId);
        conv.jobsSettled(ended, running);
        conv.prewarmChats(board.chats);
        // A chat is unseen when it changed after it was last read here, and after this phone
        // began keeping chats.
        long readAll = Math.max(conv.readAllChats(), conv.chatsSince());
        JSONObject read;
        try {
            read = new JSONObject(conv.readChats());
        } catch (Exception e) {
            read = new JSONObject();
        }
        rows = new ArrayList<>();
        for (AssistChats.Chat chat : board.chats) {
            rows.add(chat.asUnseen(chat.whenMs > Math.max(readAll, read.optLong(chat.chatId, 0))));
        }
        total = board.chats.size();
        if (!board.error.isEmpty()) warn(board.error);
        search(panel.query());
    }

    /** The panel never filters by itself: every edit of its box comes here. */
    private void search(final String query) {
        if (AssistChats.words(query).length == 0) {
            panel.show(rows, query, total);
            return;
        }
        final AssistClient client = conv.client();
        final List<AssistClient.Server> known = new ArrayList<>(machines);
        final List<AssistChats.Chat> listed = rows;
        new Thread(() -> {
            final List<AssistChats.Chat> found = AssistChats.look(client, query, known);
            main.post(() -> {
                // A later edit has its own search on the way.
                if (query.equals(panel.query())) panel.show(AssistChats.results(listed, found, query), query, total);
            });
        }, "welux-card-search").start();
    }

    private void open(AssistChats.Chat chat) {
        conv.markChatRead(chat.chatId, chat.whenMs);
        if (!chat.chatId.isEmpty()) {
            conv.openAccountChat(chat.chatId, chat.serverId, chat.running ? chat.jobId : "");
        } else {
            conv.openJob(chat.serverId, chat.jobId);
        }
        openDrawer(false);
    }

    /** Deletes a saved chat from the account, then from this phone, and lists the chats again. */
    private void forget(final AssistChats.Chat chat) {
        final String base = AssistClient.base(activity, "https://assist.example");
        final String cookie = CookieManager.getInstance().getCookie(base);
        new Thread(() -> {
            boolean gone;
            try {
                gone = LuxAccount.forget(base, cookie, chat.chatId);
            } catch (Exception e) {
                gone = false;
            }
            final boolean done = gone;
            main.post(() -> {
                if (!done) {
                    warn("That chat could not be deleted");
                    return;
                }
                conv.forgetChatEverywhere(chat.chatId);
                redraw();
                openDrawer(true);
            });
        }, "welux-card-forget").start();
    }

    private void readAll() {
        conv.markAllChatsRead();
        List<AssistChats.Chat> seen = new ArrayList<>();
        for (AssistChats.Chat chat : rows) seen.add(chat.asUnseen(false));
        rows = seen;
        search(panel.query());
    }

    // ── Pieces ──

    private View control(int glyph, String name, Runnable action) {
        return control(glyph, name, action, 22);
    }

    /** An icon that does one thing; each tap is written down for the pill's record. */
    private View control(int glyph, final String name, final Runnable action, float size) {
        View v = AssistIcon.of(activity, glyph, LuxStyle.MUTED, size);
        ((LinearLayout.LayoutParams) v.getLayoutParams()).leftMargin = dp(10);
        ((LinearLayout.LayoutParams) v.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        v.setContentDescription(name);
        v.setOnClickListener(x -> {
            AssistBubble.control(activity, name);
            action.run();
        });
        return v;
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    private void dropEmpty() {
        if (emptyView == null) return;
        transcript.removeView(emptyView);
        emptyView = null;
    }

    private void scrollDown() {
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /** Full screen from the launcher; otherwise a card over the lower part of the screen. */
    private FrameLayout.LayoutParams cardParams() {
        if (asScreen) return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.min(m.widthPixels - dp(16), dp(560)), (int) (m.heightPixels * 0.72f),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = dp(8);
        return lp;
    }

    private LinearLayout.LayoutParams waveParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                dp(AssistWalkie.BOX_WAVE_DP), dp(AssistWalkie.BOX_WAVE_DP));
        lp.leftMargin = dp(6);
        return lp;
    }

    private static String nameOf(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {
            // The Uri's own last segment names it instead.
        }
        String last = uri.getLastPathSegment();
        return last == null ? "file" : last;
    }

    private int dp(float v) {
        return LuxStyle.dp(activity, v);
    }
}
