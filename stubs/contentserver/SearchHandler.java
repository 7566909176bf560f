/*
 * Stand-in for the content server's search endpoint, for this build: answers GET /search?q=<term> by searching the
 * text of every HTML page under the served folder (tags, comments, head, script and style left out, letter case
 * ignored) and returning an Atom feed with one entry per page that holds the term, in file order: the page's <title>,
 * a link to the page relative to the endpoint, and a summary snippet round the first match with each match in the
 * snippet marked *!*like this*!*. ContentServer.start hooks it in.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs one search per request, with no state beyond the served root. handle reads and decodes the
 * q parameter, then feed walks the whole tree afresh on every call. For each HTML page, text
 * strips markup and decodes entities, a case-insensitive indexOf finds the first match, and
 * snippet marks the matches around it. escape guards every value written into the XML.
 */
public class SearchHandler implements HttpHandler {
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The backreference makes a head, script or style block end only at a closing tag of the same
     * name. Being non-greedy, it ends at the first such tag.
     */
    private static final Pattern HIDDEN = Pattern.compile(
        "<!--.*?-->|<(head|script|style)\\b.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    /**
     * Only these entities are decoded. Any other, such as &eacute;, stays as written in the text.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);");
    /**
     * These are counts of characters kept before the first match and after the end of the match.
     */
    private static final int BEFORE = 40;
    private static final int AFTER = 80;

    private final File root;

    public SearchHandler(File root) {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("GET")) {
                exchange.getResponseHeaders().set("Allow", "GET");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // The raw query keeps percent escapes, so an encoded & or = inside the term cannot
            // split the pair. queryParameter decodes each part after splitting.
            String term = queryParameter(exchange.getRequestURI().getRawQuery(), "q");
            // Rejecting blank terms here keeps the needle non-empty in snippet, so its loop always
            // advances. A bare q with no = also lands here.
            if (term == null || term.trim().isEmpty()) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            // The body is encoded before the headers are sent, because its byte length is needed
            // for Content-Length.
            byte[] body = feed(term.trim()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private String feed(String term) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<id>search:" + escape(term) + "</id>\n<title>Search: "
            + escape(term) + "</title>\n");
        List<Path> pages;
        // Files.walk holds directories open until its stream is closed. Sorting gives the stable
        // path order that the entries follow.
        try (Stream<Path> files = Files.walk(root.toPath())) {
            pages = files.filter(p -> p.toString().toLowerCase(Locale.US).endsWith(".html")).sorted()
                .collect(Collectors.toList());
        }
        for (Path page : pages) {
            String html = Files.readString(page);
            String text = text(html);
            // The index found in the lower-cased copy is used as a position in text.
            int first = text.toLowerCase(Locale.ROOT).indexOf(term.toLowerCase(Locale.ROOT));
            if (first < 0) {
                continue;
            }
            // The title comes from the raw html, because text() drops the head. Without a title,
            // the entry uses href.
            Matcher title = TITLE.matcher(html);
            // For example, <root>/editions/a/p.html gives editions/a/p.html, with forward slashes
            // on any platform.
            String href = root.toPath().relativize(page).toString().replace(File.separatorChar, '/');
            xml.append("<entry>\n<id>").append(escape(href)).append("</id>\n<title>")
                .append(escape(title.find() ? decode(title.group(1)).trim() : href)).append("</title>\n")
                .append("<link rel=\"alternate\" type=\"text/html\" href=\"").append(escape(href)).append("\"/>\n")
                .append("<summary>").append(escape(snippet(text, term, first))).append("</summary>\n</entry>\n");
        }
        return xml.append("</feed>\n").toString();
    }

    /** The text round the first match, every match in it between *!* markers. */
    private static String snippet(String text, String term, int first) {
        // With first=100 and a 5-letter term, the window is text[60,185). With first=10, start
        // clamps to 0.
        int start = Math.max(0, first - BEFORE);
        int end = Math.min(text.length(), first + term.length() + AFTER);
        // Matches are found again inside the trimmed window, so positions from the caller are not
        // reused.
        String window = text.substring(start, end).trim();
        String lower = window.toLowerCase(Locale.ROOT);
        String needle = term.toLowerCase(Locale.ROOT);
        StringBuilder snippet = new StringBuilder();
        int position = 0;
        int match;
        // Matches are non-overlapping and found left to right. For example, "aa" in "aaa" marks
        // only the first two letters. A match cut off by the window edge is not marked.
        while ((match = lower.indexOf(needle, position)) >= 0) {
            snippet.append(window, position, match).append("*!*")
                .append(window, match, match + needle.length()).append("*!*");
            position = match + needle.length();
        }
        return snippet.append(window.substring(position)).toString();
    }

    /** The page's readable text, whitespace runs made one space. */
    private static String text(String html) {
        // Both removals replace with a space, so "a<br>b" gives "a b" rather than "ab".
        String visible = TAG.matcher(HIDDEN.matcher(html).replaceAll(" ")).replaceAll(" ");
        // Decoding runs after tags are removed, so the text &lt;b&gt; survives as a literal "<b>".
        return decode(visible).replaceAll("\\s+", " ").trim();
    }

    private static String decode(String text) {
        Matcher entity = ENTITY.matcher(text);
        StringBuilder out = new StringBuilder();
        while (entity.find()) {
            String name = entity.group(1);
            String decoded;
            if (name.startsWith("#x")) {
                // For example, &#x41; gives "A". toChars yields a surrogate pair for code points
                // above U+FFFF.
                decoded = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                decoded = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            } else {
                decoded = switch (name) {
                    case "amp" -> "&";
                    case "lt" -> "<";
                    case "gt" -> ">";
                    case "quot" -> "\"";
                    case "apos" -> "'";
                    // Only nbsp reaches this branch, and it becomes a plain space.
                    default -> " ";
                };
            }
            // Quoting stops a decoded $ or \ from being read as a group reference.
            entity.appendReplacement(out, Matcher.quoteReplacement(decoded));
        }
        entity.appendTail(out);
        return out.toString();
    }

    private static String escape(String text) {
        // & is replaced first, so the & in each &lt; produced later is not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String queryParameter(String query, String name) {
        if (query == null) {
            return null;
        }
        // The first pair whose decoded key matches wins, and later duplicates are ignored.
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
