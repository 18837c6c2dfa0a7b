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
 * An IntentService subclass that loads, expands and saves playlists on a separate handler thread.
 */
public class Audio470964_PlaylistManager extends IntentService
{
	// Constants
	// ====================================================================================================================
	/**
	 * The base string for the intent actions, broadcasts and shared preferences used by this class.
	 */
	private static final String PACKAGE_PREFIX = "com.SampleStudioGucciManeWakeUpInTheSky.Audio470964.";
	/**
	 * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, which has a different
	 * base string, so receivers must read extras with the EXTRA_ keys rather than building them
	 * from getActionPrefix().
	 */
	private static final String CLASS_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";
	/** The name of the shared preferences holding the status. */
	private static final String PREFERENCES_NAME = PACKAGE_PREFIX + "PlaylistManager";
	/** The base string for all intent extras used by this class. */
	static final String EXTRA_PREFIX = "com.SampleStudioGucciManeWakeUpInTheSky.PlaylistManager.";

	// Actions
	// ====================================================================================================================
	/** Action to load. */
	private static final String ACTION_LOAD = CLASS_PREFIX + "action.LOAD";
	/** Action to expand. */
	private static final String ACTION_EXPAND = CLASS_PREFIX + "action.EXPAND";
	/** Action to save. */
	private static final String ACTION_SAVE = CLASS_PREFIX + "action.SAVE";
	/** Action to cancel. */
	private static final String ACTION_CANCEL = CLASS_PREFIX + "action.CANCEL";

	// Extras
	// ====================================================================================================================
	/** Extra for the media files. */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/** Extra for the media track titles. */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/** Extra for the media track descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** Extra for the media track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/** Extra for the filename. */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** Extra for the maximum age in milliseconds for loading. */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** Extra for saving after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** Extra for the current status. */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/** Extra for the playlist id. */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Broadcasts
	// ====================================================================================================================
	private static final String BROADCAST_PLAYLIST_LOADED = CLASS_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading finished without a cancel or a playlist; EXTRA_STATUS then says why, such
	 * as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** The broadcast action for indicating a playlist was expanded. EXTRA_PLAYLIST_ID is the id of the expanded playlist. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = CLASS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent after a successful write; EXTRA_FILENAME names the file written.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = CLASS_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for empty filenames, cancels and failed expands or saves; EXTRA_STATUS always holds the
	 * status at the time, and filename or id are added only when non-null.
	 */
	private static final String BROADCAST_ERROR = CLASS_PREFIX + "broadcast.ERROR";

	/// Field Declarations  =================================================================================================================================
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Replaced on every load or save, so a cancel reaches only the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL and never reset, so after a cancel every later load and expand on
	 * this instance reports as cancelled until the service is recreated.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	/* Static Fields ========================================================================================================================================  */
	/** The currently-loaded playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Constructor to initialize the service.
	 */
	public Audio470964_PlaylistManager()
	{
		super("Audio470964_PlaylistManager");
	}

	/**
	 * Initialize the playlist manager.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cleanup the playlist manager.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any running storage operation unless saving
		if (status != LoadStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
		{
			// A save in progress is left to finish so the file is not left half-written when the
			// service is destroyed.
			storage.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		// Stop any expands
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Cancel is handled here on the main thread because onHandleIntent runs queued intents one
		// at a time, so a cancel there would only be seen after the running work ended.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			// Stop any loads or saves
			if (storage != null)
			{
				storage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			// Stop any expands
			if (expander != null)
			{
				expander.cancel();
			}

			// Stops the service once the queue drains; intents already queued are still delivered.
			stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Gets the prefix for all intent actions and broadcasts emitted by this class.
	 *
	 * @return The prefix applied to all intent actions and broadcasts emitted by this class.
	 */
	public static String getActionPrefix()
	{
		return CLASS_PREFIX;
	}

	/**
	 * Gets the specified currently-expanded playlist.
	 *
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the specified currently-expanded playlist.
	 *
	 * @param value A playlist.
	 */
	static void setCurrentPlaylist(final Playlist value)
	{
		currentPlaylist = value;
	}

