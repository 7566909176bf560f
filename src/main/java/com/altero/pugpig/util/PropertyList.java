/*
 * Parses XML property list data from a URL into Java objects. dict becomes Dictionary, array
 * becomes ArrayList, true and false become Boolean, string and date become String, data becomes
 * Base64-decoded bytes, integer becomes Integer and real becomes Float. withContentsOfURL reads
 * the bytes and hands them to a new private instance. parse finds the plist root, and plistObject
 * walks the tree, with plistDict and plistArray calling back into it for nested values. The
 * instance's keys stack holds the dictionary keys on the path being parsed, so reportParsingError
 * can show where a failure happened.
 */
package com.altero.pugpig.util;

import android.util.Base64;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import org.w3c.dom.Node;

public final class PropertyList {

    /**
     * Keys are pushed when a key element is read and popped once its value is stored. After a
     * failure deep in the tree the stack holds the path, for example [settings, timeout].
     */
    private Stack<String> keys = new Stack<>();

    /**
     * Only withContentsOfURL creates instances, and it uses a fresh one for each parse, so the
     * keys stack starts empty.
     */
    private PropertyList() {
    }

    private Object parse(byte[] data) {
        XMLDOMParser parser = (XMLDOMParser) (new XMLDOMParser()).initWithData(data);
        // A null parser gives a null root, and plistRoot then returns null, which is reported
        // below.
        Node root = parser != null ? parser.nodeFromQuery("/plist") : null;
        Object output = plistRoot(root);
        if (output == null) {
            reportParsingError(new RuntimeException("The property file could not be parsed."));
        }
        return output;
    }

    /**
     * Elements become items in document order; text and comment nodes between them give null and
     * are skipped.
     */
    private ArrayList plistArray(Node element) {
        ArrayList output = new ArrayList();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            Object obj = plistObject(child);
            if (obj != null) {
                output.add(obj);
            }
        }

        return output;
    }

    /**
     * A key element followed by a value element forms one entry. The list holds each value before
     * its key, the order that withObjectsAndKeys expects.
     */
    private Dictionary plistDict(Node element) {

        ArrayList objectsAndKeys = new ArrayList();

        String key = null;
        Object obj = null;
        int type = 0;

        Node child = (element == null) ? null : element.getFirstChild();

        while (child != null) {

            type = child.getNodeType();

            if (type == Node.ELEMENT_NODE) {
                obj = null;

                // A key is taken only when no key is waiting. A second key element in a row goes
                // to plistObject and becomes the value of the first key.
                if (key == null && child.getNodeName().equals("key")) {
                    key = child.getTextContent();
                    keys.push(key);
                } else {
                    obj = plistObject(child);
                }

                // An element that is not a key gives a non-null object, so once a key is waiting
                // the next element completes the pair.
                if (key != null && obj != null) {
                    objectsAndKeys.add(obj);
                    objectsAndKeys.add(key);
                    keys.pop();
                    key = null;
                }
            }
            child = child.getNextSibling();
        }

        return Dictionary.withObjectsAndKeys(objectsAndKeys.toArray());
    }

    /**
     * Returns null for anything that is not an element; every element returns an object, with
     * unknown types kept as their text.
     */
    private Object plistObject(Node node) {
        Object result = null;

        if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            String nodeName = node.getNodeName();
            String nodeValue = node.getTextContent();

            switch (nodeName) {
                case "dict":
                    result = plistDict(node);
                    break;
                case "array":
                    result = plistArray(node);
                    break;
                case "true":
                    result = Boolean.valueOf(true);
                    break;
                case "false":
                    result = Boolean.valueOf(false);
                    break;
                case "string":
                case "date":
                    result = nodeValue;
                    break;
                case "data":
                    // Whitespace is removed before decoding, so Base64 broken across lines or
                    // indented still decodes.
                    result = Base64.decode(nodeValue.replaceAll("\\s+", ""), Base64.DEFAULT);
                    break;
                case "integer":
                    try {
                        // A value outside the int range, such as 3000000000, fails here and is
                        // stored as 0 after the error is reported.
                        result = Integer.parseInt(nodeValue);
                    } catch (Exception e) {
                        reportParsingError(e);
                        result = Integer.valueOf(0);
                    }
                    break;
                case "real":
                    try {
                        result = Float.parseFloat(nodeValue);
                    } catch (Exception e) {
                        reportParsingError(e);
                        result = Float.valueOf(0);
                    }
                    break;
                default:
                    // Unknown element names are logged and their text is kept as a String, not
                    // dropped.
                    PPLog.Log("plistObject type '%s' was not recognised! Returning the text as is: %s", nodeName, nodeValue);
                    result = nodeValue;
                    break;
            }
        }

        return result;
    }

    /**
     * The result is the first element child of the plist element, and later siblings are ignored.
     * It is null unless the given node is an element named plist.
     */
    private Object plistRoot(Node element) {
        Object output = null;

        if (element != null && element.getNodeType() == Node.ELEMENT_NODE && element.getNodeName().equals("plist")) {
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                Object obj = plistObject(child);
                if (obj != null) {
                    output = obj;
                    break;
                }
            }
        }

        return output;
    }

    private void reportParsingError(Exception e) {
        String errorTrace = (e != null) ? e.toString() : "";
        // The key stack is appended as text, such as "java.lang.NumberFormatException: ... [a,
        // b]", so the event shows where the error occurred.
        errorTrace += " " + keys.toString();
        KGAnalyticsManager.sharedInstance().trackDeveloperEvent(errorTrace);
    }

    /**
     * Returns the parsed root object, or null when no data could be read or the data has no usable
     * plist root.
     */
    public static Object withContentsOfURL(URL url) {

        byte[] data = DataUtils.dataWithContentsOfURL(url);

        if (data == null) {
            PPLog.Log("The property file %s is empty? Please check that your file is a valid plist.", url.getPath());
            return null;
        }

        PropertyList pListParser = new PropertyList();
        return pListParser.parse(data);

    }
}
