/*
 * Sorts attachments into four kinds and writes the bracketed notes that stand for them in a
 * message's text. kind tries the MIME type, then the key from extension, then a scan by
 * looksLikeText, and the first match wins. textBlock, pdfNote and otherNote all open with the same
 * "[Attached file: name (size" header, with the size worded by size, and all end in a newline so
 * notes can be joined back to back. Every method is static and no state is kept between calls.
 */
package com.calvatro.app;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pure helpers for attachments: which bucket a file falls into, and
 * the text that stands in for it in a message.
 */
final class LuxFiles {

    /**
     * How the model can see an attachment, decided from the MIME type,
     * the extension and, failing those, the bytes themselves.
     */
    enum Kind {
        TEXT,
        PICTURE,
        PDF,
        OTHER
    }

    /** Most files one message may carry. */
    static final int MAX_FILES = 6;
    /** Largest file size, in bytes. */
    static final long MAX_FILE_BYTES = 8L * 1024L * 1024L;
    /** Largest slice of any one text file. */
    static final int MAX_TEXT_CHARS = 60000;
    /** Most text summed across all files of one message. */
    static final int MAX_TOTAL_CHARS = 120000;
    /** Most PDF pages rendered as pictures. */
    static final int PDF_PAGES = 4;

    /** Extensions read as text whatever the MIME type says. */
    private static final Set<String> TEXT_EXTENSIONS = new HashSet<>(Arrays.asList(
            "txt", "log", "md", "markdown", "csv", "tsv", "json", "jsonl", "xml",
            "yaml", "yml", "toml", "ini", "cfg", "conf", "config", "properties",
            "env", "sh", "bash", "zsh", "bat", "ps1", "py", "js", "mjs", "cjs",
            "ts", "tsx", "jsx", "java", "kt", "kts", "c", "h", "cpp", "hpp", "cs",
            "go", "rs", "rb", "php", "lua", "sql", "html", "htm", "css", "scss",
            "svg", "gradle", "dockerfile", "srt", "vtt", "rtf", "tex", "mcmeta",
            "lang", "nfo", "diff", "patch"));

    /** Extensions read as pictures even when the MIME type is missing. */
    private static final Set<String> PICTURE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif"));

    /**
     * No instances; every member is static.
     */
    private LuxFiles() {
    }

