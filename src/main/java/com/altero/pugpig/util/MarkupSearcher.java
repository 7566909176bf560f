/*
 * Works in two phases. initWithNeedle walks the markup once and builds a lower-cased,
 * whitespace-collapsed text, recording for each of its chars the markup range it came from. Each
 * nextMatch call then searches that text from where the last match ended and maps the matched
 * chars back to markup ranges. Call initWithNeedle before nextMatch; keep calling nextMatch until
 * it returns null to get every match in order.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;

/**
 * Finds a needle in the text of an HTML page, ignoring letter case, tags, comments and the
 * contents of head, script and style elements. Entities count as the character they stand for
 * and runs of whitespace as one space. Each match is given as ranges of the markup.
 */
public class MarkupSearcher {

    private String needle;
    /** The page text, lower-cased, one char per entry of textStarts/textEnds. */
    private StringBuilder text;
    /** For each char of text, where it comes from in the markup: [start, end). */
    private int[] textStarts;
    private int[] textEnds;
    private int textLength;
    private int position;

    public Object initWithNeedle(String needle, String markup) {
        // The needle is normalised the same way as the text, so "Foo   Bar" finds "foo bar".
        this.needle = needle.trim().replaceAll("\\s+", " ").toLowerCase();
        this.text = new StringBuilder(markup.length());
        // Sized to the markup length. Entities that decode to more chars than they occupy are
        // handled by addText growing the arrays.
        this.textStarts = new int[markup.length()];
        this.textEnds = new int[markup.length()];
        this.textLength = 0;
        this.position = 0;

        int i = 0;
        int length = markup.length();
        while (i < length) {
            char c = markup.charAt(i);
            if (markup.startsWith("<!--", i)) {
                int end = markup.indexOf("-->", i + 4);
                // A comment with no closing "-->" swallows the rest of the markup.
                i = end < 0 ? length : end + 3;
            } else if (c == '<') {
                int end = tagEnd(markup, i);
                String name = tagName(markup, i + 1);
                i = end;
                // Detects a '/' just before '>'. For "<script/>", end points past '>' and end-2 is
                // the '/', so no closing tag is sought.
                boolean selfClosing = end >= 2 && markup.charAt(end - 2) == '/';
                if (!selfClosing && (name.equals("head") || name.equals("script") || name.equals("style"))) {
                    int close = indexOfIgnoreCase(markup, "</" + name, i);
                    // Skips to just past the closing tag: in "<style>p{}</style>x" only "x"
                    // becomes text. If there is no closing tag, the rest of the markup is skipped.
                    i = close < 0 ? length : tagEnd(markup, close);
                }
            } else if (c == '&') {
                int end = entityEnd(markup, i);
                String decoded = end < 0 ? null : decodeEntity(markup.substring(i + 1, end - 1));
                // An ampersand with no ';' within ten chars, or an unknown name, is kept as a
                // literal '&' covering one markup char.
                if (decoded == null) {
                    addText("&", i, i + 1);
                    i++;
                } else {
                    // All decoded chars share the entity's full range, so "&amp;" at index i maps
                    // "&" to [i, i+5).
                    addText(decoded, i, end);
                    i = end;
                }
            } else {
                addText(String.valueOf(c), i, i + 1);
                i++;
            }
        }
        return this;
    }

    /**
     * The markup ranges ({start, end}, end exclusive) covering the next match, one per run of
     * text between tags; null when there are no more matches.
     */
    public ArrayList nextMatch() {
        if (needle.isEmpty()) {
            return null;
        }
        int found = text.indexOf(needle, position);
        if (found < 0) {
            return null;
        }
        // The search resumes past the match, so matches never overlap: "aa" is found once in
        // "aaa".
        position = found + needle.length();

        ArrayList<int[]> ranges = new ArrayList<>();
        int[] current = null;
        for (int t = found; t < position; t++) {
            // A char extends the current range when it starts at or before the range's end. A tag
            // between two chars breaks the run, so "bc" in "ab<b>cd</b>" gives {1,2} and {5,6}.
            // Collapsed extra spaces also leave a gap: "a b" in "a  b" gives {0,2} and {3,4}.
            if (current != null && textStarts[t] <= current[1]) {
                current[1] = Math.max(current[1], textEnds[t]);
            } else {
                current = new int[] { textStarts[t], textEnds[t] };
                ranges.add(current);
            }
        }
        return ranges;
    }

    private void addText(String decoded, int start, int end) {
        for (int k = 0; k < decoded.length(); k++) {
            char c = decoded.charAt(k);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                // Only the first char of a whitespace run is recorded; later ones are dropped
                // along with their markup ranges.
                if (textLength > 0 && text.charAt(textLength - 1) == ' ') {
                    continue;
                }
                c = ' ';
            }
            if (textLength == textStarts.length) {
                // Doubling plus one still grows arrays of length 0, which empty markup creates.
                textStarts = java.util.Arrays.copyOf(textStarts, textLength * 2 + 1);
                textEnds = java.util.Arrays.copyOf(textEnds, textLength * 2 + 1);
            }
            text.append(Character.toLowerCase(c));
            textStarts[textLength] = start;
            textEnds[textLength] = end;
            textLength++;
        }
    }

    /** The index after the '>' closing the tag that starts at start, skipping quoted values. */
    private static int tagEnd(String markup, int start) {
        char quote = 0;
        // Quotes are tracked so that a '>' inside an attribute value does not end the tag. An
        // unclosed tag runs to the end of the markup.
        for (int i = start + 1; i < markup.length(); i++) {
            char c = markup.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i + 1;
            }
        }
        return markup.length();
    }

    /**
     * Stops at the first char that is not a letter or digit, so "</p" and "<!DOCTYPE" give "".
     * Closing tags are never taken for head, script or style.
     */
    private static String tagName(String markup, int start) {
        int end = start;
        while (end < markup.length() && Character.isLetterOrDigit(markup.charAt(end))) {
            end++;
        }
        return markup.substring(start, end).toLowerCase();
    }

    private static int indexOfIgnoreCase(String markup, String target, int from) {
        for (int i = from; i + target.length() <= markup.length(); i++) {
            if (markup.regionMatches(true, i, target, 0, target.length())) {
                return i;
            }
        }
        return -1;
    }

    /** The index after the ';' of an entity starting at start, or -1 when there is none. */
    private static int entityEnd(String markup, int start) {
        // Looks at most ten chars past the '&'. "&;" and any char other than letters, digits and
        // '#' give -1.
        for (int i = start + 1; i < markup.length() && i <= start + 10; i++) {
            char c = markup.charAt(i);
            if (c == ';') {
                return i > start + 1 ? i + 1 : -1;
            }
            if (!Character.isLetterOrDigit(c) && c != '#') {
                return -1;
            }
        }
        return -1;
    }

    private static String decodeEntity(String name) {
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                // NumberFormatException from a bad number and IllegalArgumentException from an
                // invalid code point are both caught below. "&#65;" gives "A".
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            // The result is whitespace to addText, which records it as a single space.
            case "nbsp": return " ";
            default:
                // Other names go through Html.fromHtml. An empty result counts as unknown and
                // leaves the '&' literal.
                String decoded = DeprecatedUtils.fromHtml("&" + name + ";").toString();
                return decoded.isEmpty() ? null : decoded;
        }
    }
}
