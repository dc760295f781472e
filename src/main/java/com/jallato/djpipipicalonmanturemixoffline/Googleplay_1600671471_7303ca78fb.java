package com.jallato.djpipipicalonmanturemixoffline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1600671471_7303ca78fb {
    public void runIntent(Context context) {
        String suburi = context.getApplicationContext().getResources().getString(R.string.Googleplay_1600671471_7303ca78fb_sublink);
        if (ShareIntents.isAmazon()) {
            String appId = ShareIntents.amazonId(suburi);
            if (appId.length() > 0) {
                ShareIntents.openLink(context, "amzn://apps/"+ appId, "http://www.amazon.com/gp/mas/dl/"+ appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (ShareIntents.isSamsung()) {
            String samsungMarket = ShareIntents.samsungId(context, suburi);
            // A null or empty Samsung link opens nothing and shows no toast.
            if (samsungMarket != null && !samsungMarket.equals("")) {
                ShareIntents.openLink(context, samsungMarket, samsungMarket);
            }
            return;
        }
        String url = "http://play.google.com/store/";
        if (suburi.startsWith("details?") || suburi.startsWith("developer?")) {
            url += "apps/";
        } else if (suburi.startsWith("dev?")) {
            url = "https://play.google.com/store/apps/";
        }
        ShareIntents.openLink(context,"market://"+ suburi, url+ suburi);
    }
}
