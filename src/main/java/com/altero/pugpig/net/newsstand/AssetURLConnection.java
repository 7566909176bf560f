package com.altero.pugpig.net.newsstand;

/**
 * The connection fetching one asset of an issue; handed to the download delegate's
 * connectionDidFailWithError.
 */
public class AssetURLConnection {
}
