/*
 * Handles only the SET_DOWNLOADED action. It takes the map registered under the cache file name,
 * or else reads that file, or else starts an empty map when the file is missing. It then records
 * KEY as downloaded to PATH and retained, and writes the map back to the file. The reply is SAVED,
 * with the path and the autoplay extras forwarded from the request, or ERROR when reading or
 * writing fails. Both replies carry KEY.
 */
package com.quaretro.dadju.newsongslyricsapps;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that KEY was downloaded to PATH, for a download
 * that ended after another cache file became current, and reports SAVED or ERROR through a local
 * broadcast. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service enters the foreground before the request is queued; a null intent still gets
		// a notification, titled with an empty string.
		AudioCacheSaver.startInForeground(this,
				intent==null ? "" : intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUDIO_CACHE_FILENAME"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null || !"com.quaretro.dadju.newsongslyricsapps.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())){
			return;
		}
		String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUDIO_CACHE_FILENAME");
		String key=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.KEY");
		String path=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.PATH");
		Intent brIntent=new Intent("com.quaretro.dadju.newsongslyricsapps.AudioCacheUpdater.broadcast.SAVED");
		try {
			AudioCacheMap map=AudioCacheService.findCache(filename);
			// With no live map under that name, the file's contents are updated. A missing file
			// starts a fresh map of the default size, which the write below then creates.
			if (map==null){
				try {
					map=AudioCacheLoader.read(this,filename);
				} catch (FileNotFoundException e) {
					map=new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
				}
			}
			// isCached needs retained and a non-empty path, so both are set together with the
			// DOWNLOADED status before the map is written.
			map.setFilePath(key,path);
			map.setRetained(key,true);
			map.setStatus(key,CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(this,filename,map);
			brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.PATH",path);
			brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY",
					intent.getBooleanExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY",false));
			PendingIntent playIntent=intent.getParcelableExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY_INTENT");
			brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY_INTENT",playIntent);
		} catch (IOException | IllegalArgumentException e) {
			// Only the action changes; the error reply carries KEY, but no PATH or autoplay
			// extras.
			brIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCacheUpdater.broadcast.ERROR");
		}
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.KEY",key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(brIntent);
	}
}
