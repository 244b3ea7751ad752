package com.quaretro.dadju.newsongslyricsapps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new AudioCacheMap on its worker thread, registers it under
 * that name and reports LOADED, FILE_NOT_FOUND or ERROR through a local broadcast. Every report
 * carries FILENAME and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	/**
	 * Reads the app file with that name, in AudioCacheMap's format, into a new map.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		// A file with more entries than this capacity evicts the oldest while reading, and their
		// files are deleted with no report, since there is no delete listener.
		AudioCacheMap map=new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
		try (InputStream in=context.openFileInput(filename)) {
			map.readFrom(in);
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null){
			return;
		}
		String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME");
		String action;
		try {
			// The map is registered before LOADED goes out, so a receiver can find it under this
			// name.
			AudioCacheService.registerCache(filename,read(this,filename));
			action="com.quaretro.dadju.newsongslyricsapps.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action="com.quaretro.dadju.newsongslyricsapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			action="com.quaretro.dadju.newsongslyricsapps.AudioCacheLoader.broadcast.ERROR";
		}
		Intent brIntent=new Intent(action);
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME",filename);
		// The flag is passed through unchanged for the receiver to act on; false when the request
		// lacks it.
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.quaretro.dadju.newsongslyricsapps.extra.MERGE_AND_DELETE",false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(brIntent);
	}
}
