package com.quaretro.dadju.newsongslyricsapps;

/**
 * One entry of an AudioCacheMap: the uri it is kept under, the file it was downloaded to, its
 * download status, its priority and whether its file is kept.
 */
public class CacheItem {

	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String uri;
	/**
	 * An empty path means no file; AudioCacheMap tests its length, so it must not be null.
	 */
	public String filePath="";
	public CacheStatus status=CacheStatus.READY;
	public int priority;
	public boolean retained;

	CacheItem(String uri) {
		this.uri=uri;
	}

	/**
	 * The item answered for a uri that has no entry.
	 */
	public static CacheItem empty(){
		// A new object on each call, so changing it affects nothing else.
		return new CacheItem("");
	}
}
