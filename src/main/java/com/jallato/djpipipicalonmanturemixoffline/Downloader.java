/*
 * Opens an HTTP(S) connection, rejects error codes and unwanted MIME types, reports the content
 * length, then copies the body into a file in chunks sized by the listener. After each chunk the
 * listener gets the running byte count and may stop the copy; the connection is disconnected in
 * every case.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP(S).
 */
public final class Downloader {
    public interface DownloadListener {
        /**
         * Called after each chunk with the bytes written so far; true stops the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getChunkSize();
    }

    private Downloader() {
    }

    /**
     * Throws an IOException for an HTTP error or a content type listed in unacceptableMimeTypes.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Parameters are cut off: "audio/mpeg; charset=x" gives "audio/mpeg"; a missing
            // content type becomes an empty string.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            // getContentLengthLong gives -1 when the length is unknown.
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] chunk = new byte[listener.getChunkSize()];
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int length;
                // With 8192-byte chunks and a 20000-byte body, the chunks are 8192, 8192 and 3616,
                // progress goes 8192, 16384, 20000, and the short chunk ends the loop; a body that
                // is an exact multiple ends with an empty chunk that reports the same total again.
                do {
                    length = 0;
                    int read;
                    // Keeps reading until the chunk is full or the stream ends, so a short chunk
                    // means end of stream.
                    while (length < chunk.length && (read = in.read(chunk, length, chunk.length - length)) != -1) {
                        length += read;
                    }
                    out.write(chunk, 0, length);
                    progress += length;
                } while (!listener.onProgress(progress) && length == chunk.length);
            }
        } finally {
            connection.disconnect();
        }
    }
}
