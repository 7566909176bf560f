package com.altero.pugpig.sharing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;

/** The one file shared with other apps (e.g. a product image) and the URI they read it by. */
public class FileSharingProvider extends ContentProvider {

    private static final String SharedFileName = "shared";

    private static String authority() {
        // The package name plus ".filesharing". Shared URIs resolve only if the provider is
        // registered under this authority.
        return Application.context().getPackageName() + ".filesharing";
    }

    private static String sharedDirectoryPath() {
        // A FileSharing subdirectory of the caches directory.
        return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "FileSharing");
    }

    /** Path the shared file is copied to; null when sharing files is not possible. */
    public static String getSharedFilePath() {
        String directory = sharedDirectoryPath();
        // If the directory cannot be created, the path is null, which callers treat as no file to
        // share.
        if (!FileManager.createDirectoryAtPath(directory, true)) {
            return null;
        }
        return StringUtils.stringByAppendingPathComponent(directory, SharedFileName);
    }

    public static Uri getSharedFileUri() {
        return new Uri.Builder().scheme("content").authority(authority()).appendPath(SharedFileName).build();
    }

    /** The shared file, read only, whatever the mode asked. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri and mode are ignored. Opening a missing file throws FileNotFoundException to the
        // reader.
        return ParcelFileDescriptor.open(new File(sharedDirectoryPath(), SharedFileName), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(sharedDirectoryPath(), SharedFileName);
        // Returns null when nothing has been written, instead of a row with size 0.
        if (!file.isFile()) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // One row giving receivers a file name and its length in bytes.
        cursor.addRow(new Object[]{SharedFileName, file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
