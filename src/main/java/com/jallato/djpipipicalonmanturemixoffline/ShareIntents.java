/*
 * Detects Amazon and Samsung devices, turns a store "details?id=" sublink into an app id or a
 * Samsung store URI, opens a link with a fallback, and builds a chooser for sharing the app by
 * text.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links and the share intent.
 */
public final class ShareIntents {
    private ShareIntents() {
    }

    /**
     * Compares Build.MANUFACTURER with "Amazon", ignoring case.
     */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The app id of a "details?id=…" sublink, else "".
     */
    public static String amazonId(String suburi) {
        if (suburi.startsWith("details?")) {
            String id = Uri.parse("market://" + suburi).getQueryParameter("id");
            if (id != null) {
                return id;
            }
        }
        return "";
    }

    public static String samsungId(Context context, String suburi) {
        String id = amazonId(suburi);
        // An empty id gives "" rather than a bare prefix. Any other id is appended to the
        // samsungapps product-detail URI.
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : "";
    }

    /**
     * Views uri, or fallbackUrl when no app takes uri.
     */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // If no installed activity resolves the first URI, fallbackUrl is viewed instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
        }
        context.startActivity(intent);
    }

    public static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text,
                context.getString(R.string.app_name), context.getPackageName()));
        // The chooser wraps the plain-text intent. Its text is the share_text format string,
        // filled with the app name and the package name.
        return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
    }
}
