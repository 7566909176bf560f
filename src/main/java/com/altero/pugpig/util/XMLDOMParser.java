/*
 * Parses XML bytes once in initWithData into a DOM and an XPath evaluator whose namespace context
 * reads the shared prefix map at each evaluation, so prefixes registered later apply to later
 * queries. Every typed getter goes through nodesFromQuery: stringFromQuery takes the first node's
 * trimmed text, and urlFromQuery, dateFromQuery and dictionaryFromQuery build on that. Until
 * initWithData succeeds the document is null and every query gives null. Parse and query failures
 * are logged and surface as null or empty results rather than exceptions.
 */
package com.altero.pugpig.util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * A namespace-aware DOM of one XML document, queried with XPath. Prefixes used in queries are
 * those given to registerNamespacePrefix. Queries without a context node start at the document.
 * External DTDs are not fetched.
 */
public class XMLDOMParser {

    /**
     * Groups 1-3 are the date, 4-5 hour and minute, 6 seconds, 7 the fraction, 8 a Z, 9-11 the
     * offset sign, hours and minutes; time and offset are optional and the offset colon may be
     * left out, so "+0100" is read too.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?)?\\s*(?:([Zz])|([+-])(\\d{2}):?(\\d{2}))?");

    private Document document;
    private URL baseURL;
    /**
     * Prefix to namespace URI, locked on itself because the XPath context reads it during
     * evaluation while registerNamespacePrefix may write.
     */
    private final HashMap<String, String> namespaces = new HashMap<>();
    /**
     * Set only after a successful parse; javax.xml XPath objects are not thread-safe, so
     * evaluation stays inside the synchronized nodesFromQuery.
     */
    private XPath xpath;

    /**
     * A null return here makes initWithData fail.
     */
    protected Object init() {
        return this;
    }

    /**
     * Returns this, or null when the data is null or is not well-formed XML.
     */
    public Object initWithData(byte[] data) {
        // Null data fails before any parser is built.
        if (init() == null || data == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed for prefixed XPath names to match elements in a namespace.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // Warnings and recoverable errors are ignored; only a fatal error is rethrown, ending
            // in the catch below and a null result.
            builder.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException e) {
                }

                @Override
                public void error(SAXParseException e) {
                }

                @Override
                public void fatalError(SAXParseException e) throws SAXParseException {
                    throw e;
                }
            });
            document = builder.parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            PPLog.Log("XMLDOMParser: cannot parse (%s)", e);
            return null;
        }
        xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                synchronized (namespaces) {
                    String uri = namespaces.get(prefix);
                    // An unregistered prefix resolves to no namespace instead of raising an error.
                    return uri != null ? uri : XMLConstants.NULL_NS_URI;
                }
            }

            @Override
            public String getPrefix(String namespaceURI) {
                return null;
            }

            @Override
            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }
        });
        return this;
    }

    public URL baseURL() {
        return baseURL;
    }

    /**
     * Without a base, urlFromQuery only turns absolute strings into URLs; relative ones give null.
     */
    public void setBaseURL(URL baseURL) {
        this.baseURL = baseURL;
    }

    public void registerNamespacePrefix(String prefix, String uri) {
        synchronized (namespaces) {
            namespaces.put(prefix, uri);
        }
    }

    /**
     * With the document as context, relative and absolute paths both start at the root.
     */
    public Node[] nodesFromQuery(String query) {
        return nodesFromQuery(query, document);
    }

    /**
     * The matching nodes in document order, or null when none match.
     */
    public synchronized Node[] nodesFromQuery(String query, Node context) {
        if (document == null) {
            return null;
        }
        try {
            NodeList list = (NodeList) xpath.evaluate(query, context, XPathConstants.NODESET);
            // No match gives null, not an empty array, so callers test for null.
            if (list.getLength() == 0) {
                return null;
            }
            Node[] nodes = new Node[list.getLength()];
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = list.item(i);
            }
            return nodes;
        } catch (Exception e) {
            PPLog.Log("XMLDOMParser: query %s failed (%s)", query, e);
            return null;
        }
    }

    /**
     * The first matching node, or null.
     */
    public Node nodeFromQuery(String query) {
        Node[] nodes = nodesFromQuery(query);
        return nodes == null ? null : nodes[0];
    }

    public String stringFromQuery(String query) {
        return stringFromQuery(query, document);
    }

    /**
     * The trimmed text of the first matching node (an attribute's value, an element's text), or
     * null when none matches.
     */
    public synchronized String stringFromQuery(String query, Node context) {
        Node[] nodes = nodesFromQuery(query, context);
        // For an element this is the text of all its descendants joined.
        return nodes == null ? null : nodes[0].getTextContent().trim();
    }

    public URL urlFromQuery(String query) {
        return urlFromQuery(query, document);
    }

    /**
     * The first match resolved against baseURL(), or null.
     */
    public URL urlFromQuery(String query, Node context) {
        String string = stringFromQuery(query, context);
        return string == null ? null : URLUtils.URLWithString(string, baseURL);
    }

    /**
     * Reads an RFC 3339 date ("2024-01-15T10:00:00Z", "2024-01-15T11:00:00.5+01:00") or a plain
     * date ("2024-01-15", taken as UTC midnight). Null when nothing matches or the text is not a
     * date.
     */
    public Date dateFromQuery(String query, Node context) {
        String string = stringFromQuery(query, context);
        if (string == null) {
            return null;
        }
        Matcher m = DATE_PATTERN.matcher(string);
        // Only the start must match, so text after the date is ignored.
        if (!m.lookingAt()) {
            return null;
        }
        // Cleared UTC calendar: fields not set stay zero, so "2024-01-15" is midnight UTC.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        // Calendar months count from 0, so "01" becomes 0.
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
        if (m.group(4) != null) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
        }
        if (m.group(6) != null) {
            calendar.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
        }
        if (m.group(7) != null) {
            // Padded then cut to milliseconds: "5" gives 500, "123456" gives 123.
            String fraction = (m.group(7) + "00").substring(0, 3);
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
        }
        long time = calendar.getTimeInMillis();
        if (m.group(9) != null) {
            // "+01:00" gives 3600000 ms, taken off the local time: 11:00 becomes 10:00 UTC; a "-"
            // offset is added instead.
            long offset = (Integer.parseInt(m.group(10)) * 60L + Integer.parseInt(m.group(11))) * 60000L;
            time -= m.group(9).equals("+") ? offset : -offset;
        }
        return new Date(time);
    }

    /**
     * For each node matching nodesQuery: key = keyQuery against that node, value = the node's
     * trimmed text. Nodes without a key are left out.
     */
    public Dictionary dictionaryFromQuery(String nodesQuery, String keyQuery) {
        Dictionary dictionary = new Dictionary();
        Node[] nodes = nodesFromQuery(nodesQuery);
        if (nodes != null) {
            for (Node node : nodes) {
                // The key query runs relative to each node, e.g. "@name" reads that node's
                // attribute.
                String key = stringFromQuery(keyQuery, node);
                if (key != null) {
                    dictionary.setObject(node.getTextContent().trim(), key);
                }
            }
        }
        return dictionary;
    }
}
