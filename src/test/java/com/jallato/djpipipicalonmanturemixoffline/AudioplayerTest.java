/*
 * Robolectric tests for the two audio player screens, each opened from the dashboard grid. They
 * check that each screen expands, saves and reloads its playlist through its PlaylistManager's
 * broadcasts, and that tapping a track shows its details dialog. For a raw track, the details come
 * from the copied cache file's shadow tags. A failed lookup leaves no dialog, shows a toast and
 * records the file name. The helpers wait for the progress dialog (id 3) to go before they check
 * the details dialog (id 2).
 */
package com.jallato.djpipipicalonmanturemixoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * The two screen classes under test. In
     * rawTrackWithoutResourceIsRecordedAndToastedWithoutDetails, both are typed as Class<? extends
     * Audioplayer_1600671331_734956be73>, so SECOND is a subclass of FIRST and every screen can be
     * held as the FIRST type.
     */
    private static final Class<Audioplayer_1600671331_734956be73> FIRST = Audioplayer_1600671331_734956be73.class;
    private static final Class<Audioplayer_1600671388_aef96c6e59> SECOND = Audioplayer_1600671388_aef96c6e59.class;
    /**
     * Holds every dashboard and screen controller opened, so that tearDown can pause, stop and
     * destroy them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Services.reset();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void firstScreenExpandsSavesAndReloadsItsPlaylist() throws Exception {
        assertPlaylistExpandedSavedAndReloaded(FIRST, Audioplayer_1600671331_734956be73_PlaylistManager.getActionPrefix(),
                R.array.Audioplayer_1600671331_734956be73_titles);
    }

    @Test
    public void secondScreenExpandsSavesAndReloadsItsPlaylist() throws Exception {
        assertPlaylistExpandedSavedAndReloaded(SECOND, Audioplayer_1600671388_aef96c6e59_PlaylistManager.getActionPrefix(),
                R.array.Audioplayer_1600671388_aef96c6e59_titles);
    }

    @Test
    public void firstScreenShowsTheTagsOfATappedRawTrack() throws Exception {
        Audioplayer_1600671331_734956be73 screen = open(FIRST);
        File file = new File(app.getCacheDir(), "track_one");
        // The raw track is copied to a cache file named after the resource. Tags added for that
        // path are what the retriever reports.
        tag(file);
        tapTrack(screen, 0);
        // Order: title, artist, album, genre, comment, description. The first screen shows the
        // genre tag and the track's description.
        assertDetails(screen, "Track One", "Pipipi", "Calon", "Dangdut", "", "The first mix");
        try (InputStream raw = app.getResources().openRawResource(R.raw.track_one)) {
            // The cache file must hold exactly the bytes of the raw resource.
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void secondScreenShowsTheYearAndPathOfATappedRawTrack() throws Exception {
        Audioplayer_1600671331_734956be73 screen = open(SECOND);
        tag(new File(app.getCacheDir(), "track_two"));
        tapTrack(screen, 0);
        // The second screen puts the year in the genre slot and the file name in the description
        // slot.
        assertDetails(screen, "Track Two", "Pipipi", "Calon", "1999", "", "track_two");
    }

    @Test
    public void firstScreenShowsTitleAndDescriptionOfAUrlTrackOnly() throws Exception {
        Audioplayer_1600671331_734956be73 screen = open(FIRST);
        // The raw track's tagged details are shown first, so any tags left over from that dialog
        // would show up on the URL track.
        showTaggedRawTrack(screen, "track_one");
        tapTrack(screen, 1);
        assertDetails(screen, "Track Three", "", "", "", "", "A mix to stream");
    }

    @Test
    public void secondScreenShowsTitleAndPathOfAUrlTrackOnly() throws Exception {
        Audioplayer_1600671331_734956be73 screen = open(SECOND);
        showTaggedRawTrack(screen, "track_two");
        tapTrack(screen, 1);
        assertDetails(screen, "Track Four", "", "", "", "", "https://example.com/audio/track_four.mp3");
    }

    @Test
    public void rawTrackWhoseFileCannotBeReadShowsBlankTags() throws Exception {
        for (Class<? extends Audioplayer_1600671331_734956be73> type : Arrays.asList(FIRST, SECOND)) {
            Audioplayer_1600671331_734956be73 screen = open(type);
            String name = type == FIRST ? "track_one" : "track_two";
            showTaggedRawTrack(screen, name);
            // The shadow retriever throws for this data source, so reading the copied file fails
            // and the tag fields must be blank.
            ShadowMediaMetadataRetriever.addException(
                    DataSource.toDataSource(new File(app.getCacheDir(), name).getAbsolutePath()), new RuntimeException("unreadable"));
            tapTrack(screen, 0);
            if (type == FIRST) {
                assertDetails(screen, "Track One", "", "", "", "", "The first mix");
            } else {
                assertDetails(screen, "Track Two", "", "", "", "", "track_two");
            }
        }
    }

    @Test
    public void rawTrackWithoutResourceIsRecordedAndToastedWithoutDetails() throws Exception {
        for (Class<? extends Audioplayer_1600671331_734956be73> type : Arrays.asList(FIRST, SECOND)) {
            Audioplayer_1600671331_734956be73 screen = open(type);
            ShadowToast.reset();
            awaitTrackInfo(screen,
                    () -> screen.onTrackClicked(new AudioItem("Lost", "no_such_track", "Gone", AudioItem.TRACK_TYPE_RAW)));
            // With no raw resource of that name, the details dialog must never be created.
            assertNull(shadowOf(screen).getDialogById(2));
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // The second screen records the name in failedLookupFile and leaves failedFile null.
            // The first screen records it in failedFile.
            if (screen instanceof Audioplayer_1600671388_aef96c6e59) {
                assertEquals("no_such_track", ((Audioplayer_1600671388_aef96c6e59) screen).failedLookupFile);
                assertNull(screen.failedFile);
            } else {
                assertEquals("no_such_track", screen.failedFile);
            }
        }
    }

    private void assertPlaylistExpandedSavedAndReloaded(Class<? extends Audioplayer_1600671331_734956be73> type,
                                                        String prefix, int titles) throws Exception {
        List<String> answers = new ArrayList<>();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the manager's prefix, so prefix + "broadcast.PLAYLIST_SAVED" is recorded
                // as "broadcast.PLAYLIST_SAVED".
                answers.add(intent.getAction().substring(prefix.length()));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(prefix + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        try {
            assertListShows(open(type), titles);
            // On a first open, nothing is saved yet: loading fails, the playlist is expanded from
            // resources, and it is then saved to "<simple name>.playlist".
            assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_EXPANDED",
                    "broadcast.PLAYLIST_SAVED"), answers);
            assertTrue(app.getFileStreamPath(type.getSimpleName() + ".playlist").isFile());

            answers.clear();
            // Both managers' in-memory playlists are cleared, so the next open has to read the
            // saved file.
            Audioplayer_1600671331_734956be73_PlaylistManager.setPlaylist(null);
            Audioplayer_1600671388_aef96c6e59_PlaylistManager.setCurrentPlaylist(null);
            Audioplayer_1600671331_734956be73 next = open(type);
            assertListShows(next, titles);
            // The second open broadcasts only LOADED, with nothing expanded or saved again.
            assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), answers);
            assertEquals(type.getSimpleName(), next.playlist.id);
            assertEquals(next.getTitle().toString(), next.playlist.title);
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        }
    }

    private <T extends Audioplayer_1600671331_734956be73> T open(Class<T> type) throws Exception {
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(dashboard);
        RecyclerView grid = dashboard.get().findViewById(R.id.recyclerView);
        // Taps the grid cell at the position of the class's simple name in getActivityNames. This
        // relies on the grid's children being laid out in that order.
        grid.getChildAt(Arrays.asList(dashboard.get().getActivityNames()).indexOf(type.getSimpleName())).performClick();
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        opened.add(screen);
        // Runs any service work the screen started, such as loading or saving its playlist.
        Services.run();
        return type.cast(screen.get());
    }

    private void assertListShows(Audioplayer_1600671331_734956be73 screen, int titles) {
        ListView list = screen.findViewById(R.id.trackList);
        assertEquals(View.VISIBLE, list.getVisibility());
        String[] expected = app.getResources().getStringArray(titles);
        // The list must hold the titles array's strings, in the same order and the same number.
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], list.getAdapter().getItem(i));
        }
    }

    private static void tag(File file) {
        String path = file.getAbsolutePath();
        // The shadow retriever returns these four values for a data source set to this path.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Pipipi");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Calon");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Dangdut");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1999");
    }

    /** Shows the tags of the screen's raw track 0 and closes its details, as a user would. */
    private void showTaggedRawTrack(Audioplayer_1600671331_734956be73 screen, String name) throws Exception {
        tag(new File(app.getCacheDir(), name));
        tapTrack(screen, 0);
        AlertDialog details = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertEquals("Pipipi", ((TextView) details.findViewById(R.id.infoArtist)).getText().toString());
        // Closes the details dialog as a user would. Idling runs any work that the click posted.
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapTrack(Audioplayer_1600671331_734956be73 screen, int position) throws Exception {
        ListView list = screen.findViewById(R.id.trackList);
        // The item click passes the row's view, with its position used as both the position and
        // the id.
        awaitTrackInfo(screen, () -> list.performItemClick(list.getChildAt(position), position, position));
    }

    /** Runs the tap, checks that progress dialog 3 shows, waits for the lookup and checks that dialog 3 went. */
    private static void awaitTrackInfo(Audioplayer_1600671331_734956be73 screen, Runnable tap) throws Exception {
        tap.run();
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Waits up to 5 s while loadingTrackInfo is set, idling the main looper so that the
        // lookup's posted result is delivered.
        for (long end = System.currentTimeMillis() + 5000; screen.loadingTrackInfo && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private static void assertDetails(Audioplayer_1600671331_734956be73 screen, String... lines) {
        Dialog details = shadowOf(screen).getDialogById(2);
        assertTrue(details instanceof AlertDialog && details.isShowing());
        // These ids match the order of lines, so six strings must be passed in.
        int[] ids = {R.id.infoTitle, R.id.infoArtist, R.id.infoAlbum, R.id.infoGenre, R.id.infoComment, R.id.infoDescription};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(lines[i], ((TextView) details.findViewById(ids[i])).getText().toString());
        }
    }
}
