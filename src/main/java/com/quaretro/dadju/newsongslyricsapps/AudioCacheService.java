/*
 * Keeps one in-memory audio cache map for the selected cache file and drives background services
 * that load it, save it, download audio into it and record downloads for other cache files. Work
 * is started with intents. Each service's outcome comes back as a local broadcast, which one of
 * the four inner receivers (registered in onCreate, removed in onDestroy) turns into cache updates
 * and AudioCache broadcasts for the rest of the app. Loads and saves are serialized through
 * loadingFilename, savingFilename and pendingFilename, so a load asked for during a save starts
 * only after that save ends. Each download holds a foreground notification counted in
 * activeDownloads; when the count reaches zero the map is saved if it changed and the notification
 * is removed.
 */
package com.quaretro.dadju.newsongslyricsapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Name of the cache file the map in cache belongs to; empty until selectCache sets it.
	 * saveIfChanged saves under this name and new downloads are tagged with it, so while it is
	 * empty saveIfChanged starts nothing.
	 */
	String currentFilename="";

	/**
	 * Handles AudioCacheLoader results. A plain LOADED for the selected file switches to the
	 * loaded map. A LOADED flagged MERGE_AND_DELETE folds the current map into another file's
	 * registered map and retires that file. Failures are reported only when they match
	 * loadingFilename, so results for loads that were since replaced are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.quaretro.dadju.newsongslyricsapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME");
				if (filename!=null && filename.length()>0) {
					boolean mergeAndDelete=intent.getBooleanExtra("com.quaretro.dadju.newsongslyricsapps.extra.MERGE_AND_DELETE",false);
					if (mergeAndDelete) {
						boolean deleted=false;
						// The merge runs only for a file other than the selected one that has a
						// map in the registry; otherwise nothing is deleted and no LOADED
						// broadcast is sent.
						if (filename.length()>0 && !filename.equals(currentFilename)){
							AudioCacheMap otherCache=AudioCacheService.findCache(filename);
							if (otherCache!=null) {
								otherCache.deleteListener=deleteListener;
								otherCache.statusListener=statusListener;
								// Entries of the current map are merged into the other map. That
								// map then becomes the current one and is also registered under
								// currentFilename, so later saves write it to the selected file.
								if (otherCache != cache && cache != null) {
									otherCache.mergeFrom(cache);
								}
								cache=otherCache;

								registerCache(currentFilename,cache);
								// The merged-away file is removed from app-private storage in the
								// background, flagged as not found in preferences and dropped from
								// the registry, so findCache no longer returns a map for it.
								File cacheFile = getFileStreamPath(filename);
								String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									new AsyncFileDeleter((boolean result) -> {
									}).execute(path);
								}
								AudioCacheService.markNotFound(AudioCacheService.this,filename);
								if (filename.length()>0 && cacheRegistry!=null){
									cacheRegistry.remove(filename);
								}
								deleted=true;
							}
						}
						if (deleted){
							// Stamping a change makes hasUnsavedChanges true, so the next
							// saveIfChanged writes the merged result.
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if(filename.equals(currentFilename)) {
						// With merge set, selectCache folds entries made during the load into the
						// loaded map. If no map is registered for the name, it creates an empty
						// one and calls loadCache, which does nothing while loadingFilename still
						// names this file.
						selectCache(filename,true);

						// A deferred request for this same file is dropped, since its load has
						// just finished.
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeMillis = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}else if ("com.quaretro.dadju.newsongslyricsapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME");
				if (filename!=null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}else if ("com.quaretro.dadju.newsongslyricsapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
				String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME");
				boolean mergeAndDelete=intent.getBooleanExtra("com.quaretro.dadju.newsongslyricsapps.extra.MERGE_AND_DELETE",false);
				// In a merge run a missing file is only recorded as not found; no error is
				// broadcast because no load of the selected file was waiting on it.
				if (mergeAndDelete){
					AudioCacheService.markNotFound(AudioCacheService.this,filename);
				}else if (filename!=null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}else if ("com.quaretro.dadju.newsongslyricsapps.AudioCacheLoader.broadcast.ERROR".equals(action)){
				String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME");
				boolean mergeAndDelete=intent.getBooleanExtra("com.quaretro.dadju.newsongslyricsapps.extra.MERGE_AND_DELETE",false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Times from System.currentTimeMillis. lastChangeMillis is stamped on each status change and
	 * on each successful merge or load; lastSavedMillis takes saveStartMillis when a save
	 * succeeds, and hasUnsavedChanges compares the two.
	 */
	private long lastSavedMillis;
	private long lastChangeMillis;
	/**
	 * Taken when startSaver launches a save. Example: a change at 1000, a save starting at 1200, a
	 * change at 1300, then the save reports at 1500; lastSavedMillis becomes 1200, and since 1300
	 * > 1200 the map still counts as unsaved.
	 */
	private long saveStartMillis;

	/**
	 * Handles AudioCacheSaver results for the file in savingFilename and ignores any other name.
	 * All three outcomes clear savingFilename and then start the load deferred by loadCache; only
	 * SAVED moves lastSavedMillis forward and announces the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.quaretro.dadju.newsongslyricsapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					// The save holds what the map had when it started; later changes stay unsaved.
					lastSavedMillis = saveStartMillis;

					Intent brIntent = new Intent();
					brIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.SAVED");
					brIntent.addCategory(Intent.CATEGORY_DEFAULT);
					brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(brIntent);

					// savingFilename must be cleared before loadCache, otherwise loadCache would
					// see a save still running and defer the request again.
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}else if ("com.quaretro.dadju.newsongslyricsapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}else if ("com.quaretro.dadju.newsongslyricsapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Handles FileDownloader results. AUDIO_CACHE_FILENAME is the cache file that was current when
	 * the download started, and a result is applied to the map when that name is still current or
	 * the map has an entry for the URI. DOWNLOADED, CANCELLED and ERROR each release one
	 * foreground hold when the URI was current or pending.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();

			String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent=false;
			if (filename!=null && filename.equals(currentFilename)){
				isCurrent=true;
			}
			if ("com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				String fromUri=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && (isCurrent || cache.hasEntry(fromUri))) {
					String toPath=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// Only the URI is recorded here; activeDownloads is not raised by this event.
					addPendingDownload(fromUri);

					Intent brIntent = new Intent();
					brIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.DOWNLOADING");
					brIntent.addCategory(Intent.CATEGORY_DEFAULT);
					brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI", fromUri);
					brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(brIntent);
				}
			}
			if ("com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && (isCurrent || cache.hasEntry(fromUri))){
					String toPath=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.TO_PATH");
					cache.setRetained(fromUri,true);
					cache.setStatus(fromUri,CacheItem.CacheStatus.DOWNLOADED);

					// With AUTOPLAY set, the PendingIntent passed through from download() is
					// fired; one that was cancelled is skipped silently.
					boolean isPlayable=intent.getBooleanExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY",false);
					if (isPlayable){
						PendingIntent playIntent=intent.getParcelableExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY_INTENT");
						if (playIntent!=null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// Whether to release a hold is decided before the URI is removed from
					// pendingDownloads below, because isPending reads that set.
					boolean decrement=false;
					if (isCurrent || isPending(fromUri)){
						decrement=true;
					}

					if (pendingDownloads!=null){
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()){
							// The set is dropped when it empties, so a null pendingDownloads means
							// nothing is pending; isPending and addPendingDownload both accept
							// null.
							pendingDownloads=null;
						}
					}
					broadcastDownloaded(fromUri,toPath);

					if (decrement){
						// When the last hold goes, the map is saved if it changed and the
						// foreground notification is removed. The count is clamped at zero, so an
						// extra end cannot drive it negative.
						activeDownloads--;
						if (activeDownloads<=0){
							activeDownloads=0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// For a file that is not current this runs even when the map also had the entry,
				// so one download can update both this map and the other file's record.
				if (!isCurrent){
					String toPath=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.TO_PATH");
					// another cache file owns this download: let the updater record it there
					if (filename!=null && filename.length()>0 && fromUri!=null && fromUri.length()>0
							&& toPath!=null && toPath.length()>0) {
						Intent serviceIntent=new Intent(getApplicationContext(),AudioCacheUpdater.class);
						serviceIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCacheUpdater.action.SET_DOWNLOADED");
						if (intent !=null){
							// All extras of the download broadcast are copied, including AUTOPLAY
							// and AUTOPLAY_INTENT; KEY and PATH then name the entry and its file
							// for the updater.
							serviceIntent.putExtras(intent.getExtras());
						}
						serviceIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUDIO_CACHE_FILENAME",filename);
						serviceIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.KEY",fromUri);
						serviceIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.PATH",toPath);

						ContextCompat.startForegroundService(AudioCacheService.this,serviceIntent);
					}
				}
			}else if ("com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && (isCurrent || cache.hasEntry(fromUri))) {
					long progress = intent.getLongExtra("com.quaretro.dadju.newsongslyricsapps.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.quaretro.dadju.newsongslyricsapps.extra.TOTAL_BYTES", 0L);

					String filePath = intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.TO_PATH");
					String fileName = "";
					if (filePath != null) {
						// The shown name is the part after the last '/' or, when there is none,
						// after the last backslash. For example, /cache/song.mp3 gives song.mp3,
						// and a path with no separator is shown whole.
						int sepIdx = filePath.lastIndexOf('/');
						if (sepIdx < 0) {
							sepIdx = filePath.lastIndexOf('\\');
						}
						fileName = filePath;
						if (sepIdx >= 0) {
							fileName = fileName.substring(sepIdx + 1);
						}
					}

					// The shared builder is posted under the same id that startForeground used, so
					// this replaces the foreground notification rather than adding one; byte
					// counts are narrowed to int for setProgress.
					NotificationCompat.Builder builder = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) total, (int) progress, false);
					final Notification notification = builder.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}else if ("com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && (isCurrent || cache.hasEntry(fromUri))) {
					// A cancelled download releases a hold only when it was current or pending;
					// otherwise only the status changes.
					cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					boolean decrement = false;
					if (isCurrent || isPending(fromUri)) {
						decrement = true;
					}
					if (decrement) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}else if ("com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && (isCurrent || cache.hasEntry(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

					// A non-empty ERROR_MESSAGE is forwarded in the FILE extra; without one, the
					// generic error with an empty FILE is sent.
					String msg = intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						Intent brIntent = new Intent();
						brIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.ERROR");
						brIntent.addCategory(Intent.CATEGORY_DEFAULT);
						brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILE", msg);
						broadcastManager.sendBroadcast(brIntent);
					} else {
						broadcastError();
					}

					boolean decrement=false;
					if (isCurrent || isPending(fromUri)){
						decrement=true;
					}
					if (decrement) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;


	/**
	 * Handles AudioCacheUpdater results, keyed by the KEY extra. SAVED always fires autoplay and
	 * announces the download, but releases a foreground hold only for a URI in pendingDownloads.
	 * CANCELLED and ERROR act only for pending URIs and send no broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quaretro.dadju.newsongslyricsapps.AudioCacheUpdater.broadcast.SAVED".equals(action)){
				String fromUri=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.KEY");
				if (fromUri!=null && fromUri.length()>0) {
					String toPath = intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.PATH");

					boolean playable=intent.getBooleanExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY",false);
					if (playable){
						PendingIntent playIntent=intent.getParcelableExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY_INTENT");
						if (playIntent!=null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}

					}

					if (isPending(fromUri)){
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri,toPath);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri,toPath);
					}

				}
			}else if ("com.quaretro.dadju.newsongslyricsapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
				String fromUri=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.KEY");
				if (fromUri!=null && fromUri.length()>0 && isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}else if("com.quaretro.dadju.newsongslyricsapps.AudioCacheUpdater.broadcast.ERROR".equals(action)){
				String fromUri=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.KEY");
				if (fromUri!=null && fromUri.length()>0 && isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

		}
	}
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Created in onCreate. Every receiver and broadcast here goes through this app-local manager,
	 * so none of these events leave the process.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and shared by download() and PROGRESS updates, so
	 * values set by one, such as progress, stay on it for the next build.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * URIs with a download in flight, or null when there are none; download() uses it to skip a
	 * second request for the same URI.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of foreground holds. It is raised by each showForegroundNotification, lowered when a
	 * download ends or download() gives up, and kept at zero or above.
	 */
	private int activeDownloads;


	/**
	 * An empty string means no load or save is running. loadingFilename makes loadCache ignore
	 * repeat requests for the file in flight; savingFilename makes loadCache defer and makes
	 * startSaver skip a second save of the same file.
	 */
	private String loadingFilename;
	private String savingFilename;
	/**
	 * A load requested while a save was running; the saver receiver starts it when that save ends.
	 */
	private String pendingFilename="";

	/**
	 * Reports deletions done by the cache map, as DELETED or as ERROR with a message naming the
	 * path.
	 */
	private AudioCacheMap.DeleteListener deleteListener=new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String filename, String path, boolean deleted) {
			if (deleted){
				broadcastDeleted(filename, path);
			}else{
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file,path));
			}
		}
	};
	/**
	 * Exists from construction, so calls before onCreate find a map. onCreate attaches
	 * statusListener, and selectCache or a merge replaces it with a registered map.
	 */
	AudioCacheMap cache=new AudioCacheMap(defaultCacheSize(),deleteListener);
	static int defaultCacheSize(){
		return 1024;
	}

	private StatusListener clientListener;

	/**
	 * Each status change of the current map counts as an unsaved change, is broadcast as
	 * STATUS_CHANGE with the status name and key, and is passed to clientListener when one is set.
	 */
	private StatusListener statusListener=new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			lastChangeMillis=System.currentTimeMillis();

			Intent brIntent = new Intent();
			brIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.STATUS_CHANGE");
			brIntent.addCategory(Intent.CATEGORY_DEFAULT);
			brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.STATUS", status.name());
			brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILE", key);
			broadcastManager.sendBroadcast(brIntent);

			if (clientListener!=null){
				clientListener.onStatusChanged(key, status);
			}
		}
	};


	/**
	 * Static, so maps outlive a single service instance and are shared by instances in the same
	 * process; created on first register.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;
	/**
	 * Ignores a null or empty name; a null map removes the name instead of storing it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache){
		if (filename!=null && filename.length()!=0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(filename, cache);
				} else {
					cacheRegistry.remove(filename);
				}
			}
		}
	}
	public static AudioCacheMap findCache(String filename){
		if (filename!=null && filename.length()>0 && cacheRegistry!=null){
			return cacheRegistry.get(filename);
		}
		return null;
	}
	/**
	 * Writes notfound_ plus the file name as true into the private AudioCacheService preferences;
	 * apply writes to disk in the background.
	 */
	private static void markNotFound(Context context,String filename){
		if (filename!=null && filename.length()>0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding clients reach this service through the AudioCacheApi interface.
		return new ServiceBinder<AudioCacheApi>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.init(getApplicationContext());

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			String id=AudioCacheService.AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID;
			NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A map still missing or equal to the shared EMPTY_CACHE is replaced, so the listener
		// below is not attached to EMPTY_CACHE.
		if (cache==null || cache==AudioCacheMap.EMPTY_CACHE){
			cache=new AudioCacheMap(defaultCacheSize(),deleteListener);
		}
		cache.statusListener=statusListener;
		// Each receiver is registered once per instance; the null checks pair with onDestroy,
		// which unregisters and nulls them.
		if (downloaderReceiver ==null){
			IntentFilter filter = new IntentFilter("com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.quaretro.dadju.newsongslyricsapps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver =new FileDownloaderReceiver();
			if (downloaderReceiver !=null){
				broadcastManager.registerReceiver(downloaderReceiver,filter);
			}
		}
		if (saverReceiver==null){
			IntentFilter filter = new IntentFilter("com.quaretro.dadju.newsongslyricsapps.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.quaretro.dadju.newsongslyricsapps.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.quaretro.dadju.newsongslyricsapps.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver =new AudioCacheSaverReceiver();
			if (saverReceiver !=null){
				broadcastManager.registerReceiver(saverReceiver,filter);
				// Registering resets the in-flight markers, so nothing counts as loading or saving
				// when the service starts.
				savingFilename="";
			}
		}
		if (loaderReceiver==null){
			IntentFilter filter = new IntentFilter("com.quaretro.dadju.newsongslyricsapps.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.quaretro.dadju.newsongslyricsapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.quaretro.dadju.newsongslyricsapps.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.quaretro.dadju.newsongslyricsapps.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver =new AudioCacheLoaderReceiver();
			if (loaderReceiver !=null){
				broadcastManager.registerReceiver(loaderReceiver,filter);
				loadingFilename="";
			}
		}
		if (updaterReceiver==null){
			IntentFilter filter = new IntentFilter("com.quaretro.dadju.newsongslyricsapps.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.quaretro.dadju.newsongslyricsapps.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.quaretro.dadju.newsongslyricsapps.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver=new AudioCacheUpdaterReceiver();
			if (updaterReceiver !=null){
				broadcastManager.registerReceiver(updaterReceiver,filter);
			}
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all had
		// unbound.
		return true;
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver !=null){
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver =null;
		}
		if (saverReceiver !=null){
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver =null;
			savingFilename="";
		}
		if (loaderReceiver!=null){
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loadingFilename="";
		}
		if (updaterReceiver!=null){
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver=null;
		}
		// The final save is started after the saver receiver is unregistered, so its result is not
		// heard by this instance.
		saveIfChanged();

		// Listeners are detached so that a map left in the static registry no longer calls back
		// into this instance.
		if (cache!=null){
			cache.statusListener=null;
			cache.deleteListener=null;
		}
		cache=null;
		super.onDestroy();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final String act=intent.getAction();
		if (act.equals("com.quaretro.dadju.newsongslyricsapps.AudioCache.action.START")){
		}else if (act.equals("com.quaretro.dadju.newsongslyricsapps.AudioCache.action.SAVE_CACHE")){
			String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file; if that is empty too,
			// startSaver ignores the request.
			if ((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0){
				filename=currentFilename;
			}
			boolean ifChanged=intent.getBooleanExtra("com.quaretro.dadju.newsongslyricsapps.extra.ONLY_IF_CHANGED",false);
			// With ONLY_IF_CHANGED, the save runs only when a change was stamped after the start
			// of the last successful save.
			if (!ifChanged || hasUnsavedChanges()){
				saveCache(filename);
			}
		}else if (act.equals("com.quaretro.dadju.newsongslyricsapps.AudioCache.action.LOAD_CACHE")){
			String filename=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME");
			if ((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0){
				filename=currentFilename;
			}
			loadCache(filename);
		}else if (act.equals("com.quaretro.dadju.newsongslyricsapps.AudioCache.action.SET_ITEM")){
		}else if (act.equals("com.quaretro.dadju.newsongslyricsapps.AudioCache.action.DOWNLOAD")){
			String fromUri=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI");
			boolean overwrite=intent.getBooleanExtra("com.quaretro.dadju.newsongslyricsapps.extra.OVERWRITE",false);
			boolean autoplay=intent.getBooleanExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY",false);
			PendingIntent autoplayIntent=intent.getParcelableExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY_INTENT");
			download(fromUri,overwrite,autoplay,autoplayIntent);
		}else if (act.equals("com.quaretro.dadju.newsongslyricsapps.AudioCache.action.DELETE")){
			String toDelete=intent.getStringExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI");
			// The URI in FROM_URI is the cache key passed to deleteCachedFile.
			deleteCachedFile(toDelete);
		}
		// START_NOT_STICKY: the system does not recreate the service for these commands after
		// killing it.
		return Service.START_NOT_STICKY;
	}

	static final String AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID="audio_cache";

	/**
	 * Settings made here hold for the life of the service: an ongoing, low-key download
	 * notification that alerts only once.
	 */
	private NotificationCompat.Builder getNotificationBuilder(){
		if (notificationBuilder==null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * Each call adds one hold and calls startForeground with the same id, so all downloads share
	 * one notification.
	 */
	private void showForegroundNotification(Notification notification){
		activeDownloads++;
		startForeground(R.id.audio_download_notification,notification);
	}
	private void hideForegroundNotification(){
		// Takes back one showForegroundNotification, as the download receivers do when a
		// download ends.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	/**
	 * The set ignores duplicates, while activeDownloads counts calls of
	 * showForegroundNotification, not set members.
	 */
	private void addPendingDownload(String fromUri){
		if (pendingDownloads==null){
			pendingDownloads=new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}


	private boolean hasUnsavedChanges(){
		// True only when a change was stamped after the start time of the last successful save.
		return lastChangeMillis>lastSavedMillis;
	}
	private void saveIfChanged(){
		if (hasUnsavedChanges()){
			// Always saves under currentFilename; startSaver ignores the call when no file is
			// selected or that file is already being saved.
			startSaver(currentFilename,cache);
		}
	}

	/**
	 * Makes filename the current file. A registered map is adopted with this service's listeners
	 * and, when merge is set, the current map's entries; without one, a new empty map is
	 * registered and a load is requested. currentFilename is set last in both cases.
	 */
	final void selectCache(final String filename, final boolean merge){
		AudioCacheMap otherCache=findCache(filename);
		if (otherCache==null){
			cache=new AudioCacheMap(defaultCacheSize(),deleteListener);
			cache.statusListener=statusListener;
			registerCache(filename,cache);
			loadCache(filename);
		}else {
			otherCache.deleteListener=deleteListener;
			otherCache.statusListener=statusListener;

			if (merge && cache != null && otherCache!=cache) {
				otherCache.mergeFrom(cache);
			}
			cache=otherCache;
		}
		currentFilename=filename;
	}

	private void startSaver(String filename, AudioCacheMap cacheToSave){
		// Skipped for an empty name, a null map or a file already being saved. A save of a
		// different file replaces savingFilename, so the saver receiver then accepts only the
		// result for the newer file.
		if (filename!=null && filename.length()>0 && cacheToSave!=null && !filename.equals(savingFilename)){
			// The map is registered under the name before the saver starts, so findCache returns
			// it for that name.
			registerCache(filename,cacheToSave);
			Intent intent=new Intent(this,AudioCacheSaver.class);
			intent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME",filename);
			savingFilename=filename;
			saveStartMillis=System.currentTimeMillis();
			ContextCompat.startForegroundService(AudioCacheService.this,intent);
		}
	}
	final void saveCache(String filename){
		startSaver(filename,cache);
	}
	final void loadCache(String filename){
		// A request for the file already being loaded is ignored. While a save runs the request
		// waits in pendingFilename. Starting it clears a matching deferred request.
		if (filename!=null && filename.length()>0 && !filename.equals(loadingFilename)){
			if (savingFilename!=null && savingFilename.length()>0){
				pendingFilename=filename;
				return;
			}
			Intent intent=new Intent(this,AudioCacheLoader.class);
			intent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME",filename);
			loadingFilename=filename;
			// Loads use startService, while saves and updater work use startForegroundService.
			startService(intent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * These delegates to the current map do nothing after onDestroy has cleared cache; the getters
	 * below then return an empty item, false or an empty string.
	 */
	public final void setStatus(String uri, CacheItem.CacheStatus status){
		if (cache!=null){
			cache.setStatus(uri,status);
		}
	}
	public final void setPriorityAndStatus(String uri, int priority, CacheItem.CacheStatus status){
		if (cache!=null){
			cache.setPriorityAndStatus(uri,priority,status);
		}
	}
	public final void setRetained(String uri, boolean retained){
		if (cache!=null){
			cache.setRetained(uri, retained);
		}
	}
	public final void setPriority(String uri, int priority){
		if (cache!=null){
			cache.setPriority(uri,priority);
		}
	}

	public final CacheItem getItem(String uri){
		if (cache!=null){
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}
	public final boolean hasEntry(String uri){
		if (cache!=null){
			return cache.hasEntry(uri);
		}
		return false;
	}
	public final boolean isCached(String uri){
		if (cache!=null){
			return cache.isCached(uri);
		}
		return false;
	}
	public final String getFilePath(String uri){
		if (cache!=null){
			return cache.getFilePath(uri);
		}
		return "";
	}
	public final String getCachedName(String uri){
		if (cache!=null){
			return cache.getCachedName(uri);
		}
		return "";
	}
	public final String getCacheDirectory(){
		if (cache!=null){
			return cache.getCacheDirectory();
		}
		return "";
	}

	public final boolean download(final String fromUri, boolean overwrite, boolean isPlayable, PendingIntent playIntent){
		// A URI already in flight returns true at once, with no second hold or request.
		if (isPending(fromUri)){
			return true;
		}
		final NotificationCompat.Builder builder=getNotificationBuilder()
				.setContentText("");
		final Notification notification=builder.build();
		// The count goes up here, before the cache and network checks. A call that ends early, on
		// an already cached file or with no network, takes it back down before it returns.
		showForegroundNotification(notification);

		boolean ok=false;
		if (cache!=null && fromUri!=null && fromUri.length()>0){
			if (!overwrite){
				// Unless overwriting, an entry marked cached is reused only when its file still
				// exists on disk; otherwise it is downloaded again.
				if (cache.isCached(fromUri)){
					String cachePath=cache.getFilePath(fromUri);
					File cacheFile=new File(cachePath);
					if (cacheFile.exists()){
						cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
						broadcastAlreadyInCache(fromUri,cachePath);
						hideForegroundNotification();
						return true;
					}
				}
			}
			// With no usable network, a null map or an empty URI, ok stays false and the hold is
			// released below.
			if (NetworkChecker.canDownload()) {
				cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

				File cacheDir=new File(cache.getCacheDirectory());
				cacheDir.mkdirs();
				// The entry's path is set to a temporary name before the request, and TO_PATH is
				// read back from the map, so the downloader writes to that path.
				String tempPath=cache.getTempFilename(fromUri);
				cache.setFilePath(fromUri,tempPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI", fromUri);

				String toPath = cache.getFilePath(fromUri);
				intent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.TO_PATH", toPath);
				intent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY",isPlayable);
				// Tags the request with the current file so FileDownloaderReceiver can later tell
				// whether the result belongs to the current map.
				intent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUDIO_CACHE_FILENAME",currentFilename);
				long now=System.currentTimeMillis();
				intent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.TIMESTAMP",now);

				if (playIntent!=null){
					intent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.AUTOPLAY_INTENT",playIntent);
				}
				// The downloader is always told not to overwrite; the overwrite argument only
				// decides whether an existing cached copy is reused.
				intent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.OVERWRITE",false);
				ArrayList<String> unacceptableTypes=new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.quaretro.dadju.newsongslyricsapps.extra.UNACCEPTABLE_MIME_TYPES",unacceptableTypes);

				startService(intent);

				// Added to pendingDownloads after the request starts, so a second download call
				// for the URI returns early.
				addPendingDownload(fromUri);
				ok=true;
			}
		}
		if (!ok){
			hideForegroundNotification();
		}
		return ok;
	}
	/**
	 * A plain background download with no overwrite and no autoplay; the return value is
	 * download's.
	 */
	public final boolean queueDownload(String fromUri){
		boolean overwrite=false;
		boolean isPlayable=false;
		return download(fromUri,overwrite,isPlayable,null);
	}

	final void broadcastLoaded(String filename){
		Intent brIntent = new Intent();
		brIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.LOADED");
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(brIntent);
	}
	final void broadcastCancelled(String filename){
		Intent brIntent = new Intent();
		brIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.CANCELLED");
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(brIntent);
	}
	/**
	 * Generic error: FILE is empty and no ERROR_MESSAGE is set. broadcastErrorMessage below
	 * carries both.
	 */
	final void broadcastError(){
		Intent brIntent = new Intent();
		brIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.ERROR");
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILE", "");
		broadcastManager.sendBroadcast(brIntent);
	}
	final void broadcastErrorMessage(String uri, String msg){
		Intent brIntent = new Intent();
		brIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.ERROR");
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.ERROR_MESSAGE", msg);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FILE", uri);
		broadcastManager.sendBroadcast(brIntent);
	}
	final void broadcastDeleted(String uri, String path){
		Intent brIntent = new Intent();
		brIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.DELETED");
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI", uri);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(brIntent);
	}
	final void broadcastDownloaded(String uri, String path){
		Intent brIntent = new Intent();
		brIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.DOWNLOADED");
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI", uri);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(brIntent);
	}
	private void broadcastAlreadyInCache(String key, String path){
		Intent brIntent = new Intent();
		brIntent.setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.ALREADY_IN_CACHE");
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.FROM_URI", key);
		brIntent.putExtra("com.quaretro.dadju.newsongslyricsapps.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(brIntent);
	}

	/**
	 * Proceeds only for a cached entry and only when NetworkChecker.canDownload() is true. The
	 * return is true as soon as the entry is found cached, before any delete finishes; the outcome
	 * comes later as DELETED or as ERROR with a message. A cached entry with an empty path returns
	 * true and changes nothing.
	 */
	public final boolean deleteCachedFile(final String filename){
		boolean result=false;
		if (cache!=null && filename!=null && filename.length()>0) {
			if (NetworkChecker.canDownload()){
				if (cache.isCached(filename)){
					result=true;

					final String path=cache.getFilePath(filename);
					if (path!=null && path.length()>0){
						File file=new File(path);
						if (file.exists()) {
							new AsyncFileDeleter((boolean deleted) -> {
								if (deleted){
									cache.setRetained(filename,false);
									cache.setStatus(filename, CacheItem.CacheStatus.READY);
									broadcastDeleted(filename,path);
								}else{
									broadcastErrorMessage(filename,getString(R.string.unable_to_delete_file,path));
								}
							}).execute(path);
						}else{
							// When the file is already gone, the entry is reset to READY and no
							// longer retained, with no broadcast.
							cache.setRetained(filename,false);
							cache.setStatus(filename, CacheItem.CacheStatus.READY);
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(String uri){
		boolean pending=false;
		if (pendingDownloads!=null && uri!=null){
			pending=pendingDownloads.contains(uri);
		}
		return pending;
	}
}
