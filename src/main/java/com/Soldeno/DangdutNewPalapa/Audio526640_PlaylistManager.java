package com.Soldeno.DangdutNewPalapa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Load, expand and save playlists in the background;
 * results and errors are sent as local broadcasts
 */
public class Audio526640_PlaylistManager extends IntentService {

    // Actions
	// load a playlist from the file given in EXTRA_FILENAME
    private static final String ACTION_LOAD = "com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.action.LOAD";
    
    // expand the current playlist with the track arrays given as resource ids
    private static final String ACTION_EXPAND = "com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.action.EXPAND";
    
    // write out the current playlist
    private static final String ACTION_SAVE = "com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.action.SAVE";
    
    // cancel a running load or expand and stop the service
    private static final String ACTION_CANCEL = "com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.action.CANCEL";

    // Extras
	// the playlist file to load, or to save to
    private static final String EXTRA_FILENAME = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME";
    
    // For ACTION_LOAD, the maximum age of a playlist file; 0 or less means no limit
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // For ACTION_EXPAND, ids of the string-array resources holding the
    // track files, titles, descriptions and track types
    private static final String EXTRA_FILES_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID";
    
    // Extra for ACTION_EXPAND:
	// If true, save the expanded playlist to the file given in EXTRA_FILENAME
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast Action: Playlist successfully managed
    private static final String BROADCAST_EXPANDED = getExtraPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = getExtraPrefix() + "broadcast.PLAYLIST_SAVED";
	// Broadcast Action: Playlist loaded, or not loaded
    private static final String BROADCAST_LOADED = getExtraPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = getExtraPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    // Broadcast Action: Playlist-management error
    private static final String BROADCAST_ERROR = getExtraPrefix() + "broadcast.ERROR"; 
    
    // Data: current status upon exit
    private static final String EXTRA_STATUS = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // currently active Playlist
	private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Set by onStartCommand on the main thread while onHandleIntent may be running on the worker
     * thread.
     */
    private volatile boolean cancelled;
    
    // current loader instance
    private volatile Playlist.PlaylistLoader loader;
    // current expander instance
    private volatile Playlist.PlaylistExpander expander;

    public Audio526640_PlaylistManager() {
        super("Audio526640_PlaylistManager");
    }

	/**
	 * Passes a max age of 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent (Context context, String filePath) {
		Intent loadPlaylistIntent = new Intent(ACTION_LOAD, 
			null, context, Audio526640_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filePath);
		// no age limit
		loadPlaylistIntent.putExtra(Audio526640_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);			
		return loadPlaylistIntent;
	}
	
	// load from file
	// returns the loaded playlist, or null if there's trouble
	private Playlist loadPlaylist (String assetId, long maxAge) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try { 
				// Example: with maxAge 86400000 (24 hours), a file written 25 hours before the
				// load is 90000000 ms old and is reported STALE. A file time in the future gives a
				// negative age, which is also STALE unless maxAge is 0 or less.
				long loadTime = System.currentTimeMillis();
				loader.load(this, assetId);
				if (!(loader.isCancelled() || loader.isFailed())) {
					// check if a playlist was loaded and is current enough
					long playlistAge = loadTime - loader.timestamp;
					// maxAge <= 0 means any age is accepted
					if (maxAge <= 0 || (playlistAge >=0 && playlistAge <= maxAge) ) {
						Playlist newPlaylist;
						newPlaylist = loader.getPlaylist(this);
						loadedPlaylist = newPlaylist;
						
						// make it available to others via the AudioService
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);					
					}
					else {
						setStatus (PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must stay first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus (PlaylistStatus.NOT_FOUND);					
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);							
			}
		}
		// Null on a stale, missing or unreadable file; the status then tells which.
		return loadedPlaylist;
	}
		
	// read the last status stored in shared preferences
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Reads preferences rather than the field, so any component can query the status without a
		// service instance. A status written before the process died stays until it is
		// overwritten.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// read instance state from preferences
        SharedPreferences stateStore = contextWrapper.getSharedPreferences("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager", MODE_PRIVATE);
        if (stateStore != null) {
            if (stateStore.contains("STATUS")) {
                // ...then we can restore the persistent state 
				String stateName = stateStore.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// Renaming a PlaylistStatus constant makes previously stored names throw in
				// valueOf.
				playlistStatus = PlaylistStatus.valueOf(stateName);
			}
		}
        return playlistStatus;
	}	

	/**
	 * Used by the BROADCAST_* initializers. Receivers must register for these exact action
	 * strings, whose prefix differs from the EXTRA_* keys.
	 */
	public static String getExtraPrefix() {
		return "com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager" + ".";
	}	    
	
