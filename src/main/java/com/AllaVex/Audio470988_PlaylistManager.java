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
 * A helper class for managing playlist files in the app's private data area.
 * Loads, expands and saves in the background using an intent service.
 */
public class Audio470988_PlaylistManager extends IntentService {
	// The current playlist, shared with the rest of the app.
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so every instance of this service and every caller in the same process sees one
	 * shared playlist. Set only after a successful load or expand.
	 */
	static void setCurrentPlaylist( Playlist p ) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	// Current loading status, used for broadcasting to caller.
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

    // A broadcast manager, for sending broadcast messages.
    private LocalBroadcastManager broadcastManager;

    // The playlist loader, for loading and saving playlist files.
    private volatile Playlist.PlaylistLoader storage;

    // The playlist builder, for expanding loaded playlists.
    private volatile Playlist.PlaylistBuilder expander;
    
    // Boolean, indicates whether user has cancelled the current load, build, or save operation.
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass names the worker thread that handles queued intents one at
     * a time.
     */
    public Audio470988_PlaylistManager() {
        super( "Audio470988_PlaylistManager" );
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Get a copy of the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance( this );
	}

    /**
     * A running save is left alone so the file is not cut off part way. The expander is cancelled
     * whatever the status is.
     */
    @Override
    public void onDestroy() {
        // If we are loading or expanding, cancel it so it will stop
    	if( status != LoadStatus.SAVING ) {
	    	if( storage != null && ( storage.isPending() || storage.isRunning() ) ) {
				storage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
    	}
		if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
    }

    /**
     * Cancel is handled here rather than in onHandleIntent. Queued intents run one after another,
     * so a cancel placed in the queue would only be seen after the current task had finished.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Work is cancelled in place by marking the loader CANCELLED and cancelling the expander.
        // The worker thread checks for this after each step.
        if( intent != null && ( ACTION_CANCEL.equals( intent.getAction() ) ) ) {
		 	// If we are loading or expanding, cancel it so it will stop
		 	cancelled = true;
    	 	if( storage != null ) {
    			storage.state = Playlist.PlaylistLoader.State.CANCELLED;
    		}
    		if( expander != null ) {
    			expander.cancel();
    		}
    		// Stop this service after finishing any scheduled tasks
    		stopSelf();
        }
        // Every intent, including a cancel, is still passed on and queued, which is why
        // onHandleIntent has an empty branch for cancel.
        return super.onStartCommand( intent, flags, startId );
    }

    // Actions for communicating with this intent service
    public static String getActionPrefix() { return "com.AllaVex.Audio470988.PlaylistManager."; }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    
    // Broadcast actions for communicating with caller
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extras for communicating with this intent service
    private static final String EXTRA_FILENAME = "com.AllaVex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.AllaVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.AllaVex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.AllaVex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.AllaVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.AllaVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.AllaVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // Extras for communicating with caller
    static final String EXTRA_STATUS = "com.AllaVex.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.AllaVex.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Runs on the worker thread. Each action sets a status and ends with one broadcast: loaded,
     * not loaded, expanded, saved or error.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
    	// Handle the incoming intent
    	if( intent != null ) {
    		final String action = intent.getAction();
    		if( ACTION_LOAD.equals( action ) ) {
                // Loading the current playlist from disk.
    			setStatus( LoadStatus.LOADING );

    			// Extract the intent extras; the maximum age defaults to one day
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // 86400000 ms is 24 h. createLoadIntent always sends 0, which turns the staleness
                // check off.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

                // Try to load the file.
                Playlist playlist = null;
    			// A null or empty filename ends the load at once with ERROR_LOADING, and
    			// loadPlaylist is never called.
    			if( filename == null || "".equals( filename ) ) {
                    setStatus( LoadStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                } else {
                    // Load the playlist
                	playlist = loadPlaylist( filename, maxPlaylistAgeMillisecs );
                }

                // Ignore if cancelled, intervening save or expand operation
                if( cancelled || ( storage != null && storage.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                    // A cancel anywhere during the load throws away the result, even a successful
                    // one. currentPlaylist is left as it was.
                    setStatus( LoadStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                } else {
	                // If playlist loaded, broadcast a success message; otherwise report the error.
	                if( playlist != null ) {
	                    if( playlist != null ) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
	                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
	
	                        // Save the loaded playlist
	                        setCurrentPlaylist( playlist );
	
	                        // Send the filename and playlist id
	                        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
	                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
	                        broadcastManager.sendBroadcast( broadcastIntent );
	                    }
	                } else {
	                    // Report that the load did not return a playlist.
	                    // Note that LoadStatus.ERROR_LOADING and LoadStatus.NOT_FOUND are both sent this way
	                    Intent broadcastIntent = new Intent();
	                    // The status extra tells callers why nothing was loaded, for example
	                    // STALE, NOT_FOUND or ERROR_LOADING.
	                    broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
	                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
	                    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
	                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
	                    broadcastManager.sendBroadcast( broadcastIntent );
	            	}
                }
    		} else if( ACTION_EXPAND.equals( action ) ) {
                // Expands the current playlist and replaces the current one.
    			setStatus( LoadStatus.EXPANDING );
    			
    			// If there is no current playlist loaded, no way to expand, so broadcast an error.
    			Playlist oldPlaylist = getCurrentPlaylist();
    			Playlist newPlaylist = null;
    			if( oldPlaylist == null ) {
    				setStatus( LoadStatus.ERROR_EXPANDING );
    				broadcastError( null, null );
    			} else {
	    			// The id is taken before building so the cancel and error broadcasts can still
	    			// name the playlist.
	    			final String playlistId = oldPlaylist.id;

	    			// Extract the intent extras
	                final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
	                final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
	                final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
	                final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                	final String filename = intent.getStringExtra( EXTRA_FILENAME );
                	// Saving needs an explicit flag and a non-empty filename. A null filename
                	// still gets through this check, and savePlaylist then rejects it with
                	// ERROR_SAVING.
                	final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

	    			// Build the playlist from the stored resources.
	    			if( cancelled ) {
	    				// Here only the service flag is checked, because the new expander does not
	    				// exist yet.
	    				setStatus( LoadStatus.CANCELLED_EXPANDING );
	    				broadcastError( null, oldPlaylist.id );
	    				return;
	    			} else {
	    				if( oldPlaylist != null ) {
	                    	Resources resources = getResources();
		                    if( resources != null ) {
		                        // A new builder is assigned to the field before building, so a
		                        // cancel that arrives during the build reaches this builder.
		                        expander = new Playlist.PlaylistBuilder( oldPlaylist.id, oldPlaylist.name );
		                        if( expander != null ) {
		                            // Expand the playlist
		                            String[] buildFiles = resources.getStringArray( filesResId );
		                            String[] buildTitles = resources.getStringArray( titlesResId );
		                            String[] buildDescriptions = resources.getStringArray( descriptionsResId );
		                            String[] buildTrackTypes = resources.getStringArray( trackTypesResId );

		                            // Set the metadata about the old playlist for this new one
		                            expander.description = oldPlaylist.description;
		                            expander.category = oldPlaylist.category;
		                            expander.version = oldPlaylist.version;
		                            expander.language = oldPlaylist.language;
		                            expander.path = oldPlaylist.folder;
		                            // Build the new playlist
		                            newPlaylist = expander.addTracks( buildFiles, buildTitles, buildDescriptions, buildTrackTypes ).build();
		                        }
		                    }
	    				}
	    			}
	
	                // Ignore if cancelled, intervening save or load operation
	                if( expander != null && expander.isCancelled() ) {
	                    // A cancel during the build throws away the new playlist, and
	                    // currentPlaylist stays the old one.
	                    setStatus( LoadStatus.CANCELLED_EXPANDING );
	                    broadcastError( null, playlistId );
	                } else {
		                // If everything went ok, set the current playlist to the expanded playlist
		                if( newPlaylist != null ) {
		                	setStatus( LoadStatus.EXPANDED );

		                	// Tell the audio service that the old playlist is being replaced
		                	AudioService.onPlaylistExpanded( oldPlaylist );
	
	                        if( newPlaylist != null ) {
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
	                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
	                            setCurrentPlaylist( newPlaylist );
	
	                            // Send the playlist id
	                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
	                            broadcastManager.sendBroadcast( broadcastIntent );
	                        }

	        				// Now that we have a new playlist, save it to disk
	                        if( saveAfterExpanding ) {
	                        	// The save happens after the expanded broadcast, so callers can
	                        	// see the expanded playlist before it reaches the disk.
	                        	savePlaylist( newPlaylist, filename );
	                        }
		                } else {
		                    setStatus( LoadStatus.ERROR_EXPANDING );
		                    broadcastError( null, playlistId );
		                }
	                }
    			}
            } else if( ACTION_SAVE.equals( action ) ) {
            	setStatus( LoadStatus.SAVING );
            	// currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
            	savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
    		}
    		else if( ACTION_CANCEL.equals( action ) ) {
    			// The cancel operation itself is handled in onStartCommand() and onDestroy(),
    			// this just is here for completeness.
    		}
    	}
    }

    // Loads a playlist. If the loaded playlist is more than maxAgeMillisecs old, or the
    // device time is earlier than its timestamp, returns null.
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
    	// Null is returned for a cancelled, failed, stale, missing or unreadable file, and the
    	// status records which case it was.
    	Playlist playlist = null;

    	// Load the playlist
		storage = new Playlist.PlaylistLoader();
		if( storage != null ) {
			try {
				// Record the current time when we start loading, to compute the age of the playlist.
				// If the age is less than 0, the device time has been changed, and we treat it as stale.
                long now = System.currentTimeMillis();
				storage.load( this, filename );
				if( storage.isFailed() ) setStatus( LoadStatus.ERROR_LOADING );
				// Ignore if cancelled, intervening save or expand operation
				if( storage.isCancelled() || ( storage.isFailed() ) ) {
					// Even though the playlist has been loaded, don't process it
				} else {
	                // A maximum age of zero or less disables the staleness check
                    long playlistAge = now - storage.timestamp;
                    // Example: maxAge 86400000 and age 90000000 gives STALE. A timestamp in the
                    // future gives a negative age, which is also STALE.
                    if( maxAgeMillisecs > 0 && ( playlistAge < 0 || playlistAge > maxAgeMillisecs ) ) {
                    	setStatus( LoadStatus.STALE );
                    } else {
	                    // The playlist is still fresh, use it
		    			playlist = storage.createPlaylist( this );
		    			// Indicate that fresh information has been loaded
		    			setStatus( LoadStatus.FRESH );

		                // Tell the audio service about the loaded playlist
			    		AudioService.onPlaylistLoaded( playlist );
                    }
				}
			} catch( FileNotFoundException ex ) {
                // Caught before IOException because FileNotFoundException is a subclass of it, so
                // a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus( LoadStatus.NOT_FOUND );
			} catch( IOException ex ) {
				ex.printStackTrace();
                setStatus( LoadStatus.ERROR_LOADING );
			}
		}
    	
    	return playlist;
    }
    
    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING before touching
     * storage.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        // Write the new playlist to disk
    	if( playlist == null || filename == null || "".equals( filename ) ) {
            setStatus( LoadStatus.ERROR_SAVING );
            broadcastError( filename, null );
    	} else {
			setStatus( LoadStatus.SAVING );
			// The save replaces the storage field, so a later cancel marks this save loader
			// instead of an earlier load.
			storage = new Playlist.PlaylistLoader( playlist );
			if( storage != null ) {
				try {
					storage.save( this, filename );
					setStatus( LoadStatus.SAVED );

					// Broadcast a success message.
					Intent savedIntent = new Intent();
					savedIntent.setAction( BROADCAST_PLAYLIST_SAVED );
					savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					savedIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( savedIntent );
				} catch( IOException e ) {
					e.printStackTrace();
                    setStatus( LoadStatus.ERROR_SAVING );
                    broadcastError( filename, null );
				}
			}
    	}
	}

    // Set the current loading status, and store it in the preferences so
    // we can know about it even when the activity is destroyed.
    private void setStatus( LoadStatus status ) {
    	// The field is set first so that broadcastError, which reads this.status, reports the new
    	// status.
    	this.status = status;

        // Save it in the preferences, too
        SharedPreferences prefs = getSharedPreferences(
                "com.AllaVex.Audio470988.PlaylistManager", Context.MODE_PRIVATE );
        if( prefs != null ) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if( editor != null ) {
                editor.putString( "STATUS", status.name() );
                // commit() writes synchronously, so getStatus called from another component sees
                // the new value at once.
                editor.commit();
        	}
        }
    }
    
    // Return the current status stored in the preferences.
    static LoadStatus getStatus( ContextWrapper context ) {
    	LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.AllaVex.Audio470988.PlaylistManager", Context.MODE_PRIVATE );
        if( prefs != null && prefs.contains( "STATUS" ) ) {
        	// valueOf throws IllegalArgumentException if the stored name no longer matches a
        	// LoadStatus constant.
        	status = LoadStatus.valueOf( prefs.getString( "STATUS", LoadStatus.UNKNOWN.name() ) );
        }

        return status;
    }

    // Return whether or not we are currently expanding the playlist
    static boolean isExpanding( ContextWrapper context ) {
    	return getStatus( context ) == LoadStatus.EXPANDING;
    }

    // Return whether or not we are currently loading or expanding the playlist
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
    	LoadStatus status = getStatus( context );
    	return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }
    
    // Return whether or not we are currently saving or expanding the playlist
    static boolean isSavingOrExpanding( ContextWrapper context ) {
    	LoadStatus status = getStatus( context );
    	return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
    
	// Create an intent for loading the current playlist asynchronously
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio470988_PlaylistManager.class );

        // Set the filename to the passed in value
        intent.putExtra( EXTRA_FILENAME, filename );

        // An age of zero disables the staleness check
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }
    
	/**
	 * Empty fields are left out of the broadcast rather than sent as null. The status extra is
	 * always included.
	 */
	private void broadcastError( String filename, String playlistId ) {
        Intent errorIntent = new Intent();
        errorIntent.setAction( BROADCAST_ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null )
        	errorIntent.putExtra( EXTRA_FILENAME, filename );
        if( playlistId != null )
        	errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        broadcastManager.sendBroadcast( errorIntent );
    }
}
