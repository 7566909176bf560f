package com.altero.pugpig.util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class PPNetworkUtils {

    /**
     * Checks on a background thread that the URL can be reached (a file: URL, that the file
     * exists; otherwise that a HEAD request answers 2xx or 3xx), then passes the result to the
     * callback on the main thread.
     */
    public static void asyncCheckURL(final URL url, final RunnableWith<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean reachable = checkURL(url);
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run(reachable);
                    }
                });
            }
        }, "PPNetworkUtils.asyncCheckURL").start();
    }

    private static boolean checkURL(URL url) {
        if (url == null) {
            return false;
        }
        if (url.getProtocol().equals("file")) {
            return new File(url.getPath()).exists();
        }
        try {
            URLConnection connection = url.openConnection();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestMethod("HEAD");
                int status = http.getResponseCode();
                http.disconnect();
                return status >= 200 && status < 400;
            }
            connection.getInputStream().close();
            return true;
        } catch (Exception e) {
            PPLog.Log("PPNetworkUtils: %s cannot be reached (%s)", url, e);
            return false;
        }
    }
}
