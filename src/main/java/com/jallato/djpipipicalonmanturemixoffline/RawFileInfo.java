package com.jallato.djpipipicalonmanturemixoffline;

/**
 * A raw resource copied to a file of the app's.
 */
public class RawFileInfo {
    public final String path;

    public RawFileInfo(String path) {
        this.path = path;
    }
}
