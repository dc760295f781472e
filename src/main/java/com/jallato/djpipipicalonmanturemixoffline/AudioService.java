package com.jallato.djpipipicalonmanturemixoffline;

/**
 * Receives the playlists that the PlaylistManagers load or expand. It only records the playlist
 * handed over; nothing in the app plays audio through it.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
