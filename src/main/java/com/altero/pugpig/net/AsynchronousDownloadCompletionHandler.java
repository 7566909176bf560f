/*
 * AsynchronousDownloader calls this once per request on the main queue.
 */
package com.altero.pugpig.net;

public interface AsynchronousDownloadCompletionHandler {
    void run(URLResponse response, byte[] data, Exception e);
}
