/*
 * Operations that a client bound to the cache service can call: setters and queries on cache
 * entries keyed by uri, the cache folder's path, and calls that start, queue or delete downloads,
 * each of which reports by a boolean whether it went ahead.
 */
package com.quaretro.dadju.newsongslyricsapps;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound client through its ServiceBinder.
 */
public interface AudioCacheApi {
	void setStatus(String uri, CacheItem.CacheStatus status);
	void setPriorityAndStatus(String uri, int priority, CacheItem.CacheStatus status);
	void setRetained(String uri, boolean retained);
	void setPriority(String uri, int priority);

	CacheItem getItem(String uri);
	boolean hasEntry(String uri);
	boolean isCached(String uri);
	String getFilePath(String uri);
	String getCachedName(String uri);
	String getCacheDirectory();

	boolean download(String fromUri, boolean overwrite, boolean isPlayable, PendingIntent playIntent);
	boolean queueDownload(String fromUri);
	boolean deleteCachedFile(String filename);
}
