/*
 * Holds a playlist's metadata, playback settings and AudioItem tracks, and serializes it to and
 * from the app's private files. PlaylistFile reads and writes one saved playlist, with the save
 * time stored ahead of the object. PlaylistBuilder fills a fresh Playlist from four parallel
 * string arrays and then copies its own field values onto it. Both helpers move a volatile
 * LoadMode from PENDING to RUNNING and then to an end state. Another thread can set CANCELLED, and
 * neither class overwrites that value afterwards.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata, playback settings and tracks.
 */
public class Playlist implements Serializable {
    /**
     * Saved playlists are read back with ObjectInputStream. If this value changes, files written
     * earlier fail with InvalidClassException, an IOException, which leaves the PlaylistFile
     * FAILED and is rethrown.
     */
    private static final long serialVersionUID = 1L;

    public final String id;
    public final String title;
    public String description;
    public String subtitle;
    public String imageUrl;
    public String artist;
    public String genre;
    public int repeatMode;
    public int startIndex;
    public boolean shuffle;
    public long startPosition;
    /**
     * The list is final and starts empty. PlaylistBuilder.addTracks fills it, and writeObject
     * serializes it along with the rest of the playlist.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A playlist saved in one of the app's private files, with the time of the save.
     */
    public static class PlaylistFile {
        /**
         * The normal path is PENDING, then RUNNING, then DONE or FAILED. CANCELLED can be set at
         * any time and is kept by start and finish.
         */
        public enum LoadMode { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load in progress.
         */
        public volatile LoadMode loadMode = LoadMode.PENDING;
        /**
         * Holds System.currentTimeMillis() from the last save. load reads it back from the first
         * long in the file.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing; a file that holds no playlist
         * leaves the file FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // If the file is already cancelled, nothing is opened and the mode stays CANCELLED.
            if (!start()) {
                return;
            }
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                // The read order has to match save: the long timestamp first, then the playlist
                // object.
                timestamp = in.readLong();
                // A cancel seen between the two reads returns without calling finish. The stream
                // is still closed, playlist keeps its old value and the mode stays CANCELLED.
                if (isCancelled()) {
                    return;
                }
                playlist = (Playlist) in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                finish(LoadMode.FAILED);
                return;
            } catch (IOException e) {
                finish(LoadMode.FAILED);
                throw e;
            }
            finish(LoadMode.DONE);
        }

        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // The timestamp field is updated before it is written, so after a save it matches
                // the file even if the write then fails.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(playlist);
            } catch (IOException e) {
                finish(LoadMode.FAILED);
                throw e;
            }
            finish(LoadMode.DONE);
        }

        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * The check and the set happen under the object's lock, so they cannot interleave with
         * finish.
         */
        private synchronized boolean start() {
            if (isCancelled()) {
                return false;
            }
            loadMode = LoadMode.RUNNING;
            return true;
        }

        /**
         * An end state never replaces CANCELLED. A load that completes after a cancel still
         * reports isCancelled().
         */
        private synchronized void finish(LoadMode mode) {
            if (!isCancelled()) {
                loadMode = mode;
            }
        }

        public boolean hasFailed() {
            return loadMode == LoadMode.FAILED;
        }

        public boolean isCancelled() {
            return loadMode == LoadMode.CANCELLED;
        }

        public boolean isPending() {
            return loadMode == LoadMode.PENDING;
        }

        public boolean isRunning() {
            return loadMode == LoadMode.RUNNING;
        }
    }

    /**
     * Builds a playlist from its metadata and the tracks of four parallel string arrays.
     */
    public static class PlaylistBuilder {
        private final Playlist playlist;
        /**
         * This field is volatile so that cancel, called from another thread, is seen by the loop
         * in addTracks and by build.
         */
        private volatile PlaylistFile.LoadMode mode = PlaylistFile.LoadMode.PENDING;
        public String description;
        public String subtitle;
        public String imageUrl;
        public String artist;
        public String genre;
        public int repeatMode;
        public int startIndex;
        public boolean shuffle;
        public long startPosition;

        public PlaylistBuilder(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track for each index of files.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // A builder that is already cancelled stays CANCELLED instead of being moved back to
            // RUNNING.
            if (!isCancelled()) {
                mode = PlaylistFile.LoadMode.RUNNING;
            }
            // Cancellation is checked before each track, so a cancel stops the loop early and
            // keeps the tracks added so far. titles, descriptions and trackTypes must each be at
            // least as long as files. For example, with 3 files and 2 titles, index 2 throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            // Once cancelled, build returns null and none of the builder's fields are copied onto
            // the playlist.
            if (isCancelled()) {
                return null;
            }
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.imageUrl = imageUrl;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.repeatMode = repeatMode;
            playlist.startIndex = startIndex;
            playlist.shuffle = shuffle;
            playlist.startPosition = startPosition;
            // Each call returns the same Playlist instance, with the builder's current field
            // values copied over it again.
            mode = PlaylistFile.LoadMode.DONE;
            return playlist;
        }

        /**
         * After a cancel, later addTracks calls add nothing and build returns null. Tracks already
         * added stay in the playlist object.
         */
        public void cancel() {
            mode = PlaylistFile.LoadMode.CANCELLED;
        }

        public boolean isCancelled() {
            return mode == PlaylistFile.LoadMode.CANCELLED;
        }

        public boolean isPending() {
            return mode == PlaylistFile.LoadMode.PENDING;
        }

        public boolean isRunning() {
            return mode == PlaylistFile.LoadMode.RUNNING;
        }
    }
}
