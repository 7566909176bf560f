/*
 * Wraps java.io.File in path-based and URL-based calls for listing, copying, moving, removing and
 * inspecting files. When listing, paths under the asset prefix are read as the app's assets. The
 * URL variants use only the URL's path and delegate to the path methods. Copying and removal walk
 * folders recursively, and moveItemAtPath falls back on both when a rename fails. Most calls
 * report failure as false, null or an empty list rather than throwing.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * File-system helpers over String paths. Paths under bundlePath() ("/android_asset") name the
 * application's assets; those can be listed here and read through DataUtils.
 */
public class FileManager {

    /**
     * Has no trailing slash, so both "/android_asset" itself and anything under "/android_asset/"
     * count as asset paths.
     */
    private static final String ASSET_PREFIX = "/android_asset";

    public static String bundlePath() {
        return ASSET_PREFIX;
    }

    /**
     * The application's files directory, canonical so that paths built from it compare equal to
     * canonical paths of the same files.
     */
    public static String cachesDirectoryPath() {
        File dir = Application.context().getFilesDir();
        try {
            // The canonical path resolves symbolic links and "." or ".." parts. If that fails, the
            // absolute path is used, which may not compare equal to canonical paths of the same
            // file.
            return dir.getCanonicalPath();
        } catch (IOException e) {
            return dir.getAbsolutePath();
        }
    }

    /**
     * Entry names (not full paths) in name order; empty when the folder cannot be read.
     */
    public static ArrayList<String> contentsOfDirectoryAtPath(String path) {
        String[] names = null;
        // Requiring a "/" after the prefix keeps a disk path such as "/android_assets" from being
        // read as an asset path.
        if (path.equals(ASSET_PREFIX) || path.startsWith(ASSET_PREFIX + "/")) {
            // AssetManager names have no leading or trailing slash: "/android_asset/fonts/"
            // becomes "fonts", and the bare prefix becomes "", the asset root.
            String assetPath = path.substring(ASSET_PREFIX.length()).replaceAll("^/+|/+$", "");
            try {
                names = Application.context().getAssets().list(assetPath);
            } catch (IOException e) {
                names = null;
            }
        } else {
            // File.list gives null for a missing path or a plain file, which ends up as an empty
            // list.
            names = new File(path).list();
        }
        ArrayList<String> result = new ArrayList<>();
        if (names != null) {
            result.addAll(Arrays.asList(names));
            // Sorted in String order, so upper case comes first: "B" precedes "a".
            Collections.sort(result);
        }
        return result;
    }

    public static ArrayList<URL> contentsOfDirectoryAtURL(URL url) {
        ArrayList<URL> result = new ArrayList<>();
        for (String name : contentsOfDirectoryAtPath(url.getPath())) {
            // Each entry name is joined to the folder's path and turned back into a file URL.
            result.add(URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(url.getPath(), name)));
        }
        return result;
    }

    /**
     * Copies a file or a whole folder, replacing files already at the destination.
     */
    public static boolean copyItemAtPath(String fromPath, String toPath) {
        File from = new File(fromPath);
        File to = new File(toPath);
        try {
            copy(from, to);
            return true;
        } catch (IOException e) {
            // A failure partway through leaves whatever was already copied in place.
            PPLog.Log("FileManager: copy %s to %s failed (%s)", fromPath, toPath, e);
            return false;
        }
    }

    public static boolean copyItemAtURL(URL from, URL to) {
        return copyItemAtPath(from.getPath(), to.getPath());
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // An existing folder at the destination is reused, so its other contents stay beside
            // the copied ones.
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            String[] names = from.list();
            if (names != null) {
                for (String name : names) {
                    copy(new File(from, name), new File(to, name));
                }
            }
        } else {
            InputStream in = new FileInputStream(from);
            try {
                // FileOutputStream truncates an existing file. A missing parent folder makes it
                // throw, which ends the whole copy.
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The nested finally blocks close the output and then the input, even when
                    // reading or writing throws.
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    public static boolean createDirectoryAtPath(String path, boolean withIntermediateDirectories) {
        File dir = new File(path);
        if (withIntermediateDirectories) {
            dir.mkdirs();
        } else {
            dir.mkdir();
        }
        // Success is judged by the resulting state, not by mkdir. A folder that already existed
        // still gives true, and a plain file at the path gives false.
        return dir.isDirectory();
    }

    public static boolean fileExistsAtPath(String path) {
        return new File(path).exists();
    }

    /**
     * The size in bytes; 0 when there is no such file.
     */
    public static long fileSize(String path) {
        return new File(path).length();
    }

    public static boolean isDirectoryAtPath(String path) {
        return new File(path).isDirectory();
    }

    public static boolean isFileAtPath(String path) {
        return new File(path).isFile();
    }

    /**
     * Null when there is no such file.
     */
    public static Date modificationDateOfItemAtPath(String path) {
        File file = new File(path);
        // lastModified is in milliseconds since the epoch, the unit Date takes.
        return file.exists() ? new Date(file.lastModified()) : null;
    }

    /**
     * Renames when it can, else copies and removes the original.
     */
    public static boolean moveItemAtPath(String fromPath, String toPath) {
        // renameTo can fail, for example across file systems. The fallback removes the source only
        // after the whole copy succeeds, so a failed copy keeps the original.
        if (new File(fromPath).renameTo(new File(toPath))) {
            return true;
        }
        return copyItemAtPath(fromPath, toPath) && removeItemAtPath(fromPath);
    }

    /**
     * Removes a file, or a folder with everything in it. Symbolic links are removed, not followed.
     * False when there was nothing to remove or it could not be removed.
     */
    public static boolean removeItemAtPath(String path) {
        File file = new File(path);
        // A link to a folder is deleted as a link, so the target's contents are never walked.
        if (file.isDirectory() && !isSymbolicLink(file)) {
            String[] names = file.list();
            if (names != null) {
                for (String name : names) {
                    // Children go first because deleting a non-empty folder fails. Their results
                    // are ignored, so the final delete shows whether everything went.
                    removeItemAtPath(new File(file, name).getPath());
                }
            }
        }
        return file.delete();
    }

    public static boolean removeItemAtURL(URL url) {
        return removeItemAtPath(url.getPath());
    }

    private static boolean isSymbolicLink(File file) {
        try {
            File parent = file.getParentFile();
            File resolvedParent = parent == null ? null : parent.getCanonicalFile();
            File unresolved = new File(resolvedParent, file.getName());
            // Only the parent is resolved before this comparison. The two forms therefore differ
            // only when the last component itself resolves elsewhere, and a link higher up the
            // path does not count.
            return !unresolved.getCanonicalFile().equals(unresolved.getAbsoluteFile());
        } catch (IOException e) {
            // When canonical paths cannot be built, the file is treated as not a link, so
            // removeItemAtPath walks into it.
            return false;
        }
    }

    public static boolean setModificationDateOfItemAtPath(String path, Date date) {
        // The date must not be null. The result is File.setLastModified's, which is false when the
        // file is missing or the time cannot be set.
        return new File(path).setLastModified(date.getTime());
    }
}
