/*
 * A plain stand-in for the ad network, which cannot be had here: it shows a placeholder banner
 * and loads no ad.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
        TextView banner = new TextView(activity);
        banner.setText(R.string.advertisement);
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.rgb(255, 224, 130));
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public static void onActivityCreated() {
    }
}
