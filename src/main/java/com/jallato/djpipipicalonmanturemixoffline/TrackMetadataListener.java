package com.jallato.djpipipicalonmanturemixoffline;

public interface TrackMetadataListener {
    /**
     * metadata is null when the file could not be read.
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
