/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome through local broadcasts. The current playlist sits
 * in a static field: a successful load or expand replaces it, expand builds from it, and save
 * writes it to a file. Every status change is written to both a volatile field and
 * SharedPreferences, so the static helpers can read the last status from other components. Cancel
 * requests are handled on the main thread in onStartCommand and set flags that the worker checks
 * after a load or expand returns.
 */
package com.Soldeno.DangdutNewPalapa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio527784_PlaylistManager extends IntentService {
	
		private final static String ACTION_LOAD = "com.Soldeno.DangdutNewPalapa.Audio527784.PlaylistManager.action.LOAD";
		private final static String ACTION_SAVE = "com.Soldeno.DangdutNewPalapa.Audio527784.PlaylistManager.action.SAVE";
		private final static String ACTION_EXPAND = "com.Soldeno.DangdutNewPalapa.Audio527784.PlaylistManager.action.EXPAND";
		private final static String ACTION_CANCEL = "com.Soldeno.DangdutNewPalapa.Audio527784.PlaylistManager.action.CANCEL";
		private final static String EXTRA_FILENAME = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME";
		private final static String EXTRA_MAX_AGE_MILLISECS = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS";
		private final static String EXTRA_PLAYLIST_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.PLAYLIST_ID";
		private final static String EXTRA_FILES_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID";
		private final static String EXTRA_TITLES_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID";
		private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private final static String EXTRA_TRACK_TYPES_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		private final static String EXTRA_STATUS = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS";
		private final static String BROADCAST_PLAYLIST_LOADED = "com.Soldeno.DangdutNewPalapa.Audio527784.PlaylistManager.broadcast.PLAYLIST_LOADED";
		private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.Soldeno.DangdutNewPalapa.Audio527784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		private final static String BROADCAST_PLAYLIST_EXPANDED = "com.Soldeno.DangdutNewPalapa.Audio527784.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		private final static String BROADCAST_PLAYLIST_SAVED = "com.Soldeno.DangdutNewPalapa.Audio527784.PlaylistManager.broadcast.PLAYLIST_SAVED";
		private final static String BROADCAST_ERROR = "com.Soldeno.DangdutNewPalapa.Audio527784.PlaylistManager.broadcast.ERROR";
		private final static String PREFS_NAME = "com.Soldeno.DangdutNewPalapa.Audio527784.PlaylistManager";
		private final static String KEY_STATUS = "STATUS";
	
		/**
		 * Written on the worker thread by setStatus and read in onDestroy and when building
		 * broadcasts; it stays UNKNOWN until the first action runs.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Created in onCreate, which runs before any intent reaches onHandleIntent, so the
		 * broadcast helpers can rely on it being set.
		 */
		private android.support.v4.content.LocalBroadcastManager broadcaster;
	
		// state for loading and saving the playlist file
		private volatile Playlist.PlaylistLoader playlistFile;
	
		// state for expanding the playlist
		private volatile Playlist.PlaylistExpander playlistExpander;
	
		// set when a cancel request arrives; results of running
		// load/expand operations are discarded afterwards
		private volatile boolean cancelled;
	
		// current opened playlist
		private static Playlist loadedPlaylist;
	
	
		/**
		 * The name passed to super names the worker thread that IntentService creates.
		 */
		public Audio527784_PlaylistManager() {
			super("Audio527784_PlaylistManager");
		}
	
		
		//
		// static methods for getting state
		//
	
		// a max age of 0 disables the staleness check when loading
		static Intent createLoadIntent(final Context context, final String filename) {
			// Explicit intent that targets this service, so passing it to startService queues a
			// load of the given file.
			final Intent intent = new Intent(ACTION_LOAD, null, context, Audio527784_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		}
		
		/**
		 * Reads the persisted status, so it works even when the service is not running; it returns
		 * UNKNOWN if no status has been stored yet. The stored text must be a PlaylistStatus name,
		 * as saveStatus writes it.
		 */
		static PlaylistStatus readStatus(final ContextWrapper context) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null && prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
			return status;
		}
		
		/**
		 * Every action and broadcast name above starts with this prefix, but the extra keys do
		 * not, because they lack the Audio527784 segment.
		 */
		public static String getActionPrefix() {
			return PREFS_NAME + ".";
		}
		
		/**
		 * Answers from the last status written by any run of the service, not from whether the
		 * service is running now.
		 */
		static boolean isSavingOrExpanding(final ContextWrapper context) {
			final PlaylistStatus status = readStatus(context);
			return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}
	
		static boolean isExpanding(final ContextWrapper context) {
			return (readStatus(context) == PlaylistStatus.EXPANDING);
		}
	
		static boolean isLoadingOrExpanding(final ContextWrapper context) {
			final PlaylistStatus status = readStatus(context);
			return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}
	
		static Playlist getLoadedPlaylist() {
			return loadedPlaylist;
		}
	
		/**
		 * Lets code outside the service set the playlist that a later expand or save will use.
		 */
		static void setLoadedPlaylist(final Playlist playlist) {
			loadedPlaylist = playlist;
		}
		
		
		//
		// managing this IntentService's state and commands
		//
		
		@Override
		public void onCreate() {
			super.onCreate();
			broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		}
	
		/**
		 * Runs on the main thread before the intent is queued, so a cancel reaches a load or
		 * expand that is blocking the worker. stopSelf with no id ends the service and leads to
		 * onDestroy.
		 */
		@Override
		public int onStartCommand(final Intent intent, final int flags, final int startId) {
	
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (playlistFile != null) {
						// The loader is marked cancelled directly; loadPlaylist and onHandleIntent
						// both check isCancelled after load returns.
						playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}
					stopSelf();
				}
			}
	
			// The super call still queues every intent, cancel included, but onHandleIntent has no
			// branch for ACTION_CANCEL.
			return super.onStartCommand(intent, flags, startId);
		}
	
		@Override
		protected void onHandleIntent(final Intent intent) {
			if (intent == null) {
				return;
			}
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is stored first, so isLoadingOrExpanding answers true while the file is
				// being read.
				setStatus(PlaylistStatus.LOADING);
	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the maximum age defaults to 86400000 ms, which is 24
				// hours; createLoadIntent always sets 0 instead.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
	
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);
	
					// Cancellation is checked only after loadPlaylist returns, and any one of the
					// three flags turns the result into CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
	
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// On success the static playlist is replaced before the broadcast goes
						// out, so receivers that call getLoadedPlaylist see the new one.
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								setLoadedPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// This carries the reason set by loadPlaylist (STALE, NOT_FOUND or
							// ERROR_LOADING). It is still LOADING if the loader failed without
							// throwing.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
	
				setStatus(PlaylistStatus.EXPANDING);
	
				// Expanding needs a loaded playlist; without one the result is ERROR_EXPANDING
				// with neither a filename nor an id in the error broadcast.
				final Playlist toExpand = getLoadedPlaylist();
				if (toExpand != null) {
	
					final String playlistId = toExpand.id;
					// Each id names a string array resource. The four arrays are read and handed
					// to the expander together.
					final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
	
					boolean saveAfter = false;
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						final boolean extraSaveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						saveAfter = extraSaveAfter;
					}
	
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (toExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it.
							// Its id and name come from the source playlist, and the fields set
							// below come from it too.
							playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(trackFilesResId);
								final String[] titles = res.getStringArray(trackTitlesResId);
								final String[] descs = res.getStringArray(trackDescsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								playlistExpander.author = toExpand.author;
								playlistExpander.location = toExpand.location;
								playlistExpander.description = toExpand.description;
								playlistExpander.artwork = toExpand.artwork;
								// Runs synchronously on the worker thread; expand and then build
								// produce the new playlist.
								expanded = playlistExpander.expand(files, titles, descs, types).build();
							}
						}
					}
	
					// Cancellation takes priority over the result: if the expander was cancelled,
					// a non-null playlist is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
	
						// This receives the expanded playlist, as do receivers of the
						// broadcast.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded version.
							setLoadedPlaylist(expanded);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}
	
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently loaded; savePlaylist sets SAVING again and
				// reports an error if nothing is loaded.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
		}
	
		@Override
		public void onDestroy() {
	
			// A loader still working during a save is left alone, so a save in progress is not
			// marked cancelled; the expander is cancelled in every case.
			if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
	
			if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
				playlistExpander.cancel();
			}
	
			super.onDestroy();
		}
		
		// 
		// IntentService actions
		//
	
		private void savePlaylist(final Playlist playlist, final String filename) {
	
			// A null playlist or a null or empty filename skips straight to ERROR_SAVING, and the
			// error broadcast includes whatever filename was given.
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				
				playlistFile = new Playlist.PlaylistLoader(playlist);
				if (playlistFile == null) {
					return;
				}
				try {
					// On success the return skips the error reporting below; an IOException falls
					// through to it.
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
		private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
			Playlist playlist = null;
			
			// A new loader is created for each load and kept in the field so that a cancel can
			// reach it.
			playlistFile = new Playlist.PlaylistLoader();
			if (playlistFile != null) {
				try {
					// The time is taken before loading, so the file's age is measured from when
					// the load started. For example, with a maximum of 86400000 and a timestamp
					// 90000000 ms earlier, the age exceeds the maximum and the file is STALE.
					final long dateNow = System.currentTimeMillis();

					playlistFile.load(this, filename);
					// A loader that ends cancelled or failed without throwing returns null and
					// leaves the status unchanged.
					if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
						final long fileAge = dateNow - playlistFile.timestamp;
						// A negative age, meaning a timestamp in the future, is also treated as
						// stale; a maximum of 0 skips this check.
						if (maxAgeMs > 0 && (fileAge < 0 || fileAge > maxAgeMs)) {
							playlist = null;
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistFile.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				} catch (FileNotFoundException e) {
					// FileNotFoundException is caught before its superclass IOException, so a
					// missing file reports NOT_FOUND rather than ERROR_LOADING.
					playlist = null;
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
			return playlist;
		}
	
		// 
		// internal API for saving state and dispatching state to clients
		//
		
		private void setStatus(final PlaylistStatus status) {
			// The field feeds the broadcast extras, and the preference feeds readStatus and the
			// static helpers.
			this.status = status;
			saveStatus(KEY_STATUS, status);
		}
		
		private void saveStatus(String statusKey, final PlaylistStatus status) {
			final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(statusKey, status.name());
					// commit writes synchronously, so the status is stored before the broadcast
					// that follows it.
					editor.commit();
				}
			}
		}
		
		private void broadcastPlaylistSaved(final String filename) {
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		}
	
		/**
		 * The status name is always included; the filename and playlist id are added only when
		 * they are non-null.
		 */
		private void broadcastError(final String filename, final String playlistId) {
	
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ERROR);
			broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				broadcast.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcaster.sendBroadcast(broadcast);
		}
	
	}
