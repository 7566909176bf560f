/*
 * Reads and writes whole byte arrays from files, asset paths and URLs, and converts data to MD5
 * digests and between floats and bytes. Every read goes through readFully, which drains a stream
 * into memory and always closes it. file: URLs are sent to the path reader so that asset paths
 * work for them too. Failures come back as null or false rather than as exceptions; only MD5Digest
 * throws.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DataUtils {

    /**
     * Built from FileManager.bundlePath() plus a slash. The asset name handed to AssetManager is
     * whatever follows it, so "/android_asset/a/b.html" opens "a/b.html".
     */
    private static final String ASSET_PREFIX = FileManager.bundlePath() + "/";

    /**
     * Reads a file: URL (paths under /android_asset/ from the assets) or any URL the platform can
     * open, such as http(s). Null on failure.
     */
    public static byte[] dataWithContentsOfURL(URL url) {
        if (url == null) {
            return null;
        }
        // file: URLs go through the path reader so that paths under the asset prefix are read from
        // the assets.
        if (url.getProtocol().equals("file")) {
            return dataWithContentsOfFile(url.getPath());
        }
        try {
            return readFully(url.openStream());
        } catch (IOException e) {
            PPLog.Log("DataUtils: cannot read %s (%s)", url, e);
            return null;
        }
    }

    /**
     * Null on failure. Paths under /android_asset/ are read from the assets.
     */
    public static byte[] dataWithContentsOfFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            if (path.startsWith(ASSET_PREFIX)) {
                return readFully(Application.context().getAssets().open(path.substring(ASSET_PREFIX.length())));
            }
            return readFully(new FileInputStream(path));
        } catch (IOException e) {
            // Missing files and read errors give null without logging, unlike the URL reader and
            // the writers.
            return null;
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int count;
            // Copies in 16 KB chunks until read returns -1. The whole content is held in memory,
            // so the file size is bounded by the heap.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static boolean writeToFile(byte[] data, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(data);
            } finally {
                // Closing in finally releases the file even when write throws. An existing file is
                // truncated and replaced.
                out.close();
            }
            return true;
        } catch (IOException e) {
            PPLog.Log("DataUtils: cannot write %s (%s)", path, e);
            return false;
        }
    }

    public static boolean writeToURL(byte[] data, URL url) {
        // Only the URL's path is used, so the URL is always treated as a local file, whatever its
        // scheme.
        return writeToFile(data, url.getPath());
    }

    public static byte[] MD5Digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so this is rethrown unchecked instead of being
            // reported to the caller.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The MD5 digest as 32 lower-case hex digits.
     */
    public static String MD5DigestString(byte[] data) {
        StringBuilder hex = new StringBuilder(32);
        for (byte b : MD5Digest(data)) {
            // Masking with 0xff makes the byte unsigned before formatting, so -1 becomes "ff"
            // rather than a sign-extended value. The 16 digest bytes give 32 digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static byte[] dataWithFloat(float value) {
        // Writes four bytes in ByteBuffer's default big-endian order. floatFromData reads the same
        // order, so a value round-trips through the pair.
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    /**
     * 0 for null or short data.
     */
    public static float floatFromData(byte[] data) {
        if (data == null || data.length < 4) {
            return 0;
        }
        // Only the first four bytes are read; longer arrays are accepted.
        return ByteBuffer.wrap(data).getFloat();
    }
}
