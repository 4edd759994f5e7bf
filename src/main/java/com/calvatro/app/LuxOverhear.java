/*
 * Decides whether a microphone transcript was meant for the assistant, using static rules plus
 * helpers for asking a model when the rules cannot decide. judge runs an ordered series of checks
 * over the cleaned words and returns YES, NO or ASK. On ASK the caller builds a prompt from system
 * and question and reads the reply with saysYes, or it calls fallback when no model is available.
 * The only shared data is a set of fixed word lists.
 */
package com.calvatro.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Decides whether speech picked up by the microphone was actually meant for
 *  the assistant: from the words themselves, whether the owner pointed at the
 *  screen, and, when there is still doubt, one short question to a model.
 *
 *  Everything here is pure and takes no Android types.
 */
final class LuxOverhear
{
    static final long WINDOW_MS = 30_000;
    static final long ASK_MS = 4_000;

    /** Sounds that mean nobody is talking to anything. */
    private static final Set<String> FILLER = new HashSet<>(Arrays.asList(
            "yeah","yes","yep","yup","no","nope","nah","ok","okay","k","um","umm","uh","uhh","er","erm","hmm","hm","mm","mhm","ah","oh","right","cool","nice","lol","haha","ha","wow","alright","sure","fine","so","well","like","and","but","the","a","i","you","it","that","sorry","what","huh","hey","hi","hello","bye","thanks","cheers"));

    /** Openings that read as a command or request to the assistant. */
    private static final String[] COMMANDS = {
            "search","google","look up","find","open","launch","describe","explain","translate",
            "summarise","summarize","read","show me","tell me","give me","help me","write","draft",
            "compare","set a","set an","set the","remind me","call","text","message","send","play","turn on",
            "turn off","take a","screenshot","scroll","go to","go back","navigate","book","order","buy",
            "add","save","copy","share","check","convert","calculate","define","what's this","whats this",
            "what is this","what is that","what's that","who is this","who's this","how much","how many",
            "how do i","how can i","how to","where can i","where is the nearest",
            "can you","could you","would you","will you","please","is this","is that","is it worth",
            "should i","which one","what does","what do"
    };

    /** A sentence beginning with one of these is a question. */
    private static final Set<String> QUESTION = new HashSet<>(Arrays.asList(
            "what","what's","whats","who","who's","where","where's","when","why","how","how's","which",
            "is","are","can","could","would","will","should","do","does","did","was","were"));

    /** Words that point at what is on the screen. */
    private static final String[] SCREEN = {
            "this","that","these","those","here","screen","page","it","one","price",
            "server","picture","photo","image","button","link","app","site","website",
            "text","word"
    };

    /** Things people say to each other, never to a phone. */
    private static final Set<String> PEOPLE = new HashSet<>(Arrays.asList(
            "mum","mom","mam","dad","mate","babe","baby","love","darling","bro","dude","guys","son",
            "sweetheart","honey","nan","nana","grandad"));

    /**
     * ASK means the rules could not decide and a model should be consulted.
     */
    enum Verdict { YES, NO, ASK }

    /**
     * Lowercases the text and turns the curly apostrophe into a straight one so that "what’s"
     * matches the lists. Every other run of characters outside a-z, 0-9, apostrophe and space
     * becomes a single space; for example "Hey, Lux!" becomes "hey lux", and null becomes "".
     */
    static String clean(String s)
    {
        if (s == null) return "";
        return s.toLowerCase(Locale.ROOT)
                .replace('\u2019', '\'')
                .replaceAll("[^a-z0-9' ]+", " ")
                .replaceAll("\\s+", " ").trim();
    }

