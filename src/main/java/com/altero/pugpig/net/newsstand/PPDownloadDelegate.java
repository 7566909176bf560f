package com.altero.pugpig.net.newsstand;

/**
 * The application's download delegate, given to DocumentManager.setDownloadDelegate; its hooks
 * (willSendRequest, connectionDidFailWithError, shouldDisplayError, willScheduleDownloadFromQueue)
 * are optional and looked up by name.
 */
public class PPDownloadDelegate {
}
