package com.Soldeno.DangdutNewPalapa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on a worker thread. Status goes to
 * SharedPreferences so other components can read it through readStatus without binding to the
 * service.
 */
public class Audio526621_PlaylistManager extends IntentService {

	/* Intent actions */
	private static final String ACTION_LOAD = 
		"com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND =
		"com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = 
		"com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL =
		"com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.action.CANCEL";
	
	/* Intent action broadcasts */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
		"com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR =
		"com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.broadcast.ERROR";
	
	/* Intent/broadcast extras */
	private static final String EXTRA_PLAYLIST_ID =
		"com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILENAME =
		"com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = 
		"com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = 
		"com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_STATUS = 
		"com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/* Used as the SharedPreferences name and as the prefix returned by getPrefix() */
	private static final String PLAYLIST_MANAGER = "com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager";
	
	public static String getPrefix() { return PLAYLIST_MANAGER + "."; }

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/* The current working playlist, if any */
	private static Playlist currentPlaylist;
	/* Used to indicate if a cancel request has been received */
	private volatile boolean cancelled;
	/* Used to broadcast results (in particular, playlist loaded/expanded/saved) */
	private LocalBroadcastManager broadcastManager;
	/* The current status of the Playlist Manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio526621_PlaylistManager() { 
		super("Audio526621_PlaylistManager"); 
	}
	
	/* Reads and returns the current (most-recently written) 
	 * status of the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) { 
		/* Defaults to unknown */
		PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
	
		/* Read the last-saved status */
		final SharedPreferences pm = 
			context.getSharedPreferences(PLAYLIST_MANAGER, 0);

		if(pm == null) return myStatus;
		
		if(pm.contains("STATUS")) {
			final String luid = pm.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored string must exactly match a PlaylistStatus constant name, or valueOf
			// throws IllegalArgumentException. setStatus always writes name(), which keeps this
			// true.
			myStatus = PlaylistStatus.valueOf(luid);		
		}

