/*
 * Plugs this screen's own PlaylistManager into the player it extends by overriding the
 * load-intent, prefix and current-playlist hooks, and supplies the callbacks that fill the track
 * fields. The metadata listener and the URL runnable each remove dialog 3, copy the item's title
 * and path plus any known artist, album and year into the fields, redraw through updateInfoView,
 * set trackInfoLoaded and open dialog 2. The resolve listener passes a copied resource to
 * storeRawFilePath, and the error runnable reports failure with a toast.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The second audio player screen: its own PlaylistManager, arrays and file, and the details of a
 * track as title, artist, album, year, comment and path.
 */
public class Audioplayer_1600671388_aef96c6e59 extends Audioplayer_1600671331_734956be73 {
    /**
     * Receives the resource name that RawFileResolver could not find (code -1) or could not copy
     * (code -3).
     */
    String failedLookupFile;
    /**
     * The track fields start empty, so updateInfoView shows empty strings, not null, before any
     * track's details arrive.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackPath = "";
    /**
     * Set to true only after the fields are filled and the view redrawn, in both MetadataListener
     * and ShowUrlTrackRunnable.
     */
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
        // Unlike the action prefix, this one is a fixed string here and is not taken from this
        // screen's PlaylistManager.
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
        // A new listener per lookup keeps the item it was made for, so its callback stores the
        // path against that item.
        return new ResolveListener(this, item);
    }

    @Override
    TrackMetadataListener createMetadataListener(AudioItem item) {
        return new MetadataListener(this, item);
    }

    @Override
    Runnable createShowTrackRunnable(AudioItem item) {
        return new ShowUrlTrackRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new ErrorRunnable(this);
    }

    /**
     * Fills the details view from the track fields.
     */
    @Override
    void updateInfoView() {
        showInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
    }

    static final class ResolveListener implements RawFileResolver.Listener {
        final AudioItem item;
        final Audioplayer_1600671388_aef96c6e59 outer;

        ResolveListener(Audioplayer_1600671388_aef96c6e59 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResolved(RawFileInfo result) {
            // RawFileResolver calls this only after the whole resource is copied, and result.path
            // is the absolute path of the copy in the app's cache directory.
            this.outer.storeRawFilePath(this.item, result);
        }

        @Override
        public final void onError(String file, int code) {
            // Only codes -3 and -1 keep their file; all other codes are ignored.
            switch(code) {
            case -3:
            case -1:
                this.outer.failedLookupFile = file;
                return;
            default:
            }
        }
    }

    static final class MetadataListener implements TrackMetadataListener {
        final AudioItem item;
        final Audioplayer_1600671388_aef96c6e59 outer;

        MetadataListener(Audioplayer_1600671388_aef96c6e59 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata info) {
            this.outer.removeDialog(3);
            this.outer.onTrackInfoReady();
            this.outer.trackTitle = this.item.title;
            // A null info means the file could not be read; the title and path still show, with
            // empty artist, album and year.
            if(info != null) {
                this.outer.trackArtist = info.artist;
                this.outer.trackAlbum = info.album;
                this.outer.trackYear = info.year;
            } else {
                this.outer.trackArtist = "";
                this.outer.trackAlbum = "";
                this.outer.trackYear = "";
            }

            // The comment is cleared for every track, even when metadata was read.
            this.outer.trackComment = "";
            this.outer.trackPath = this.item.path;
            this.outer.updateInfoView();
            this.outer.trackInfoLoaded = true;
            this.outer.showUiElements();
            this.outer.showDialog(2);
        }
    }

    /**
     * Same result as a null TrackMetadata, except that showUiElements runs before the fields are
     * filled, not after.
     */
    static final class ShowUrlTrackRunnable implements Runnable {
        final AudioItem item;
        final Audioplayer_1600671388_aef96c6e59 outer;

        ShowUrlTrackRunnable(Audioplayer_1600671388_aef96c6e59 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.onTrackInfoReady();
            this.outer.showUiElements();
            this.outer.trackTitle = this.item.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
            this.outer.trackComment = "";
            this.outer.trackPath = this.item.path;
            this.outer.updateInfoView();
            this.outer.trackInfoLoaded = true;
            this.outer.showDialog(2);
        }
    }

    static final class ErrorRunnable implements Runnable {
        final Audioplayer_1600671388_aef96c6e59 outer;

        ErrorRunnable(Audioplayer_1600671388_aef96c6e59 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            // Only dialog 3 is removed here; the track fields and trackInfoLoaded keep whatever
            // the previous track left in them.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
