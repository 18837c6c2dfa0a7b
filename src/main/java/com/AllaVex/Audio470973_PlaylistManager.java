package com.AllaVex;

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

/**
 * IntentService that loads, expands and saves one shared playlist on its worker thread, reporting
 * each outcome as a local broadcast and persisting the current LoadStatus to SharedPreferences so
 * other components can read it.
 */
public class Audio470973_PlaylistManager extends IntentService {

	// Action prefix
	private static final String ACTION_PREFIX = "com.example.audioplayer.Audio470973.PlaylistManager.";

	// Prefix of the intent extras
	private static final String EXTRA_PREFIX = "com.example.audioplayer.PlaylistManager.";

	// Actions pertaining to this IntentService
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts sent by this IntentService
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";	

	// Intent extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// SharedPreferences file name
	private static final String PREFS_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	// SharedPreference keys
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so the loaded or expanded playlist outlives this service instance and can be read
	 * through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	
	// Status
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	// LocalBroadcastManager
	private LocalBroadcastManager broadcastManager;

	// Task which loads a playlist from a file or saves it to one
	private volatile Playlist.PlaylistLoader fileLoader;

	// Builder which expands a playlist
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio470973_PlaylistManager() {
		super("Audio470973_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If a loader or builder task is still active, cancel them
		if (status != LoadStatus.SAVING)
		{
			if (fileLoader != null)
			{
				if (fileLoader.isPending() || fileLoader.isRunning())
				{
					fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;		
				}
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{			
				playlistExpander.cancel();		
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// Cancel is handled here rather than in onHandleIntent because that handler runs
			// queued intents one at a time, so a cancel queued behind a long load would arrive too
			// late.
			if (Audio470973_PlaylistManager.ACTION_CANCEL.equals(action))
			{				
				cancelled = true;

				if (fileLoader != null)
				{
					fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}

		// Passing every intent on, cancel included, keeps IntentService's queueing and stop
		// bookkeeping intact; onHandleIntent ignores the cancel action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (Audio470973_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(LoadStatus.LOADING);

				// Get the extras
				String filename = intent.getStringExtra(Audio470973_PlaylistManager.EXTRA_FILENAME);
				// Default of 86400000 ms is one day; 0 or a negative value disables the age check
				// in loadPlaylist.
				long maxAgeMilliSecs = intent.getLongExtra(Audio470973_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// Error if the filename is null or empty
				if (filename == null || "".equals(filename))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist from the file
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);			

				// Return if cancelled
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;				
				}	

				// Success if we successfully loaded the playlist
				if (playlist != null)
				{
					if (playlist != null)
					{
						// Success - broadcast that we've loaded the playlist
						Intent out = new Intent();
						out.setAction(BROADCAST_PLAYLIST_LOADED);
						out.addCategory(Intent.CATEGORY_DEFAULT);

						// Published before the broadcast so receivers that call
						// getCurrentPlaylist() see the new playlist.
						currentPlaylist = playlist;

						// Send the filename and playlist ID
						out.putExtra(EXTRA_FILENAME, filename);
						out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(out);
					}
				}
				else // Not loaded
				{
					// Send a broadcast saying the playlist wasn't loaded
					Intent out = new Intent();
					out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					out.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason, such as STALE or NOT_FOUND, that loadPlaylist left in
					// status.
					out.putExtra(EXTRA_STATUS, status.name());
					out.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(out);
				}

			}
			else if (Audio470973_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				// On expanding
				setStatus(LoadStatus.EXPANDING);

				// Get the playlist that we previously loaded
				Playlist loadedPlaylist = currentPlaylist;

				// Error checking
				if (loadedPlaylist == null)
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Captured early so the cancel and error broadcasts below can name the playlist
				// even if expansion fails.
				String playlistId = loadedPlaylist.id;

				// Get the rest of the extras
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null filename passes here but is rejected
				// later in savePlaylist.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist playlist = null;

				// Report if cancelled
				if (cancelled)
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else
				{
					// Get a resources object so we can grab data from the application's resources
					Resources resources = getResources();
					if (resources != null)
					{
						// Get the playlist items
						playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);

						if (playlistExpander != null)
						{
							// Get the resources that contains all of the data we need to create playlistItems
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);

							// Copy the playlist's details to the builder
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.author = loadedPlaylist.author;
							playlistExpander.category = loadedPlaylist.category;
							playlistExpander.artwork = loadedPlaylist.artwork;
							playlistExpander.path = loadedPlaylist.folder;

							// Populate the playlist and return the newly expanded playlist
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					// Cancelled expanding
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					// Success if we successfully created the expanded playlist
					if (playlist != null)
					{
						setStatus(LoadStatus.EXPANDED);

						// Passes the playlist as loaded, not the expanded one built above.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if (playlist != null)
						{
							// Success - broadcast that we've expanded the playlist
							Intent out = new Intent();
							out.setAction(BROADCAST_PLAYLIST_EXPANDED);
							out.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the loaded one as the shared current
							// playlist.
							currentPlaylist = playlist;

							out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(out);
						}

						// Save to a file if requested
						if (saveAfterExpanding)
						{
							// Save to a file
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (Audio470973_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// Set here so onDestroy leaves the file loader running for this save.
				setStatus(LoadStatus.SAVING);

				// Save the currently loaded/expanded playlist to file
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Audio470973_PlaylistManager.EXTRA_FILENAME);
				// Any null playlist or filename ends in ERROR_SAVING and an error broadcast inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			}
			else if (Audio470973_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Handled upstream in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when it is fresh; otherwise returns null with status set to STALE,
	 * NOT_FOUND or ERROR_LOADING, or left unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs)
	{

		Playlist playlist = null;

		// See if we can load the playlist from a file
		fileLoader = new Playlist.PlaylistLoader();

		if (fileLoader != null)
		{
			try
			{
				// Get system time
				long systemTimeMilliSecs = System.currentTimeMillis();

				// Load the playlist file
				fileLoader.load(this, filename);
				if (fileLoader.isFailed()) setStatus(LoadStatus.ERROR_LOADING);

				// If the playlist was cancelled do nothing
				if (fileLoader.isCancelled() || fileLoader.isFailed())
				{
					return playlist;
				}

				// How old is the playlist?
				long playlistAgeMilliSecs = systemTimeMilliSecs - fileLoader.timestamp;

				// If it's too old, status will be set to LoadStatus.STALE
				if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs))
				{
					setStatus(LoadStatus.STALE);
				}
				else
				{
					// Loaded a fresh playlist
					playlist = fileLoader.createPlaylist(this);
					setStatus(LoadStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnf)
			{	
				// File not found
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Always ends in exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Save the playlist to a file
			setStatus(LoadStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);

			if(fileLoader == null)
				return;

			try
			{
				fileLoader.save(this, filename);
				setStatus(LoadStatus.SAVED);				

				// Send successful broadcast
				Intent out = new Intent();
				out.setAction(BROADCAST_PLAYLIST_SAVED);
				out.addCategory(Intent.CATEGORY_DEFAULT);
				out.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(out);	

				return;
			}			
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus from another component reads the new value once
	 * this returns.
	 */
	private void setStatus(LoadStatus status)
	{
		// Set the status
		this.status = status;

		// Get the shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

		if(prefs != null)
		{
			// Get an editor
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				// Put the name of the enum as a string
				editor.putString(PREF_STATUS, status.name());				
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, which can lag behind or outlive a running service; UNKNOWN is
	 * returned if nothing was ever stored.
	 */
	static LoadStatus getStatus(ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;

		// Get the shared preferences
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a LoadStatus
			// constant.
			status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean isExpanding = false;

		if (getStatus(context) == LoadStatus.EXPANDING)
		{
			isExpanding = true;
		}

		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean isLoadingOrExpanding = false;

		LoadStatus status = getStatus(context);

		if ((status == LoadStatus.LOADING || status == LoadStatus.EXPANDING))
		{
			isLoadingOrExpanding = true;
		}

		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean isSavingOrExpanding = false;

		LoadStatus status = getStatus(context);

		if ((status == LoadStatus.SAVING || status == LoadStatus.EXPANDING))
		{
			isSavingOrExpanding = true;
		}

		return isSavingOrExpanding;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio470973_PlaylistManager.class);
		intent.putExtra(Audio470973_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so any saved playlist counts as fresh.
		intent.putExtra(Audio470973_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent out = new Intent();
		out.setAction(BROADCAST_ERROR);
		out.addCategory(Intent.CATEGORY_DEFAULT);

		// Reports whatever status was set last, so callers must call setStatus before this.
		out.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
		{
			out.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			out.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(out);	
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
