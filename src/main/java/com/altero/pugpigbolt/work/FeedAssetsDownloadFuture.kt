/*
 * Turns a set of asset URLs and a changed flag into a WorkManager result future that completes
 * once the edition library has reported back for every asset. With nothing to fetch it finishes at
 * once with an isUnchanged result. Otherwise it records analytics, starts the downloads and counts
 * callbacks while locked on the download object. It writes the asset count and first error into
 * the shared refs and posts progress to the main thread, at most about every 100 ms except on the
 * first error and the final callback.
 */
package com.altero.pugpigbolt.work

import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.EditionLibrary
import com.altero.pugpigbolt.net.DownloadTrace
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl

internal class FeedAssetsDownloadFuture(private val originalCount: Ref.IntRef, private val download: FeedAssetsDownload, private val pendingError: Ref.ObjectRef<Throwable?>) : (Pair<Set<HttpUrl>, Boolean>) -> ListenableFuture<ListenableWorker.Result> {
    override fun invoke(p1: Pair<Set<HttpUrl>, Boolean>): ListenableFuture<ListenableWorker.Result> {
        val (assets, changed) = p1

        // Set before the short-circuit, so DownloadTrace.endDownload gets the input size even when
        // nothing downloads.
        originalCount.element = assets.size

        //Short-circuit
        if (assets.isNullOrEmpty() || !changed && assets.all { App.editionLibrary.downloader.cache.isInCache(it) }) {
            // Reached for an empty set, or an unchanged set whose URLs are all cached;
            // completeCount is 1 only for an empty set that changed.
            Handler(Looper.getMainLooper()).post {
                App.editionLibrary.updateProgress(
                    download.identifier,
                    EditionLibrary.DownloadProgress(
                        completeCount = if (changed) 1 else 0
                    )
                )
            }

            DownloadTrace.endDownload(download.identifier, download.downloadMethod, originalCount.element)

            // isUnchanged is true here even when changed was true with an empty set.
            return Futures.immediateFuture(
                ListenableWorker.Result.success(
                    Data(
                        mapOf(
                            "isUnchanged" to true
                        )
                    )
                )
            )
        }

        // hasTrackedStarted is set only when a start event is actually sent.
        if (null != download.downloadMethod) {
            download.hasTrackedStarted = true
            App.analytics.trackDownloadStarted(
                identifier = download.identifier,
                type = download.downloadMethod,
                category = download.analyticsCategory
            )
        }

        return CallbackToFutureAdapter.getFuture {
            val count = assets.size
            // remaining drops by one per callback and the future is set at zero, so completion
            // depends on one callback per asset.
            var remaining = assets.size
            var errorCount = 0
            var lastProgressUpdate = 0L
            App.editionLibrary.download(
                assets,
                download.identifier,
                download.downloadMethod,
            ) { _, error ->
                var progressToReport: EditionLibrary.DownloadProgress?
                synchronized(download) {
                    remaining -= 1

                    var flushProgressEarly = false
                    if (null != error) {
                        // Only the first error is kept and forces a flush; later errors just raise
                        // errorCount.
                        if (null == pendingError.element) {
                            pendingError.element = error
                            flushProgressEarly = true
                        }
                        errorCount += 1
                    }

                    if (remaining == 0) {
                        // The result is built from the first error, or null if none occurred.
                        it.set(download.downloadWorkResult(pendingError.element))
                        flushProgressEarly = true
                    }

                    val time = System.currentTimeMillis()
                    // lastProgressUpdate starts at 0, so the first callback always reports; after
                    // an update at 1000 ms a callback at 1050 is skipped unless flushed, one at
                    // 1101 reports.
                    val intervalElapsed = time - lastProgressUpdate > 100
                    if (intervalElapsed) {
                        lastProgressUpdate = time
                    }
                    if (intervalElapsed || flushProgressEarly) {
                        // For 10 assets after 6 callbacks with 1 error: remaining 4, completeCount
                        // 10 - 4 - 1 = 5.
                        progressToReport = EditionLibrary.DownloadProgress(
                            inProgress = !download.isStopped && remaining > 0,
                            completeCount = count - remaining - errorCount,
                            totalCount = count,
                            errorSummary = if (pendingError.element is CancellationException) {
                                null
                            } else {
                                pendingError.element?.localizedMessage
                            }
                        )
                    } else {
                        progressToReport = null
                    }
                }

                if(progressToReport != null) {
                    //Progress is reported on the main thread so updates stay in order
                    Handler(Looper.getMainLooper()).post {
                        App.editionLibrary.updateProgress(
                            editionUuid = download.identifier,
                            progress = progressToReport!!
                        )
                    }
                }
            }

            // Runs on delegateExecutor when the future is cancelled; the empty DownloadProgress
            // resets the displayed progress.
            it.addCancellationListener(Runnable {
                App.editionLibrary.cancel(assets, download.identifier)

                Handler(Looper.getMainLooper()).post {
                    App.editionLibrary.updateProgress(
                        editionUuid = download.identifier,
                        progress = EditionLibrary.DownloadProgress()
                    )
                }
            }, App.editionLibrary.delegateExecutor)
        }
    }
}
