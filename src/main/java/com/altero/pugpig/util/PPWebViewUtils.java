/*
 * Builds and edits HTML and JavaScript for web pages shown in the app. Two methods modify an HTML
 * StringBuilder in place: one inserts a script right after the opening body tag, and one renames
 * the viewport meta tag. scriptWithDataDictionary builds the JavaScript that such a script would
 * carry: it adds and removes body CSS classes, sets a top margin for the toolbar when the config
 * asks for one, and defines ppCustomData() returning the merged data as JSON.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPWebViewUtils {

    /**
     * Matches the first opening body tag with any attributes, case-insensitively.
     */
    private static final Pattern bodyInsertPattern = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * The match ends on the closing quote of the name attribute's value, which supportZoomable
     * relies on.
     */
    private static final Pattern viewportPattern = Pattern.compile("<meta[^>]*name=[\"']viewport[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * Turns a set into quoted, comma-separated JavaScript arguments; {a, b} gives 'a', 'b' in the
     * set's iteration order. Class names are inserted unescaped.
     */
    private static String CSSClassStringFromSet(Set<String> classNames) {
        String result = "";

        StringBuilder sb = new StringBuilder();

        for (String className : classNames) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("'");
            sb.append(className);
            sb.append("'");
        }
        result = sb.toString();

        return result;
    }

    /**
     * The script goes directly after the first body tag. Nothing happens if the script is empty or
     * no body tag is found.
     */
    public static void insertOnLoadScriptIntoHTML(StringBuilder html, String script) {
        if (script != null && script.length() > 0) {
            Matcher matcher = bodyInsertPattern.matcher(html);
            if (matcher.find()) {
                html.insert(matcher.end(), PPStringUtils.machineFormat("<script>%s</script>", script));
            }
        }
    }

    /**
     * Inserts "-DISABLED" just before the closing quote, so name="viewport" becomes
     * name="viewport-DISABLED" and the tag no longer names the viewport. Only the first match is
     * changed.
     */
    public static void supportZoomable(StringBuilder html) {
        Matcher matcher = viewportPattern.matcher(html);
        if (matcher.find()) {
            html.insert(matcher.end() - 1, "-DISABLED");
        }
    }

    /**
     * Both sets must be non-null. The parts are added in a fixed order: class additions, class
     * removals, the toolbar margin, then ppCustomData.
     */
    public static String scriptWithDataDictionary(Dictionary dictionary, HashSet<String> classesToAdd, HashSet<String> classesToRemove, Dictionary dictionaryByValue) {
        PPConfig ppc = PPConfig.sharedConfig();

        StringBuilder classListScript = new StringBuilder();
        if (classesToAdd.size() > 0) {
            classListScript.append(PPStringUtils.machineFormat("document.body.classList.add(%s);", CSSClassStringFromSet(classesToAdd)));
        }

        if (classesToRemove.size() > 0) {
            classListScript.append(PPStringUtils.machineFormat("document.body.classList.remove(%s);", CSSClassStringFromSet(classesToRemove)));
        }

        // Leave room at the top of the page for a visible toolbar
        if (ppc.enableToolbarMargin() && (ppc.toolbarVisibility() == PPToolbarVisibility.Always || ppc.toolbarVisibility() == PPToolbarVisibility.AutoTop)) {
            // The margin is the toolbar_height dimension in pixels, for example
            // document.body.style.marginTop = '56px';.
            classListScript.append(PPStringUtils.machineFormat("document.body.style.marginTop = '%dpx';", PPTheme.dimenResourceValueInPixels(R.dimen.toolbar_height)));
        }

        // The entries from dictionaryByValue are merged into the caller's dictionary, which
        // changes it.
        dictionary.addEntriesFromDictionary(dictionaryByValue);
        // ppCustomData is defined only when at least one entry remains after the merge.
        if (dictionary.count() > 0) {
            classListScript.append("function ppCustomData() { ")
                    .append("return ")
                    .append(PPStringUtils.JSONStringFromDictionary(dictionary))
                    .append("; }");
        }

        return classListScript.toString();
    }
}
