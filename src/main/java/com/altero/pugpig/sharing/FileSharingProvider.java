package com.altero.pugpig.sharing;

import android.net.Uri;

/** The one file shared with other apps (e.g. a product image) and the URI they read it by. */
public class FileSharingProvider {

    /** Path the shared file is copied to; null when sharing files is not possible. */
    public static String getSharedFilePath() {
        throw new UnsupportedOperationException("unwritten");
    }

    public static Uri getSharedFileUri() {
        throw new UnsupportedOperationException("unwritten");
    }
}
