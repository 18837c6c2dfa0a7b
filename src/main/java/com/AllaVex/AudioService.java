package com.AllaVex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist at a time for all the player screens. The screens bind to it
 * (action START), hand it their playlist (setPlaylist) and drive it with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions. It reports back through local broadcasts: STATE_CHANGED (the
 * PlayerState name), POSITION_CHANGED (after a seek), NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
 * ERROR. While a track plays it is in the foreground, with a notification that opens the screen
 * owning the playlist (the playlist id is that screen's class name).
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.AllaVex.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.AllaVex.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.AllaVex.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.AllaVex.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.AllaVex.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.AllaVex.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.AllaVex.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.AllaVex.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.AllaVex.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.AllaVex.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.AllaVex.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.AllaVex.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.AllaVex.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.AllaVex.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.AllaVex.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.AllaVex.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static calls of the playlist managers. */
    private static AudioService instance;

    /** A retry count; playback does not retry. */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;

    /** A playlist manager has loaded a playlist from its file (called on its worker thread). */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        // This is posted to the main looper so adoptPlaylist runs on the service's own thread, not
        // on the manager's worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // instance is read when the post runs, so a service destroyed in between is
                // skipped.
                if (instance != null && playlist != null)
                {
                    instance.adoptPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded a playlist. It passes the list from before expansion, which
     * the service keeps until the screen hands it the expanded one (setPlaylist).
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (O); older versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = this.getString(R.string.audio_manager_notification_channel);
            // Low importance means no sound; the channel is hidden on the lock screen and shows no
            // badge.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // This is cleared only if it still points at this service, so a newer instance is kept.
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action))
        {
            // The index is -1 when none is sent; playIndex then falls back to track 0.
            playIndex(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (ACTION_PAUSE.equals(action))
        {
            togglePause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            // Before the first track (repeat not ALL_TRACKS) the current track just goes on.
            if (playlist != null && playlist.previous())
            {
                playItem(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            advance(Playlist.AdvanceReason.MANUAL);
        }
        // The service is not recreated after its process is killed.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Takes the list as it is; a track already playing goes on. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** Does nothing: a track always starts from its beginning. */
    public void setAutoPlay(boolean autoPlay)
    {
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getState()
    {
        return state;
    }

    /** Playback is under way: the track is being prepared or plays. */
    public boolean isPlaying()
    {
        // Preparing counts too, unlike isPrepared().
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /** The current track comes over the network (a remote file or a live stream). */
    public boolean isStreaming()
    {
        // Any type other than ASSET counts as streaming.
        return currentItem != null && !currentItem.isAsset();
    }

    /** A track is loaded (preparing, playing or paused). */
    public boolean hasTrack()
    {
        return currentItem != null;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** The title of the current track, or the no_track text when none is loaded. */
    public String getNowPlayingText()
    {
        return currentItem != null ? currentItem.title : this.getString(R.string.no_track);
    }

    /** In ms; -1 when no track is prepared. */
    public int getPosition()
    {
        // MediaPlayer is asked only in Playing or Paused; while Preparing this returns -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        // A seek before preparation ends is dropped and no broadcast is sent.
        if (isPrepared())
        {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Playback starts as soon as preparation ends; there is no autoplay check.
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        advance(Playlist.AdvanceReason.TRACK_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private boolean isPrepared()
    {
        // Paused counts, since the player keeps its prepared data, so position, duration and seek
        // still work.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * Plays the track at index, or resumes it when that same track is paused.
     */
    private void playIndex(int index)
    {
        if (playlist == null)
        {
            return;
        }
        // Playing the paused track resumes it instead of restarting it from the beginning.
        if (state == PlayerState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem))
        {
            togglePause();
            return;
        }
        // The play button sends the list's current index, which is -1 when none was chosen.
        playItem(playlist.isValidIndex(index) ? index : 0);
    }

    private void playItem(int index)
    {
        AudioItem item = playlist.getItem(index);
        // A null item leaves the current playback and index untouched.
        if (item == null)
        {
            return;
        }
        // The index is stored and the old player released before the state and track broadcasts,
        // so receivers see the new track as current.
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        setState(PlayerState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        // This comes before prepareAsync, so the service is in the foreground while a stream
        // buffers; the notification shows the new title.
        this.startForeground(NOTIFICATION_ID, buildNotification());
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String assetFilename = item.uri;
                // With a folder, the asset is opened as "<folder>/<uri>", e.g. folder "set1" and
                // uri "a.mp3" give "set1/a.mp3".
                if (playlist.folder != null && !"".equals(playlist.folder))
                {
                    assetFilename = playlist.folder + "/" + assetFilename;
                }
                AssetFileDescriptor afd = this.getAssets().openFd(assetFilename);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The caller owns the descriptor; it may be closed once setDataSource has
                // returned.
                afd.close();
            }
            else
            {
                // A remote file or a live stream, played through its URL.
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure while opening or preparing ends playback, stops the service and
            // broadcasts ERROR.
            fail();
        }
    }

    /** Next track as the list's repeat mode says; past the end (repeat OFF) playback stops. */
    private void advance(Playlist.AdvanceReason reason)
    {
        // A null playlist also stops playback.
        if (playlist != null && playlist.next(reason))
        {
            playItem(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    /** PAUSE pauses a playing track and resumes a paused one. */
    private void togglePause()
    {
        if (state == PlayerState.Playing)
        {
            player.pause();
            setState(PlayerState.Paused);
            // The notification stays, but the service may now leave the foreground.
            this.stopForeground(false);
        }
        else if (state == PlayerState.Paused)
        {
            player.start();
            setState(PlayerState.Playing);
            // Playback goes back to the foreground with a fresh notification.
            this.startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Also stops the service; a screen still bound keeps it alive until it unbinds.
     */
    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        this.stopForeground(true);
        this.stopSelf();
    }

    private void fail()
    {
        // stop runs first, so the ERROR broadcast follows the Stopped state change.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.error_unable_to_access_audio_file));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            // The field is nulled so a second call does nothing.
            player = null;
        }
    }

    private void setState(PlayerState state)
    {
        this.state = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type is always 0 from this service.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A loaded list replaces the service's list when it is the same playlist and, while a track
     * is loaded, holds that track, which stays current.
     */
    private void adoptPlaylist(Playlist loaded)
    {
        // The loaded list is ignored when no list is set, when it is the very same object, or when
        // it is another playlist.
        if (playlist == null || loaded == playlist || !playlist.isSameAs(loaded))
        {
            return;
        }
        if (currentItem != null)
        {
            int index = loaded.indexOfUri(currentItem.uri);
            // A loaded list without the playing track is not adopted, so the current track keeps
            // its place.
            if (index == -1)
            {
                return;
            }
            loaded.setCurrentIndex(index);
        }
        playlist = loaded;
    }

    /** Tapping it opens the screen that owns the playlist. */
    private Notification buildNotification()
    {
        Intent screenIntent = new Intent();
        screenIntent.setClassName(this, playlist.id);
        screenIntent.putExtra("AutoPlayTrack", -1);
        screenIntent.putExtra("fromNotification", true);
        // SINGLE_TOP reuses the screen when it is already on top; FLAG_UPDATE_CURRENT replaces the
        // extras of an earlier pending intent with request code 0.
        screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID);
        builder.setContentTitle(getNowPlayingText());
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        builder.setContentIntent(contentIntent);
        builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        return builder.build();
    }
}