		return myStatus;
	}
	
	/* Returns true if the Playlist Manager is currently expanding */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/* Returns true if the Playlist Manager is currently loading or expanding */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.LOADING || 
				st == PlaylistStatus.EXPANDING);
	}
	
	/* Returns true if the Playlist Manager is currently saving or expanding */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}	
	
	/* Creates an Intent to load a playlist from the specified filename */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = 
			new Intent(ACTION_LOAD, null, context, Audio526621_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, so a load built here accepts a saved file of any
		// age. Intents without this extra default to one day (24*60*60*1000 = 86400000 ms).
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);		
		return loadIntent;		
	}
	
	/* Sets the specified playlist as the current playlist */
	static void setCurrentPlaylist(Playlist myPlaylist) {
		currentPlaylist = myPlaylist;
	}

	/* Returns the currently active playlist, if any */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* Loads the specified playlist file */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {	
				// now is taken before the load, so the time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed()) {
					/* Load cancelled or failed */
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// For example, saved at 1000 and now 5000 gives an age of 4000. With a max age of
				// 3000 the playlist is STALE and null is returned.
				final long age = now - loader.timestamp;
				
				/* age < 0 means file saved in the future. 
				 * maxAgeMillisecs <= 0 disables the age check.
				 */
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					/* Saved playlist is too old */
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Only a fresh playlist is built and handed to AudioService. A stale one
					// returns null, and the caller broadcasts NOT_LOADED with status STALE.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException e) {
				// No broadcast is sent here. The caller sends NOT_LOADED, which carries this
				// status in EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	 
		
		return playlist;
	}
	
	/* Saves the specified playlist to the specified file */
	private void savePlaylist(Playlist playlist, String filename) {
		IOException ioex = null;
		
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// ERROR_SAVING with no stack trace.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
		
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				/* Notify that the playlist has been saved to filename */
				broadcastSaved(filename);
				// Returning here skips the error status and error broadcast below.
				return;
			} 
			catch (IOException e) {
				ioex = e;
			}
			
		}
		
		if(ioex != null) {
			ioex.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field feeds this instance's broadcasts and the preference feeds readStatus. Callers must
	 * set the status before any broadcast that reports it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}
	
	private void writeStatusPref(final String key, final PlaylistStatus status) {		
		final SharedPreferences pm =
			getSharedPreferences(PLAYLIST_MANAGER, 0);
		
		if(pm == null) return;

		SharedPreferences.Editor pmEditor = pm.edit();
		if(pmEditor == null) return;
		
		pmEditor.putString(key, status.name());
		// commit writes synchronously. This runs only from onHandleIntent on the worker thread, so
		// the main thread is not blocked.
		pmEditor.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		/* Get access to the local broadcast manager */
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left running so that destroying the service does not cut a
		// save short.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
		}

		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();			
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction(); 
			
			if(ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so readers see it at once. It
				// is replaced by ERROR_LOADING if the filename is missing.
				setStatus(PlaylistStatus.LOADING);
				
				/* Retrieve the filename to be loaded */				
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				/* Retrieve the max age for reusing the cached playlist (default: one day) */
				final long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
				
				// This is checked after loading, so a cancel that arrives mid-load reports
				// CANCELLED_LOADING even if a playlist was returned.
				if(cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null) {
					/* Notify that the playlist has been loaded */
					broadcastLoaded(playlist, filename);
				}
				else {
					/* The specified file could not be loaded */
					broadcastNotLoaded(filename);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				String filename;
				// The static field is copied once, so a later setCurrentPlaylist cannot change
				// which playlist this run expands.
				final Playlist toBeExpanded = currentPlaylist; 
				final String toBeExpandedId;
				boolean saveAfterExpanding = false;

				if(toBeExpanded == null) {					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else {
					toBeExpandedId = toBeExpanded.id;
	
					// Each of these must name a string-array resource. The default of 0 makes
					// getStringArray throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, and "".equals(null) is false, so saving can
					// still be requested. savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpanded.id);
						return;
					}
					else if(toBeExpanded != null) {
						final Resources resources = getResources();
						
						if(resources != null) {
							expander = 
								new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.name);
							
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								/* Copy the playlist metadata */
								expander.title = toBeExpanded.title;
								expander.author = toBeExpanded.author;
								expander.description = toBeExpanded.description;
								expander.date = toBeExpanded.date;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}						
						}						
					}
				}
				
				// Set when onStartCommand or onDestroy cancels the expander while expand runs.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toBeExpandedId);
				}
				else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if(expandedPlaylist != null) {
						/* Notify that the playlist has been expanded */
						broadcastExpanded(expandedPlaylist);
					}
					
					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, toBeExpandedId);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	
				final Playlist toBeSaved = currentPlaylist;				
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);

				// savePlaylist sets SAVING again and handles a null current playlist by reporting
				// ERROR_SAVING.
				savePlaylist(toBeSaved, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				/* Note: in general, cancel is handled via onStartCommand,
				 * which gives the cancel request immediate effect.
				 */				
			}
		} 
	}

	/* Broadcasts Intent messages reporting an error condition */
	private void broadcastError(String filename, String toBeExpandedId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Reports the field as it is now, so callers set the failure status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if(toBeExpandedId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, toBeExpandedId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/* Broadcasts Intent messages reporting that a playlist has been saved */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/* Broadcasts Intent messages reporting that a playlist has been loaded */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if(playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			/* Make the specified playlist the current playlist */
			setCurrentPlaylist(playlist);
	
			/* Notify that the playlist has been successfully loaded */
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);		
		}
	}
	
	/* Broadcasts Intent messages reporting that a playlist has been expanded */
	private void broadcastExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The current playlist is replaced before notifying, so receivers that call
			// getCurrentPlaylist get the expanded playlist.
			setCurrentPlaylist(playlist);
	
			/* Notify that the playlist has been successfully expanded */
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);		
		}
	}
	
	/* Broadcasts Intent messages reporting that a playlist has not been loaded */
	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/* Handles sending of commands to the playlist manager */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction(); 			
			// onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
			// takes effect while onHandleIntent is busy. The intent still reaches onHandleIntent
			// later, where it does nothing.
			if(ACTION_CANCEL.equals(action)) {
				/* Cancel all requests */
				cancelled = true;
		
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				// onDestroy cancels any pending work again. cancelled belongs to this instance, so
				// a newly created service starts uncancelled.
				stopSelf();				
			}
		}
		// The superclass queues every intent, including cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