    /**
     * The lower-cased extension; the whole lower-cased name when there is
     * no dot or the name ends in one, and "" for null.
     */
    static String extension(String name) {
        // A null name gives "", which is in neither extension set, so kind then rests on the MIME
        // type and the bytes.
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // With no dot the whole name is the key, so "Makefile" gives "makefile" and "Dockerfile"
        // gives "dockerfile", both of which kind treats as text; a trailing dot is kept, so
        // "notes." gives "notes.".
        if (dot < 0 || dot == name.length() - 1) {
            return name.toLowerCase(Locale.ROOT);
        }
        // Only the part after the last dot counts: "a.tar.gz" gives "gz", and ".env" gives "env".
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Decide how the model can see this file, from whatever the phone reported. */
    static Kind kind(String mime, String name, byte[] bytes) {
        String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        String ext = extension(name);

        // SVG is held back here so that "image/svg+xml" falls through to the text checks, where
        // its MIME contains "xml" and its "svg" extension is also a text one.
        if (m.startsWith("image/") && !m.equals("image/svg+xml")) {
            return Kind.PICTURE;
        }
        // Picture extensions are tested before the PDF test, so a "scan.png" reported as
        // application/pdf still counts as a picture.
        if (PICTURE_EXTENSIONS.contains(ext)) {
            return Kind.PICTURE;
        }
        if (m.equals("application/pdf") || ext.equals("pdf")) {
            return Kind.PDF;
        }
        // These are substring tests, so types such as "application/ld+json" or
        // "application/xhtml+xml" count as text too.
        if (m.startsWith("text/") || m.contains("json") || m.contains("xml")
                || m.contains("yaml") || m.contains("javascript") || m.contains("x-sh")) {
            return Kind.TEXT;
        }
        if (TEXT_EXTENSIONS.contains(ext) || ext.equals("makefile")) {
            return Kind.TEXT;
        }
        // A generic MIME type and no known extension still gets a look
        // at the bytes themselves.
        if (bytes != null && looksLikeText(bytes)) {
            return Kind.TEXT;
        }
        return Kind.OTHER;
    }

    /** True when the bytes decode as plain text rather than a binary blob. */
    static boolean looksLikeText(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        // Any zero byte marks the data as binary before decoding is tried.
        for (byte b : bytes) {
            if (b == 0) {
                return false;
            }
        }
        // Malformed UTF-8 decodes to U+FFFD, which the loop counts along with control characters
        // other than newline, carriage return, tab and form feed.
        String decoded = new String(bytes, StandardCharsets.UTF_8);
        int replaced = 0;
        for (int i = 0; i < decoded.length(); i++) {
            char c = decoded.charAt(i);
            if (c == '\uFFFD' || (c < 0x20 && c != '\n' && c != '\r' && c != '\t' && c != '\f')) {
                replaced++;
            }
        }
        // One bad character in fifty is allowed, and never fewer than one: a 30-character text may
        // hold 1, a 500-character text 10. The count is over decoded chars, not bytes.
        return replaced <= Math.max(1, decoded.length() / 50);
    }

    /** "3 KB", "1.4 MB", or "size unknown" when the size is not known. */
    static String size(long bytes) {
        // Any negative value, not only -1, means the size is unknown.
        if (bytes < 0) {
            return "size unknown";
        }
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        if (bytes < 1024L * 1024L) {
            // Adding 512 rounds to the nearest kilobyte: 1535 bytes gives 1 KB, 1536 gives 2 KB,
            // and 1048575 gives 1024 KB.
            return (bytes + 512) / 1024 + " KB";
        }
        // Locale.ROOT keeps the decimal point a dot whatever the phone's language; 1572864 bytes
        // gives "1.5 MB".
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Wrap text content in a code fence, and say in words when the
     * file was longer than the slice that is sent, so the model never
     * reasons over half a file as though it were the whole thing.
     */
    static String textBlock(String name, long size, String content, int maxChars) {
        // Line endings are normalised before the length test, so maxChars counts characters after
        // each CRLF became LF.
        String body = content == null ? "" : content.replace("\r\n", "\n");
        boolean truncated = body.length() > maxChars;
        if (truncated) {
            // A negative maxChars marks every body, even an empty one, as truncated and cuts it to
            // nothing.
            body = body.substring(0, Math.max(0, maxChars));
        }
        // A body holding a triple backtick gets a four-backtick fence so the inner one does not
        // close the block early.
        String fence = body.contains("```") ? "````" : "```";
        StringBuilder out = new StringBuilder();
        out.append("[Attached file: ").append(name).append(" (").append(size(size)).append(")]\n");
        out.append(fence).append('\n').append(body);
        // The closing fence has to start its own line, so a newline is added unless the body
        // already ends with one; an empty body still gets it.
        if (!body.endsWith("\n")) {
            out.append('\n');
        }
        out.append(fence).append('\n');
        if (truncated) {
            out.append("[Only the first ").append(maxChars)
                    .append(" characters of ").append(name)
                    .append(" are included; the rest was cut to fit.]\n");
        }
        return out.toString();
    }

    /** The note that stands in for a PDF's pages in the text of its message. */
    static String pdfNote(String name, long size, int totalPages, int renderedPages) {
        StringBuilder out = new StringBuilder();
        out.append("[Attached file: ").append(name).append(" (").append(size(size))
                .append(", PDF, ").append(totalPages).append(totalPages == 1 ? " page" : " pages")
                .append("). ");
        // Zero or a negative count means no page came through as a picture.
        if (renderedPages <= 0) {
            out.append("Its pages could not be drawn, so only its name is here.]\n");
        } else if (renderedPages < totalPages) {
            out.append("The first ").append(renderedPages)
                    .append(" pages are attached as pictures; the rest are not.]\n");
        } else {
            // This branch also takes a renderedPages above totalPages, which then reads as every
            // page attached.
            out.append(renderedPages == 1 ? "Its page is" : "All its pages are")
                    .append(" attached as pictures.]\n");
        }
        return out.toString();
    }

    /** The note for a file the phone cannot open at all. */
    static String otherNote(String name, long size, String reason) {
        StringBuilder out = new StringBuilder();
        out.append("[Attached file: ").append(name).append(" (").append(size(size));
        // The reason shares the parentheses with the size, so the header stays one name followed
        // by one bracketed detail.
        if (reason != null && !reason.isEmpty()) {
            out.append(", ").append(reason);
        }
        out.append("). The phone cannot open this kind of file for you, so only its name and size are here.]\n");
        return out.toString();
    }

    /** A one-line summary of the attached file names, or "" when there are none. */
    static String shownLine(List<String> names) {
        if (names == null || names.isEmpty()) {
            return "";
        }
        // One name reads "Attached: a.txt"; three read "Attached 3 files: a.txt, b.png, c.pdf".
        StringBuilder out = new StringBuilder(names.size() == 1 ? "Attached: " : "Attached " + names.size() + " files: ");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(names.get(i));
        }
        return out.toString();
    }
}
