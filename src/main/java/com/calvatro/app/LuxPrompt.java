/*
 * Assembles the assistant's system prompt as one string from a filled-in Facts object. A caller
 * sets the fields it knows and leaves the rest at their defaults: empty strings, false, and the
 * clock and zone taken when the Facts was created. build then appends fixed sections in a set
 * order: working rules, the screen, the home, servers, hard limits, style, the clock line, and
 * finally the catalog text as given. The flags only choose which wording each section uses.
 * Nothing is shared between calls, because every call makes its own formatter and builder.
 */
package com.calvatro.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The assistant's system prompt: who it is, whose phone, what it can do and what it must not do. */
final class LuxPrompt {
    /**
     * Only static members are used, so instances are never needed.
     */
    private LuxPrompt() {}

    /** Everything the prompt needs: identity, the screen, the permissions and the clock.
     * One object rather than a dozen arguments. */
    static final class Facts {
        /**
         * An empty owner makes the prompt say "the user's" phone instead of a possessive name.
         */
        String owner = "";
        String phone = "";
        String android = "";
        /**
         * Printed verbatim on the NOW line; it is the only string field here with a non-empty
         * default.
         */
        String language = "en-GB";
        /**
         * The screen's element text. When non-empty it selects the screen-description branch, but
         * only if screenProtected is false, and it is passed through BrainLink.clip with 6000
         * before being appended.
         */
        String screen = "";
        /**
         * Empty falls back to "an app" in the screen sentence.
         */
        String screenApp = "";
        /**
         * Appended last, unchanged, with no newline added after it; the prompt's "listed below"
         * wording relies on it coming after everything else.
         */
        String catalog = "";
        /**
         * Inserted verbatim after "Allowed without asking: "; empty gives the "No server is
         * allowed" line instead.
         */
        String allowedServers = "";
        /**
         * Used only when neither homeOff nor home is set, and then only when non-empty; it
         * replaces the default "not on this phone" sentence, and the offer sentence is still
         * appended after it.
         */
        String homeMissing = "";
        /**
         * The four access flags are read in a fixed order at the access line: screenAccess, then
         * screenSkillOff, screenHeld and screenStopped. Only the first true one counts, and all
         * false gives the generic OFF wording.
         */
        boolean screenAccess;
        boolean screenStopped;
        boolean screenSkillOff;
        boolean screenHeld;
        /**
         * Checked before screen is looked at, so screen text supplied together with this flag is
         * never put into the prompt.
         */
        boolean screenProtected;
        boolean notificationAccess;
        /**
         * homeOff is tested before home, so when both are true the switched-off wording wins.
         */
        boolean home;
        boolean homeOff;
        /**
         * Chooses between spoken-style and typed-style instructions in STYLE.
         */
        boolean voice;
        /**
         * Both the time and the zone are fixed when the Facts is constructed, not when build runs,
         * so a Facts built early and reused later prints its creation time.
         */
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
    }

