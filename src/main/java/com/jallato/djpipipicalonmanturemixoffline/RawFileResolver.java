package com.jallato.djpipipicalonmanturemixoffline;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the raw resource that a track names to a file of the app's, so it can be read by path.
 */
public class RawFileResolver {
    /**
     * Error codes: -1 no raw resource of that name, -3 the copy failed.
     */
    public interface Listener {
        void onResolved(RawFileInfo fileInfo);

        void onError(String file, int errorCode);
    }

    private final Context context;

    public RawFileResolver(Context context) {
        this.context = context;
    }

    public void resolve(String file, Listener listener) {
        int id = context.getResources().getIdentifier(file, "raw", context.getPackageName());
        if (id == 0) {
            listener.onError(file, -1);
            return;
        }
        File target = new File(context.getCacheDir(), file);
        try (InputStream in = context.getResources().openRawResource(id);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            listener.onError(file, -3);
            return;
        }
        listener.onResolved(new RawFileInfo(target.getAbsolutePath()));
    }
}
