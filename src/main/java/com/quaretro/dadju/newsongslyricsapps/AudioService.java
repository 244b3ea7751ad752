package com.quaretro.dadju.newsongslyricsapps;

/**
 * Stand-in for the app's player, which this code does not have: it only keeps the playlists that
 * the playlist manager hands on for playback.
 */
public class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    /**
     * Volatile, so another thread reading these sees the playlist the manager passed last.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
