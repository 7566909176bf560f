/*
 * Static string helpers: path joining and splitting on '/', escaping for JavaScript and XML,
 * lenient number parsing that returns 0 on bad input, localized string lookup, text measurement
 * with Android layouts, reading a URL as UTF-8 text, and two ways of turning HTML into plain text.
 * htmlToPlainText applies regular expressions to drop non-rendered blocks and tags, then hands the
 * result to stringByStrippingHTML, a single character scan that removes tags, decodes entities and
 * collapses whitespace. Search uses the latter to build result snippets.
 */
package com.altero.pugpig.util;

import android.content.res.Resources;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class StringUtils {

    /**
     * When set, lookups use only this map: a key missing from it gives the caller's default and
     * the app resources are not consulted.
     */
    public static Map<String, String> localizedOverrides = null;

    @SuppressWarnings("unchecked")
    public static String componentsJoinedByString(ArrayList components, String separator) {
        if (components == null) {
            return null;
        }

        // The 64 characters per element is only a starting capacity; the builder grows as needed.
        StringBuilder builder = new StringBuilder(components.size() * 64);
        boolean readyToAppend = false;
        for (String s : (ArrayList<String>)components) {
            if (readyToAppend) {
                builder.append(separator);
            }
            if (s != null) {
                builder.append(s);
            }
            readyToAppend = true;
        }
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    public static ArrayList componentsSeparatedByNewlineCharacters(String string) {
        if (string == null) {
            return null;
        }

        return CharacterSet.newlineCharacterSet.splitStringWithSet(string);
    }

    @SuppressWarnings("unchecked")
    public static ArrayList componentsSeparatedByString(String string, String separator) {
        if (string == null) {
            return null;
        } else if (separator == null) {
            throw new IllegalArgumentException();
        }

        return new ArrayList(Arrays.asList(string.split(separator)));
    }

    public static String getLocalizedString(String key, String def) {
        if (localizedOverrides != null) {
            return localizedOverrides.containsKey(key) ? localizedOverrides.get(key) : def;
        }
        // getIdentifier returns 0 when no string resource has that name, which leads to the
        // default.
        Resources res = Application.context().getResources();
        int id = res.getIdentifier(key, "string", Application.context().getPackageName());
        if (id != 0) {
            return res.getString(id);
        } else {
            return def;
        }
    }

    /**
     * Works in a fixed order: collapse whitespace, delete comments and non-rendered blocks, turn
     * break and block-closing tags into CRLF, strip remaining tags, trim spaces at line edges,
     * then decode entities through stringByStrippingHTML. The s flag lets . cross line ends, so a
     * block spanning several lines is removed whole.
     */
    public static String htmlToPlainText(String html) {
        // Normalise whitespace
        String str = stringWithNormalisedWhitespace(html);

        // Remove things that should not be rendered
        str = str.replaceAll("(?xs)(<!--.*?-->)|(<script.*?</script>)|(<header.*?</header>)|(<footer.*?</footer>)|(<head.*?</head>)|(<figure.*?</figure>)|(<!\\[.*?\\]\\]>)|(<![^\\[].*?>)", "");

        // Line breaks for breaks and block elements
        str = str.replaceAll("(?xs)(<br[^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n");
        // The attribute part of these patterns steps over quoted values, so a '>' inside quotes
        // does not end the tag.
        str = str.replaceAll("(?xs)(</tr[^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n");
        str = str.replaceAll("(?xs)(</table[^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n");
        str = str.replaceAll("(?xs)(</p[^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n\r\n");
        str = str.replaceAll("(?xs)(</h[0-9][^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n\r\n");

        // Strip HTML markup
        str = str.replaceAll("(?xs)(<[^!\\[>][^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "");

        // Strip whitespace from line starts and ends
        str = str.replaceAll("(?m)(^[ ]+)|([ ]+$)", "");

        // Decode HTML entities
        str = StringUtils.stringByStrippingHTML(str);

        return str;
    }

    public static StringBuilder mutableStringWithContentsOfURL(URL url) {
        String s = stringWithContentsOfURL(url);
        if (s == null) {
            return null;
        }
        return new StringBuilder(s);
    }

    /**
     * Returns "" instead of throwing, so the tag-name checks in stringByStrippingHTML just fail
     * when fewer characters remain than the name needs.
     */
    private static String safeSubstring(String string, int start, int end) {
        try {
            return string.substring(start, end);
        }
        catch (IndexOutOfBoundsException e) {
            return "";
        }
    }

    /**
     * Backslashes are doubled first so the backslashes added for quotes and newlines are not
     * doubled again: a"b\c becomes a\"b\\c. Only backslash, double quote and newline are escaped.
     */
    public static String stringAsJavascriptEscapedString(String string) {
        string = string.replaceAll("\\\\", "\\\\\\\\");
        string = string.replace("\"", "\\\"");
        string = string.replace("\n", "\\n");

        return string;
    }

    /**
     * & goes first so the entities made by later replacements are not escaped again: <a & b>
     * becomes &lt;a &amp; b&gt;.
     */
    public static String stringAsXMLEscapedString(String string) {
        string = string.replace("&", "&amp;");
        string = string.replace("<", "&lt;");
        string = string.replace(">", "&gt;");
        string = string.replace("\"", "&quot;");
        string = string.replace("'", "&apos;");

        return string;
    }

    public static String stringByAddingPercentEscapes(String string, String charset) {
        // charset is ignored
        return string;
    }

    /**
     * Joins with exactly one slash when either side carries one or neither does: "a/" + "/b" and
     * "a" + "b" both give "a/b", and "a/" + "b" is joined as is. An empty base gains a leading
     * slash: "" + "b" gives "/b".
     */
    public static String stringByAppendingPathComponent(String string, String component) {
        if (string == null) {
            return null;
        } else if (component == null) {
            return string;
        }

        boolean stringEndsWithSlash = string.endsWith("/");
        boolean componentStartsWithSlash = component.startsWith("/");
        if (stringEndsWithSlash && componentStartsWithSlash) {
            component = component.substring(1);
        } else if (!stringEndsWithSlash && !componentStartsWithSlash) {
            string += "/";
        }
        return string + component;
    }

    /**
     * One trailing slash is removed before the dot: "dir/" with "png" gives "dir.png".
     */
    public static String stringByAppendingPathExtension(String string, String ext) {
        if (string == null) {
            return null;
        } else if (ext == null) {
            throw new IllegalArgumentException();
        }

        if (string.endsWith("/")) {
            string = string.substring(0, string.length() -1);
        }
        return string + "." + ext;

    }

    /**
     * Cuts at the last slash, ignoring one trailing slash: "a/b/c" gives "a/b" and "a/b/" gives
     * "a".
     */
    public static String stringByDeletingLastPathComponent(String string) {
        if (string == null) {
            return null;
        }

        int terminatorIndex = string.length() - 1;
        if (terminatorIndex > 0 && string.endsWith("/")) {
            terminatorIndex--;
        }
        terminatorIndex = string.lastIndexOf('/', terminatorIndex);

        // A slash at index 0 is kept, so "/a" and "/" give "/"; no slash at all gives lastIndexOf
        // -1 and so "", as does "".
        return string.substring(0, terminatorIndex <= 0 ? terminatorIndex+1 : terminatorIndex);
    }

    /**
     * Single pass with three cases: tags are dropped, entities are decoded, and whitespace runs
     * become one space; the result is trimmed. Decoded characters go straight into the output and
     * are not scanned again, so "&lt;b&gt;" yields the text "<b>" rather than being removed as a
     * tag.
     */
    public static String stringByStrippingHTML(String str) {
        StringBuilder builder = new StringBuilder(str.length());
        int i = 0;
        while (i < str.length()) {
            final char c = str.charAt(i++);
            switch (c) {

            // Strip HTML markup
            case '<': {
                // The tag name must follow '<' directly; a closing tag such as "</script>" does
                // not match here and is dropped as ordinary markup.
                boolean scriptMarkup = safeSubstring(str, i, i+6).equalsIgnoreCase("script");
                boolean styleMarkup = !scriptMarkup && safeSubstring(str, i, i+5).equalsIgnoreCase("style");

                // Skip script or style content
                if (scriptMarkup || styleMarkup) {
                    boolean closed = false;
                    // Moves five characters into the tag before scanning for "/>" or ">".
                    i += 5;
                    while (!closed && i < str.length()) {
                        char next = str.charAt(i++);
                        // A self-closing "/>" has no body; its '>' is left for the skip loop
                        // below.
                        if (next == '/' && i < str.length() && str.charAt(i) == '>') {
                            closed = true;
                        } else if (next == '>') {
                            // Scans the body for "</" followed by the same tag name; any other
                            // "</" inside the body is passed over.
                            while (!closed && i + 1 < str.length()) {
                                if (str.charAt(i) == '<' && str.charAt(i + 1) == '/') {
                                    i += 2;
                                    closed =
                                        (scriptMarkup && safeSubstring(str, i, i+6).equalsIgnoreCase("script")) |
                                        (styleMarkup && safeSubstring(str, i, i+5).equalsIgnoreCase("style"));
                                } else {
                                    i++;
                                }
                            }
                        }
                    }
                }

                // Skip markup
                while (i < str.length() && str.charAt(i++) != '>');

                // Tags leave no space behind: "a<b>c" gives "ac".
                break;
            }

            // Resolve HTML entities
            case '&': {
                // Everything up to the next ';', or to the end of the string when none follows, is
                // taken as the entity name, without the ';'.
                boolean finished = false;
                StringBuilder token = new StringBuilder(10);
                while (!finished && i < str.length()) {
                    char next = str.charAt(i++);
                    finished = next == ';';
                    if (!finished) {
                        token.append(next);
                    }
                }
                if (token.length() > 0) {
                    final char first = token.charAt(0);
                    if (first == '#') {
                        // Numeric forms: "&#65;" and "&#x41;" both give 'A'. A value of 0, which
                        // is also what a parse failure returns, appends nothing.
                        boolean hex = token.length() > 1 && (token.charAt(1) == 'x' || token.charAt(1) == 'X');
                        int value = hex ? StringUtils.stringIntegerValue(token.substring(2), 16) : StringUtils.stringIntegerValue(token.substring(1));
                        if (value != 0) {
                            builder.appendCodePoint(value);
                        }
                    } else if (first == 'x') {
                        int value = StringUtils.stringIntegerValue(token.substring(1), 16);
                        if (value != 0) {
                            builder.appendCodePoint(value);
                        }
                    } else {
                        String content = token.toString();
                        // Resolve the most common HTML entities directly
                        if (content.equals("amp")) {
                            builder.append("&");
                        } else if (content.equals("nbsp")) {
                            // The space from nbsp is appended here, outside the whitespace branch,
                            // so it is not merged with neighbouring whitespace.
                            builder.append(" ");
                        } else if (content.equals("lt")) {
                            builder.append("<");
                        } else if (content.equals("gt")) {
                            builder.append(">");
                        } else if (content.equals("quot")) {
                            builder.append("\"");
                        // For anything else, call through to DeprecatedUtils.fromHtml
                        } else {
                            builder.append(DeprecatedUtils.fromHtml("&" + content + ";").toString());
                        }
                    }
                }
                break;
            }

            // Whitespace is reduced to a single space
            default:
                // isSpaceChar also covers Unicode spaces such as the no-break character U+00A0, so
                // a space, a tab and a no-break space in a row become one space.
                if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                    builder.append(' ');
                    while (i < str.length()) {
                        final char peek = str.charAt(i);
                        if (Character.isWhitespace(peek) || Character.isSpaceChar(peek)) {
                            i++;
                        } else {
                            break;
                        }
                    }
                } else {
                    builder.append(c);
                }
                break;
            }
        }

        return builder.toString().trim();
    }

    /**
     * Returns null or "" unchanged. The end scan stops at start, so a string made only of set
     * members gives "" instead of an inverted range.
     */
    private static String stringByTrimmingCharactersInSet(String string, CharacterSet charset) {
        if (string != null && string.length() != 0) {
            int start = 0;
            while (start < string.length() && charset.characterIsMember(string.charAt(start))) {
                start++;
            }

            int end = string.length() - 1;
            while (end >= start && charset.characterIsMember(string.charAt(end))) {
                end--;
            }
            ++end;

            return string.substring(start, end);
        }

        return string;
    }


    public static String stringByTrimmingWhitespaceCharacters(String string) {
        if (string == null) {
            return null;
        }

        return stringByTrimmingCharactersInSet(string, CharacterSet.whitespaceCharacterSet);
    }

    /**
     * Returns null for an unknown encoding name as well as for null input.
     */
    public static byte[] stringDataUsingEncoding(String string, String encoding) {
        if (string == null) {
            return null;
        }

        try {
            return string.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Returns 0 for unparseable text, so a real 0 cannot be told apart from a failure.
     */
    public static float stringFloatValue(String string) {
        try {
            return Float.valueOf(string);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * No trimming is done: " 5" gives 0 like any other unparseable text.
     */
    public static int stringIntegerValue(String string) {
        try {
            return Integer.valueOf(string);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Values must fit in a signed int: "ff" gives 255, but "FFFFFFFF" overflows and gives 0.
     */
    public static int stringIntegerValue(String string, int radix) {
        try {
            return Integer.valueOf(string, radix);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A trailing slash gives an empty component: "a/b/" yields "".
     */
    public static String stringLastPathComponent(String path) {
        if (path == null) {
            return null;
        }

        int index = path.lastIndexOf('/');
        // A path with no slash gives the whole path.
        if (index < 0) {
            return path;
        } else {
            return path.substring(index+1);
        }
    }

    /**
     * Returns "" when there is no extension: "file.tar.gz" gives "gz", while ".profile", "a/.x"
     * and "a.b/c" give "" because the dot comes first, follows a slash, or belongs to a directory
     * name.
     */
    public static String stringPathExtension(String path) {
        if (path == null) {
            return null;
        }

        int index = path.lastIndexOf('.');
        if (index > 0 && path.charAt(index-1) != '/') {
            String ext = path.substring(index+1);
            return ext.contains("/") ? "" : ext;
        } else {
            return "";
        }
    }

    /**
     * Builds a new anti-aliased paint from the font's typeface and size on every call.
     */
    public static Size stringSizeWithFont(String string, Font font, Size size) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font.typeface);
        paint.setTextSize(font.size);
        return stringSizeWithPaint(string, paint, size);
    }

    public static Size stringSizeWithLabel(String string, Label label, Size size) {
        return stringSizeWithPaint(string, label.getPaint(), size);
    }

    public static Size stringSizeWithPaint(CharSequence string, TextPaint paint, Size size) {
        if (size.width < 0) {
            return new Size(0, 0);
        }

        StaticLayout layout = new StaticLayout(string, paint, (int)size.width, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        float width = 0f;
        for (int i=0; i<layout.getLineCount(); i++) {
            width = Math.max(layout.getLineWidth(i), width);
        }

        float height = Math.min(layout.getHeight(), size.height);

        return new Size((float)Math.ceil(width), (float)Math.ceil(height));
    }

    /**
     * Always decodes as UTF-8; null when url is null or the read returns no data.
     */
    public static String stringWithContentsOfURL(URL url) {
        if (url == null) {
            return null;
        }

        byte[] data = DataUtils.dataWithContentsOfURL(url);
        if (data == null) {
            return null;
        }

        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Null data gives "" but an unknown charset gives null, so callers must handle both.
     */
    public static String stringWithData(byte[] data, int offset, int length, String charset) {
        if (data == null) {
            return "";
        }
        try {
            return new String(data, offset, length, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String stringWithData(byte[] data, String charset) {
        if (data == null) {
            return "";
        }
        try {
            return new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Turns the sequences \n, \r, \t, \" and \\ back into the characters they stand for; other
     * backslash sequences are left as they are.
     */
    public static String stringWithNativeUnescapedString(String string) {
        if (string == null) {
            return null;
        }

        string = string.replace("\\n", "\n");
        string = string.replace("\\r", "\r");
        string = string.replace("\\t", "\t");
        string = string.replace("\\\"", "\"");
        string = string.replace("\\\\", "\\");

        return string;
    }

    /**
     * \s matches only ASCII whitespace here, so no-break spaces survive: "  a\n\tb " gives "a b".
     */
    public static String stringWithNormalisedWhitespace(String string) {
        // All runs of whitespace characters (space, newlines, tabs, etc.)
        // are replaced with a single space
        return string.replaceAll("\\s+", " ").trim();
    }

}