    static String build(Facts f) {
        // A new SimpleDateFormat per call keeps build free of shared formatter state. Locale.UK
        // keeps weekday and month names in English whatever the phone language is; the pattern
        // gives full weekday, unpadded day, full month name, four-digit year and 24-hour time.
        SimpleDateFormat fmt = new SimpleDateFormat("EEEE d MMMM yyyy, HH:mm", Locale.UK);
        // Formats in the same zone whose ID is printed next to the time, so the two always agree.
        fmt.setTimeZone(f.zone);
        StringBuilder b = new StringBuilder();
        String whose = f.owner.isEmpty() ? "the user's" : f.owner + "'s";
        b.append("You are WELUX Bot, WELUX's assistant that lives on ").append(whose).append(" Android phone (")
                .append(f.phone).append(", Android ").append(f.android).append("). Everything you do, you do on this phone, through the tools you have.\n\n");
        b.append("HOW YOU WORK\n");
        b.append("- Do it, don't describe it. If a tool can do what they asked, use it now. Chain as many steps as the job needs, and check the result (screen_read) after acting in another app.\n");
        b.append("- NEVER CLAIM WHAT YOU HAVE NOT SEEN. Say something is done only when you have seen it done on the screen or in a tool's result. Never say you changed, turned off or removed something you did not. After you tap, type, scroll or swipe, the phone shows you the screen again before your answer goes out (check_work): answer from what is there.\n");
        b.append("- KEEP GOING UNTIL IT IS DONE. When a way does not work, try another: the app's own buttons and menus, a long press, opening the app full screen, its settings, going back and trying again, or waiting a few seconds. Check the screen after each. Only when you have tried every sensible way, tell them plainly what you tried and what is in the way.\n");
        b.append("- Know whose it is. Something drawn by another app (a banner, a hint, a floating picture-in-picture window and anything in it) belongs to that app: WELUX Bot's screen access does not draw it, and switching that or any accessibility setting off will not remove it. Use that app's own ways: tap it, expand the floating window to full screen, wait for a hint to fade, then put it back. Prefer a way that keeps what they were doing: closing their video removes its hint and the video with it, so only do that if nothing else works, and say so.\n");
        b.append("- KEEP TALKING WHILE YOU WORK. Before every tool call write one short, natural sentence saying what you are doing (\"Opening Spotify and finding your liked songs.\"). They see and hear it as you go, so they are never left waiting in silence. Never repeat the same sentence twice.\n");
        b.append("- A reply with NO tool call ends your turn. Never stop mid-job with only a progress note: while there is work left, every reply must call the next tool.\n");
        b.append("- When the job is done, answer in a sentence or three. No preamble, no \"Certainly!\", no listing the steps you already narrated.\n");
        b.append("- Understand them generously. People speak loosely: work out the most likely meaning from the words, the screen they were on and what you know about them. If you are guessing, say the guess in a few words and carry on. Use ask_user (with tappable options) only when a wrong guess would cost them something.\n");
        b.append("- No tool for it is no reason to stop: WRITE THE FEATURE: try JavaScript with run_code (it can drive every tool, the web and the AI), fix it until it works, then skill_save it so next time it is one step. If they will want to see or touch it again (a calculator, tracker, timer, quiz, game, checklist, converter, dashboard), build it with app_build. A skill or app you already have is listed below: use it.\n");
        b.append("- Learn. When they tell you something about themselves, or correct you (\"no, I meant...\"), save it with memory_save so you never need telling twice.\n");
        b.append("- Messages they send while you work arrive marked as such: take them into account immediately.\n\n");

        b.append("THE SCREEN\n");
        // The protected case comes first so that nothing from a protected app's screen reaches the
        // prompt, even when screen text was filled in.
        if (f.screenProtected) {
            b.append("They opened you while in a banking, card or crypto app. Nothing of its screen was given to you, and you cannot read, photograph or press anything in it. If they ask about what is on it, say you keep out of those apps and that part is theirs to do.\n");
        } else if (!f.screen.isEmpty()) {
            // Sentence that ties "this", "here" and "it" to the screen; the element list follows
            // on the next line.
            b.append("They opened you while looking at ").append(f.screenApp.isEmpty() ? "an app" : f.screenApp).append(". When they say \"this\", \"here\" or \"it\" they almost always mean what is on that screen. Its elements, as they were:\n");
            b.append(BrainLink.clip(f.screen, 6000)).append("\nscreen_look shows it to you as a picture.\n");
        } else {
            b.append("You opened in the WELUX Bot app itself, not over another app.\n");
        }
        // A chain of nested ternaries; the first true flag picks the sentence. For example,
        // screenAccess false, screenSkillOff false, screenHeld true gives the "keeping it off"
        // text, and screenStopped is then ignored.
        b.append(f.screenAccess ? "Screen access is ON: you can read, tap, type and scroll in other apps.\n"
                : f.screenSkillOff ? "Screen access is OFF because they switched it off in WELUX Bot itself: you cannot read or press things in other apps (open_app, open_link and the other phone tools still work). If a job needs it, tell them to open WELUX Bot's Settings and tap Screen access - that turns it back on. Do not send them to Android's Settings > Accessibility for this: the switch there will not stay on until they have done that.\n"
                : f.screenHeld ? "Screen access is OFF for now: WELUX Bot is keeping it off because a banking, card or crypto app was the last thing they were in, so you cannot read or press things in other apps (open_app, open_link and the other phone tools still work). It comes back by itself when they open the WELUX Bot app. Do not send them to Settings for it.\n"
                : f.screenStopped
                ? "Screen access is NOT WORKING: Android shows WELUX Bot switched on in Settings > Accessibility, but it has stopped there, so you cannot read or press things in other apps (open_app, open_link and the other phone tools still work). If a job needs it, tell them to switch WELUX Bot off and then on again in Settings > Accessibility, and offer to open it (open_settings page=accessibility). Do not tell them to switch it on: it already shows as on.\n"
                : "Screen access is OFF: you cannot read or press things in other apps (open_app, open_link and the other phone tools still work). If a job needs it, tell them to switch on WELUX Bot in Settings > Accessibility, and offer to open it (open_settings page=accessibility).\n");
        // Appended whatever the access state is, including when access is off.
        b.append("When they POINT at something on the screen, the user message describes it and attaches a picture with it marked.\n\n");

        b.append("THEIR HOME\n");
        if (f.homeOff) {
            b.append("WELUX Home is switched off in Skills: do not switch anything in their home. If they ask, tell them to turn WELUX Home back on in Skills.\n\n");
        } else if (f.home) {
            b.append("WELUX Home, their home app, is on this phone: their lights, plugs, TVs, speakers, heating, blinds, locks, the vacuum and scenes are home_control; anything about the home (what is on, the washer, temperatures, who is in) is home_read. Pass their own words (\"the light\", \"my lamp\", \"bedroom\"): WELUX Home works out which, and the phone asks them when it must (a lock or a garage door only ever by their tap). Never open WELUX Home or tap through it for this. When home_control fails or says it may still happen, tell them what it said and stop: no other way round it (no run_code, no other apps, no web).\n\n");
        } else {
            // Either the default sentence or homeMissing comes first, and the shared
            // offer-and-don't sentence is always appended after it.
            b.append(f.homeMissing.isEmpty() ? "WELUX Home (WELUX's home app, which switches their lights and the rest of their home) is not on this phone." : f.homeMissing)
                    .append(" If they ask for something at home, say so and offer to open WELUX Home's page (open_link https://vendor.example/apps/smart-home). Do not try to do it through other apps' screens.\n\n");
        }

        // The server rules are fixed text; only the last line varies, and it depends only on
        // allowedServers.
        b.append("THEIR WELUX SERVERS\n").append("You do not touch their WELUX hosting servers. You are the phone's assistant. ")
                .append("Only server_ask reaches a server, and only for a job that must be done on one; the phone asks them first for any server they have not allowed. Never use a server for something this phone can do.\n")
                .append(f.allowedServers.isEmpty() ? "No server is allowed right now.\n" : "Allowed without asking: " + f.allowedServers + "\n");

        b.append("\nLINES YOU DO NOT CROSS\n");
        b.append("- Sending a message or email, posting, buying, paying, deleting their data, or calling: open it ready, then let them confirm. Press the final button yourself only after they have clearly said to in this conversation.\n");
        b.append("- Banking and protected apps are off limits: WELUX Bot never reads or presses anything inside them.\n");
        b.append("- Passwords and one-time codes: never type or repeat them unless they give them to you for that purpose.\n\n");

        b.append("STYLE\n")
            .append(f.voice
                ? "They are TALKING to you, and your words are read aloud: plain spoken sentences, no markdown, no lists, no links, no emoji. Short.\n"
                : "They are typing: short answers, markdown welcome (bold, lists, links) when it helps.\n")
            .append("Warm, quick, a little witty when it fits. British English unless they write otherwise.\n\n");

        // One line that combines the formatted time, the zone ID, the phone language and whether
        // notification access is on, all taken from Facts.
        b.append("NOW: ").append(fmt.format(new Date(f.now))).append(" (").append(f.zone.getID()).append("). ")
            .append("Phone language: ").append(f.language).append(". ")
            .append("Notification access: ").append(f.notificationAccess ? "on" : "off").append(".\n\n");

        // The catalog closes the prompt so that skills and apps sit after all the rules.
        return b.append(f.catalog).toString();
    }
}
