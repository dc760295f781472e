/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file and rejects it if it
 * is older than the allowed age; a fresh one becomes the static currentPlaylist. An expand needs
 * that current playlist: it rebuilds it with tracks taken from string-array resources, replaces
 * it, and can save it right away. A save writes currentPlaylist to a file. Progress is recorded as
 * a PlaylistStatus, both in a field and in private shared preferences, which the static helpers
 * read back. A cancel intent is caught on the main thread in onStartCommand, and the worker checks
 * for it after each long step.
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

public class Audioplayer_1600671388_aef96c6e59_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.jallato.djpipipicalonmanturemixoffline.Audioplayer_1600671388_aef96c6e59.PlaylistManager.action.LOAD";

	private static final String ACTION_SAVE = "com.jallato.djpipipicalonmanturemixoffline.Audioplayer_1600671388_aef96c6e59.PlaylistManager.action.SAVE";

	private static final String ACTION_EXPAND = "com.jallato.djpipipicalonmanturemixoffline.Audioplayer_1600671388_aef96c6e59.PlaylistManager.action.EXPAND";

	private static final String EXTRA_FILENAME = "com.jallato.djpipipicalonmanturemixoffline.PlaylistManager.extra.FILENAME";

	/**
	 * Milliseconds. A value of 0 or less skips the staleness check, and an intent without this
	 * extra falls back to one day.
	 */
	private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.jallato.djpipipicalonmanturemixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_PLAYLIST_LOADED = "com.jallato.djpipipicalonmanturemixoffline.Audioplayer_1600671388_aef96c6e59.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_SAVED = "com.jallato.djpipipicalonmanturemixoffline.Audioplayer_1600671388_aef96c6e59.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_PLAYLIST_EXPANDED = "com.jallato.djpipipicalonmanturemixoffline.Audioplayer_1600671388_aef96c6e59.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.jallato.djpipipicalonmanturemixoffline.Audioplayer_1600671388_aef96c6e59.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_ERROR = "com.jallato.djpipipicalonmanturemixoffline.Audioplayer_1600671388_aef96c6e59.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.jallato.djpipipicalonmanturemixoffline.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.jallato.djpipipicalonmanturemixoffline.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RESOURCE_ID = "com.jallato.djpipipicalonmanturemixoffline.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RESOURCE_ID = "com.jallato.djpipipicalonmanturemixoffline.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.jallato.djpipipicalonmanturemixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.jallato.djpipipicalonmanturemixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jallato.djpipipicalonmanturemixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_CANCEL = "com.jallato.djpipipicalonmanturemixoffline.Audioplayer_1600671388_aef96c6e59.PlaylistManager.action.CANCEL";

	/**
	 * Key for the status name inside the SHARED_PREFS_FILENAME preferences file; readStatus reads
	 * the same key and file.
	 */
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	private static final String SHARED_PREFS_FILENAME = "com.jallato.djpipipicalonmanturemixoffline.Audioplayer_1600671388_aef96c6e59.PlaylistManager";

	private LocalBroadcastManager localBroadcaster;
    /**
     * The worker thread writes these and onStartCommand and onDestroy read them on the main
     * thread, so volatile lets a cancel reach the object that is in use at that moment.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker between steps.
     */
    private volatile boolean cancelRequested;

    /**
     * Static, so it outlives a single service instance: a load sets it, an expand replaces it with
     * the expanded copy, and a save writes it out.
     */
    private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600671388_aef96c6e59_PlaylistManager.class);

		// A max age of 0 disables the staleness check when loading.
		return intent.putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
	}

	public Audioplayer_1600671388_aef96c6e59_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1600671388_aef96c6e59_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcasts go through LocalBroadcastManager, so only receivers in this app's process
		// get them.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work that is
	 * already running on the worker, which a queued intent could not do.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check if we are being asked to cancel loading or downloading
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;

				if (fileLoader != null)
				{
					// loadPlaylist checks isCancelled after load returns, and onHandleIntent
					// checks it again before it broadcasts.
					fileLoader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
				}

				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}

				// Stops the service, so onDestroy also runs. The cancel intent is still passed to
				// super below and queued, and onHandleIntent does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled; only a pending or running load is.
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning()))
		{
			fileLoader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
		}

		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Default max age is 24 hours
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename fails before any file access. The ERROR broadcast
				// has status ERROR_LOADING and carries the filename only when it is non-null.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// We make the decision of whether a playlist is stale or not in here
				Playlist playlist = loadPlaylist(filename, maxAgeMs);

				// Check if we have been cancelled
				if (cancelRequested || ((fileLoader != null) && fileLoader.isCancelled()) ||
						((playlistBuilder != null) && playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Not cancelled but null means stale, not found or failed. Receivers tell
					// these apart by the EXTRA_STATUS value that loadPlaylist set.
					if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra(EXTRA_STATUS, status.name());

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						localBroadcaster.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast, so a receiver that calls getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else
			{
				if (ACTION_EXPAND.equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);

					// Expanding needs a playlist from an earlier successful load or from
					// setCurrentPlaylist.
					Playlist playlist = currentPlaylist;
					Playlist expandedPlaylist = null;

					if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}

					// Each ID must be supplied. A missing extra gives 0, and getStringArray throws
					// Resources.NotFoundException for that ID.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// This check only sees a cancel that arrived before building starts.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;

					}
					else
					{
						Resources r = getResources();
						if (r != null)
						{
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while it runs.
							this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

							if (this.playlistBuilder != null)
							{
								String[] playlistEntryFiles = r.getStringArray(filesResourceId);
								String[] playlistEntryTitles = r.getStringArray(titlesResourceId);
								String[] playlistEntryDescriptions = r.getStringArray(descriptionsResourceId);
								String[] playlistEntryTrackTypes = r.getStringArray(trackTypesResourceId);

								// Only the tracks come from resources; these header fields are
								// copied from the loaded playlist.
								this.playlistBuilder.description = playlist.description;
								this.playlistBuilder.subtitle = playlist.subtitle;
								this.playlistBuilder.imageUrl = playlist.imageUrl;
								this.playlistBuilder.artist = playlist.artist;

								expandedPlaylist = this.playlistBuilder.
										addTracks(playlistEntryFiles,
												playlistEntryTitles,
												playlistEntryDescriptions,
                                                playlistEntryTrackTypes
                                                ).build();

							}
						}
					}

					// Checked after building because a cancel can arrive while addTracks or build
					// is running.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// switched to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast, so receivers reading getCurrentPlaylist get
						// the expanded version.
						currentPlaylist = expandedPlaylist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcaster.sendBroadcast(broadcastIntent);

						// The save runs in the same worker call, so status goes from EXPANDED
						// straight to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					}
				}
				else
				{
					if (ACTION_SAVE.equals(action))
					{
						setStatus(PlaylistStatus.SAVING);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saves whatever currentPlaylist holds at this moment; if it is null,
                        // savePlaylist reports ERROR_SAVING.
                        savePlaylist(currentPlaylist, filename);
					}
					else if (ACTION_CANCEL.equals(action))
					{
						// Cancellation is handled in onStartCommand
					}
				}
			}
		}
	}

	/**
	 * Loads a {@link com.jallato.djpipipicalonmanturemixoffline.Playlist} from the file with the specified filename.
	 * @param filename The name of the file to load.
	 * @return The loaded {@code Playlist} object if the operation succeeds.  {@code null} otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMs)
	{
		// Stored in the field so a cancel on the main thread can mark this loader.
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader == null)
		{
			return null;
		}

		try
		{
			Playlist playlist = null;
			// Taken before the read, so the time spent loading does not count toward the file's
			// age.
			long now = System.currentTimeMillis();

			fileLoader.load(this, filename);
			// A loader that was cancelled but did not fail leaves the status at LOADING and
			// returns null; the caller treats that as a cancel.
			if (fileLoader.isCancelled() || fileLoader.hasFailed())
			{
				if (fileLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Is this playlist stale?
			if (maxPlaylistAgeMs > 0)
			{
                // Example: with a maximum of 86,400,000 ms (one day) and a timestamp 90,000,000 ms
                // before now, age > max gives STALE and a null return. A timestamp in the future
                // gives a negative age, which is also treated as stale.
                long age = now - fileLoader.timestamp;
                if (age < 0 || age > maxPlaylistAgeMs)
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

			// The Playlist is built only once the file has passed the freshness check.
			playlist = fileLoader.createPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist here, before onHandleIntent stores it and sends
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		}
		catch (FileNotFoundException fnfe)
		{
			// This catch must come before IOException, its superclass, or Java rejects the code.
			// It reports a missing file as NOT_FOUND, not ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	/**
	 * Saves the specified {@link Playlist} to the file with the specified filename.
	 * @param playlist The {@code Playlist} object to save.
	 * @param filename The filename to save the Playlist as.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
        if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        setStatus(PlaylistStatus.SAVING);
		// Reusing fileLoader with status SAVING tells onDestroy to leave this write alone.
		fileLoader = new Playlist.PlaylistFile(playlist);

		if (fileLoader == null)
		{
			return;
		}

		try
		{
			// Success broadcasts PLAYLIST_SAVED and returns. Any IOException falls through to the
			// ERROR_SAVING broadcast below.
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
                return;
			
		}
		catch (IOException ioe)
		{
            ioe.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

	/**
	 * EXTRA_STATUS carries the reason, taken from the status field, so setStatus must be called
	 * before this. The filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Keeps the field and the stored copy in step, so readStatus in other components agrees with
	 * this service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(SHARED_PREFS_KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
            SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key was never written. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			String statusName = (prefs.contains(SHARED_PREFS_KEY_STATUS) ?
					prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()) : null);

			if (statusName != null)
			{
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the stored status, so they reflect the last state the service recorded
     * even when no instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	/**
	 * The shared start of every action and broadcast action name above, e.g. ACTION_LOAD is this
	 * prefix plus "action.LOAD". The extra names use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.jallato.djpipipicalonmanturemixoffline.Audioplayer_1600671388_aef96c6e59.PlaylistManager.";
	}
}
