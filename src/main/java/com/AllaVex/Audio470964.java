package com.AllaVex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The "Bells" screen: its playlist in a list; a tap plays the track through AudioService, and a
 * row's context menu shows the track info (file tags, or a live stream's status) through the
 * Audio470964* helpers. An expandable playlist is loaded, expanded and saved by
 * Audio470964_PlaylistManager.
 */
public class Audio470964 extends AndromoActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuProvider
{
    /**
     * Load, save and expand all pass this name, so the three use the same file.
     */
    private static final String PLAYLIST_FILE = "Audio470964_playlist.json";

    /** The stream URI of the last failed status-page fetch. */
    String lastBadUri;
    // Track-info dialog (2) fields, filled by onTrackInfoLoaded and the helpers.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoShoutcast;
    String infoDescription;
    /** True once the fields above are filled. */
    boolean infoReady;
    /**
     * Non-null only while a fetch runs; it is cancelled on destroy or when dialog 3 is cancelled.
     */
    private InfoFetchTask infoTask;
    /**
     * Set when the context item is chosen and read by onPrepareDialog(3); null makes dialog 3
     * report that there is no info.
     */
    private AudioItem pendingItem;
    /**
     * Inflated with dialog 2 and null until then, so the refresh helpers do nothing before it
     * exists.
     */
    private View trackInfoView;
    private final Handler handler = new Handler();
    private Playlist playlist;
    private boolean playlistExpandable;
    private PlaylistAdapter adapter;
    private AudioService audioService;

