/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one intent at a time, and reports each outcome through local broadcasts that
 * carry a status name, filename or playlist id. Every step goes through setStatus, which keeps the
 * status in a volatile field and also commits it to private shared preferences, so other
 * components can poll it with readStatus and the is... helpers. The playlist itself stays in a
 * static field and broadcasts carry only its id, so an expand or save intent needs a prior
 * successful load or a setLoadedPlaylist call. A cancel intent is caught in onStartCommand on the
 * main thread, where it marks the volatile cancelled flag, loader and expander that the worker
 * checks after each step.
 */
package com.Soldeno.DangdutNewPalapa;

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

/** Loads, expands and saves playlists on the background thread of this service. */
public class Audio526627_PlaylistManager extends IntentService {

    /** System wide constants */
    private static final String ACTION_PREFIX = "com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.";
    /**
     * Extra keys use their own prefix, not ACTION_PREFIX, so receivers must read extras through
     * these constants.
     */
    private static final String EXTRA_PREFIX = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.";

    /** Actions handled by this Intent Service */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Broadcasts sent by this Intent Service */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Extras used by broadcasts */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /** Extras used on Intents */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding the persisted status under PREF_STATUS as an enum constant
     * name.
     */
    private static final String PREFS_MANAGER = "com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * methods can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /** Status variables. Need to be volatile since can be read from other threads */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Per instance and starts at UNKNOWN; the copy in preferences outlives the service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /** The most recently loaded or expanded playlist. */
    private static Playlist loadedPlaylist;

    public Audio526627_PlaylistManager() {
        super("Audio526627_PlaylistManager");
    }

    /**
     * A max age of 0 means no age limit in loadPlaylist; a load intent without this extra gets a
     * one day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio526627_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** @return Playlist if load was successful, null if unsuccessful or if it is too old
     * */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while load runs
        // on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {

            // Taken before loading, so the time spent reading the file is not counted as playlist
            // age.
            long now = System.currentTimeMillis();

            // FileNotFoundException ends as NOT_FOUND, any other IOException as ERROR_LOADING,
            // both returning null.
            loader.load(this, filename);

            // A failed loader sets ERROR_LOADING, so a NOT_LOADED broadcast for it carries that status.
            if (loader.isCancelled() || loader.isFailed()) {
                // A cancelled loader leaves the status at LOADING; onHandleIntent then reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // if we succeeded, check how old it is

            long age = now - loader.timestamp;
            // With a one day limit (86,400,000 ms), a playlist stamped 2 hours ago has age
            // 7,200,000 and loads as FRESH, one stamped 25 hours ago is STALE, and a timestamp in
            // the future gives a negative age, which is also STALE unless the limit is 0 or less.
            if (maxAgeMillisec <= 0 || (age >= 0 && age <= maxAgeMillisec)) {

                // if age is OK, load it

                Playlist playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent stores the playlist in loadedPlaylist
                // and broadcasts its id.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }

            // if playlist loaded, but too old...
            else {
                setStatus(PlaylistStatus.STALE);
                return null;
            }


        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name matching no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so the playlist given here is what later expand and save intents of any service
     * instance work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at once as ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any load loader; onDestroy leaves this one running because the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            // An IOException skips the SAVED path and falls through to ERROR_SAVING and an error
            // broadcast.
            loader.save(this, filename);
            
            // successful save
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Field first, then preferences, so broadcasts built right after use the new status and
     * pollers see it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the value
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so each caller sets the failure status before
     * calling this.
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

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * ContextWrapper can use them without the service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is never interrupted; loads and expansions are cancelled only while running or
        // pending.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Returns without changing status or broadcasting anything.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is set before the filename check so isLoadingOrExpanding reports it at once.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            Playlist playlist = null;
            
            playlist = loadPlaylist(filename, maxAgeMillisec);

            // in the meantime, cancel may have been received so check again...
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // Checked before the null test, so a cancelled load sends BROADCAST_ERROR with
                // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED; an expander cancelled earlier
                // in this instance also counts.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING as set in
            // loadPlaylist.
            if (playlist == null) {

                Intent intent1 = new Intent();
                intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                intent1.putExtra(EXTRA_STATUS, status.name());
                intent1.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent1);

                return;
            }

            if (playlist != null) {

                Intent intent1 = new Intent();
                intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                
                // keep a reference for later access:
                loadedPlaylist = playlist;

                intent1.putExtra(EXTRA_FILENAME, filename);

                // only the id of the playlist is sent, not the playlist itself
                intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(intent1);
            }

        }

        else if (ACTION_EXPAND.equals(action)) {

            // Set before the null check so isExpanding and related helpers report expansion from
            // the start.
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local so a concurrent setLoadedPlaylist cannot change the source
            // playlist mid-expansion.
            Playlist existing = loadedPlaylist;

            if (existing == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // A missing id stays 0, and getStringArray then throws Resources.NotFoundException out
            // of onHandleIntent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Only an empty filename turns saving off; a missing filename is null, passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);

            Playlist expanded = null;

            // A cancel received before this intent was reached stops the expansion before any
            // resource is read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existing.id);
                return;
            } else {
                // check that Resources can be loaded
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field before expanding so a cancel intent can reach it; the
                    // new playlist keeps the id, name and descriptive fields of the existing one.
                    expander = new Playlist.PlaylistExpander(existing.id, existing.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.author = existing.author;
                        expander.genre = existing.genre;
                        expander.description = existing.description;
                        expander.language = existing.language;

                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives during expand is reported as CANCELLED_EXPANDING even if a
            // playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existing.id);
                return;
            }

            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, existing.id);
            } else {

                // AudioService is told before the broadcast, so receivers of PLAYLIST_EXPANDED
                // find it already informed.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. loadedPlaylist is
                // set to the expanded one below.
                AudioService.onPlaylistExpanded(expanded);

                Intent intent1 = new Intent();
                intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);

                // save reference for access later:
                loadedPlaylist = expanded;

                // only the id of the playlist is sent, not the playlist itself
                intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                broadcastManager.sendBroadcast(intent1);

                // Runs after the EXPANDED broadcast, so receivers see EXPANDED followed by SAVED
                // or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }

            }

        }

        else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no loaded playlist or
            // no filename.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        }

        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while the worker is busy, which is why cancel is acted on
        // here rather than waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any loader or expander still running
                // or pending.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
