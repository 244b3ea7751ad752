/*
 * Loads, expands and saves playlists as an IntentService, so each request runs in turn on a worker
 * thread and reports back through local broadcasts. onHandleIntent dispatches on the action. Load
 * reads a file through PlaylistLoader and checks its age. Expand rebuilds the current playlist
 * from string-array resources through PlaylistExpander and can then save it. Save writes the
 * current playlist. Every step records a PlaylistStatus both in a volatile field and in shared
 * preferences, which the static helpers read, and the last loaded or expanded playlist sits in a
 * static field. A cancel request is handled early in onStartCommand on the main thread and sets
 * flags that the worker checks after each step.
 */
package com.quaretro.dadju.newsongslyricsapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.quaretro.dadju.newsongslyricsapps.Playlist.PlaylistExpander;
import com.quaretro.dadju.newsongslyricsapps.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * Called from the static initializers below, so every action and broadcast name shares this
     * prefix; the extra keys further down are literals and do not use it.
     */
    public static String getPrefix() {
        return "com.quaretro.dadju.newsongslyricsapps.Audioplayer_1578810872_f02916c48f.PlaylistManager.";
    }

    /**
     * Public broadcast actions for receivers to register for; they are sent with
     * LocalBroadcastManager and stay inside the app's process.
     */
    public final static String ERROR = getPrefix() + "broadcast.ERROR";
    public final static String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Actions understood by onHandleIntent and onStartCommand; the class defines a builder only
     * for ACTION_LOAD.
     */
    private final static String ACTION_LOAD = getPrefix() + "action.LOAD";
    private final static String ACTION_SAVE = getPrefix() + "action.SAVE";
    private final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Keys for intent extras; senders and receivers must use these constants, since the strings
     * differ from the action prefix.
     */
    private final static String EXTRA_FILENAME = "com.quaretro.dadju.newsongslyricsapps.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = "com.quaretro.dadju.newsongslyricsapps.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = "com.quaretro.dadju.newsongslyricsapps.PlaylistManager.extra.STATUS";
    private final static String EXTRA_FILES_RES_ID = "com.quaretro.dadju.newsongslyricsapps.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.quaretro.dadju.newsongslyricsapps.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.quaretro.dadju.newsongslyricsapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.quaretro.dadju.newsongslyricsapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.quaretro.dadju.newsongslyricsapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.quaretro.dadju.newsongslyricsapps.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Puts a max age of 0, which makes loadPlaylist skip the age check entirely. Without the
     * extra, onHandleIntent would apply the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Volatile because the worker thread writes these while onDestroy and onStartCommand read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors
     * below.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns null on every non-success path. For a cancelled or FAILED loader, status stays
     * LOADING and onHandleIntent decides what to report; for stale, missing or unreadable files,
     * status is set here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {
            // The start time is captured before load, so age is measured from when the request
            // began, not from when reading finished.
            long start = System.currentTimeMillis();
            loader.load(this, fileName);

            if (loader.isCancelled() || loader.state == PlaylistLoader.LoaderState.FAILED) {
                return playlist;
            }

            // Example: start 100000000 and timestamp 90000000 give an age of 10000000, which is
            // under a one-day limit of 86400000, so the playlist is FRESH. A negative age
            // (timestamp in the future) counts as STALE. A limit of 0 disables the check.
            long age = start - loader.timestamp;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // The service is notified before onHandleIntent broadcasts PLAYLIST_LOADED.
            playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // broadcastError copies the current status into its intent, so setStatus must run before
        // it on every error path.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader so that one class handles both reading and writing
        // the file format.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
    }

    /**
     * Writes both copies of the status; the field serves this instance and the preferences serve
     * the static readers.
     */
    private void setStatus(
            PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus newValue) {
        SharedPreferences prefs =
                this.getSharedPreferences("com.quaretro.dadju.newsongslyricsapps.Audioplayer_1578810872_f02916c48f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, newValue.name());
            // commit writes synchronously on the worker thread, so a later readStatus from another
            // component sees the new value.
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus rval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.quaretro.dadju.newsongslyricsapps.Audioplayer_1578810872_f02916c48f.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            rval = PlaylistStatus.valueOf(s);
        }

        return rval;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Written by the worker thread during load and expand, and read without synchronization.
        currentPlaylist = playlist;
    }

    // WARNING this can be null
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any context without a reference
     * to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Carries only the file name; receivers fetch the playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name tells receivers which failure happened; the file name and id are added only
     * when known.
     */
    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Mark a still running load as cancelled.
        if (status != PlaylistStatus.SAVING &&
                (loader != null &&
                        (loader.state == PlaylistLoader.LoaderState.PENDING ||
                                loader.state == PlaylistLoader.LoaderState.RUNNING))) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.state == PlaylistExpander.ExpanderState.PENDING ||
                expander.state == PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before validation, so isLoadingOrExpanding reports true while the
                // request is being handled.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Any cancellation, whether from ACTION_CANCEL, the loader or a leftover expander,
                // is reported as CANCELLED_LOADING, even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // The broadcast's status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                // still LOADING when the loader failed.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before sending, so receivers calling
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works only on a playlist already loaded into currentPlaylist; without
                // one, it fails at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String id = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                id = playlist.id;

                Playlist expandedPlaylist;
                // Missing resource ids default to 0, and Resources.getStringArray throws
                // NotFoundException for id 0, so senders must supply all four.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String optionalSaveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the file name is not the empty string and the flag is
                // set. A null file name passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(optionalSaveFileName) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                // This catches a cancel that arrived before expansion began, so no resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist == null) {
                    expandedPlaylist = null;
                } else {
                    Resources resources = getResources();

                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        // The expander starts from the current playlist's id and directory and
                        // copies its metadata. withResources then adds entries from the four
                        // arrays, and build produces a new Playlist.
                        expander = new PlaylistExpander(playlist.id, playlist.directory);
                        if (expander == null) {
                            expandedPlaylist = null;
                        } else {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(
                                    descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.name = playlist.name;
                            expander.location = playlist.location;
                            expander.version = playlist.version;
                            expander.extras = playlist.extras;
                            expandedPlaylist = expander.
                                    withResources(files, titles, descriptions, trackTypes).
                                    build();
                        }

                    }
                }

                // This catches a cancel during build, including one from onDestroy or
                // onStartCommand.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the loaded playlist with the expanded one before broadcasting,
                        // so any later ACTION_SAVE writes the expanded version.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED
                        // or ERROR_SAVING, and sends its own broadcast.
                        savePlaylist(expandedPlaylist, optionalSaveFileName);
                        return;
                    }

                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this point; if it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent still passes to super and is queued, but onHandleIntent
                // ignores it because no branch matches ACTION_CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
