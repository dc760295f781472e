/*
 * Runs playlist work on the IntentService's single worker thread: loading a saved playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it.
 * onHandleIntent dispatches on the intent action. onStartCommand runs on the main thread before
 * the intent is queued, so it acts on ACTION_CANCEL at once by flagging and cancelling the active
 * PlaylistFile or PlaylistBuilder. Every status change is kept both in a field and in shared
 * preferences, so other components can query progress through readStatus and its helpers. Results
 * go out as local broadcasts, and a loaded or expanded playlist is kept in a static field while
 * only its id is broadcast.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.jallato.djpipipicalonmanturemixoffline.Playlist.PlaylistBuilder;
import com.jallato.djpipipicalonmanturemixoffline.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600671158_1352765dcc_PlaylistManager extends IntentService {
  /**
   * Preference key under which setStatus stores the status enum's name and readStatus reads it
   * back.
   */
  private static final String KEY_STATUS = "STATUS";
  /**
   * Name of the private preferences file used by readStatus and writeStatus.
   */
  private static final String PREFERENCES_NAME =
      "com.example.audioplayer.Audioplayer_1600671158_1352765dcc.PlaylistManager";
  public static final String ACTION_LOAD =
      "com.example.audioplayer.Audioplayer_1600671158_1352765dcc.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND =
      "com.example.audioplayer.Audioplayer_1600671158_1352765dcc.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE =
      "com.example.audioplayer.Audioplayer_1600671158_1352765dcc.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL =
      "com.example.audioplayer.Audioplayer_1600671158_1352765dcc.PlaylistManager.action.CANCEL";
  public static final String EXTRA_FILENAME =
      "com.example.audioplayer.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS =
      "com.example.audioplayer.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID =
      "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILES_RES_ID =
      "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.example.audioplayer.Audioplayer_1600671158_1352765dcc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      "com.example.audioplayer.Audioplayer_1600671158_1352765dcc.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_LOADED =
      "com.example.audioplayer.Audioplayer_1600671158_1352765dcc.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.example.audioplayer.Audioplayer_1600671158_1352765dcc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR =
      "com.example.audioplayer.Audioplayer_1600671158_1352765dcc.PlaylistManager.broadcast.ERROR";
  /**
   * Assigned in onCreate, so it is ready before any intent is handled; every result broadcast is
   * local to the app.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the playlist outlives each service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read or change them on the main thread.
   */
  private volatile PlaylistBuilder playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistFile playlistFile;
  private volatile boolean cancelled;

  /**
   * The superclass uses this name for its worker thread.
   */
  public Audioplayer_1600671158_1352765dcc_PlaylistManager() {
    super(Audioplayer_1600671158_1352765dcc_PlaylistManager.class.getSimpleName());
  }

  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1600671158_1352765dcc_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 accepts the saved playlist regardless of its age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the preferences name followed by a dot.
   */
  public static String getPreferencesName() {
    return PREFERENCES_NAME + ".";
  }

  /**
   * Returns UNKNOWN when the key has never been written; a stored name that is not a
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences preferences = context.getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE);

    if (null != preferences) {
      if (preferences.contains(KEY_STATUS)) {
        final String name = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(name);
      }
    }

    return status;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
   * helpers return true.
   */
  static boolean isLoading(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * While status is SAVING the PlaylistFile is left alone, so only a pending or running load is
   * marked CANCELLED. A pending or running expansion is cancelled in every status.
   */
  @Override public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (null != playlistFile && (playlistFile.isPending() || playlistFile.isRunning())) {
        playlistFile.loadMode = PlaylistFile.LoadMode.CANCELLED;
      }
    }

    if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Called on the worker thread for one queued intent at a time; a null intent does nothing.
   */
  @Override protected void onHandleIntent(final Intent intent) {
    Playlist playlist = null;

    if (null != intent) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        final long maxAge = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        // A missing or empty filename skips loading and reports ERROR_LOADING through an error
        // broadcast.
        if (null != filename && !"".equals(filename)) {

          playlist = loadPlaylist(filename, maxAge);

          // Cancellation takes priority over the result, so a playlist that did load is discarded
          // and an error broadcast is sent instead.
          if (cancelled || (null != playlistFile && playlistFile.isCancelled())
              || (null != playlistExpander && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (null != playlist) {
              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Store playlist in static memory and send only the id in the broadcast.
              setCurrentPlaylist(playlist);

              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            } else {
              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Status explains the null playlist: STALE, NOT_FOUND or ERROR_LOADING.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the static current playlist. If there is none, the error broadcast
        // carries no filename or id.
        final Playlist nonExpandedPlaylist = getCurrentPlaylist();

        if (null != nonExpandedPlaylist) {
          final String playlistId = nonExpandedPlaylist.id;

          // The resource ids default to 0, which names no resource, so getStringArray below would
          // throw Resources.NotFoundException if an id is missing.
          final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the extra set to true and a filename that is not empty. A null filename
          // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
              EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before the builder was created ends the intent here without
          // building anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else {

            if (null != nonExpandedPlaylist) {
              final Resources resources = getResources();

              if (null != resources) {
                playlistExpander = new PlaylistBuilder(
                    nonExpandedPlaylist.id, nonExpandedPlaylist.title);

                if (null != playlistExpander) {

                  final String[] files = resources.getStringArray(filesResourceId);
                  final String[] titles = resources.getStringArray(titlesResourceId);
                  final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                  final String[] trackTypes = resources.getStringArray(trackTypeResourceId);

                  // The expanded playlist keeps the metadata of the non-expanded one and adds the
                  // tracks read from the four resource arrays.
                  playlistExpander.description = nonExpandedPlaylist.description;
                  playlistExpander.genre = nonExpandedPlaylist.genre;
                  playlistExpander.artist = nonExpandedPlaylist.artist;
                  playlistExpander.imageUrl = nonExpandedPlaylist.imageUrl;
                  playlist = playlistExpander.addTracks(
                      files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // The builder's cancelled state is checked before the result, so a cancel during
          // addTracks or build wins even if a playlist came back.
          if (null != playlistExpander && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (null != playlist) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist. The current playlist is replaced only
            // afterwards.
            AudioService.onPlaylistExpanded(playlist);

            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is replaced before the broadcast is sent, so receivers calling
            // getCurrentPlaylist get the expanded one.
            setCurrentPlaylist(playlist);

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Saving runs after the expanded broadcast, so status moves EXPANDED, then SAVING,
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }

          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // With no current playlist this ends in ERROR_SAVING and an error broadcast.
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * The cancel intent still goes to the superclass, which queues it and later hands it to
   * onHandleIntent, where it does nothing. stopSelf leads to onDestroy, which cancels any work
   * still running.
   */
  @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (null != intent) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (null != playlistFile) {
          playlistFile.loadMode = PlaylistFile.LoadMode.CANCELLED;
        }
        if (null != playlistExpander) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A null playlist, or a null or empty filename, reports ERROR_SAVING without touching storage.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (null == playlist || null == filename || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);

      // Stored in the field so onDestroy can see the file while status is SAVING.
      playlistFile = new PlaylistFile(playlist);
      if (null == playlistFile) {
        return;
      }
      try {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Returns a playlist only when the file loads without cancellation or failure and passes the age
   * test; otherwise it returns null and status gives the reason.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;

    playlistFile = new PlaylistFile();

    if (null != playlistFile) {

      try {
        // The time is read before loading, so the time spent reading the file does not count
        // toward its age.
        final long now = System.currentTimeMillis();
        playlistFile.load(this, filename);

        // A cancelled load that has not failed leaves status at LOADING and returns null;
        // onHandleIntent then detects the cancellation.
        if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
          final long age = now - playlistFile.timestamp;

          // With maxAge one day (86,400,000 ms) and a file saved two days ago, age is 172,800,000
          // ms, so the file is STALE. A timestamp in the future (negative age) is also stale. A
          // maxAge of 0 or less accepts any age.
          if (!(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))) {
            playlist = playlistFile.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the loaded playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } else {
      return null;
    }

    return playlist;
  }

  /**
   * The field is updated first because the broadcasts read status from it; the preferences copy
   * serves readStatus.
   */
  private void setStatus(final PlaylistStatus value) {
    status = value;
    writeStatus(KEY_STATUS, status);
  }

  private void writeStatus(final String key, final PlaylistStatus value) {
    final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
        Context.MODE_PRIVATE);

    if (null != preferences) {
      final SharedPreferences.Editor editor = preferences.edit();

      if (null != editor) {
        editor.putString(key, value.name());

        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from the field, so callers set the status before calling this. The
   * filename and id extras are added only when they are not null.
   */
  private void broadcastError(final String playlistFilename, final String playlistId) {
    final Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if (null != playlistFilename) {
      broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
    }

    if (null != playlistId) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }
}
