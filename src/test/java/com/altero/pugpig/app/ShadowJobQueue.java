/*
 * Records every JobScheduler.enqueue as a pair of job and work intent in a static first-in,
 * first-out list, while still passing the call on to Robolectric's shadow. Host.runQueuedWork
 * takes pairs off with next and runs them, and the resetter empties the list between tests so
 * queued work never carries over.
 */
package com.altero.pugpig.app;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Plays the system's job scheduler for the tests (registered in robolectric.properties): Robolectric's own drops the
 * work of an enqueued job; this one keeps it until Host hands it to the job's service, as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Shared by all shadow instances; enqueue, next and reset each synchronize on it.
     */
    private static final ArrayList<Object[]> queued = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queued) {
            queued.add(new Object[] {job, work.getIntent()});
        }
        // Still delegates, so the parent's bookkeeping and return value are kept.
        return super.enqueue(job, work);
    }

    /** The oldest queued job and its work intent, or null. */
    static Object[] next() {
        synchronized (queued) {
            return queued.isEmpty() ? null : queued.remove(0);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (queued) {
            queued.clear();
        }
    }
}
