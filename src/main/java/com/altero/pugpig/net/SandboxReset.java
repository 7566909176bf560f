/*
 * Runs a one-time wipe of the app's storage directories over two launches. On the first launch it
 * renames each unwanted top-level entry with a suffix and writes a "started" marker file. On the
 * next launch it sees that marker and deletes the renamed entries on a background thread, then
 * writes a "done" marker. Once the done marker exists in the files directory, later launches do
 * nothing. If a KGDocuments entry is already in the files directory, the run is marked done at
 * once and nothing is touched.
 */
package com.altero.pugpig.net;

import android.content.Context;
import android.os.Build;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/* Class cleans up private data directory of the app
 */
public class SandboxReset {
    /**
     * Created on the first sharedInstance call; the cleanup thread reaches the instance through
     * this field.
     */
    private static SandboxReset sharedInstance = null;
    /**
     * Directory label to directory; values can be null when the platform has no such directory,
     * for example when external storage is missing. A non-empty map also records that
     * onApplicationCreate has already run in this process.
     */
    private Map<String, File> fileDirs = new HashMap<String, File>();

    private static final String FILES_DIR = "FilesDir";
    /**
     * Empty marker files kept in the files directory. Their "KG" prefix keeps them from being
     * renamed by markAllUnwantedFiles.
     */
    private static final String MARK_DONE = "KGSandboxReset.done";
    private static final String MARK_STARTED = "KGSandboxReset.started";
    /**
     * Suffix added by renaming, and the only entries removeDir will delete.
     */
    private static final String MARK_TO_CLEAN = ".KGSandboxReset";

    /**
     * Runs on a background thread and deletes the renamed entries in every known directory before
     * writing the done marker.
     */
    private void cleanUp() {
        PPLog.Log("SandboxReset: Clean up start");
        for(File f : fileDirs.values()) {
            if(f != null) {
                removeDir(f);
            }
        }
        markAsDone();
        PPLog.Log("SandboxReset: Clean up done");
    }

    private String getFilesDirPath() {
        // Requires the FILES_DIR entry, which onApplicationCreate puts first. The trailing slash
        // lets marker names be appended directly.
        return fileDirs.get(FILES_DIR).getPath() + "/";
    }

    private void initFileDirs(Context context) {
        fileDirs.put("CacheDir", context.getCacheDir());
        fileDirs.put("ObbDir", context.getObbDir());
        fileDirs.put("ExternalFilesDir", context.getExternalFilesDir(null));
        fileDirs.put("ExternalCacheDir", context.getExternalCacheDir());
        // These two directories are available only from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fileDirs.put("CodeCacheDir", context.getCodeCacheDir());
            fileDirs.put("NoBackupFilesDir", context.getNoBackupFilesDir());
        }
    }

    /**
     * Looks only at direct children of each directory. Entries are kept if they are .dex files,
     * or, in the files directory only, if they are instant-run, KG*, PP* or Library, or if they
     * match the other name and path tests. For example, files/foo.db becomes
     * files/foo.db.KGSandboxReset. Only successful renames are counted.
     */
    private int markAllUnwantedFiles() {
        PPLog.Log("SandboxReset: Mark all files start");
        int marked = 0;
        for(String key : fileDirs.keySet()) {
            File f = fileDirs.get(key);
            if(f != null) {
                File[] fs = f.listFiles();
                if(fs != null)
                {
                    for (File file : fs) {
                        // don't mark dex files
                        if (!file.getName().endsWith(".dex")
                                // keep the app's own files in the files directory
                                && !(key.equals(FILES_DIR)
                                && (file.getName().equals("instant-run")
                                || file.getName().startsWith("KG")
                                || file.getName().startsWith("PP")
                                || file.getName().equals("Library")))
                                && !file.getAbsolutePath().contains("urbanairship")
                                && !file.getName().equals("acsCookies")
                                ) {
                            Helper.Log("SandboxReset: Mark clean = %s", file.getAbsolutePath());
                            if(file.renameTo(new File(file.getAbsolutePath() + MARK_TO_CLEAN))) {
                                marked++;
                            }
                        }
                    }
                }
            }
        }
        PPLog.Log("SandboxReset: Mark all files done = %s", marked);
        return marked;
    }

    private void markAsDone() {
        // The done marker is written before the started marker is removed, so a crash between the
        // two steps still prevents another run.
        DataUtils.writeToFile(new byte[0], getFilesDirPath() + MARK_DONE);
        FileManager.removeItemAtPath(getFilesDirPath() + MARK_STARTED);
    }

    private void markAsStarted() {
        DataUtils.writeToFile(new byte[0], getFilesDirPath() + MARK_STARTED);
    }

    /**
     * Deletes only direct children with the suffix and leaves the directory itself. A failure on
     * one entry is logged and the loop moves on.
     */
    private void removeDir(File f) {
        if(f == null || !f.exists()) {
            return;
        }
        String list[] = f.list();
        if(list != null) {
            for(String path: list) {
                if(path.endsWith(MARK_TO_CLEAN)) {
                    try {
                        // The log shows the original name by stripping the suffix.
                        PPLog.Log("SandboxReset: Clearing %s", f.getName() + "/" +path.replace(MARK_TO_CLEAN, ""));
                        FileManager.removeItemAtPath(f.getAbsolutePath() + "/" + path);
                    } catch(Exception e) {
                        PPLog.Log("SandboxReset: Error %s", e.getMessage());
                    }
                }
            }
        }
    }

    public static SandboxReset sharedInstance() {
        if(sharedInstance == null) {
            sharedInstance = new SandboxReset();
        }
        return sharedInstance;
    }

    public void onApplicationCreate(Context context) {
        if(fileDirs.size() == 0) {
            PPLog.Log("SandboxReset: Checking");
            fileDirs.put(FILES_DIR, context.getFilesDir());
            // skip if it was already executed
            if(!FileManager.fileExistsAtPath(getFilesDirPath() + MARK_DONE)) {
                // The other directories are looked up only when the work is not yet finished.
                initFileDirs(context);
                // was started but was not finished, resume clean up
                if(!FileManager.fileExistsAtPath(getFilesDirPath() + MARK_STARTED)) {
                    // KGDocuments present, nothing to clean
                    if(FileManager.fileExistsAtPath(getFilesDirPath() + "KGDocuments")) {
                        PPLog.Log("SandboxReset: KGDocuments found");
                        markAsDone();
                    } else {
                        // mark clean files and if any exists, mark as started
                        if(markAllUnwantedFiles() > 0) {
                            // This launch only renames; deletion waits for the next launch, when
                            // the started marker is found.
                            markAsStarted();
                        } else {
                            // Nothing was renamed, so the run is finished.
                            markAsDone();
                        }
                    }
                } else {
                    // Deletion runs off the calling thread and uses the static instance, so that
                    // instance must be the one this method filled.
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                        sharedInstance.cleanUp();
                        }
                    }).start();
                }
            }
            PPLog.Log("SandboxReset: Done");
        }
    }
}