	/**
	 * Handles the load, expand and save actions on the worker thread of the {@link IntentService}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			Playlist playlist;
			String playlistId;
			String filename;
			if (ACTION_LOAD.equals(action))
			{
				// Set status
				setStatus(LoadStatus.LOADING);

				// Set filename
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// If the MAX_AGE_MILLISEC is 0 then it is always loaded, even if stale
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// An empty or missing filename fails before any storage object is created, so the
				// error broadcast carries no filename when it was null.
				if (filename == null || "".equals(filename))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load
				playlist = this.loadPlaylist(filename, maxAgeMillisec);

				// Check whether the operation was cancelled
				if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				// Check whether it was successfully loaded
				else if (playlist != null)
				{
					if (playlist != null)
					{
						// Broadcast that the playlist was loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success, so a failed load keeps
						// the previous playlist for later expands and saves.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Broadcast that the playlist was not loaded
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here was set by loadPlaylist, e.g. STALE when the file is older
					// than the allowed age.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Declare here so they can be accessed later
				boolean saveAfterExpanding;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;

				// Set status
				setStatus(LoadStatus.EXPANDING);

				// Read current playlist from shared field which must
				// have been set prior to calling methods on this object
				final Playlist p = currentPlaylist;

				// Test whether the current playlist is available.  If not, return an error. Avoids a NullPointerException.
				if (p != null)
				{
					playlistId = p.id;

					// Read parameters from the intent.  Default if not specified.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so this check passes and savePlaylist
					// then rejects the null name with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						playlist = null;
						return;
					}
					else if (p != null)
					{
						final Resources r = getResources();
						if (r != null)
						{
							expander = new Playlist.PlaylistBuilder(p.id, p.name);
							if (expander != null)
							{
								// A resource id of 0, the default when the extra is absent, is not
								// a valid array id, so all four extras must be supplied.
								files = r.getStringArray(filesResId);
								titles = r.getStringArray(titlesResId);
								descriptions = r.getStringArray(descriptionsResId);
								trackTypes = r.getStringArray(trackTypesResId);

								// Copy details from current playlist
								expander.description = p.description;
								expander.category = p.category;
								expander.author = p.author;
								expander.artwork = p.artwork;
								expander.path = p.folder;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}

					// Check whether the operation was cancelled
					if (expander != null && expander.isCancelled())
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					// Check whether it was successfully expanded
					else if (playlist != null)
					{
						setStatus(LoadStatus.EXPANDED);

						// Receives the playlist as it was before expanding, not the expanded
						// result.
						AudioService.onPlaylistExpanded(p);

						// Broadcast that the playlist was expanded
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// so receivers reading getCurrentPlaylist() see the new tracks.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Optionally save
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Broadcast the error
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(LoadStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever load or expand last stored; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Indicates whether we are currently expanding a playlist.
	 *
	 * @param context The current context.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		// Result is true if we're expanding
		return (readStatus(context) == LoadStatus.EXPANDING);
	}

	/**
	 * Indicates whether we are currently loading or expanding a playlist.
	 *
	 * @param context The current context.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		// Result is true if we're loading or expanding
		final LoadStatus s = readStatus(context);
		return (s == LoadStatus.LOADING || s == LoadStatus.EXPANDING);
	}

	/**
	 * Indicates whether we are currently saving or expanding a playlist.
	 *
	 * @param context The current context.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		// Result is true if we're saving or expanding
		final LoadStatus s = readStatus(context);
		return (s == LoadStatus.SAVING || s == LoadStatus.EXPANDING);
	}

	/**
	 * Creates an intent for starting the playlist manager service and loading playlist data from the specified file.
	 *
	 * @param context  The current context.
	 * @param filename The file from which to load the playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// The max age is 0, so the file is loaded however old its timestamp is.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio470964_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads playlist data from the specified file.
	 *
	 * @param maxAgeMillisec The maximum age, in milliseconds, of the data as of <code>now</code>
	 * @param filename       The file from which to load the playlist.
	 * @return A playlist or null if there was an error.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisec)
	{
		Playlist playlist = null;
		// Use the playlist storage object to make the code more readable
		storage = new Playlist.PlaylistLoader();

		if (storage != null)
		{
			try
			{
				// Taken before opening so the time spent opening the file does not count toward
				// its age.
				final long now = System.currentTimeMillis();

				// Open the playlist file and read its timestamp
				storage.load(this, filename);
				if (storage.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
				if (!storage.isCancelled() && !storage.isFailed())
				{
					// Example: timestamp 1000 ms before now gives an age of 1000; with a max age
					// of 500 the playlist is STALE, and a future timestamp gives a negative age,
					// also STALE.
					final long ageMillisec = now - storage.timestamp;

					// The playlist is stale if the timestamp exceeds the requested age or lies in the future.
					// A requested max age of zero or less loads it regardless.
					if (maxAgeMillisec <= 0 || ageMillisec >= 0 && ageMillisec <= maxAgeMillisec)
					{
						playlist = storage.createPlaylist(this);
						setStatus(LoadStatus.FRESH);

						// Called with the result of read even when that result is null.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(LoadStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Checked before IOException because FileNotFoundException is a subclass and would
				// otherwise be reported as ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the provided playlist data to the specified file.
	 *
	 * @param p        The playlist.
	 * @param filename The file to which to save the playlist.
	 */
	private void savePlaylist(final Playlist p, final String filename)
	{
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(LoadStatus.SAVING);
			// Assigning the field lets onDestroy see the save and leave it running.
			storage = new Playlist.PlaylistLoader(p);

			if (storage == null)
			{
				return;
			}

			try
			{
				storage.save(this, filename);

				setStatus(LoadStatus.SAVED);

				// Broadcast that the playlist was saved
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
			}
		}
		// Reached for a null playlist, empty or null filename, or a failed write; each is reported
		// as ERROR_SAVING.
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status and stores it in the shared preferences.
	 *
	 * @param s The new status.
	 */
	private void setStatus(LoadStatus s)
	{
		// Kept in a field for broadcasts, and in preferences so the static queries can read it
		// without a service instance.
		status = s;

		// Commit and remember
		final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			final SharedPreferences.Editor se = sp.edit();
			if (se != null)
			{
				se.putString("STATUS", s.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// once this returns.
				se.commit();
			}
		}
	}

	/**
	 * Reads the stored status from the shared preferences.
	 *
	 * @param c The current context.
	 * @return The current status, specified as a LoadStatus.
	 */
	static LoadStatus readStatus(final ContextWrapper c)
	{
		LoadStatus result = LoadStatus.UNKNOWN;

		// Retrieve previous
		final SharedPreferences sp = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException if the stored text matches no LoadStatus
				// name.
				result = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Broadcasts an error along with the filename for the playlist, playlist ID or both.
	 *
	 * @param filename The name of the file from which the playlist should be loaded.
	 * @param id       The playlist ID.
	 */
	private void broadcastError(final String filename, final String id)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
