/*
 * Runs deep links as background work. enqueueWork queues the intent under a fixed job id.
 * onHandleWork runs off the main thread under JobIntentService, reads the intent's URI and posts
 * it to the main queue for the app delegate.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPLog;

/**
 * Runs queued deep links (from push notifications) through the app delegate on the main thread.
 */
public class AppService extends JobIntentService {

    // Unique among the app's JobIntentServices.
    private static final int JOB_ID = 1001;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AppService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final Uri uri = intent.getData();
        PPLog.Log("AppService: handling deep link %s", uri);
        // The delegate is reached on the main queue, not on the worker thread; a null URI is
        // passed on unchanged.
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                ((AppDelegate) Application.delegate()).handleDeepLink(uri);
            }
        });
    }
}
