package com.altero.pugpig.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Lets URLs with schemes the platform does not know (pugpig:, internal-http:, ...) be parsed.
 * Such URLs name commands or links, so they cannot be opened.
 */
public class PPDummyStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        throw new IOException("No connection for " + url);
    }
}
