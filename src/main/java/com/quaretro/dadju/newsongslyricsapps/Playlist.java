/*
 * Holds a playlist's fields and tracks, and converts them to and from a JSON object that also
 * records when it was saved. PlaylistLoader wraps file access around that: load reads the whole
 * app file, parses it and keeps the result and the saved time, while save stamps the current time
 * and writes the JSON. The public constructor copies out what a loader holds. PlaylistExpander
 * builds a playlist from parallel arrays, putting each file under the directory. Both helpers
 * expose a volatile state that another thread can read; the expander's can also be set to
 * CANCELLED.
 */
package com.quaretro.dadju.newsongslyricsapps;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A playlist and its tracks. It is kept as an app file in JSON, together with the time it was
 * saved; PlaylistLoader reads and writes that file and PlaylistExpander builds the tracks from the
 * app's resource arrays.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public String location;
    public int version;
    public String directory;
    /**
     * The loader constructor and the expander assign a map by reference, so a playlist can share
     * its extras map with its source.
     */
    public Map<String, String> extras = new HashMap<>();
    public final List<Track> tracks = new ArrayList<>();

    Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose load finished or that was given a playlist; otherwise
        // loader.playlist is null and this throws NullPointerException. The track list is copied,
        // but Track objects and the extras map are shared with the loaded playlist, and context is
        // not used.
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        location = read.location;
        version = read.version;
        directory = read.directory;
        extras = read.extras;
        tracks.addAll(read.tracks);
    }

    /**
     * savedMillis is written beside the fields so that load can restore the loader's timestamp.
     * JSONObject.put removes a key whose value is null, so a null id or name leaves no key in the
     * file.
     */
    private JSONObject toJson(long savedMillis) throws JSONException {
        JSONArray trackArray = new JSONArray();
        for (Track track : tracks) {
            trackArray.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("trackType", track.trackType));
        }
        return new JSONObject()
                .put("savedMillis", savedMillis)
                .put("id", id)
                .put("name", name)
                .put("location", location)
                .put("version", version)
                .put("directory", directory)
                .put("extras", new JSONObject(extras))
                .put("tracks", trackArray);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // optString with a null fallback gives null for a missing key, matching the keys that
        // toJson leaves out; version defaults to 0. extras and tracks are read with the get
        // methods, so a file without them throws JSONException.
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.location = json.optString("location", null);
        playlist.version = json.optInt("version");
        playlist.directory = json.optString("directory", null);
        JSONObject extras = json.getJSONObject("extras");
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            playlist.extras.put(key, extras.getString(key));
        }
        JSONArray trackArray = json.getJSONArray("tracks");
        for (int i = 0; i < trackArray.length(); i++) {
            JSONObject track = trackArray.getJSONObject(i);
            playlist.tracks.add(new Track(track.getString("file"), track.getString("title"),
                    track.getString("description"), track.getString("trackType")));
        }
        return playlist;
    }

    /**
     * Loads a playlist from an app file, or saves one to it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile because another thread may read it or set CANCELLED, which load checks once the
         * file has been read.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The time the file was saved, in milliseconds.
         */
        public long timestamp;
        /**
         * Set by the saving constructor or by a finished parse, and read by
         * Playlist(PlaylistLoader, Context) and by save.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException and a read failure IOException; content
         * that can't be parsed sets the state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            // Any IOException while opening or reading sets FAILED before it is rethrown, so a
            // missing file, which arrives as FileNotFoundException, also leaves the state FAILED.
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A CANCELLED state set during the read returns here and stays CANCELLED, with
            // playlist and timestamp unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                // playlist is assigned before savedMillis is read, so when only that key is
                // missing the state ends FAILED while playlist already holds the parsed content.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("savedMillis");
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // The time is taken before serialising and kept in timestamp, so the loader and the
            // file record the same value.
            timestamp = System.currentTimeMillis();
            String text;
            // Needs a playlist: with the no-argument constructor and no earlier load, playlist is
            // null and this throws. A JSONException is wrapped so that callers handle one
            // exception type.
            try {
                text = playlist.toJson(timestamp).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces the whole file. If opening or writing throws, no catch resets
            // the state, so it stays RUNNING.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            state = LoaderState.FINISHED;
        }
    }

    /**
     * Builds a playlist's tracks from four arrays of the same length: files, titles, descriptions
     * and track types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * The cancel method sets it to CANCELLED, possibly from another thread; build checks it
         * before it starts and before each track.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String name;
        public String location;
        public int version;
        /**
         * When left null, the built playlist keeps its own new empty map.
         */
        public Map<String, String> extras;

        private final String id;
        private final String directory;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String directory) {
            this.id = id;
            this.directory = directory;
        }

        public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions,
                                              String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Returns null when the arrays don't line up or the expander was cancelled.
         */
        public Playlist build() {
            // A cancel before build returns null, and the state stays CANCELLED rather than
            // becoming RUNNING.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            // All four arrays must be present and as long as files; for example, three files with
            // two titles set FAILED. Empty arrays pass and give a playlist with no tracks.
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                state = ExpanderState.FAILED;
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.directory = directory;
            playlist.name = name;
            playlist.location = location;
            playlist.version = version;
            if (extras != null) {
                playlist.extras = extras;
            }
            for (int i = 0; i < files.length; i++) {
                // A cancel during the loop returns null part way, leaving the state CANCELLED and
                // discarding the partly filled playlist.
                if (isCancelled()) {
                    return null;
                }
                // Each name is resolved against directory: directory "songs" and file "a.mp3" give
                // "songs/a.mp3", and a null directory leaves the name as it is.
                playlist.tracks.add(new Track(new File(directory, files[i]).getPath(), titles[i],
                        descriptions[i], trackTypes[i]));
            }
            state = ExpanderState.FINISHED;
            return playlist;
        }
    }
}
