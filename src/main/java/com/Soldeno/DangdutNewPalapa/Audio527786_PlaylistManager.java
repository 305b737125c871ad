package com.Soldeno.DangdutNewPalapa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Soldeno.DangdutNewPalapa.Playlist.PlaylistExpander;
import com.Soldeno.DangdutNewPalapa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio527786_PlaylistManager extends IntentService {

  /** Actions that are handled by this IntentService. */
  private static final String ACTION_LOAD =
    "com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE =
    "com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND =
    "com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL =
    "com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.action.CANCEL";

  /** Prefix for actions and broadcasts this IntentService handles. */
  private static final String PREFIX =
    "com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.";
 
  /** Intent extra that represents the playlist filenames. */
  private static final String ARG_FILENAME =
    "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME";

  /** Intent extra that represents the resource id of the playlist's files. */
  private static final String ARG_FILES_RES_ID =
    "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID";
  
  /** Intent extra that represents the resource id of the playlist's titles. */
  private static final String ARG_TITLES_RES_ID =
    "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID";
  
  /** Intent extra that represents the resource id of the playlist's descriptions. */
  private static final String ARG_DESCRIPTIONS_RES_ID =
    "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  /** Intent extra that represents the resource id of the playlist's track types.*/
  private static final String ARG_TRACK_TYPES_RES_ID =
    "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /** Intent extra that represents the playlist's id. */
  private static final String ARG_PLAYLIST_ID =
    "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.PLAYLIST_ID";
  
  /** Intent extra that represents the maximum age of a playlist in milliseconds. */
  private static final String ARG_MAX_AGE_MILLISECS =
    "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /** Intent extra that indictes whether a playlist should be saved once it has been built. */
  private static final String ARG_SAVE_AFTER_EXPANDING =
    "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** Intent extra that represents the most recent status of the service. */
  private static final String ARG_STATUS =
    "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS";
  
  /** SharedPreferences field where the most recent SerivceStatus status is recorded. */
  private static final String FIELD_STATUS = "STATUS";
  
  /** This holds onto a Playlist until it can be claimed by another service. */
  private static Playlist sharedPlaylist = null;
  
  /**
   * Mirrors the value last passed to setStatus. The persisted copy is what readStatus and the
   * static is* checks see from other components.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * This prevents a playlist that was loaded just after a cancellation
   * took place from being handed off for playback.
   */
  private volatile boolean cancelled;

  /**
   * Represents state of a playlist's architecture while being loaded from or saved to disk.
   */
  private volatile PlaylistLoader loader;

  /**
   * Represents state of a playlist's architecture while being expanded.
   */
  private volatile PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  private void broadcastError(final String filename,
                              final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(PREFIX + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status set just before this call travels with the broadcast. Filename and playlist id
    // are added only when known.
    intent.putExtra(ARG_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(ARG_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(ARG_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
    return;
  }

  private void broadcastSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(ARG_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Write data about a service's status to a SharedPreferences string field.
   *
   * @param field a field which will be instantiated if it doesn't exist already.
   * @param value a value which will be written to the field after having its enum name extracted.
   */
  private void writeStatus(final String field, final PlaylistStatus value) {
    final SharedPreferences prefs =
      getSharedPreferences("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(field, value.name());
        // commit() writes synchronously, so a receiver of the broadcast that follows setStatus
        // already reads the new status. It blocks the calling thread, which is the worker thread
        // when called from onHandleIntent.
        editor.commit();
      }
    }
    return;
  }
  
  /**
   * Fetch data about a service's status from a SharedPreferences string field.
   *
   * @param context the context whose SharedPreferences hold the status.
   * @return the value retrieved from the status field or PlaylistStatus.UNKNOWN if none exists.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs =
      context.getSharedPreferences("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(FIELD_STATUS)) {
        // A stored string that names no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        status = PlaylistStatus.valueOf(prefs.getString(FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    writeStatus(FIELD_STATUS, status); // Store the status so it can be shared
    return;
  }
  
  static boolean isLoading(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING reports true here and in isSaving, so both checks stay busy for the whole expand
    // step, which may end with a save.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // If a playlist is being saved or expanded...
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Load and return a persisted playlist using a static method that creates an Intent.
   *
   * @param context The context necessary for certain file lookup-related methods.
   * @param filename The filename of the playlist to load.
   * @return a new Intent instance.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio527786_PlaylistManager.class);
    intent.putExtra(ARG_FILENAME, filename);
    // A max age of 0 disables the age check in loadPlaylist, so a stored playlist of any age is
    // accepted.
    intent.putExtra(ARG_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * Return the prefix of actions and broadcasts this service handles.
   */
  public static String getActionPrefix() {
    return PREFIX;
  }

  /**
   * Set a static reference to a Playlist instance which will be shared with another Service.
   */
  static void setSharedPlaylist(final Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * Share a static reference to the Playlist instance held by this service.
   */
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  public Audio527786_PlaylistManager() {
    super(Audio527786_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(final Intent intent,
                            final int flags,
                            final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
      // thread. Cancellation is applied here so it does not wait in the queue behind the task it
      // should stop.
      if (ACTION_CANCEL.equals(action)) { // Cancellation can be requested at any time
        cancelled = true;
        if (loader != null) {
          final PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.CANCELLED;
          loader.state = state;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued. It reaches onHandleIntent later and does
    // nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(ARG_FILENAME);
        // Used only when the extra is absent: 86400000 ms = 24 h × 60 min × 60 s × 1000 ms, which
        // is one day.
        final long defaultTask = 86400000L;
        final long maxAgeMillisecs =
          intent.getLongExtra(ARG_MAX_AGE_MILLISECS, defaultTask);

        // Demand a filename
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING); // Return immediately to exit onHandleIntent
          broadcastError(filename, null);
          return;
        }

        // Attempt to load the desired playlist
        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        
        // Check for early exit because cancellation was requested
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        // Make sure that the status is updated BEFORE broadcasting
        if (playlist != null) {
          
          if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before sendBroadcast so a receiver can fetch it through getSharedPlaylist
            // as soon as it hears PLAYLIST_LOADED.
            Audio527786_PlaylistManager.setSharedPlaylist(playlist); // Make the playlist available to other services
            broadcastIntent.putExtra(ARG_FILENAME, filename);
            broadcastIntent.putExtra(ARG_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so receivers can
          // tell a missing file from an expired one.
          broadcastIntent.putExtra(ARG_STATUS, status.name());
          broadcastIntent.putExtra(ARG_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Make sure a playlist exists to be expanded
        final Playlist playlist = sharedPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistId = playlist.id;
        // A missing resource id extra becomes 0, and getStringArray(0) throws
        // Resources.NotFoundException.
        int filesResId = intent.getIntExtra(ARG_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(ARG_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(ARG_FILENAME);
        // An empty filename turns saving off. A null one does not, and savePlaylist then reports
        // ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) &&
          intent.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING, false);

        // Check for cancellation before expanding
        Playlist expanded;
        if (cancelled) {
          expanded = null;
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else { // Attempt to expand the playlist
          Resources res;
          if (playlist == null || (res = getResources()) == null) {
            expanded = null;
          }
          else {
            // Kept in the field so onStartCommand and onDestroy can cancel this expansion from the
            // main thread.
            expander = new PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
              final String[] fileNames = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[]descriptions = res.getStringArray(descriptionsResId);
              final String[]trackTypes = res.getStringArray(trackTypesResId);
              expander.fileEntries = playlist.fileEntries;
              expander.titleEntries = playlist.titleEntries;
              expander.descriptionEntries = playlist.descriptionEntries;
              expander.trackTypeEntries = playlist.trackTypeEntries;
              expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
            }
            else {
              expanded = null;
            }
          }
        }

        // Check for early exit because cancellation was requested
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        /* Make sure that the status is updated BEFORE broadcasting */
        if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist, which also goes into
          // sharedPlaylist below.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null) { // If the playlist was expanded
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the loaded playlist, so a later SAVE or EXPAND works on the expanded
            // version.
            sharedPlaylist = expanded; // Announce availability of the expanded playlist
            broadcastIntent.putExtra(ARG_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          
          // Save a copy of the expanded playlist using its desired/desiginated filename
          if (saveAfterExpanding) {
            // Runs after the EXPANDED broadcast, so receivers may act before the save ends. The
            // save moves status to SAVING, then to SAVED or ERROR_SAVING.
            savePlaylist(expanded, filename);
          }
        }
        else { // There was a failure when building the playlist
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        final Playlist playlist = sharedPlaylist;
        final String filename = intent.getStringExtra(ARG_FILENAME);

        savePlaylist(playlist, filename); // Save the static playlist to a filename
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
    return;
  }

  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMillisecs) {
    Playlist playlist = null;

    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // Sampled before load so loadDuration measures from this moment back to loader.loadedAt.
        final long now = System.currentTimeMillis(); // Lock in a delta time before load
        loader.load(this, filename); // Populate the loader's data
        if (!loader.isCancelled() && !loader.isFailed()) { // Ensure the data loaded properly
          final long loadDuration = now - loader.timestamp;
          // Age rule: with maxAgeMillisecs of 0 or less, any age passes. Otherwise 0 ≤
          // loadDuration ≤ maxAgeMillisecs must hold. Example: now 10000 and loadedAt 4000 give
          // 6000, which is accepted under a limit of 86400000. A negative duration is rejected.
          if (maxAgeMillisecs <= 0 || loadDuration >= 0 && loadDuration <= maxAgeMillisecs) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            /* We have playable data, so hand the playlist to the audio service */
            AudioService.onPlaylistLoaded(playlist);
          }
          else { // Otherwise the stored playlist is too old
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlist,
                            final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    else {
      setStatus(PlaylistStatus.SAVING);

      // Replaces the loader field, so onDestroy sees this saving loader and leaves it alone while
      // status is SAVING.
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    }
    catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  @Override
  public void onDestroy() {
    // A save in progress is left running. Only a loading loader is cancelled when the service is
    // destroyed.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isRunning() || loader.isPending())) {
      loader.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
}
