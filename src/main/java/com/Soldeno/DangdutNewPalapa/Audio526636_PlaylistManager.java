/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by intent action in onHandleIntent. Each step records a PlaylistStatus both
 * in the volatile field and in shared preferences through setStatus, so other components can poll
 * it with readStatus and the isXxx helpers. Outcomes go out as local broadcasts (loaded, not
 * loaded, expanded, saved or error) with the status name, filename or playlist id as extras. The
 * static lastPlaylist carries a loaded playlist forward to later expand and save requests. A
 * cancel intent is acted on in onStartCommand, which flags the running loader or expander and
 * stops the service.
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

public class Audio526636_PlaylistManager extends IntentService {
    /**
     * Shared preferences file that holds the persisted status under the STATUS key; getPrefix
     * builds its key prefix from this name.
     */
    private static final String PREFS_NAME = "com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so receivers must register locally
     * with these exact strings and the DEFAULT category.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = "com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.ERROR";
    /**
     * Public actions and extras that callers put on intents sent to this service; the resource-id
     * extras are read only by the expand branch.
     */
    public static final String ACTION_LOAD = "com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS";
    public static final String ACTION_EXPAND = "com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = "com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.action.CANCEL";
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here, so once a cancel arrives, every later load or expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with getLastPlaylist and
     * setLastPlaylist.
     */
    private static Playlist lastPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * The status starts as UNKNOWN in memory only; preferences keep their last value until the
     * first setStatus.
     */
    public Audio526636_PlaylistManager() {
        super("Audio526636_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets max age to 0, which loadPlaylist treats as fresh regardless of file age, unlike a
     * missing extra, which defaults to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio526636_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Expects a non-empty fileName. Returns null on every path except a fresh load, leaving the
     * reason in status (STALE, NOT_FOUND or ERROR_LOADING). On success it also passes the playlist
     * to AudioService before returning.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so age is measured from when the load started, not when
                // it finished.
                long current = System.currentTimeMillis();
                loader.load(this, fileName);
                // A done or failed loader gives no playlist. A done one leaves the status as the
                // caller set it and a failed one records ERROR_LOADING. Otherwise the file is
                // fresh when maxAgeMillis <= 0 or its age is within
                // [0, maxAgeMillis]. A future modification time counts as stale. Example: max age
                // 86400000, file modified 7200000 ms ago, so it is fresh.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (maxAgeMillis <= 0 || (current - loader.timestamp <= maxAgeMillis && current - loader.timestamp >= 0)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it reflects whatever any instance last wrote and returns
     * UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null && preferences.contains(STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static void setLastPlaylist(Playlist value) {
        lastPlaylist = value;
    }

    /**
     * A null playlist or a null or empty fileName skips saving and goes straight to ERROR_SAVING.
     * A successful save returns early, so the error path runs only on bad input or an IOException.
     * playlistId is never assigned, so error broadcasts from here carry only the filename.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        String playlistId = null;
        if (playlist != null && (fileName != null && !"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, playlistId);
    }

    /**
     * Updates memory and preferences together; commit is synchronous, so once this returns,
     * readStatus in another component sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus(STATUS, value);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum name so readStatus can turn it back into the constant with valueOf.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so every caller sets the failure status first, and receivers get the
     * reason through EXTRA_STATUS.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers read preferences, not the field, so they work from outside the service without
     * any instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return PlaylistStatus.EXPANDING == readStatus(wrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader keeps its state. Otherwise a pending or running
        // loader is marked CANCELLED, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning())))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a maximum age of 86400000 ms (24 hours).
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Checked before the result, so a cancel reported by any of the three sources
                    // wins even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED_ACTION);
                            i.addCategory("android.intent.category.DEFAULT");
                            // Kept for later EXPAND and SAVE intents, which work on lastPlaylist.
                            lastPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, fileName);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        i.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why loading failed: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local, so the whole expansion works on the same playlist even if
                // lastPlaylist is replaced meanwhile.
                Playlist source = lastPlaylist;
                if (source != null) {
                    String basePlaylistId = source.id;
                    // Every resource-id extra defaults to 0 when missing, and all four are passed
                    // to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTpesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this check, because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTpesResId);
                                // The expander starts from the source playlist's existing entries;
                                // expand then takes the four resource arrays, and build produces
                                // the new playlist.
                                expander.fileEntries = source.fileEntries;
                                expander.titleEntries = source.titleEntries;
                                expander.descriptionEntries = source.descriptionEntries;
                                expander.trackTypeEntries = source.trackTypeEntries;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion gives
                    // CANCELLED_EXPANDING and no result broadcast, even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        // Order: status, AudioService, broadcast, lastPlaylist replaced, then an
                        // optional save. That save overwrites EXPANDED with SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED_ACTION);
                            i.addCategory("android.intent.category.DEFAULT");
                            lastPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // With no earlier load there is nothing to expand; the error broadcast carries
                    // only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else ACTION_CANCEL.equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand that is still running on the worker. super still queues the cancel intent, and
        // onHandleIntent takes no action for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
