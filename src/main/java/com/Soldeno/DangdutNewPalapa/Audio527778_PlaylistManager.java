/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * file from internal storage, expands the current playlist with tracks read from string-array
 * resources, and saves a playlist to a file. Each step records its progress through setStatus,
 * which writes it to a volatile field and to private shared preferences, so readStatus and the
 * is... helpers can poll it from anywhere. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. The loaded or expanded playlist lives in a static
 * field shared with the rest of the app. A cancel intent is caught in onStartCommand on the main
 * thread, so it can flag the running loader or expander while onHandleIntent is still busy.
 */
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

public class Audio527778_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share ACTION_PREFIX and extras use OBJECT_PREFIX, so receivers must
	 * match these exact strings; STATUS is the shared-preferences key for the persisted status.
	 */
	private static final String
	
	OBJECT_PREFIX = "com.Soldeno.DangdutNewPalapa.PlaylistManager.",
	ACTION_PREFIX = "com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.",
	BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.",
	PREFS_NAME = "com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager",
	
	ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
	ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
	
	BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
	BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",

	EXTRA_PLAYLIST_ID = OBJECT_PREFIX + "extra.PLAYLIST_ID",
	EXTRA_FILENAME = OBJECT_PREFIX + "extra.FILENAME",
	EXTRA_MAX_AGE_MILLISECS = OBJECT_PREFIX + "extra.MAX_AGE_MILLISECS",
	EXTRA_STATUS = OBJECT_PREFIX + "extra.STATUS",
	EXTRA_FILES_RES_ID = OBJECT_PREFIX + "extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = OBJECT_PREFIX + "extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = OBJECT_PREFIX + "extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID =  OBJECT_PREFIX + "extra.TRACK_TYPES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING =  OBJECT_PREFIX + "extra.SAVE_AFTER_EXPANDING",
	
	STATUS = "STATUS";
	
	/**
	 * Default maximum file age when a load intent has no max-age extra: 1000*60*60*24 = 86,400,000
	 * ms, which fits in int arithmetic before widening to long.
	 */
	private static final long MAX_AGE_ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent;
	 * volatile makes the write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus, read by broadcastError and onDestroy
	 * without touching preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so that cancel handling and onDestroy can reach the job that is running;
	 * savePlaylist also replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist is still held when the service instance stops, and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio527778_PlaylistManager() {
		// Names the IntentService worker thread.
		super("Audio527778_PlaylistManager");
	}
	
	/**
	 * <p>Creates an Intent to load the playlist with the given filename from the internal storage,
	 * regardless of the age of the file.</p>
	 * 
	 * @param context Any context, e.g. an activity or service.
	 * @param filename The filename of the playlist in the internal storage.
	 * 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		// Explicit intent, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio527778_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		/*
		 * Set maximum unmodified age of the file in milliseconds for loading the playlist.
		 * If set to 0L, the file will be loaded regardless of how old it is.
		 */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Gets the status from the shared preferences.
	 * 
	 * @param context
	 *            Any context.
	 * 
	 * @return The last known status of the playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Stays UNKNOWN when no status has been stored yet; a stored string that is not a constant
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS)) {
			
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Returns the prefix of the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		
		return ACTION_PREFIX;
	}
	
	/**
	 * <p>Gets the current playlist.</p>
	 * 
	 * @return The current playlist, or null if none has been loaded or set.
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it reports the last recorded state even when no service
	 * instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		// Must exist before onHandleIntent runs, because every result broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A save in progress uses the loader field too, so the loader is only flagged cancelled
		// when the current job is not saving.
		if (status != PlaylistStatus.SAVING) {
			
			if (loader != null && (loader.isPending() || loader.isRunning()) ) {
				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOAD path: LOADING is recorded first, then loadPlaylist replaces it with FRESH,
				// STALE, NOT_FOUND or ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY_MILLISECS);
				
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loading returns, because a cancel can arrive from
					// onStartCommand while the loader is running.
					if (! cancelled
							&& (loader == null || ! loader.isCancelled())
							&& (expander == null || ! expander.isCancelled())) {
						
						if (playlist != null) {
						
							if (playlist != null) {
								
								Intent statusIntent = new Intent();
								statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that receivers calling
								// getCurrentPlaylist already see the new playlist.
								currentPlaylist = playlist;
								statusIntent.putExtra(EXTRA_FILENAME, filename);
								statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(statusIntent);
							}
						}
						else {
							
							Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, for example STALE when the
							// file was older than the maximum age.
							statusIntent.putExtra(EXTRA_STATUS, status.name());
							statusIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(statusIntent);
						}
					}
					else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				// EXPAND path: it works on currentPlaylist, so a load or set must come before it.
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					
					final String playlistId = playlist.id;
					
					// All four resource ids must be supplied, because the fallback 0 is not a
					// valid resource id for getStringArray.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs a non-empty filename and the extra set to true;
					// a null filename gets through here but savePlaylist then reports
					// ERROR_SAVING.
					final boolean savePlaylist = "".equals(filename) ?
							false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					
					// A cancel that arrived before expansion started ends the job here.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {

						Resources resources = getResources();
						
						if (resources != null) {
							
							// The expander takes the id and name, and the copied author, artwork,
							// description and location carry the source playlist's metadata into
							// the expanded one.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null) {
								
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.description = playlist.description;
								expander.location = playlist.location;
								
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Catches a cancel from onStartCommand or onDestroy that happened during
					// expand().
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						
						if (newPlaylist != null) {
							
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is informed before the broadcast goes out.
							AudioService.onPlaylistExpanded(newPlaylist);
							
							if (newPlaylist != null) {
								
								Intent statusIntent = new Intent();
								statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

								broadcastManager.sendBroadcast(statusIntent);
							}
							
							if (savePlaylist) {
							
								// Runs on the same worker thread, so the status goes from EXPANDED
								// to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				// SAVE path: it writes whatever currentPlaylist holds, and a null playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
	 * job that is running instead of waiting behind it. The cancel intent is still passed to super
	 * and queued, and handling it in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			if (ACTION_CANCEL.equals(intent.getAction())) {
				
				cancelled = true;
				
				if (loader != null) {
					
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {

					expander.cancel();
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The time is taken before loading, and age = now - loader.timestamp. Example: with a maximum
	 * of 86,400,000 and a file written 90,000,000 ms ago, the status is STALE and null is
	 * returned. A maximum of 0, as createLoadIntent sets, loads the file at any age. A negative
	 * age (timestamp in the future) counts as stale unless the maximum is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			
			try {
				
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if ( ! loader.isCancelled() && ! loader.isFailed()) {
					
					long age = now - loader.timestamp;
					
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {

						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Only a fresh load is passed to AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader for writing. A null playlist, a null or empty filename,
	 * or an IOException leads to ERROR_SAVING and an error broadcast; success leads to SAVED and a
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean errorSaving = false;
		
		if (playlist != null && filename != null && ! "".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {

					try {
						
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					}
					catch (IOException e) {
						
						e.printStackTrace();
						errorSaving = true;
					}
			}
			else {
				
				return;
			}
		}
		else {
			
			errorSaving = true;
		}
		
		if (errorSaving) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Saves the status to the shared preferences.
	 * 
	 * @param key
	 * @param status
	 *            The status to save.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so readStatus elsewhere sees
				// the new value once this returns.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The STATUS extra is the current status field, so callers set the status before calling this;
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves the given status to the shared preferences
	 * and remembers it in memory so it can be checked asynchronously.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {

		// The field is updated first for readers in this process, then the status is persisted for
		// readStatus.
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	/**
	 * Sets the current playlist, from which activities can get it.
	 * 
	 * @param playlist
	 *            The playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
}
