package com.jallato.djpipipicalonmanturemixoffline;

import android.content.Intent;

/**
 * The second audio player screen: its own PlaylistManager, arrays and file, and the details of a
 * track as title, artist, album, year, comment and path.
 */
public class Audioplayer_1600671388_aef96c6e59 extends Audioplayer_1600671331_734956be73 {
    String lookupMessage;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackPath = "";
    boolean trackInfoLoaded;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1600671388_aef96c6e59_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1600671388_aef96c6e59_PlaylistManager.getActionPrefix();
    }

    @Override
    String getExtraPrefix() {
        return "com.jallato.djpipipicalonmanturemixoffline.PlaylistManager.extra.";
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1600671388_aef96c6e59_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1600671388_aef96c6e59_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    RawFileResolver.Listener createResolveListener(AudioItem item) {
        return new Audioplayer_1600671388_aef96c6e59$16(this, item);
    }

    @Override
    TrackMetadataListener createMetadataListener(AudioItem item) {
        return new Audioplayer_1600671388_aef96c6e59$17(this, item);
    }

    @Override
    Runnable createShowTrackRunnable(AudioItem item) {
        return new Audioplayer_1600671388_aef96c6e59$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1600671388_aef96c6e59$19(this);
    }

    static void access$3200(Audioplayer_1600671388_aef96c6e59 outer, AudioItem item, RawFileInfo fileInfo) {
        outer.storeRawFilePath(item, fileInfo);
    }

    static void access$4900(Audioplayer_1600671388_aef96c6e59 outer) {
        outer.onTrackInfoReady();
    }

    static void access$4700(Audioplayer_1600671388_aef96c6e59 outer) {
        outer.showInfo(outer.trackTitle, outer.trackArtist, outer.trackAlbum, outer.trackYear,
                outer.trackComment, outer.trackPath);
    }

    static void access$5100(Audioplayer_1600671388_aef96c6e59 outer) {
        outer.showUiElements();
    }
}
