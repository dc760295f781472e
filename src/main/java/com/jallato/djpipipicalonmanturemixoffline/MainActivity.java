package com.jallato.djpipipicalonmanturemixoffline;

/**
 * The launcher: the dashboard, with ads and the action bar.
 */
public class MainActivity extends DashboardActivity {
    @Override
    protected boolean shouldShowAds() {
        return true;
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }
}
