/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * through in-process broadcasts. Callers send an intent with a load, expand, save or cancel
 * action. onHandleIntent handles the first three one at a time on the worker thread, while cancel
 * is acted on in onStartCommand on the main thread so it can reach a job that is already running.
 * Every state change goes through setStatus, which keeps the status in a field and in shared
 * preferences, where the static helpers read it from any component. Load and expand replace the
 * static currentPlaylist, which save and expand then read.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600671331_734956be73_PlaylistManager extends IntentService {
   /**
    * OUR_PACKAGE_NAME is the root of every action, extra and preferences name built in the static
    * block at the end of the class.
    */
   private static final String OUR_PACKAGE_NAME = "com.example.djpipipicalonmanturemixoffline";
   private static final String PLAYER_PREFIX;
   private static final String ACTION_PREFIX;
   private static final String ACTION_LOAD;
   private static final String EXTRA_FILENAME;
   private static final String EXTRA_MAX_AGE_MILLISECS;
   private static final String PREFS_NAME;
   private static final String ACTION_EXPAND;
   private static final String EXTRA_PLAYLIST_ID;
   private static final String EXTRA_FILES_RES_ID;
   private static final String EXTRA_TITLES_RES_ID;
   private static final String EXTRA_DESCRIPTIONS_RES_ID;
   private static final String EXTRA_TRACK_TYPES_RES_ID;
   private static final String EXTRA_SAVE_AFTER_EXPANDING;
   private static final String ACTION_SAVE;
   private static final String ACTION_CANCEL;
   private static final String ACTION_LOADED;
   private static final String ACTION_NOT_LOADED;
   private static final String ACTION_EXPANDED;
   private static final String EXTRA_STATUS;
   private static final String ACTION_SAVED;
   private static final String ACTION_ERROR;
   private static final String CATEGORY;
   /**
    * Static, so one playlist is shared by all instances of the service and by callers of
    * setPlaylist and getCurrentPlaylist; a successful load or expand replaces it, and save and
    * expand read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS, and
    * onDestroy checks it for SAVING.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Holds the PlaylistFile of the latest load or save; volatile because onStartCommand and
    * onDestroy run on the main thread and mark it cancelled while the worker thread uses it.
    */
   private volatile Playlist.PlaylistFile loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Set by a cancel intent and not cleared in this class, so each later load or expand handled by
    * this instance reports a cancelled status.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   public Audioplayer_1600671331_734956be73_PlaylistManager() {
      super("Audioplayer_1600671331_734956be73_PlaylistManager");
   }

   /**
    * Builds a load request with a max age of 0, which turns off the staleness check in
    * loadPlaylist; without this extra, onHandleIntent would default to one day.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600671331_734956be73_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the built playlist with status FRESH, or null with status ERROR_LOADING, STALE or
    * NOT_FOUND; a cancelled loader returns null and leaves the status at LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistFile();
      if(this.loader != null) {
         try {
            // Taken before the read starts, so the age compares the request time with the
            // timestamp stored in the file.
            long currentTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            // Returns null, with ERROR_LOADING for a failed read; onHandleIntent checks the cancel
            // flags afterwards.
            if(this.loader.isCancelled() || this.loader.hasFailed()) {
               if(this.loader.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            long timestampDelta = currentTime - this.loader.timestamp;
            // Runs only when maxAgeMillisecs is positive. With a max of one day (86,400,000 ms), a
            // file stamped two days ago gives a delta of 172,800,000, which exceeds the max and
            // yields STALE; a timestamp later than now gives a negative delta and is also STALE.
            if(maxAgeMillisecs > 0L && (timestampDelta < 0L || timestampDelta > maxAgeMillisecs)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            playlist = this.loader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts ACTION_LOADED.
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Lets any component query the service's state without binding; with no stored value it gives
    * UNKNOWN, and a stored name matching no constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   static void setPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * The filename and playlist id extras are added only when non-null, so receivers must handle
    * either being absent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(CATEGORY);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if(filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }

      if(playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // The loader is left alone while saving, so a save in progress is not cut short when the
      // service is destroyed; a load still running or pending is marked cancelled instead.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Each branch first stores a working status, then reports its outcome by broadcast.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String filename;
         String action = intent.getAction();
         if(ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename skips loading and goes to ERROR_LOADING with an
            // ACTION_ERROR broadcast.
            if(filename != null && !"".equals(filename)) {
               Playlist loaded = this.loadPlaylist(filename, maxAgeMillisecs);
               // Checked after loading because a cancel from onStartCommand can arrive while the
               // read runs; any of the three flags outranks a loaded result, which is then dropped
               // without replacing currentPlaylist.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if(loaded != null) {
                  Intent rIntent = new Intent();
                  rIntent.setAction(ACTION_LOADED);
                  rIntent.addCategory(CATEGORY);
                  // Replaced before the broadcast, so receivers that call getCurrentPlaylist see
                  // the new playlist.
                  currentPlaylist = loaded;
                  rIntent.putExtra(EXTRA_FILENAME, filename);
                  rIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                  this.broadcastManager.sendBroadcast(rIntent);
                  return;
               }

               // EXTRA_STATUS holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
               Intent rIntent = new Intent();
               rIntent.setAction(ACTION_NOT_LOADED);
               rIntent.addCategory(CATEGORY);
               rIntent.putExtra(EXTRA_STATUS, this.status.name());
               rIntent.putExtra(EXTRA_FILENAME, filename);
               this.broadcastManager.sendBroadcast(rIntent);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if(ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // If no playlist has been loaded or set, status becomes ERROR_EXPANDING and the error
            // broadcast carries neither filename nor id.
            Playlist source = currentPlaylist;
            if(source != null) {
               boolean saveAfterExpanding = false;
               // Kept before building so the cancel and error broadcasts carry the source
               // playlist's id.
               String playlistId = source.id;
               // Each of the four extras must name a string-array resource; a missing extra gives
               // 0, which names no resource, so getStringArray would throw
               // Resources.NotFoundException.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename still passes this test; savePlaylist then rejects it with
               // ERROR_SAVING after the expanded broadcast.
               if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                  saveAfterExpanding = true;
               }

               Playlist expandedPlaylist = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The builder gets the source's id and title in its constructor and its
                        // playback settings here, so the expanded playlist keeps them; only the
                        // tracks come from the resource arrays.
                        this.expander.repeatMode = source.repeatMode;
                        this.expander.startIndex = source.startIndex;
                        this.expander.shuffle = source.shuffle;
                        this.expander.startPosition = source.startPosition;
                        expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // The builder may be cancelled from onStartCommand while addTracks or build run; a
               // cancelled build is reported as CANCELLED_EXPANDING even if it returned a
               // playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction(ACTION_EXPANDED);
                  expandedIntent.addCategory(CATEGORY);
                  currentPlaylist = expandedPlaylist;
                  expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);

                  // Runs after the expanded broadcast, so receivers get ACTION_EXPANDED and then
                  // ACTION_SAVED or ACTION_ERROR; status moves EXPANDED, SAVING, then SAVED or
                  // ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, filename);
                  }

                  return;
               }

               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if(ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds now; a null playlist or missing filename ends
            // in ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
         }

         if(ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
         }
      }

   }

   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Storing the saving PlaylistFile in loader is what lets onDestroy see it and, through
         // the SAVING status, leave it running.
         this.loader = new Playlist.PlaylistFile(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
         } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
         }

         this.setStatus(PlaylistStatus.SAVED);
         this.broadcastPlaylistSaved(filename);
      } else {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }
   }

   /**
    * Every status change goes through here so the field and the stored copy read by readStatus
    * stay equal.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.saveStatus("STATUS", status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(ACTION_SAVED);
      intent.addCategory(CATEGORY);
      intent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            // commit writes before returning, so the status is stored before the broadcast that
            // follows it.
            editor.commit();
         }
      }

   }

   /**
    * Called on the main thread for each intent before it is queued, so a cancel takes effect while
    * the worker thread is still busy with an earlier job; other actions pass straight through.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if(ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               // Marks whichever PlaylistFile loader holds, from the last load or save.
               this.loader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // stopSelf leads to onDestroy, which repeats the cancellation for any job still
            // running or pending.
            this.stopSelf();
         }
      }

      // The cancel intent is still handed to IntentService, so it also reaches onHandleIntent,
      // whose cancel branch does nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   static {
      // Actions and broadcasts are built on ACTION_PREFIX, while extras use a separate
      // ".PlaylistManager.extra." stem under the package name.
      PLAYER_PREFIX = OUR_PACKAGE_NAME + ".Audioplayer_1600671331_734956be73.";
      ACTION_PREFIX = PLAYER_PREFIX + "PlaylistManager.";
      ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
      EXTRA_FILENAME = OUR_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
      EXTRA_MAX_AGE_MILLISECS = OUR_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
      PREFS_NAME = PLAYER_PREFIX + "PlaylistManager";
      ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
      EXTRA_PLAYLIST_ID = OUR_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
      EXTRA_FILES_RES_ID = OUR_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
      EXTRA_TITLES_RES_ID = OUR_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
      EXTRA_DESCRIPTIONS_RES_ID = OUR_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
      EXTRA_TRACK_TYPES_RES_ID = OUR_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
      EXTRA_SAVE_AFTER_EXPANDING = OUR_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
      ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
      ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
      ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
      ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
      ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
      EXTRA_STATUS = OUR_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
      ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
      ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
      // Every broadcast carries this category, and an IntentFilter matches only when it lists all
      // of an intent's categories, so receivers must add it to their filters.
      CATEGORY = "android.intent.category.DEFAULT";
   }
}
