/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a fuller playlist from the current one plus four string-array resources, and SAVE writes
 * the current playlist to a file. Each result goes out as a local broadcast, and the static
 * loadedPlaylist holds the newest playlist for later EXPAND or SAVE jobs. Every status change is
 * also written to shared preferences, so readStatus and the isLoading, isExpanding and isSaving
 * checks work from any Context. A CANCEL intent is seen first in onStartCommand on the main
 * thread; it sets flags that the worker checks once a load or expand returns.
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

public class Audio527773_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcaster;

  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Kept in fields so that onStartCommand and onDestroy can cancel the job running on the worker
   * thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static, so it outlives one service instance; EXPAND and SAVE work on whatever this holds.
   */
  private static Playlist loadedPlaylist;

  private static final String PREFIX_ = "com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.";

  private static final String ACTION_ = PREFIX_ + "action.";

  public static final String ACTION_CANCEL = ACTION_ + "CANCEL";
  public static final String ACTION_EXPAND = ACTION_ + "EXPAND";
  public static final String ACTION_LOAD = ACTION_ + "LOAD";
  public static final String ACTION_SAVE = ACTION_ + "SAVE";

  private static final String BROADCAST_ = PREFIX_ + "broadcast.";
  public static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";

  private static final String PREFS_NAME = "com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager";

  private static final String EXTRA_ = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_ + "STATUS";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";

  private static final String STATUS_ = "STATUS";

  private static final int INT_DEFAULT_ = 0;
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, a 24-hour maximum age used when a LOAD intent has no age
   * extra.
   */
  private static final long LONG_DEFAULT_ = 24 * 60 * 60 * 1000L;

  public Audio527773_PlaylistManager()
  {
    super("Audio527773_PlaylistManager");
  }

  /**
   * Returns the playlist only when the load finished and passed the age check; otherwise it
   * returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMilliseconds)
  {
    // Stored in the field before loading, so a cancel that arrives mid-load reaches this loader.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // Captured before the load, so the age is measured from the time the load began.
        long currentTime = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!(this.loader.isFailed())))
        {
	  // Example: a 24-hour limit and a timestamp 2 hours old give an age of 7,200,000 ms, so the
	  // playlist is accepted.
	  long playlistAge = (currentTime - this.loader.timestamp);
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxPlaylistAgeMilliseconds <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxPlaylistAgeMilliseconds)))
          {
            Playlist playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
	    AudioService.onPlaylistLoaded(playlist);
            return playlist;
          }
          // STALE makes onHandleIntent send PLAYLIST_NOT_LOADED with this status. A cancelled or
          // failed loader skips this line and leaves the status at LOADING.
          setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * A null or empty file name, or a null playlist, is reported as ERROR_SAVING without touching
   * the loader.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any earlier loader; onDestroy does not cancel it while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }

  /**
   * Keeps the in-memory field and the shared-preferences copy the same, so later broadcasts and
   * readStatus callers see one value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    writeStatus(STATUS_, status);
  }

  private void broadcastError(String fileName, String playlistID)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    // The status name tells receivers which failure happened, for example CANCELLED_LOADING or
    // ERROR_EXPANDING.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistID != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    this.broadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcaster.sendBroadcast(intent);
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio527773_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 turns off the age check in loadPlaylist, so a playlist file of any age is
    // accepted.
    long maxPlaylistAgeMilliseconds = 0L;
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxPlaylistAgeMilliseconds);
    return intent;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = readStatus(context);
    boolean result = (playlistStatus == PlaylistStatus.EXPANDING);
    return result;
  }

  /**
   * Also reports true while the status is EXPANDING.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = readStatus(context);
    boolean result = (playlistStatus == PlaylistStatus.LOADING);
    if (!result)
    {
      if (playlistStatus == PlaylistStatus.EXPANDING)
        result = true;
      else
        result = false;
    }
    return result;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * Gives UNKNOWN if no status has ever been written.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    if ((prefs != null) && (prefs.contains(STATUS_)))
    {
      playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_, PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  /**
   * Also reports true while the status is EXPANDING.
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = readStatus(context);
    boolean result = (playlistStatus == PlaylistStatus.SAVING);
    if (!result)
    {
      if (playlistStatus == PlaylistStatus.EXPANDING)
        result = true;
      else
        result = false;
    }
    return result;
  }

  /**
   * Both the action and the broadcast names begin with this prefix; the extra keys use a different
   * one.
   */
  public static String getActionPrefix()
  {
    return PREFIX_;
  }

  /**
   * Lets other code supply the playlist that later EXPAND and SAVE jobs use, without a LOAD.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  private void writeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread before the next step runs.
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because every broadcast helper needs it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left running, so stopping the service does not cut off a write in
    // progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending() == true) || (this.loader.isRunning() == true)))
    {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending() == true) || (this.expander.isRunning() == true)))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Intents built by createLoadIntent always carry 0 here; the 24-hour default applies only
        // when the extra is missing.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LONG_DEFAULT_);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Checked after loadPlaylist returns, so a cancel during the load discards any playlist
          // it produced.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled() == true)) || ((this.expander != null) && (this.expander.isCancelled() == true)))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist == null)
          {
            // Sent for a stale file, a missing file, an I/O error or a failed load; EXTRA_STATUS
            // tells them apart.
            Intent playlistNotLoaded = new Intent();
            playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistNotLoaded.addCategory("android.intent.category.DEFAULT");
            playlistNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
            playlistNotLoaded.putExtra(EXTRA_FILENAME, fileName);
            this.broadcaster.sendBroadcast(playlistNotLoaded);
          }
          else if (playlist != null)
          {
            Intent playlistLoaded = new Intent();
            playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoaded.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast, so receivers that call getLoadedPlaylist get the new
            // playlist.
            loadedPlaylist = playlist;
            playlistLoaded.putExtra(EXTRA_FILENAME, fileName);
            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(playlistLoaded);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        Playlist playlist;
        setStatus(PlaylistStatus.EXPANDING);
        // A snapshot of the static field, so a later setLoadedPlaylist does not change the source
        // mid-expand.
        Playlist sourcePlaylist = loadedPlaylist;
        String playlistID = null;
        if (sourcePlaylist != null)
        {
          playlistID = sourcePlaylist.id;
          // Each of the four array resource IDs falls back to 0 when its extra is missing.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, INT_DEFAULT_);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, INT_DEFAULT_);
          int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, INT_DEFAULT_);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, INT_DEFAULT_);
          String newFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean save = !"".equals(newFilename) && 
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          playlist = null;
          if (this.cancelled == true)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else
          {
            if (sourcePlaylist != null)
            {
              Resources res = getResources();
              if (res != null)
              {
                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                if (this.expander != null)
                {
                  String[] urls = res.getStringArray(filesResID);
                  String[] titles = res.getStringArray(titlesResID);
                  String[] descs = res.getStringArray(descsResID);
                  String[] types = res.getStringArray(trackTypesResID);
                  this.expander.author = sourcePlaylist.author;
                  this.expander.artwork = sourcePlaylist.artwork;
                  this.expander.description = sourcePlaylist.description;
                  this.expander.genre = sourcePlaylist.genre;
                  playlist = this.expander.expand(urls, titles, descs, types).build();
                }
              }
            }
          }
          // An expander cancelled during expand makes this job discard its result, even a playlist
          // that was fully built.
          if ((this.expander != null) && (this.expander.isCancelled() == true))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else
          {
            if (playlist != null)
            {
              // EXPANDED is set first; a save that follows moves the status on to SAVING and then
              // to SAVED or ERROR_SAVING.
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService gets the expanded playlist, which also replaces loadedPlaylist
              // just below.
              AudioService.onPlaylistExpanded(playlist);
              if (playlist != null)
              {
                Intent playlistExpanded = new Intent();
                playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                playlistExpanded.addCategory("android.intent.category.DEFAULT");
                loadedPlaylist = playlist;
                playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcaster.sendBroadcast(playlistExpanded);
              }
              // Saving runs on this same worker thread, after the EXPANDED broadcast has been
              // sent.
              if (save == true)
                savePlaylist(playlist, newFilename);
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);
            }
            return;
          }
        }
        else
        {
          // Expanding needs a loaded playlist; with none, the error broadcast carries no file name
          // and no playlist ID.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null loadedPlaylist, or a missing file name, ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else
      {
        // Cancelling is handled in onStartCommand
        boolean canceling = ACTION_CANCEL.equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread while the worker may be busy, so the cancel flags take effect
    // during a load or expand.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on to the queue, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
