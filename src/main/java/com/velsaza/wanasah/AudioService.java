package com.velsaza.wanasah;

/**
 * The player's side of the playlist manager: it keeps the playlist that it was last told of as the
 * one to play.
 */
public class AudioService {
    /**
     * Volatile, so a playlist set on one thread is seen by readers on others.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
