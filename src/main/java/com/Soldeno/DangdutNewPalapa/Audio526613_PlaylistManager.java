/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, while cancel requests are caught earlier in onStartCommand and set flags that the worker
 * checks. Each step records a PlaylistStatus in a volatile field and also in private
 * SharedPreferences, so other components can poll it through readStatus and its helpers. Results
 * leave the service as local broadcasts that carry the filename, the playlist ID or the status
 * name as extras. The loaded or expanded playlist is kept in a static field shared by all
 * instances. Expanding works on whatever that field holds, so a load or setCurrentPlaylist must
 * come first, and successful loads and expansions are also handed to AudioService.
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

/**
 * Manages loading, saving and expanding a Playlist
 *
 */
public class Audio526613_PlaylistManager extends IntentService {

    /**
     * Holds the latest step of the current request; setStatus mirrors it into SharedPreferences,
     * and error and not-loaded broadcasts copy it. It is volatile because onHandleIntent writes it
     * on the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save, so that onStartCommand and onDestroy can
     * mark it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; it is checked before a load result is reported and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; loads and expansions replace it, and expand and
     * save requests read it.
     */
    private static Playlist currentPlaylist;

    public Audio526613_PlaylistManager() {
        // The name is used for the worker thread that IntentService creates.
        super("Audio526613_PlaylistManager");
    }

    /**
     * Helpers
     */

    // Prefix of the actions and broadcasts
    public static String getActionPrefix() {
        // All action and broadcast names are built from this prefix, so receivers must build their
        // filters from the same string.
        return "com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.";
    }

    /**
     * Actions select a branch in onHandleIntent or onStartCommand; broadcasts go only through
     * LocalBroadcastManager, so they reach receivers inside this app process only. MY_PREFS names
     * the preferences file that holds the status.
     */
    private static final String
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
            ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR",
            // SharedPreferences
            MY_PREFS = "com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager";

    /**
     * Extras in intent
     */

    // Prefix of the intent extras
    private static final String EXTRA_PREFIX = "com.Soldeno.DangdutNewPalapa.PlaylistManager.";

