/*
 * Drives the launcher dashboard and its subclasses through Robolectric, checking grid taps, the
 * share and up menu items, the ad layout, the action bar and the span count chosen by
 * ColumnGridLayoutManager. Each test builds a fresh activity and acts on its views. It then reads
 * the outcome from the shadow's queue of started activities, the latest toast or the static ad
 * counter. Store links are varied by registering fake store activities with installStore, by
 * changing the reported manufacturer and by overriding one string resource through withSublink.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The shadow named here is active for every test in the class, so each activity creation
 * increments CountingAdManager.created in place of the ad manager's own hook.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DashboardTest.CountingAdManager.class)
public class DashboardTest {
    /**
     * Package name that the store links and the share text are expected to end with.
     */
    private static final String PKG = "com.jallato.djpipipicalonmanturemixoffline";

    @Test
    public void gridItemsOpenTheirPlayersAndTheStoreLink() {
        MainActivity a = launch();
        // Positions 0 and 1 are the two player screens and position 2 is the store item. While
        // nothing handles the market scheme, the store item is expected to open the web address.
        tap(a, 0);
        assertEquals(Audioplayer_1600671331_734956be73.class.getName(), started(a).getComponent().getClassName());
        tap(a, 1);
        assertEquals(Audioplayer_1600671388_aef96c6e59.class.getName(), started(a).getComponent().getClassName());
        tap(a, 2);
        assertEquals("http://play.google.com/store/apps/details?id=" + PKG, started(a).getDataString());
    }

    @Test
    public void storeItemViewsTheMarketLinkWhenAStoreTakesIt() throws Exception {
        MainActivity a = launch();
        // Once a handler for the market scheme is registered, the store item is expected to choose
        // the market link over the web address.
        installStore(a, "market");
        tap(a, 2);
        Intent intent = started(a);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + PKG, intent.getDataString());
    }

    @Test
    public void playWebAddressFollowsTheSublinkKind() {
        MainActivity a = launch();
        // Each call goes through a wrapped context that changes only the sublink string. The
        // developer-style sublink is expected on http and the other one on https. started(a) still
        // sees these starts because ContextWrapper forwards startActivity to the activity.
        new Googleplay_1600671471_7303ca78fb().runIntent(withSublink(a, "developer?id=Jallato"));
        assertEquals("http://play.google.com/store/apps/developer?id=Jallato", started(a).getDataString());
        new Googleplay_1600671471_7303ca78fb().runIntent(withSublink(a, "dev?id=42"));
        assertEquals("https://play.google.com/store/apps/dev?id=42", started(a).getDataString());
    }

    @Test
    public void amazonDeviceOpensAmazonStoreAndToastsWithoutAnId() throws Exception {
        // With this manufacturer string the store item is expected to open the manufacturer's web
        // address first, and then the amzn scheme once a handler for it is installed.
        ShadowBuild.setManufacturer("Amazon");
        MainActivity a = launch();
        tap(a, 2);
        assertEquals("http://www.amazon.com/gp/mas/dl/" + PKG, started(a).getDataString());
        installStore(a, "amzn");
        tap(a, 2);
        assertEquals("amzn://apps/" + PKG, started(a).getDataString());
        // On this manufacturer a developer sublink starts nothing and shows the
        // unable_to_open_market_link toast instead.
        new Googleplay_1600671471_7303ca78fb().runIntent(withSublink(a, "developer?id=Jallato"));
        assertNull(started(a));
        assertEquals(a.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungDeviceOpensSamsungStoreAndNothingWithoutALink() {
        // This manufacturer's store scheme is expected without installing any handler. A developer
        // sublink then starts nothing and, unlike the previous test, shows no toast.
        ShadowBuild.setManufacturer("samsung");
        MainActivity a = launch();
        tap(a, 2);
        assertEquals("samsungapps://ProductDetail/" + PKG, started(a).getDataString());
        new Googleplay_1600671471_7303ca78fb().runIntent(withSublink(a, "developer?id=Jallato"));
        assertNull(started(a));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void shareActionOpensAChooserOverATextShare() {
        MainActivity a = launch();
        // The share item is found as the first ActionMenuItemView in a depth-first walk of the
        // window, so the assertions below also require share to be the first item rendered as an
        // action button.
        ActionMenuItemView share = find(a.getWindow().getDecorView(), ActionMenuItemView.class);
        MenuItemImpl item = share.getItemData();
        assertEquals(R.id.share, item.getItemId());
        assertTrue(item.requiresActionButton());
        assertEquals(R.drawable.ic_share_black_24dp, shadowOf(item.getIcon()).getCreatedFromResId());
        share.performClick();
        // The chooser wraps the actual share intent in EXTRA_INTENT, so type and text are checked
        // on that inner intent.
        Intent chooser = started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The expected text is the share_text format filled with the app name first and the
        // package name second.
        assertEquals(a.getString(R.string.share_text, a.getString(R.string.app_name), PKG),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upFinishesAndOtherItemsAreLeftToSuper() {
        MainActivity a = launch();
        // clickMenuItem reports whether the activity handled the item. An unrelated id must return
        // false without finishing or starting anything, while home is handled by finishing.
        assertFalse(shadowOf(a).clickMenuItem(android.R.id.copy));
        assertFalse(a.isFinishing());
        assertNull(started(a));
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    @Test
    public void launcherShowsTheBannerInItsAdLayout() {
        // created is static and keeps its value between tests, so it is zeroed before this launch
        // is counted.
        CountingAdManager.created = 0;
        MainActivity a = launch();
        LinearLayout ads = a.findViewById(R.id.contentAdLayout);
        // The layout is expected to hold exactly one child, a TextView carrying the advertisement
        // string.
        assertEquals(1, ads.getChildCount());
        assertEquals(a.getString(R.string.advertisement), ((TextView) ads.getChildAt(0)).getText().toString());
        assertEquals(1, CountingAdManager.created);
    }

    @Test
    public void dashboardWithoutAdsHasNoBannerButStillTellsTheAdManager() {
        CountingAdManager.created = 0;
        Listed a = Robolectric.buildActivity(Listed.class).setup().get();
        // With shouldShowAds returning false the layout stays empty, yet the ad hook is still
        // called once for the creation.
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals(1, CountingAdManager.created);
    }

    @Test
    public void launcherShowsItsActionBarAndIsNotListed() {
        MainActivity a = launch();
        assertTrue(a.getSupportActionBar().isShowing());
        // The launcher keeps navIndex at -1.
        assertEquals(-1, a.navIndex);
    }

    @Test
    public void listedDashboardGetsItsPositionUnlessItHidesTheBar() {
        Listed listed = Robolectric.buildActivity(Listed.class).setup().get();
        assertTrue(listed.getSupportActionBar().isShowing());
        // Listed is the second entry in its own getActivityNames array, giving index 1. Hidden is
        // the third entry but hides the action bar, and then navIndex stays -1.
        assertEquals(1, listed.navIndex);
        Hidden hidden = Robolectric.buildActivity(Hidden.class).setup().get();
        assertFalse(hidden.getSupportActionBar().isShowing());
        assertEquals(-1, hidden.navIndex);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void tabletGridTakesTheCountClosestToScreenWidthPerSpan() {
        // On this xlarge, 1200dp-wide configuration with the view 1600 px wide, the manager is
        // expected to go from the 3 it was built with to 4 spans. Detaching and reattaching the
        // view must keep the count at 4.
        RecyclerView view = addView(launch(), 1600);
        // Running the main looper lets the added view be measured and laid out before the manager
        // is attached.
        idle();
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(view.getContext(), 3);
        view.setLayoutManager(grid);
        assertEquals(4, grid.getSpanCount());
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        idle();
        assertEquals(4, grid.getSpanCount());
    }

    @Test
    public void phoneGridKeepsItsSpanCount() {
        // Under the default configuration the span count stays at the 3 given to the constructor.
        RecyclerView view = addView(launch(), 1600);
        idle();
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(view.getContext(), 3);
        view.setLayoutManager(grid);
        assertEquals(3, grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void gridNotYetLaidOutGetsItsCountAfterTheLayoutPass() {
        RecyclerView view = addView(launch(), 1600);
        // Here the manager is attached before any layout pass, so it still reports 3 until idle()
        // lets the layout run.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(view.getContext(), 3);
        view.setLayoutManager(grid);
        assertEquals(3, grid.getSpanCount());
        idle();
        assertEquals(4, grid.getSpanCount());
    }

    @Test
    public void gridDropsItsAdapterWhenItLeavesTheWindow() {
        // The controller is kept so the activity can be taken through pause, stop and destroy.
        // Teardown detaches the grid from the window, and its adapter is then expected to be
        // cleared.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = c.get().findViewById(R.id.recyclerView);
        assertNotNull(grid.getAdapter());
        c.pause().stop().destroy();
        assertNull(grid.getAdapter());
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks the grid's child at the given position, which needs the grid to have laid out at
     * least that many children.
     */
    private static void tap(Activity a, int position) {
        ((RecyclerView) a.findViewById(R.id.recyclerView)).getChildAt(position).performClick();
    }

    /**
     * Pops the next activity start recorded by the shadow, or returns null when none is left, so
     * each call consumes one intent.
     */
    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds a separate RecyclerView over the content with a fixed pixel width and a height of 100
     * px, apart from the activity's own grid.
     */
    private static RecyclerView addView(Activity a, int width) {
        RecyclerView view = new RecyclerView(a);
        a.addContentView(view, new ViewGroup.LayoutParams(width, 100));
        return view;
    }

    /**
     * Registers an activity with a VIEW filter in the DEFAULT category for the scheme, so package
     * manager resolution finds a handler for links using that scheme. The component's package is
     * built from the scheme, which gives each scheme its own component.
     */
    private static void installStore(Context context, String scheme) throws Exception {
        ComponentName store = new ComponentName("store." + scheme, "Store");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(store, filter);
    }

    private static Context withSublink(Context base, String sublink) {
        Resources r = base.getResources();
        // Only the sublink string is overridden; every other lookup uses the real assets, display
        // metrics and configuration.
        Resources res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1600671471_7303ca78fb_sublink ? sublink : super.getString(id);
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself means code that switches to the application context
                // still sees the overridden resources.
                return this;
            }

            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or
     * null. The loop condition ends at once for views that are not ViewGroups.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Robolectric shadow of AdManager whose static onActivityCreated only increments created.
     */
    @Implements(AdManager.class)
    public static class CountingAdManager {
        static int created;

        @Implementation
        protected static void onActivityCreated() {
            created++;
        }
    }

    /**
     * Dashboard without ads and with a visible action bar, which lists itself second among its
     * screens.
     */
    private static class Listed extends DashboardActivity {
        @Override
        protected boolean shouldShowAds() {
            return false;
        }

        @Override
        protected boolean shouldHideActionBar() {
            return false;
        }

        @Override
        protected String[] getActivityNames() {
            return new String[] {"MainActivity", "DashboardTest$Listed", "DashboardTest$Hidden"};
        }
    }

    /**
     * Uses the same list as Listed but hides the action bar.
     */
    private static class Hidden extends Listed {
        @Override
        protected boolean shouldHideActionBar() {
            return true;
        }
    }
}
