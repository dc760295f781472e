/*
 * Runs three playlist manager services, each with its own action prefix and method names, through
 * the same load, expand, save, cancel and status scenarios. The M record puts their differences
 * behind a common shape. Every test loops over MANAGERS, starts intents through Services and then
 * calls expect() to check the broadcasts received and the status stored in the manager's
 * preferences. Playlist files are written by write(), playlists are built by playlist(), and
 * results are compared as flat strings through describe(). AudioService.playlist is a shared
 * static that tests clear before checking which playlist a manager handed over.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import static com.jallato.djpipipicalonmanturemixoffline.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The describe() output after expanding playlist "a". Its id and title are kept, and its
     * single track is replaced by the two tracks built from the resource arrays that expand()
     * passes.
     */
    private static final String EXPANDED_A = "a|Ta;Track One|track_one|The first mix|raw"
        + ";Track Three|https://example.com/audio/track_three.mp3|A mix to stream|url";

    /**
     * Holds one manager's class, package prefix and static methods, plus helpers that rebuild its
     * action, extra and file names. The second manager uses setPlaylist and differently named
     * predicates, which the status test checks against the same rule.
     */
    private record M(Class<? extends IntentService> type, String pkg, Consumer<Playlist> set,
                     Supplier<Playlist> get, BiFunction<Context, String, Intent> load,
                     Function<ContextWrapper, PlaylistStatus> read, Predicate<ContextWrapper> expanding,
                     Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving) {
        /**
         * The action prefix is the package prefix plus the class name with "_PlaylistManager"
         * turned into ".PlaylistManager.". For example, "com.example.audioplayer." with
         * Audioplayer_1600671158_1352765dcc_PlaylistManager gives
         * "com.example.audioplayer.Audioplayer_1600671158_1352765dcc.PlaylistManager.".
         */
        String p() {
            return pkg + type.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
        }

        /**
         * Unlike actions, extra keys use only the package prefix, without the class name.
         */
        String e(String key) { return pkg + "PlaylistManager.extra." + key; }

        /**
         * Each manager has its own file, so later managers in a loop never read a file written for
         * an earlier one.
         */
        String f() { return type.getSimpleName() + ".playlist"; }

        /**
         * A null file leaves the FILENAME extra out entirely, while "" sends it empty; the failure
         * tests try both.
         */
        Intent i(String action, String file) {
            Intent i = new Intent(p() + "action." + action, null, RuntimeEnvironment.getApplication(), type);
            return file == null ? i : i.putExtra(e("FILENAME"), file);
        }

        String x(Intent i, String key) { return i.getStringExtra(e(key)); }
    }

    /**
     * Every test runs all three managers in the order listed.
     */
    private static final M[] MANAGERS = {
        new M(Audioplayer_1600671158_1352765dcc_PlaylistManager.class,
            "com.example.audioplayer.",
            Audioplayer_1600671158_1352765dcc_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1600671158_1352765dcc_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1600671158_1352765dcc_PlaylistManager::createLoadIntent,
            Audioplayer_1600671158_1352765dcc_PlaylistManager::readStatus,
            Audioplayer_1600671158_1352765dcc_PlaylistManager::isExpanding,
            Audioplayer_1600671158_1352765dcc_PlaylistManager::isLoading,
            Audioplayer_1600671158_1352765dcc_PlaylistManager::isSaving),
        new M(Audioplayer_1600671331_734956be73_PlaylistManager.class,
            "com.example.djpipipicalonmanturemixoffline.",
            Audioplayer_1600671331_734956be73_PlaylistManager::setPlaylist,
            Audioplayer_1600671331_734956be73_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1600671331_734956be73_PlaylistManager::createLoadIntent,
            Audioplayer_1600671331_734956be73_PlaylistManager::readStatus,
            Audioplayer_1600671331_734956be73_PlaylistManager::isExpanding,
            Audioplayer_1600671331_734956be73_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1600671331_734956be73_PlaylistManager::isSavingOrExpanding),
        new M(Audioplayer_1600671388_aef96c6e59_PlaylistManager.class,
            "com.jallato.djpipipicalonmanturemixoffline.",
            Audioplayer_1600671388_aef96c6e59_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1600671388_aef96c6e59_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1600671388_aef96c6e59_PlaylistManager::createLoadIntent,
            Audioplayer_1600671388_aef96c6e59_PlaylistManager::readStatus,
            Audioplayer_1600671388_aef96c6e59_PlaylistManager::isExpanding,
            Audioplayer_1600671388_aef96c6e59_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1600671388_aef96c6e59_PlaylistManager::isSavingOrExpanding),
    };

    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private Application app;

    @Before public void setUp() {
        Services.reset();
        app = RuntimeEnvironment.getApplication();
        // The receiver takes all five broadcasts of every manager. A broadcast from the wrong
        // manager keeps its full action name after expect() strips the prefix, so it fails the
        // comparison.
        IntentFilter filter = new IntentFilter();
        for (M m : MANAGERS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.p() + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test public void loadMakesAFreshSavedPlaylistCurrent() throws Exception {
        for (M m : MANAGERS) {
            // The file is stamped one minute ago, inside the accepted age. Both the current
            // playlist and AudioService.playlist are cleared, so only the load can set them.
            write(m.f(), System.currentTimeMillis() - 60000, playlist("a"));
            m.set().accept(null);
            AudioService.playlist = null;
            Services.start(m.i("LOAD", m.f()));
            Intent b = expect(m, FRESH, "PLAYLIST_LOADED")[0];
            assertEquals(m.f(), m.x(b, "FILENAME"));
            assertEquals("a", m.x(b, "PLAYLIST_ID"));
            assertEquals(describe(playlist("a")), describe(m.get().get()));
            // The manager is expected to hand AudioService the very object it made current.
            assertSame(m.get().get(), AudioService.playlist);
        }
    }

    @Test public void loadRejectsOldOrFutureFilesUnlessMaxAgeIsZero() throws Exception {
        for (M m : MANAGERS) {
            Playlist current = playlist("c");
            m.set().accept(current);
            AudioService.playlist = null;
            // A stamp one hour ahead and a stamp two days old are both refused as STALE. The
            // current playlist stays, and AudioService receives nothing.
            for (long time : new long[] {System.currentTimeMillis() + 3600000, System.currentTimeMillis() - 2 * 86400000L}) {
                write(m.f(), time, playlist("a"));
                Services.start(m.i("LOAD", m.f()));
                assertEquals(m.f(), m.x(expect(m, STALE, "PLAYLIST_NOT_LOADED")[0], "FILENAME"));
                assertSame(current, m.get().get());
                assertNull(AudioService.playlist);
            }
            // The intent from createLoadIntent loads the same two-day-old file that the plain LOAD
            // refused.
            Services.start(m.load().apply(app, m.f()));
            expect(m, FRESH, "PLAYLIST_LOADED");
            assertEquals("a", m.get().get().id);
        }
    }

    @Test public void loadReportsAMissingFileOrFilename() throws Exception {
        for (M m : MANAGERS) {
            Playlist current = playlist("c");
            m.set().accept(current);
            // A name with no file gives NOT_FOUND. A file holding a string instead of a playlist
            // gives ERROR_LOADING through PLAYLIST_NOT_LOADED. An empty or absent filename gives
            // ERROR_LOADING through a plain ERROR.
            Services.start(m.i("LOAD", "none"));
            assertEquals("none", m.x(expect(m, NOT_FOUND, "PLAYLIST_NOT_LOADED")[0], "FILENAME"));
            write(m.f(), System.currentTimeMillis(), "no playlist");
            Services.start(m.i("LOAD", m.f()));
            expect(m, ERROR_LOADING, "PLAYLIST_NOT_LOADED");
            for (String file : new String[] {"", null}) {
                Services.start(m.i("LOAD", file));
                expect(m, ERROR_LOADING, "ERROR");
            }
            assertSame(current, m.get().get());
        }
    }

    @Test public void expandBuildsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
        for (M m : MANAGERS) {
            Playlist old = playlist("a");
            m.set().accept(old);
            AudioService.playlist = null;
            // Expanding keeps the current id and title and rebuilds the tracks from the arrays. It
            // then saves, because both a filename and the save flag are given. EXPANDED comes
            // before SAVED, and the final status is SAVED.
            Services.start(expand(m, m.f()).putExtra(m.e("SAVE_AFTER_EXPANDING"), true));
            Intent[] b = expect(m, SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            assertEquals("a", m.x(b[0], "PLAYLIST_ID"));
            assertEquals(m.f(), m.x(b[1], "FILENAME"));
            // The expanded playlist is a new object, not the old one edited in place.
            assertNotSame(old, m.get().get());
            assertSame(m.get().get(), AudioService.playlist);
            assertEquals(EXPANDED_A, describe(m.get().get()));
            // Reading the saved file back through Playlist.PlaylistFile checks that the file holds
            // the same expanded content.
            Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
            saved.load(app, m.f());
            assertEquals(EXPANDED_A, describe(saved.createPlaylist(app)));
        }
    }

    @Test public void expandWithNothingCurrentFailsWithoutExtras() throws Exception {
        for (M m : MANAGERS) {
            m.set().accept(null);
            AudioService.playlist = null;
            Services.start(expand(m, m.f()).putExtra(m.e("SAVE_AFTER_EXPANDING"), true));
            // With nothing current, the ERROR carries only the STATUS extra, with no id or
            // filename.
            Set<String> extras = expect(m, ERROR_EXPANDING, "ERROR")[0].getExtras().keySet();
            assertEquals(Collections.singleton(m.e("STATUS")), extras);
            assertNull(m.get().get());
            assertNull(AudioService.playlist);
        }
    }

    @Test public void expandSavesOnlyWhenAskedWithAFilename() throws Exception {
        for (M m : MANAGERS) {
            // Neither a filename without the save flag nor the flag with an empty filename leads
            // to a save. Only EXPANDED is sent, and no file appears.
            for (Intent intent : new Intent[] {expand(m, m.f()), expand(m, "").putExtra(m.e("SAVE_AFTER_EXPANDING"), true)}) {
                m.set().accept(playlist("a"));
                Services.start(intent);
                assertEquals("a", m.x(expect(m, EXPANDED, "PLAYLIST_EXPANDED")[0], "PLAYLIST_ID"));
            }
            assertFalse(app.getFileStreamPath(m.f()).exists());
        }
    }

    @Test public void saveWritesTheCurrentPlaylistForALoadToGetBack() throws Exception {
        for (M m : MANAGERS) {
            m.set().accept(playlist("a"));
            // The file SAVE writes is read back by the load from createLoadIntent, a round trip
            // through the manager's own format.
            Services.start(m.i("SAVE", m.f()));
            assertEquals(m.f(), m.x(expect(m, SAVED, "PLAYLIST_SAVED")[0], "FILENAME"));
            m.set().accept(null);
            Services.start(m.load().apply(app, m.f()));
            expect(m, FRESH, "PLAYLIST_LOADED");
            assertEquals(describe(playlist("a")), describe(m.get().get()));
        }
    }

    @Test public void saveWithoutAPlaylistOrFilenameFails() throws Exception {
        for (M m : MANAGERS) {
            m.set().accept(null);
            // Saving with no current playlist still reports the requested FILENAME along with the
            // error.
            Services.start(m.i("SAVE", m.f()));
            assertEquals(m.f(), m.x(expect(m, ERROR_SAVING, "ERROR")[0], "FILENAME"));
            m.set().accept(playlist("a"));
            for (String file : new String[] {"", null}) {
                Services.start(m.i("SAVE", file));
                expect(m, ERROR_SAVING, "ERROR");
            }
            assertFalse(app.getFileStreamPath(m.f()).exists());
        }
    }

    @Test public void cancelStopsTheServiceAndCancelsItsLoadAndExpansion() throws Exception {
        // The private looper field lets the test pause the IntentService worker, so all three
        // commands are queued before any of them runs.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        for (M m : MANAGERS) {
            write(m.f(), System.currentTimeMillis(), playlist("a"));
            Playlist current = playlist("c");
            m.set().accept(current);
            ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type()).create();
            IntentService service = controller.get();
            ShadowLooper worker = shadowOf((Looper) looper.get(service));
            worker.pause();
            service.onStartCommand(m.i("LOAD", m.f()), 0, 1);
            service.onStartCommand(expand(m, null), 0, 2);
            // isStoppedBySelf is already true before the worker runs, so CANCEL takes effect when
            // it is delivered rather than waiting behind LOAD and EXPAND.
            service.onStartCommand(m.i("CANCEL", null), 0, 3);
            assertTrue(shadowOf(service).isStoppedBySelf());
            // Running the queued LOAD and EXPAND now gives one cancellation error each. Idling the
            // main looper afterwards lets the queued local broadcasts reach the receiver.
            worker.idle();
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // The load error carries CANCELLED_LOADING and the filename, and the expansion error
            // carries the current id "c". The stored status ends at CANCELLED_EXPANDING, the later
            // of the two.
            Intent[] b = expect(m, CANCELLED_EXPANDING, "ERROR", "ERROR");
            assertEquals("CANCELLED_LOADING", m.x(b[0], "STATUS"));
            assertEquals(m.f(), m.x(b[0], "FILENAME"));
            assertEquals("c", m.x(b[1], "PLAYLIST_ID"));
            assertSame(current, m.get().get());
        }
    }

    @Test public void statusHelpersReadTheStatusInTheManagersOwnPreferences() {
        for (M m : MANAGERS) {
            assertEquals(UNKNOWN, m.read().apply(app));
            // The preferences file is named by the action prefix minus its trailing dot. The
            // status is stored as the enum name under "STATUS".
            SharedPreferences prefs = app.getSharedPreferences(m.p().substring(0, m.p().length() - 1), 0);
            for (PlaylistStatus s : PlaylistStatus.values()) {
                prefs.edit().putString("STATUS", s.name()).commit();
                assertEquals(s, m.read().apply(app));
                // The expanding helper is true only for EXPANDING. The loading helper is also true
                // for LOADING, and the saving helper also for SAVING, across every PlaylistStatus
                // value.
                assertEquals(s == EXPANDING, m.expanding().test(app));
                assertEquals(s == EXPANDING || s == LOADING, m.loading().test(app));
                assertEquals(s == EXPANDING || s == SAVING, m.saving().test(app));
            }
        }
    }

    /**
     * Checks that exactly the given broadcasts arrived, in order, and that the stored status
     * equals status. When the last expected broadcast is ERROR or PLAYLIST_NOT_LOADED, it also
     * checks that broadcast's STATUS extra. It then clears got, so each call sees only what
     * arrived since the previous call, and returns those intents in arrival order.
     */
    private Intent[] expect(M m, PlaylistStatus status, String... broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent i : got) {
            names.add(i.getAction().replace(m.p() + "broadcast.", ""));
        }
        String name = m.type().getSimpleName();
        assertEquals(name, Arrays.asList(broadcasts), names);
        assertEquals(name, status, m.read().apply(app));
        Intent[] result = got.toArray(new Intent[0]);
        if (broadcasts[broadcasts.length - 1].matches("ERROR|PLAYLIST_NOT_LOADED")) {
            assertEquals(name, status.name(), m.x(result[result.length - 1], "STATUS"));
        }
        got.clear();
        return result;
    }

    /**
     * Every manager gets the same four resource arrays, which is why a single EXPANDED_A fits all
     * three.
     */
    private static Intent expand(M m, String file) {
        return m.i("EXPAND", file)
            .putExtra(m.e("FILES_RES_ID"), R.array.Audioplayer_1600671331_734956be73_files)
            .putExtra(m.e("TITLES_RES_ID"), R.array.Audioplayer_1600671331_734956be73_titles)
            .putExtra(m.e("DESCRIPTIONS_RES_ID"), R.array.Audioplayer_1600671331_734956be73_descriptions)
            .putExtra(m.e("TRACK_TYPES_RES_ID"), R.array.Audioplayer_1600671331_734956be73_track_types);
    }

    /**
     * Writes a timestamp followed by one serialized object, the layout that LOAD reads. Passing an
     * object that is not a playlist produces the load-error case. Mode 0 replaces any earlier
     * file.
     */
    private void write(String file, long time, Object playlist) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(file, 0))) {
            out.writeLong(time);
            out.writeObject(playlist);
        }
    }

    private static Playlist playlist(String id) {
        Playlist p = new Playlist(id, "T" + id);
        p.tracks.add(new AudioItem("t" + id, "https://example.com/" + id, "d", "url"));
        return p;
    }

    /**
     * Flattens a playlist to id|title, followed by ;title|path|description|type for each track, so
     * contents can be compared without relying on Playlist equality.
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.title);
        for (AudioItem a : p.tracks) {
            s.append(';').append(a.title).append('|').append(a.path).append('|').append(a.description).append('|').append(a.trackType);
        }
        return s.toString();
    }
}
