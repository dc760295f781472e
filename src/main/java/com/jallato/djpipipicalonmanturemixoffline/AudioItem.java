package com.jallato.djpipipicalonmanturemixoffline;

import java.io.Serializable;

/**
 * One track of a playlist. The path is a raw resource name for a "raw" track, otherwise a URL.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    static final String TRACK_TYPE_RAW = "raw";

    public final String title;
    public final String path;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }

    public boolean isRaw() {
        return TRACK_TYPE_RAW.equals(trackType);
    }
}
