/*
 * Reads the artist, album, genre and year tags of an audio file with MediaMetadataRetriever. Any
 * tag the file lacks is stored as "", and an unreadable file gives null instead of an object.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a missing tag is "".
 */
public class TrackMetadata {
    public String artist = "";
    public String album = "";
    public String genre = "";
    public String year = "";

    /**
     * Null when the file cannot be read.
     */
    static TrackMetadata read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // On a path the retriever cannot open, setDataSource throws a RuntimeException such as
            // IllegalArgumentException. The catch below turns that into null.
            retriever.setDataSource(path);
            TrackMetadata metadata = new TrackMetadata();
            metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released in finally, so it is freed on both paths. Any
                // exception from release is swallowed so it cannot replace the result.
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a tag the file lacks, and that null is turned into "".
        return value != null ? value : "";
    }
}