    // The filename where the playlist is stored
    private static final String EXTRA_KEY_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    // The maximum age of a loaded playlist in milliseconds
    private static final String EXTRA_KEY_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // The playlist source IDs (string-array resource ID)
    private static final String EXTRA_KEY_FILES = EXTRA_PREFIX + "extra.FILES_RES_ID";
    // The playlist titles (string-array resource ID)
    private static final String EXTRA_KEY_TITLES = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    // The playlist descriptions (string-array resource ID)
    private static final String EXTRA_KEY_DESCRIPTIONS = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    // The track types (string-array resource ID)
    private static final String EXTRA_KEY_TRACK_TYPES = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // The status tag (key in SharedPreferences)
    private static final String PREFS_STATUS = "STATUS";
    // The playlist ID
    private static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // The playlist status
    private static final String EXTRA_KEY_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // Save the playlist after expanding
    private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Builds an explicit load intent for this service; a max age of 0 turns off the staleness
     * check in loadPlaylist, whereas an intent without that extra gets the 24-hour default. The
     * caller still has to pass it to startService.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio526613_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_KEY_MAX_AGE, 0L); // 0L = never stale
        return intent;
    }

    /**
     * Read the playlist status from SharedPreferences
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the preferences hold no status yet, for example before the service
        // has ever run.
        PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(MY_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for text that is not a PlaylistStatus
                // name; writeStatus only stores enum names.
                thisStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return thisStatus;
    }

    /**
     * Helper method for client
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the instance field, so it works from any
        // component without a reference to the service.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // True for either state; any other status, including UNKNOWN, gives false.
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        // An expansion with save-after-expanding passes through EXPANDING, EXPANDED and then
        // SAVING, so this stays true for most of that request.
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        // Null until a load succeeds or a caller sets a playlist.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets a caller supply the playlist that the next expand or save request works on.
        currentPlaylist = playlist;
    }

    /**
     * Trigger an error
     * @param filename
     * @param playlistId
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The status extra carries the current field, so each caller sets the specific error or
        // cancel status before calling this; filename and playlist ID are added only when known,
        // which lets receivers tell which request failed.
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Additional info
        broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Additional info
        broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Write to SharedPreferences
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        // commit blocks until the value is stored; setStatus is only called from onHandleIntent
        // and its helpers, so the wait happens on the worker thread.
        final SharedPreferences prefs = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Set the internal status and also save to SharedPreferences
     */
    private void setStatus(PlaylistStatus status) {
        // Updates the field first and the preferences second; every status change in this class
        // goes through here.
        this.status = status;
        writeStatus(PREFS_STATUS, status);
    }

    /**
     * Handles the load, expand and save actions
     * Sends a broadcast on success and error and keeps the status
     * in SharedPreferences up to date
     */

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Runs on the single worker thread with one queued intent at a time, so load, expand and
        // save requests are handled one after another; an unknown action or ACTION_CANCEL does
        // nothing here.
        if (intent != null) {

            // Get the intent action
            final String intentAction = intent.getAction();

            /**
             * Load
             */

            if (ACTION_LOAD.equals(intentAction)) {

                // Published first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                // Get intent extras
                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // A missing extra means a limit of 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent passes 0, which disables the limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_KEY_MAX_AGE, 24 * 60 * 60 * 1000L); // 24 hours default

                // No filename given
                if ((filename == null) || ("".equals(filename))) {
                    // Null and empty names both fail here, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Check if cancelled
                if (!cancelled &&
                    ((loader == null) || !loader.isCancelled()) &&
                    ((expander == null) || !expander.isCancelled())) {

                    // Send broadcast on success
                    if (playlist != null) {

                        if (playlist != null) {
                            // The playlist becomes currentPlaylist before the broadcast is sent,
                            // so a receiver can fetch it at once with getCurrentPlaylist.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Store the playlist locally
                            currentPlaylist = playlist;

                            // Additional info
                            broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
                            broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast); // Broadcast to the UI
                        }

                    } else {

                            // The status extra carries whatever loadPlaylist left, for example
                            // STALE, NOT_FOUND or ERROR_LOADING, so the receiver can tell why no
                            // playlist came back.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Additional info
                            broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
                            broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast); // Broadcast to the UI
                    }
                } else {
                    // Reached when a cancel arrived during the load, even if loadPlaylist returned
                    // a playlist; that playlist is then neither stored nor broadcast.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

                /**
                 * Expand
                 */

            } else

            if (ACTION_EXPAND.equals(intentAction)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever the static field holds at this moment; a null there ends the
                // request with ERROR_EXPANDING before any extras are read.
                final Playlist playlist = currentPlaylist;

                // Nothing to expand
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Get intent extras
                final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES, 0);
                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // A null filename passes the empty-string test, so save-after-expanding can be
                // requested without a name; savePlaylist then reports ERROR_SAVING after a
                // successful expansion.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

                // Expand the playlist
                Playlist expandedPlaylist = null;

                // Check if cancelled
                if (cancelled) {
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {

                if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Instantiate the expander
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // Get resources
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copy the unexpanded metadata to the expander
                            expander.description = playlist.description;
                            expander.genre = playlist.genre;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                }

                // Check if cancelled (again)
                if ((expander != null) && expander.isCancelled()) {
                    // Checked after the work because a cancel can arrive while expand runs; the
                    // built playlist is then discarded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }

                // Send broadcast on success
                else if (expandedPlaylist != null) {
                    // EXPANDED is set before AudioService and the UI are told, so status checks
                    // made in response see the final state.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Hand the playlist to the AudioService
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // currentPlaylist is replaced with the expanded version, so a later save
                        // request writes the expanded tracks.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the playlist locally
                        currentPlaylist = expandedPlaylist;

                        // Additional info
                        broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast); // Broadcast to the UI
                    }

                    // Save to file
                    if (saveAfterExpand) {
                        // Runs within the same request, so the status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, and a saved or error broadcast
                        // follows the expanded one.
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {

                    // Send broadcast on failure
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when no expanded playlist was built, for example when getResources
                    // returned null.
                    broadcastError(null, playlist.id);
                }

                /**
                 * Save
                 */

            } else

            if (ACTION_SAVE.equals(intentAction)) {

                // Saves the static playlist; a null playlist or a null or empty filename ends as
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                // Get intent extras
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);

                // Save the playlist
                savePlaylist(playlist, filename);

                /**
                 * Cancel
                 */

            } else

            if (ACTION_CANCEL.equals(intentAction)) {

                // Cancelling is handled in onStartCommand

            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per instance before any intent is delivered, so every broadcast helper can
        // use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel requests are handled here, before they reach the queue of onHandleIntent
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel
        // takes effect while a long load or expansion is still running instead of waiting its
        // turn.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // onHandleIntent checks loader.isCancelled after loadPlaylist returns and
                    // reports CANCELLED_LOADING.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Kill the service
                stopSelf();
            }
        }

        // The cancel intent still goes to IntentService, which queues it for onHandleIntent, where
        // ACTION_CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader holds a save, so it is not marked cancelled; a
        // running or pending load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // Cancel the loader
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                // Cancel the expander
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

        Playlist playlist = null;

        // Each load creates a fresh loader in the field, so a cancel can reach it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // The time is taken before load, so the age measures the stored timestamp against
                // the moment loading began.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMilliSecs = currentTime - loader.timestamp;

                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the
                    // age exceeds the limit, so STALE is set and no playlist is returned; a
                    // negative age, meaning a timestamp in the future, is also stale; a max age of
                    // 0 accepts any age.
                    if ((maxAgeMilliSecs > 0L) && ((ageMilliSecs < 0L) || (ageMilliSecs > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is returned and handed to AudioService; a stale
                        // one yields null, which onHandleIntent reports as not loaded.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the playlist to the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // Any failed check falls through to ERROR_SAVING and an error broadcast carrying the
        // filename.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The save reuses the loader field, which is why onDestroy skips cancelling the loader
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Send broadcast on success
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename); // Broadcast to the UI
                    // Returning here leaves the failure path below for invalid input or an
                    // IOException only.
                    return;
                } catch (IOException e) {

                    // Send broadcast on failure
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