	// remember this playlist in the current process
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	// save the playlist to a file
    private void savePlaylist(Playlist playlist, String filespec) {
		// No playlist, or a null or empty filespec, ends in ERROR_SAVING and an error broadcast.
		if (playlist != null && filespec != null && !"".equals(filespec)) {
            // SAVING is set before the write so onDestroy leaves the loader running.
            setStatus (PlaylistStatus.SAVING);
            // The loader field now holds the saving loader, and that is the one onDestroy and
            // CANCEL act on.
            loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filespec);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved (filespec);

				// and we're out..
				return;	
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// fall through means save was not successful
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filespec, null);	
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	// notify client that playlist is saved
	private void broadcastSaved(String filespec) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(Audio526640_PlaylistManager.EXTRA_FILENAME, filespec);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Uses the same preference file name as readStatus; the two must stay equal.
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		// Save it in the preferences
        SharedPreferences stateStore = getSharedPreferences(
			"com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager", MODE_PRIVATE);
		if (stateStore != null) {
			SharedPreferences.Editor stateEditor = stateStore.edit();
	
			if (stateEditor != null) {
				stateEditor.putString(key, playlistStatus.name());
				// commit writes synchronously, so the status is stored before the worker goes on.
				stateEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the failing status first.
	 */
	private void broadcastError (String filespec, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filespec != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filespec);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Static, so the playlist outlives each service instance. EXPAND and SAVE start from whatever
	 * the last successful LOAD or EXPAND stored.
	 */
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		
		return expanding;
	}

    static boolean isLoading(ContextWrapper contextWrapper) {
		boolean loading = false;
		
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		
		return loading;
	}

    static boolean isSaving(ContextWrapper contextWrapper) {
		boolean saving = false;
		
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.SAVING 
			|| playlistStatus == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		
		return saving;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}	
	
	/**
	 * The loader is cancelled unless status is SAVING, so a running save is not cut short.
	 */
	@Override
	public void onDestroy() {
		// don't interrupt the loader if we're saving
		if (status != PlaylistStatus.SAVING) {
			// cancel the loader
			if (loader != null 
					&& (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// cancel the expander
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}	
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. An EXPAND
     * queued after a LOAD therefore sees the playlist that LOAD set.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	        	
	        	String playlistName = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	// Without the extra, the limit is 24 hours: 24 * 60 * 60 * 1000 = 86400000 ms.
	        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
	        	if (playlistName != null && !"".equals(playlistName)) {
		        	Playlist playlist = loadPlaylist(playlistName, maxAge);

					// Cancellation is checked after loading. A cancelled load still sends an error
					// broadcast, even if a playlist read before the cancel was already handed to
					// AudioService.
					if (!(cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled()) ) ) {			
						if (playlist != null) {
							if (playlist != null) {
								// success..
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// set the playlist as the new basis for expanding tracks
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(Audio526640_PlaylistManager.EXTRA_FILENAME, playlistName);				
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								// currentPlaylist is set before this broadcast, so receivers
								// calling getCurrentPlaylist get the new playlist.
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else {
							Intent unloadedIntent = new Intent();
							unloadedIntent.setAction(BROADCAST_NOT_LOADED);
							unloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
							// so receivers can tell why nothing was loaded.
							unloadedIntent.putExtra(EXTRA_STATUS, status.name());
							unloadedIntent.putExtra(EXTRA_FILENAME, playlistName);
							broadcastManager.sendBroadcast(unloadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					}
	        	}
	        	else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
	        	}
	        } 
	        else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once; the expansion works from this snapshot.
				Playlist sourcePlaylist = currentPlaylist;
	        	Playlist playlist = null;
				String sourcePlaylistId = null;
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
					// resource ids of the track arrays to merge in
		        	int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	// All four ids are needed. A missing extra gives 0, which is no valid resource
		        	// id, and getStringArray throws Resources.NotFoundException for it.
		        	int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int typeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
					String saveFilespec = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = false;
					// A null filespec passes this check. If saving is requested, savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(saveFilespec)) {
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);							
						return;
					}
					else {
						if (sourcePlaylist != null) {
							Resources r = getResources();
							// The expander is kept in a field so CANCEL and onDestroy can stop it.
							if (r != null) {
								// starting with the current playlist, merge in the resource tracks
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (expander != null) { 
									String [] filenameArray = r.getStringArray(fileListResId);
									String [] titleArray = r.getStringArray(titleListResId);
									String [] descriptionArray = r.getStringArray(descListResId);							
									String [] typeArray = r.getStringArray(typeListResId);							
	
									// carry over the current playlist's track data
									expander.fileEntries = sourcePlaylist.fileEntries;
									expander.descriptionEntries = sourcePlaylist.descriptionEntries;
									expander.titleEntries = sourcePlaylist.titleEntries;
									expander.trackTypeEntries = sourcePlaylist.trackTypeEntries;
									
									playlist = expander.expand(filenameArray, titleArray, descriptionArray, typeArray).build();
								}
							}
						}	
					}

					// A cancelled expansion returns before EXPANDED is set, so nothing is
					// broadcast as expanded and nothing is saved.
					if (expander != null &&
						expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}			

					if (playlist != null) {							
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						// success..
						if (playlist != null) {
							// set the playlist as the new basis for expanding tracks
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, as in LOAD.
							setCurrentPlaylist(playlist);							
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}						
						
						// Saving runs after the EXPANDED broadcast. It overwrites the stored
						// status with SAVING, then with SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, saveFilespec);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);						
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);										
				}
			}
	        else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist sourcePlaylist = currentPlaylist;
	        	String saveFilespec = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sourcePlaylist, saveFilespec);
	        } 
	    }
    }
    
	/**
	 * Runs on the main thread before the intent is queued. CANCEL therefore reaches the running
	 * loader or expander at once instead of waiting its turn.
	 */
	@Override 
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// cancel the loader
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// or the expander
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still queued; onHandleIntent matches no action for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
		
}
