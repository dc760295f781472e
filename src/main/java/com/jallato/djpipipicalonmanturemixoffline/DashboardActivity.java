/*
 * Base for dashboard screens: subclasses decide whether to hide the action bar and whether to show
 * a banner ad. When the bar stays visible, creation finds this activity's position among
 * getActivityNames and keeps it in navIndex. Creation also notifies AdManager. The options menu
 * gets an always-visible share action, and other items are passed to MenuActionHandler.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
	protected abstract boolean shouldShowAds();
    protected abstract boolean shouldHideActionBar();

	private ImageView adImageView;

    /**
     * Stays -1 when the action bar is hidden or when no listed name matches this class.
     */
    int navIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        if (shouldHideActionBar())
        {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
            {
                actionBar.hide();
            }
        }
        else if (navIndex == -1)
        {
            // Find the position of this activity in the list of activity names
            String[] activities = getActivityNames();
            String className = getClass().getName();
            String packageName = getPackageName() + ".";
            int index = -1;

            // Names are relative to the package, e.g. an entry "X" matches the class named
            // getPackageName() + ".X"; the first match wins.
            for (int i = 0, n = activities.length; i < n; i++)
            {
                if (className.equals(packageName + activities[i]))
                {
                    index = i;
                    break;
                }
            }

            navIndex = index;
        }

		if (shouldShowAds())
		{
			// The layout set by the superclass must contain contentAdLayout for the banner to have
			// a place.
			LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
			AdManager.loadBanner(this, contentAdLayout);
		}

		AdManager.onActivityCreated();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Drops both drawables and the reference, so their images are not held after the activity
		// is gone.
		if (adImageView != null)
		{
			adImageView.setImageDrawable(null);
			adImageView.setBackgroundDrawable(null);
			adImageView = null;
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        if (menuInflater != null)
        {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Added in code after the inflated menu, so it shows in the bar whatever the menu resource
        // declares.
        MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

        if (menuItem != null)
        {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
        case R.id.share:
            startActivity(ShareIntents.createShareIntent(this));
            return true;
			default:
				// Items that MenuActionHandler does not handle fall back to the default handling
				// in the superclass.
				return MenuActionHandler.handleItemSelected(this, item) || super.onOptionsItemSelected(item);
		}
	}
}
