/*
 * Takes download links handed to enqueueWork and processes them on the JobIntentService worker
 * thread. Each link's editionID query parameter is read on the worker thread. The document lookup
 * and the download decision are then posted to the main queue. An edition is previewed only when
 * PPDocumentUtils.canDownloadAutomatically allows it; otherwise the link is only logged.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPLog;

/**
 * Runs queued download links (download?editionID=...) in the background.
 */
public class DownloadService extends JobIntentService {

    // Unique among the app's JobIntentServices.
    private static final int JOB_ID = 1002;

    /**
     * The link travels as the intent's data, which onHandleWork reads back, and JOB_ID puts every
     * call on the same job queue.
     */
    public static void enqueueWork(Context context, Uri downloadLink) {
        Intent work = new Intent(context, DownloadService.class);
        work.setData(downloadLink);
        enqueueWork(context, DownloadService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final String editionID = intent.getData().getQueryParameter("editionID");
        PPLog.Log("DownloadService: download link for %s", editionID);
        // Documents and their downloads live on the main thread
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                Document document = DocumentManager.sharedManager().documentWithUuid(editionID);
                if (PPDocumentUtils.canDownloadAutomatically(document)) {
                    PPDocumentUtils.preview(document, PPDocumentUtils.RequestedBy.System);
                } else {
                    PPLog.Log("DownloadService: %s is not downloaded automatically", editionID);
                }
            }
        });
    }
}
