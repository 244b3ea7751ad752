package com.quaretro.dadju.newsongslyricsapps;

/**
 * Told by an AudioCacheMap when the status of one of its entries changes.
 */
public interface StatusListener {
	/**
	 * Gets the changed entry's key and the status it now has.
	 */
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
