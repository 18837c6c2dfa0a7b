package com.AllaVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470969_PlaylistManager extends IntentService {
/**
 *
 * A background service that loads, expands and saves a single playlist.
 *
 */
	
	static private Playlist currentPlaylist;

	/**
     * Android broadcast actions concerning the PlaylistManager.
     */
    // User actions.
    static private final String INTENT_ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** User-initiated cancellation of loading or expanding a current playlist. */
    static private final String INTENT_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /** Expands the current playlist. */
    static private final String INTENT_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static private final String INTENT_ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
    // Broadcasting service state changes.
    static private final String ACTION_PREFIX = "com.AllaVex.Audio470969.PlaylistManager.";
    static public String getActionPrefix() {	return ACTION_PREFIX;	}
    static private final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";
    static final private String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final private String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final private String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final private String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final private String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
    // Intent's extended data.
    static final private String EXTRA_PREFIX = "com.AllaVex.PlaylistManager."; 
    static final private String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final private String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final private String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final private String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /** Name of the intent's extended data flag to force the app to save the playlist after expanding it. */
    static final private String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final private String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final private String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final private String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Mirrors the value persisted by setStatus, so broadcastError can report the last status
     * reached by this instance.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; never reset, so every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
    
	/**
	 * Update the current playlist.
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the current playlist.
	 * @return The current playlist, which will be null if none is available.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    public Audio470969_PlaylistManager() {
        super("Audio470969_PlaylistManager");
        
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Get a broadcast manager in operation.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// Stop background work that is still in progress once we shut down.
    	if (status != LoadStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
    		playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
    	
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// CANCEL must be handled here, on the main thread, because onHandleIntent runs queued
    		// intents one at a time and would not see it until the current work finished.
    		if (INTENT_ACTION_CANCEL.equals(action))  {
    			cancelled = true;
    			if (playlistLoader != null)
    				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    			if (playlistExpander != null)
    				playlistExpander.cancel();
    			// stopSelf ends the service once the queue drains; onDestroy then cancels any
    			// loader or expander still running.
    			stopSelf();
    		}
    	}
 		// Every intent, CANCEL included, is still passed on to the queue; onHandleIntent ignores
 		// CANCEL.
 		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * Handles the asynchronous processing of intents sent to the PlaylistManager.
     * @param intent 
     *        The value passed to
     *        {@link android.content.Context#startService(Intent)}.
     *        The parameters sent are determined by the value of the <code>intent</code>'s action.
     *        <ul>
     *        	<li>#INTENT_ACTION_LOAD -- {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS}
     *        </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
            	setStatus(LoadStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms = 24 h) when the extra is absent;
                // createLoadIntent always sends 0, which accepts any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                	setStatus(LoadStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
	                final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
	                
	                // Cancellation is checked after loading returns, so a playlist loaded while a
	                // cancel arrived is dropped rather than broadcast.
	                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
	                		(playlistExpander != null && playlistExpander.isCancelled())) {
	                	setStatus(LoadStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                } else
		                if (loadedPlaylist != null) {
		                	if (loadedPlaylist != null) {
			                	final Intent responseIntent = new Intent();
			                	responseIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			                	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                	
			                	// The new playlist becomes current before the broadcast, so
			                	// receivers reading getCurrentPlaylist see it.
			                	currentPlaylist = loadedPlaylist;
			            		responseIntent.putExtra(EXTRA_FILENAME, filename);
			            		responseIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			                	
			                	broadcastManager.sendBroadcast(responseIntent);
		                	}
		                } else {
		                	final Intent errorIntent = new Intent();
		                	errorIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		                	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	
		                	// The status here is whatever loadPlaylist last set, such as
		                	// NOT_FOUND, STALE or ERROR_LOADING, telling receivers why nothing was
		                	// loaded.
		                	errorIntent.putExtra(EXTRA_STATUS, status.name());
		            		errorIntent.putExtra(EXTRA_FILENAME, filename);
		                	
		                	broadcastManager.sendBroadcast(errorIntent);
		                }
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
            	setStatus(LoadStatus.EXPANDING);
            	
            	// Get the params we need to build the meta-data for the playlist.
            	final Playlist playlist = currentPlaylist;
            	final String playlistId = (playlist == null ? null : playlist.id);
            	if (playlist == null) {
            		setStatus(LoadStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	} else {
	            	// A resource ID of 0 is never valid, so a missing extra makes getStringArray
	            	// throw Resources.NotFoundException.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID , 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID , 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID , 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID , 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename still yields true here when the flag is set; savePlaylist
	            	// then rejects it and reports ERROR_SAVING.
	            	final boolean forceSave = (!"".equals(filename) &&
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	
	                final Playlist expandedPlaylist;
	            	if (cancelled) {
	                	setStatus(LoadStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	expandedPlaylist = null;
	                	return;
	                } else if (playlist != null) {
	                	// Translate local resources into strings.
	        			final Resources resources = getResources();
	        			if (resources != null) {
		        			// Create the playlist expander.
	        				playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
		            		if (playlistExpander != null) {
				            	final String[] urls = resources.getStringArray(filesResId);
				            	final String[] titles = resources.getStringArray(titlesResId);
				            	final String[] descriptions = resources.getStringArray(descriptionsResId);
				            	final String[] trackTypes = resources.getStringArray(trackTypesResId);
				            	// Copies the source playlist's metadata so the expanded playlist
				            	// keeps its age, expiry, source and channels.
				            	playlistExpander.timestamp = playlist.timestamp;
				            	playlistExpander.expires = playlist.expires;
				            	playlistExpander.source = playlist.source;
				            	playlistExpander.activeChannels = playlist.activeChannels;
			            	playlistExpander.path = playlist.folder;
				            	
				                // Expand the item list in the playlist.
				            	expandedPlaylist = playlistExpander.
				                		addTracks(urls, titles, descriptions, trackTypes).
				                		build();
		            		} else {
		            			expandedPlaylist = null;
		            		}
	        			} else {
	        				expandedPlaylist = null;
	        			}
	                } else {
	                	expandedPlaylist = null;
	                }
	            	
	                // Checked before the result, so a cancel during parseList wins even when a
	                // playlist was built.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                	setStatus(LoadStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                } else if (expandedPlaylist != null) {
	                	setStatus(LoadStatus.EXPANDED);
	                	
	                	// Tells the service that the list was expanded.
	                	AudioService.onPlaylistExpanded(playlist);
	                	
	                	if (expandedPlaylist != null) {
		                	final Intent responseIntent = new Intent();
		                	responseIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		                	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	
		                	// Replaced before the broadcast so receivers of PLAYLIST_EXPANDED read
		                	// the expanded playlist.
		                	currentPlaylist = expandedPlaylist;
		            		responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                	
		                	broadcastManager.sendBroadcast(responseIntent);
	                	}
	                	
	                	if (forceSave)
	                		savePlaylist(expandedPlaylist, filename);
	                } else {
	                	setStatus(LoadStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	} 
            } else if (INTENT_ACTION_SAVE.equals(action)) {
            	setStatus(LoadStatus.SAVING);
            	
            	final Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
			}
        }
    }

	/**
	 * Loads a saved playlist.
	 * @param filename The name of the file to load.
	 * @param maxAgeMillisecs The maximum age of the saved data; zero or less accepts any age.
	 */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
	        try {
				// Load the playlist, if the local data has not expired.
	        	long now = System.currentTimeMillis();
		    	playlistLoader.load(this, filename);
		    	if (playlistLoader.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
	    		// A cancelled load leaves the status LOADING and returns null.
	    		if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
			    	long age = now - playlistLoader.timestamp;
			        // With a positive limit, an age from a timestamp in the future (negative)
			        // counts as unusable. Example: limit 86400000, saved 90000000 ms ago, gives
			        // STALE.
			        if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
			        	// Load the playlist.
				    	loadedPlaylist = playlistLoader.createPlaylist(this);
				    	setStatus(LoadStatus.FRESH);
				    	
				    	// Hand the playlist to the AudioService.
		    			AudioService.onPlaylistLoaded(loadedPlaylist);
			    		
		        	} else {
		        		setStatus(LoadStatus.STALE);
		        	}
	        	}
	        } catch (FileNotFoundException e) {
	        	setStatus(LoadStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
	        }
    	}
		
		return loadedPlaylist;
	}
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || ("".equals(filename))) {
    		setStatus(LoadStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
    		// Write the playlist to the file.
        	setStatus(LoadStatus.SAVING);
        	
        	// Replaces the field's loader, so a CANCEL arriving now targets the save; onDestroy
        	// spares it because the status is SAVING.
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader != null) {
	            try {
	    			playlistLoader.save(this, filename);
	            	setStatus(LoadStatus.SAVED);
			    	
		        	// Send a signal back to the registered listeners, telling them
		            // that a playlist was saved.
		        	final Intent responseIntent = new Intent();
		        	responseIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		        	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	
		    		responseIntent.putExtra(EXTRA_FILENAME, filename);
		        	
		        	broadcastManager.sendBroadcast(responseIntent);
		        	
	        	} catch (IOException e) {
					e.printStackTrace();
	        		setStatus(LoadStatus.ERROR_SAVING);
	            	broadcastError(filename, null);
	        	}
        	}
        }
	}

    /**
     * Saves the status in the shared preferences.
     * @param status The new status.
     */
    private void setStatus(final LoadStatus status) {
    	// The field is written first so broadcastError, which reads it, reports the new status.
    	this.status  = status;
    	
		// Must match the preferences name read in getStatus.
		SharedPreferences settings = getSharedPreferences("com.AllaVex.Audio470969.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus called from another component right
				// after sees this value.
				editor.commit();
			}
		}
	}

    /**
     * Retrieves retained values instead of the current objects, since they
     * are not retained themselves across asynchronous restarts.
     * @return Retained value of LoadStatus.
     */
    static LoadStatus getStatus(ContextWrapper context) {
    	// UNKNOWN is returned when no status has ever been stored.
    	LoadStatus s = LoadStatus.UNKNOWN;
    	
    	SharedPreferences settings = context.getSharedPreferences("com.AllaVex.Audio470969.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a LoadStatus name.
			s = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		
    	return s;
	}

    /**
     * Indicates whether the service is currently expanding the current playlist.
     * @return True if the current status is expanding the playlist; otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
    	LoadStatus s = getStatus(context);
    	return (s == LoadStatus.EXPANDING);
	}
    
    /**
     * Indicates whether the service is currently loading or expanding the current playlist.
     * @return True if the current status is expanding or loading the playlist; otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	LoadStatus s = getStatus(context);
    	return (s == LoadStatus.LOADING || s == LoadStatus.EXPANDING);
	}
   
    /**
     * Indicates whether the service is currently saving or expanding the current playlist.
     * @return True if the current status is expanding or saving the playlist; otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	LoadStatus s = getStatus(context);
    	return (s == LoadStatus.SAVING || s == LoadStatus.EXPANDING);
	}
    
    /**
     * Creates an intent to launch the playlist loading service.
     * @param context The context that starts the service.
     * @param filename The name of the file to load (excluding the path).
     * @return An intent that will launch the Audio470969_PlaylistManager.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio470969_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist accept saved data of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Signals any registered listeners that an error occurred while 
     * loading, expanding or saving the playlist.
     * @param filename The name of the playlist file, if any.
     * @param playlistId ID of the current playlist being read/expanded.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call so receivers can tell which stage failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	
    	broadcastManager.sendBroadcast(intent);
	}
    
}
