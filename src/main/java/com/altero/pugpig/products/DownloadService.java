package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

/**
 * Runs queued download links (download?editionID=...) in the background.
 */
public class DownloadService extends JobIntentService {

    // Unique among the app's JobIntentServices.
    private static final int JOB_ID = 1002;

    public static void enqueueWork(Context context, Uri downloadLink) {
        Intent work = new Intent(context, DownloadService.class);
        work.setData(downloadLink);
        enqueueWork(context, DownloadService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        throw new UnsupportedOperationException("unwritten");
    }
}
