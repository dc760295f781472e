/*
 * Lists the tracks of a playlist whose loading is handed to a PlaylistManager through a service
 * intent and answered by local broadcasts. onCreate registers the receiver and starts a load;
 * PLAYLIST_NOT_LOADED leads to expandPlaylist, which asks for a playlist built from the screen's
 * string arrays, while PLAYLIST_LOADED and PLAYLIST_EXPANDED lead to showPlaylist. A tap shows
 * progress dialog 3 and loads track details on a worker thread, whose callbacks later open dialog
 * 2. The create* and prefix methods are hooks a subclass overrides to use its own manager and
 * callbacks.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * An audio player screen: it lists the tracks of its playlist, which its PlaylistManager loads
 * from a file or, the first time, expands from the screen's string arrays and saves. Tapping a
 * track shows its details in dialog 2, after progress dialog 3.
 */
public class Audioplayer_1600671331_734956be73 extends AppCompatActivity {
    /**
     * Returned by getExtraPrefix to name the expand extras; a subclass can return its own prefix.
     */
    static final String EXTRA_PREFIX = "com.example.djpipipicalonmanturemixoffline.PlaylistManager.extra.";

    /**
     * Read by updateInfoView and passed to showInfo in this order.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    boolean showingDetails;
    String failedFile;
    /**
     * The file that the tapped raw track was copied to; null until it is resolved.
     */
    volatile String rawFilePath;
    /**
     * Ignores further taps while one track loads; it is cleared only through onTrackInfoReady,
     * which the result paths call.
     */
    volatile boolean loadingTrackInfo;
    Playlist playlist;
    private ListView trackList;
    private View infoView;

    /**
     * PLAYLIST_NOT_LOADED leads to expansion, and either other action shows the list, so a
     * finished expansion also displays it.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = findViewById(R.id.trackList);
        // The position indexes playlist.tracks directly, which matches because showPlaylist builds
        // the adapter from those tracks in order.
        trackList.setOnItemClickListener((parent, view, position, id) -> onTrackClicked(playlist.tracks.get(position)));
        // Inflated once and reused: showInfo writes into it and dialog 2 shows it, so each track's
        // details replace the last.
        infoView = getLayoutInflater().inflate(R.layout.track_info, null);

        IntentFilter filter = new IntentFilter();
        // Each action is prefix + "broadcast." + name, for example
        // "<prefix>broadcast.PLAYLIST_LOADED", and must equal what the manager sends.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getActionPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts so its result broadcast cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    Intent createLoadIntent(String filename) {
        return Audioplayer_1600671331_734956be73_PlaylistManager.createLoadIntent(this, filename);
    }

    String getActionPrefix() {
        return Audioplayer_1600671331_734956be73_PlaylistManager.getActionPrefix();
    }

    String getExtraPrefix() {
        return EXTRA_PREFIX;
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1600671331_734956be73_PlaylistManager.setPlaylist(playlist);
    }

    Playlist getCurrentPlaylist() {
        return Audioplayer_1600671331_734956be73_PlaylistManager.getCurrentPlaylist();
    }

    RawFileResolver.Listener createResolveListener(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    TrackMetadataListener createMetadataListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable createShowTrackRunnable(AudioItem item) {
        return new ShowTrackRunnable(this, item);
    }

    Runnable createErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    String getPlaylistFilename() {
        // For example "Audioplayer_1600671331_734956be73.playlist"; getClass gives a subclass its
        // own file name.
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * The screen's string array of the given kind: files, titles, descriptions or track_types.
     */
    private int getArrayId(String kind) {
        // Looks up a name such as "Audioplayer_1600671331_734956be73_files"; getIdentifier returns
        // 0 when no such array exists.
        return getResources().getIdentifier(getClass().getSimpleName() + "_" + kind, "array", getPackageName());
    }

    /**
     * No playlist was saved yet: a new one is expanded from the screen's arrays and saved.
     */
    void expandPlaylist() {
        // A new empty playlist, named after the class and titled with the screen title, becomes
        // current before expansion is requested.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        String extra = getExtraPrefix();
        // Uses the same file name as the load and asks for a save after expanding.
        startService(createLoadIntent(getPlaylistFilename())
                .setAction(getActionPrefix() + "action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", getArrayId("files"))
                .putExtra(extra + "TITLES_RES_ID", getArrayId("titles"))
                .putExtra(extra + "DESCRIPTIONS_RES_ID", getArrayId("descriptions"))
                .putExtra(extra + "TRACK_TYPES_RES_ID", getArrayId("track_types"))
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    }

    void showPlaylist() {
        // The playlist comes from the manager's current playlist, not from the broadcast.
        playlist = getCurrentPlaylist();
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        showUiElements();
    }

    void onTrackClicked(AudioItem item) {
        if (loadingTrackInfo) {
            return;
        }
        loadingTrackInfo = true;
        // Dialog 3 cannot be cancelled, so only the callbacks' removeDialog(3) closes it.
        showDialog(3);
        new Thread(() -> loadTrackInfo(item)).start();
    }

    /**
     * Runs off the main thread; the callbacks it hands the result to run on the main thread.
     */
    void loadTrackInfo(AudioItem item) {
        // Only raw tracks are resolved and read for metadata; other tracks go straight to the show
        // runnable.
        if (!item.isRaw()) {
            runOnUiThread(createShowTrackRunnable(item));
            return;
        }
        // Cleared so a path from an earlier track cannot pass the check below.
        rawFilePath = null;
        new RawFileResolver(this).resolve(item.path, createResolveListener(item));
        // Relies on the resolve listener having stored the path before resolve returns; null takes
        // the error path, which clears the loading flag before running the error runnable.
        if (rawFilePath == null) {
            Runnable errorRunnable = createErrorRunnable();
            runOnUiThread(() -> {
                onTrackInfoReady();
                errorRunnable.run();
            });
            return;
        }
        // The file is read here on the worker thread; only the listener call moves to the main
        // thread.
        TrackMetadata metadata = TrackMetadata.read(rawFilePath);
        TrackMetadataListener listener = createMetadataListener(item);
        runOnUiThread(() -> listener.onMetadataLoaded(metadata));
    }

    void storeRawFilePath(AudioItem item, RawFileInfo fileInfo) {
        rawFilePath = fileInfo.path;
    }

    void onTrackInfoReady() {
        loadingTrackInfo = false;
    }

    void showUiElements() {
        trackList.setVisibility(View.VISIBLE);
    }

    void updateInfoView() {
        showInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    /**
     * Fills the six lines of the details view, in order.
     */
    void showInfo(String... values) {
        // values[i] goes to ids[i]; the second screen passes year and path in the genre and
        // description slots.
        int[] ids = {R.id.infoTitle, R.id.infoArtist, R.id.infoAlbum, R.id.infoGenre, R.id.infoComment, R.id.infoDescription};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) infoView.findViewById(ids[i])).setText(values[i]);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3: an indeterminate progress message while track details load.
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            return progressDialog;
        }
        // Dialog 2 wraps the shared infoView with an OK button that just closes it.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
