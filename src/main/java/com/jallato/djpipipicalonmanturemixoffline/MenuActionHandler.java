package com.jallato.djpipipicalonmanturemixoffline;

import android.app.Activity;
import android.view.MenuItem;

public final class MenuActionHandler {
    private MenuActionHandler() {
    }

    /**
     * The up item finishes the activity; any other item is left to the caller.
     */
    public static boolean handleItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