    private final ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // onItemClick does nothing until this has run.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioService = null;
        }
    };

    /** LOADED and EXPANDED show the manager's playlist; NOT_LOADED (no saved file) expands it. */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ((Audio470964_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                expandPlaylist();
            }
            else
            {
                playlist = Audio470964_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio470964_activity_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio470964_activity_title);
        // Chooses between the playlist manager and a playlist built directly from the four
        // resource arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio470964_track_types, R.array.Audio470964_track_files);
        if (playlistExpandable)
        {
            String prefix = Audio470964_PlaylistManager.getActionPrefix();
            // The receiver is registered before the load starts, so the first result broadcast is
            // not missed.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
            startService(Audio470964_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
        else
        {
            playlist = newPlaylistBuilder().addTracks(this, R.array.Audio470964_track_files, R.array.Audio470964_track_titles,
                    R.array.Audio470964_track_descriptions, R.array.Audio470964_track_types).build();
        }
        // On the expandable path, playlist is still null here; the receiver hands the adapter the
        // playlist later.
        adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470964);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        Intent intent = new Intent("com.AllaVex.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
        // BIND_AUTO_CREATE creates the service if needed; onDestroy undoes the binding.
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expansion saves its result itself (SAVE_AFTER_EXPANDING).
        if (playlistExpandable && !Audio470964_PlaylistManager.isSavingOrExpanding(this))
        {
            // The manager saves the playlist it holds, so this screen's playlist is handed over
            // first.
            Audio470964_PlaylistManager.setCurrentPlaylist(playlist);
            startService(playlistManagerIntent("action.SAVE"));
        }
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running would show its dialog on a destroyed screen.
        if (infoTask != null)
        {
            infoTask.cancel(true);
        }
        // On the non-expandable path the receiver was never registered, and LocalBroadcastManager
        // then has nothing to remove.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        unbindService(audioServiceConnection);
        super.onDestroy();
    }

    private Playlist.PlaylistBuilder newPlaylistBuilder()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio470964/playlist_900202_245788_470964";
        // The class name is the playlist id, so every playlist this screen rebuilds has the same
        // id.
        builder.id = getClass().getName();
        return builder;
    }

    /** An intent for the playlist manager naming this screen's playlist file. */
    private Intent playlistManagerIntent(String action)
    {
        Intent intent = new Intent(Audio470964_PlaylistManager.getActionPrefix() + action, null, this, Audio470964_PlaylistManager.class);
        intent.putExtra(Audio470964_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME", PLAYLIST_FILE);
        return intent;
    }

    /** Rebuilds the playlist from the track arrays in the manager; PLAYLIST_EXPANDED brings it back. */
    private void expandPlaylist()
    {
        // The manager expands the playlist it holds, keeping its id.
        Audio470964_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        String extra = Audio470964_PlaylistManager.EXTRA_PREFIX + "extra.";
        Intent intent = playlistManagerIntent("action.EXPAND");
        intent.putExtra(extra + "FILES_RES_ID", R.array.Audio470964_track_files);
        intent.putExtra(extra + "TITLES_RES_ID", R.array.Audio470964_track_titles);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio470964_track_descriptions);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio470964_track_types);
        // The manager then writes the expanded list to PLAYLIST_FILE, so the next load finds it.
        intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** A row tap plays that track of this playlist. */
    @Override
    public void onItemClick(int index)
    {
        // Taps before the service connects, or with a negative index, are ignored.
        if (audioService != null && index >= 0)
        {
            // The service gets this screen's playlist on each tap, so the index refers to that
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.AllaVex.extra.TRACK_INDEX", index);
            startService(intent);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Group 6, with the row index as item id, is read back in onContextItemSelected.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    /** "Track info" (group 6, item id = row): dialog 3 fetches the info of that track. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        if (menuItem.getGroupId() != 6)
        {
            return super.onContextItemSelected(menuItem);
        }
        // The item id is the row index set in onCreateContextMenu.
        pendingItem = playlist.getItem(menuItem.getItemId());
        // The fetch itself starts in onPrepareDialog(3).
        showDialog(3);
        return true;
    }

    /** Dialog 3 is the "getting track info" spinner, dialog 2 the track info. */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 3)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the task, so its result never opens dialog 2
            // afterwards.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                    }
                    resetTrackInfoState(Audio470964.this);
                }
            });
            return progressDialog;
        }
        if (id == 2)
        {
            // onCreateDialog runs once per dialog id until removeDialog, so the view is kept for
            // onPrepareDialog(2) to fill.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the fetch for the pending item: a live stream's status page, a bundled
     * file's tags or a remote file's tags. With no item (dialog 3 restored after a recreate) it
     * reports that there is no info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // This runs on every showDialog(2), so each item's values replace the last.
            refreshTrackInfoViews(this);
            return;
        }
        if (id != 3)
        {
            return;
        }
        AudioItem item = pendingItem;
        if (item == null)
        {
            // Posted rather than run here, since dialog 3 is still being shown; the runnable
            // removes it afterwards.
            handler.post(new Audio470964ToastRunnable(this));
        }
        else if (item.type.isLiveStream())
        {
            infoTask = new MetadataTask(new Audio470964LoadCallback(this, item));
            // Live streams are asked for their status page, not for file tags.
            infoTask.execute(new String[]{item.uri});
        }
        else if (item.isAsset())
        {
            try
            {
                // Asset paths are relative to playlist.folder.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                infoTask = new AssetInfoTask(new Audio470964TrackInfoCallback(this, item));
                // AssetInfoTask closes the descriptor, even when reading fails.
                infoTask.execute(new AssetFileDescriptor[]{descriptor});
            }
            catch (IOException e)
            {
                // Shows the dialog with the title and description only.
                handler.post(new Audio470964ShowInfoRunnable(this, item));
            }
        }
        else
        {
            // Any other item is a remote file, and its URI is fetched for tags.
            infoTask = new RemoteInfoTask(new Audio470964TrackInfoCallback(this, item));
            infoTask.execute(new String[]{item.uri});
        }
    }

    /** The live stream's status (through Audio470964LoadCallback); empty() means none was read. */
    void onTrackInfoLoaded(AudioItem item, PlaylistData data)
    {
        // Dialog 3 is closed and the fetch state cleared before the empty check, so a failed read
        // ends with only the toast.
        removeDialog(3);
        resetTrackInfoState(this);
        // Compared by identity: only the empty() instance counts as no data.
        if (data == PlaylistData.empty())
        {
            Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            return;
        }
        String nl = System.getProperty("line.separator");
        // Item "Radio" with song "Song A" gives "Radio", two line breaks, then "Song A"; an empty
        // song title leaves just "Radio".
        infoTitle = data.getSongTitle().length() > 0 ? item.title + nl + nl + data.getSongTitle() : item.title;
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        // An online value of 0 reads as offline and any other value as online; five status lines
        // follow in this order.
        infoShoutcast = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + nl + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
                + nl + getString(R.string.metadata_peak_listeners, data.peakListeners)
                + nl + getString(R.string.metadata_max_listeners, data.maxListeners)
                + nl + getString(R.string.metadata_bitrate, data.bitrate);
        infoDescription = item.description;
        prepareTrackInfoViews(this);
        // infoReady is set after every field is written, right before showDialog(2).
        infoReady = true;
        showDialog(2);
    }

    /** The fetch is over: no task to cancel, no item to fetch. */
    static void resetTrackInfoState(Audio470964 activity)
    {
        // The info fields are left as they are; the next result overwrites them.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /** Fills dialog 2 from the info fields, once its view exists; an empty field hides its row. */
    static void refreshTrackInfoViews(Audio470964 activity)
    {
        View view = activity.trackInfoView;
        if (view == null)
        {
            return;
        }
        String title = activity.infoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
                ? title : activity.getString(R.string.track_has_no_title));
        showField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.infoArtist);
        showField(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.infoAlbum);
        showField(view, R.id.genre_heading, R.id.genre_line, R.id.genre_text, activity.infoGenre);
        // This screen has no year.
        showField(view, R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.infoShoutcast);
        showField(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.infoDescription);
    }

    /** A new track's info starts at the top of dialog 2. */
    static void prepareTrackInfoViews(Audio470964 activity)
    {
        if (activity.trackInfoView != null)
        {
            // Skipped before dialog 2 is first created, since the view does not exist yet.
            activity.trackInfoView.scrollTo(0, 0);
        }
    }

    private static void showField(View view, int headingId, int lineId, int textId, String value)
    {
        // Null and empty both hide the heading, the divider line and the text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) view.findViewById(textId);
        // The text is set even when hidden, so no value from an earlier track remains.
        text.setText(value);
        text.setVisibility(visibility);
    }
}
