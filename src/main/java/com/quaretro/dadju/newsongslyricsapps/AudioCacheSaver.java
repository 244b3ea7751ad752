package com.quaretro.dadju.newsongslyricsapps;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app file of that name on its worker thread, and
 * reports SAVED or ERROR through a local broadcast. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * AudioCacheUpdater uses this id too, so the two services share one notification slot.
	 */
	static final int NOTIFICATION_ID=2;

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/**
	 * A service started with startForegroundService calls this at once.
	 */
	static void startInForeground(Service service, String filename){
		// The channel must already exist on Android 8 and later, and startForeground must follow
		// startForegroundService within a few seconds.
		service.startForeground(NOTIFICATION_ID,
				new NotificationCompat.Builder(service, AudioCacheService.AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID)
						.setContentTitle(filename)
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
	}

	/**
	 * Writes the map to the app file with that name, in AudioCacheMap's format.
	 */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any earlier content of the file.
		try (OutputStream out=context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.writeTo(out);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start before the intent is queued; a null intent gets an empty title.
		startInForeground(this,
				intent==null ? "" : intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null){
			return;
		}
		String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME");
		String action="com.quaretro.dadju.newsongslyricsapps.AudioCacheSaver.broadcast.ERROR";
		// A name with no registered map ends as ERROR without writing anything.
		AudioCacheMap map=AudioCacheService.findCache(filename);
		if (map!=null){
			try {
				write(this,filename,map);
				action="com.quaretro.dadju.newsongslyricsapps.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException | IllegalArgumentException e) {
				// IllegalArgumentException: the name holds a path separator.
			}
		}
		Intent brIntent=new Intent(action);
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME",filename);
		// Only FILENAME is sent; unlike the loader's reports there is no MERGE_AND_DELETE flag.
		LocalBroadcastManager.getInstance(this).sendBroadcast(brIntent);
	}
}
