/*
 * Runs one URL request per instance: initWithRequest stores the request and handler and hands
 * download() to a shared thread pool. download() opens the connection and applies the TLS
 * manager's socket factory and hostname verifier when it has them. It then sends the headers and
 * any body, reads the whole response into memory and posts the outcome to the main queue. The
 * response, body and exception given to the handler can each be null, depending on where the
 * request stopped.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Fetches a request on a background thread and hands the response and body to the completion
 * handler on the main thread. An HTTP status of 400 or above is reported as an exception.
 */
public class AsynchronousDownloader {
    /**
     * The cached pool makes a thread for each waiting request when none is idle, so many downloads
     * can run at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    protected URLRequest request;
    protected AsynchronousDownloadCompletionHandler completionHandler;

    public Object initWithRequest(URLRequest request, AsynchronousDownloadCompletionHandler handler) {
        this.request = request;
        this.completionHandler = handler;

        // The fields are set before the task is submitted, so the pool thread sees them.
        executor.execute(new Runnable() {
            public void run() {
                download();
            }
        });
        return this;
    }

    private void download() {
        URLResponse response = null;
        byte[] data = null;
        Exception error = null;

        try {
            URLConnection connection = request.URL().openConnection();
            if (connection instanceof HttpsURLConnection) {
                SSLSocketFactory factory = TLSSecurity.sharedManager().getSSLSocketFactory();
                if (factory != null)
                    ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
                HostnameVerifier verifier = TLSSecurity.sharedManager().getHostnameVerifier();
                if (verifier != null)
                    ((HttpsURLConnection) connection).setHostnameVerifier(verifier);
            }
            Dictionary fields = request.allHTTPHeaderFields();
            for (String field : fields.allKeys())
                connection.setRequestProperty(field, (String) fields.objectForKey(field));
            // The request method is set only when there is a body; without one, HttpURLConnection
            // sends its default GET.
            if (request.HTTPBody() != null && connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setRequestMethod(request.HTTPMethod());
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.HTTPBody());
                }
            }

            // A non-HTTP connection has no status code, so it is treated as 200.
            int statusCode = 200;
            InputStream stream;
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                statusCode = http.getResponseCode();
                // For 400 and above the error body is read instead, though it is discarded below;
                // getErrorStream can return null.
                stream = statusCode >= 400 ? http.getErrorStream() : http.getInputStream();
            } else {
                stream = connection.getInputStream();
            }

            Dictionary headers = new Dictionary();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, which is skipped.
                if (header.getKey() != null)
                    headers.setObject(joined(header.getValue()), header.getKey());
            }

            response = new URLResponse(connection.getURL(), statusCode, headers);
            data = stream != null ? readAll(stream) : null;

            if (statusCode >= 400) {
                error = new IOException(String.format("HTTP %d for %s", statusCode, request.URL()));
                data = null;
            }
        } catch (Exception e) {
            error = e;
        }

        final URLResponse finalResponse = response;
        final byte[] finalData = data;
        final Exception finalError = error;
        // Posted whether or not the request failed, so the handler runs once per download.
        Dispatch.mainQueue().post(new Runnable() {
            public void run() {
                completionHandler.run(finalResponse, finalData, finalError);
            }
        });
    }

    /**
     * Example: values a and b give "a, b", and a single value is returned unchanged.
     */
    private static String joined(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0)
                builder.append(", ");
            builder.append(value);
        }
        return builder.toString();
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 16 KB chunks until the end of the stream, and closes the stream even when a
            // read fails.
            byte[] buffer = new byte[16384];
            int count;
            while ((count = stream.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toByteArray();
        } finally {
            stream.close();
        }
    }
}