    /** Answer now when the words alone settle it; otherwise return ASK and
     *  let the caller ask a model one short question.
     *
     *  @param pointed true if the owner tapped or circled part of the screen */
    static Verdict judge(String raw, boolean pointed)
    {
        String s = clean(raw);
        if (s.isEmpty()) return Verdict.NO;
        // Splitting on a single space is enough because clean has already collapsed whitespace,
        // and s is non-empty, so w[0] always exists.
        String[] w = s.split(" ");
        // Padding with spaces lets the contains and startsWith checks match whole words even at
        // the very start or end.
        String p = " " + s + " ";

        // Named the assistant? Then it was said. This check comes before the
        // filler test.
        if (s.contains("welux") || p.contains(" we lux ") || p.contains(" lux bot ") || p.contains(" luxbot ")
            || p.startsWith(" hey lux ") || p.startsWith(" ok lux ") || p.startsWith(" okay lux ")
            || (p.startsWith(" lux ") && w.length > 1)
            || s.startsWith("hey assistant") || s.startsWith("ok assistant") || s.startsWith("okay assistant"))
            return Verdict.YES;

        // Pure reaction or noise - there is nothing here to answer.
        boolean allFiller = true;
        // One non-filler word ends the scan: "ok thanks" returns NO, while "ok thanks mate" goes
        // on to the people check.
        for (String x : w) if (!FILLER.contains(x)) { allFiller = false; break; }
        if (allFiller) return Verdict.NO;

        // Addressed to a person, and it was not us being named.
        if (PEOPLE.contains(w[0]) && w.length > 1) return Verdict.NO;

        // A command at the start of the sentence, matched on whole words.
        for (String c : COMMANDS)
            if (s.equals(c) || s.startsWith(c + " ")) return Verdict.YES;

        // A question, with the owner pointing or about the screen.
        boolean question = QUESTION.contains(w[0]);
        // The order matters: commands and names have already been tried, so only questions remain,
        // and these need a pointing gesture or a screen word to count.
        if (question && pointed) return Verdict.YES;
        // "is it raining" returns YES here, because "is" opens a question and "it" is a screen
        // word.
        if (question && mentionsScreen(w)) return Verdict.YES;

        // Too short to be worth anything.
        if (w.length < 2) return Verdict.NO;

        // Two or more words and we cannot be sure from the words alone - ask.
        return Verdict.ASK;
    }

    /**
     * Matches whole words only, so "iterate" does not count as "it".
     */
    private static boolean mentionsScreen(String[] w)
    {
        for (String x : w) for (String s : SCREEN) if (x.equals(s)) return true;
        return false;
    }

    /** No model available: take a clear question or command, drop everything else. */
    static boolean fallback(String raw)
    {
        // Unlike judge, this checks no names, filler or people words, so a lone "what" returns
        // true.
        String s = clean(raw);
        if (s.isEmpty()) return false;
        String first = s.split(" ")[0];
        if (QUESTION.contains(first)) return true;
        // A command at the start, matched on whole words as in judge.
        for (String c : COMMANDS) if (s.equals(c) || s.startsWith(c + " ")) return true;
        return false;
    }

    /** What to ask the model. Small, fixed, and worded so the answer is one
     *  word the caller can read without parsing. */
    static String system()
    {
        // Fixed instructions that ask for a one-word reply, so saysYes can read it with a prefix
        // test.
        return "You decide whether speech picked up by a phone's microphone was meant for the phone's "
             + "assistant. The owner has just pressed the assistant button, so they may well be talking to it - "
             + "but they may also be talking to someone in the room, or a TV or video may be playing. "
             + "Answer YES when the words are a question, a request, or the owner thinking out loud about "
             + "what is on the screen or something the assistant could help with (\"I wonder if this is any good\", "
             + "\"make it cheaper\"). Answer NO only when it is clearly said to another person "
             + "(\"are you coming tonight\", \"did you feed the cat\"), is audio from a video or song, "
             + "or is meaningless chatter. Reply with exactly one word: YES or NO.";
    }

    /**
     * The screen line is left out when the screen text is null or empty; null heard text becomes
     * an empty quoted string.
     */
    static String question(String heard, String screen, boolean pointed)
    {
        StringBuilder u = new StringBuilder();
        // The screen text is inserted as given, with no cleaning or trimming.
        if (screen != null && !screen.isEmpty()) u.append("The phone was showing: ").append(screen).append(".\n");
        if (pointed) u.append("The owner has also tapped or circled something on the screen.\n");
        u.append("The microphone heard: \"").append(heard == null ? "" : heard.trim()).append("\"\n")
                .append("Was that said to the assistant? YES or NO.");
        return u.toString();
    }

    /** Anything that starts YES counts. */
    static boolean saysYes(String answer) { return clean(answer).startsWith("yes"); }

    /**
     * Only static helpers, so the class cannot be instantiated.
     */
    private LuxOverhear() {}
}
