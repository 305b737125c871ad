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
 * Runs each intent in turn on one worker thread and mirrors its status into shared preferences, so
 * other components can query it through readStatus without binding to the service.
 */
public class Audio526610_PlaylistManager extends IntentService
{
    //
    // Constants
    //

    // Prefix returned by getPrefix(); used by the intent actions
    static final String PREFIX = "com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.";

    // Name of the shared preferences file holding the status
    static final String PREFERENCES_NAME = "com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager";

    // Actions handled by this service
    static final String LOAD_ACTION = PREFIX + "action.LOAD";
    static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
    static final String SAVE_ACTION = PREFIX + "action.SAVE";
    static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

    // Extras
    static final String EXTRA_FILENAME = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS";

    // Default playlist freshness threshold (one day)
    static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Broadcast categories
    static final String CATEGORY_INFO = "android.intent.category.DEFAULT";

    // Broadcast actions
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR = PREFIX + "broadcast.ERROR";



    //
    // Static data members
    //


    private static Playlist s_loadedPlaylist;



    //
    // Static support methods
    //

    /**
     * sets the loaded playlist
     */
    /* package */static void setLoadedPlaylist(Playlist playlist)
    {
        s_loadedPlaylist = playlist;
    }


    /**
     * gets the loaded playlist
     */
    /* package */static Playlist getLoadedPlaylist()
    {
        return s_loadedPlaylist;
    }


    // Construct an Intent tailored to start this Service in load mode
    /* package */static Intent createLoadIntent(Context context, String filename)
    {
        Intent serviceIntent = new Intent(LOAD_ACTION, null, context, Audio526610_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off, so an existing file loads however old it is; leaving the
        // extra out would apply the one-day default instead.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }


    /* package */static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // These checks read the persisted status, so they report the last status written even
        // after the service has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /* package */static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /* package */static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * reads the saved playlist manager status from the shared preferences
     */
    /* package */static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * gets the prefix to prepend to constants
     */
    public static String getPrefix()
    {
        return PREFIX;
    }


    //
    // Instance data members
    //

    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
    private volatile boolean m_cancelled;
    private volatile Playlist.PlaylistLoader m_loader;
    private volatile Playlist.PlaylistExpander m_expander;
    private LocalBroadcastManager m_broadcastManager;



    public Audio526610_PlaylistManager()
    {
        super("Audio526610_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is acted on here, on the main thread, because in onHandleIntent it would only be
        // reached after the running load or expand had finished.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction()))
        {
            m_cancelled = true;
            if (m_loader != null)
            {
                m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (m_expander != null)
            {
                m_expander.cancel();
            }
            // super.onStartCommand below still queues the cancel intent; if it reaches
            // onHandleIntent, the CANCEL branch there does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy()
    {
        // While SAVING, m_loader is the loader writing the file, so it is left untouched and the
        // save is not interrupted.
        if (m_status != PlaylistStatus.SAVING && m_loader != null && (m_loader.isRunning() || m_loader.isPending()))
        {
            m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (m_expander != null && (m_expander.isRunning() || m_expander.isPending()))
        {
            m_expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {

        // abort if there is no intent
        if (intent == null)
            return;

        // Gets data from the incoming Intent
        String action = intent.getAction();

        // Handle "load" action
        if (LOAD_ACTION.equals(action))
        {
            // Update playlist manager status
            setStatus(PlaylistStatus.LOADING);

            // Read filename extra from the Intent that started this Service
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Read playlist timestamp freshness threshold (in milliseconds) extra from the Intent that
            // started this Service.
            // - 0: load old file no matter how old it is
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

            // abort if no filename extra was passed in the Intent that started this Service (i.e. no
            // filename)
            if (filename == null || "".equals(filename))
            {
                // Update playlist manager status
                setStatus(PlaylistStatus.ERROR_LOADING);
                // filename is null or empty here; a null filename adds no FILENAME extra to the
                // error broadcast.
                broadcastError(filename, null);
                return;
            }

            // Attempt to load playlist from file
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // abort if playlist knew that it was cancelled
            if (m_cancelled || m_loader != null && m_loader.isCancelled() || m_expander != null
                && m_expander.isCancelled())
            {
                // Update playlist manager status
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // This is checked before the null-result branch, so a cancelled load reports
                // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                broadcastError(filename, null);
                return;
            }

            // abort if playlist is null
            if (playlist == null)
            {
                // Broadcast to subscribers that playlist was NOT loaded successfully
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(CATEGORY_INFO);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader was cancelled or failed without
                // an exception.
                localIntent.putExtra(EXTRA_STATUS, m_status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                m_broadcastManager.sendBroadcast(localIntent);
                return;
            }

            // Broadcast to subscribers that a playlist has been loaded
            if (playlist != null)
            {
                // Build intent
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                localIntent.addCategory(CATEGORY_INFO);
                // The static playlist is set before the broadcast, so a receiver that calls
                // getLoadedPlaylist gets the new one.
                setLoadedPlaylist(playlist);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                // Broadcast
                m_broadcastManager.sendBroadcast(localIntent);
            }
        }

        // Handle "expand" action
        else if (EXPAND_ACTION.equals(action))
        {
            // Update playlist manager status
            setStatus(PlaylistStatus.EXPANDING);

            // get playlist to expand
            Playlist playlist = null;
            // Expansion needs a playlist already held in the static field from an earlier load or
            // expand in this process; it is not read back from disk.
            Playlist loadedPlaylist = getLoadedPlaylist();

            // abort if playlist is null
            if (loadedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // get expander input extras from the Intent that started this Service
            String loadedPlaylistId = loadedPlaylist.id;
            // A missing extra gives resource id 0, and getStringArray(0) throws
            // Resources.NotFoundException.
            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // get expander output extras from the Intent that started this Service
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a non-empty filename; a null filename passes this test and
            // is then rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpand = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // report if expansion was cancelled (the playlist stays null)
            if (m_cancelled)
            {
                // Update playlist manager status
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            }
            else
            {
                // the playlist stays null if the Resources object is null
                Resources resources = getResources();
                if (resources != null)
                {
                    // instantiate expander object
                    m_expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                    // check if expander object was instantiated
                    if (m_expander != null)
                    {
                        // create id-based lookups to power the expander
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                        // set playlist properties
                        m_expander.metadata = loadedPlaylist.metadata;
                        m_expander.attributes = loadedPlaylist.attributes;
                        m_expander.settings = loadedPlaylist.settings;
                        m_expander.properties = loadedPlaylist.properties;

                        // re-assign playlist to trigger the expansion
                        playlist = m_expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // abort if playlist knew that it was cancelled
            if (m_expander != null && m_expander.isCancelled())
            {
                // The expander's own cancel flag is checked before the null result, so a cancel
                // during expand reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }

            // abort if playlist failed to expand
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }

            // Expanded playlist was created successfully. Update status.
            setStatus(PlaylistStatus.EXPANDED);

            // Hand the playlist that was expanded to the audio service
            AudioService.onPlaylistExpanded(playlist);

            // Broadcast to subscribers that playlist has been expanded
            if (playlist != null)
            {
                // Build intent
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                localIntent.addCategory(CATEGORY_INFO);
                // Replacing the static playlist means a later SAVE_ACTION writes the expanded
                // playlist.
                setLoadedPlaylist(playlist);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                // Broadcast
                m_broadcastManager.sendBroadcast(localIntent);
            }

            // Only save the expanded playlist if it was asked for
            if (!saveAfterExpand)
            {
                // The final expanded playlist is already in memory from before. We're done here.
                return;
            }

            // save expanded playlist to file
            savePlaylist(playlist, filename);
        }

        // Handle "save" action
        else if (SAVE_ACTION.equals(action))
        {
            // Update playlist manager status
            setStatus(PlaylistStatus.SAVING);

            // save playlist to file
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static field holds; if nothing was loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(s_loadedPlaylist, filename);
        }

        // Handle "cancel" action (currently handled from onStartCommand)
        else if (CANCEL_ACTION.equals(action))
        {
            // do nothing here
        }
    }


    /**
     * loads a playlist from disk
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // ensure playlist loader is not null
        m_loader = new Playlist.PlaylistLoader();
        if (m_loader == null)
        {
            return playlist;
        }

        // now is taken before load, so the time spent reading the file does not count toward the
        // age.
        try
        {
            // get now
            long now = System.currentTimeMillis();

            // attempt to load the playlist from the file
            m_loader.load(this, filename);

            // abort if loader was cancelled or failed
            if (m_loader.isCancelled() || m_loader.isFailed())
            {
                return playlist;
            }

            // get file age
            long age = now - m_loader.timestamp;

            // abort if max file age desired and timestamp freshness cannot be verified
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
            {
                // A negative age (timestamp in the future) is also STALE. With the default
                // 86,400,000 ms, a file 90,000,000 ms old is STALE. A maximum of 0 or below skips
                // this check.
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // assign playlist
            playlist = m_loader.getPlaylist(this);
            // FRESH is set once readPlaylist returns, even if it returned null.
            setStatus(PlaylistStatus.FRESH);

            // hand the loaded playlist to the audio service
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first or
            // this clause would be unreachable.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * saves a playlist to disk
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // return an error if the arguments are null or if no
        // file name is supplied
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Save playlist to file
        try
        {
            // SAVING is set again because the expand path calls this method while the status is
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // create a loader holding the playlist to save
            m_loader = new Playlist.PlaylistLoader(playlist);
            if (m_loader == null)
            {
                return;
            }

            // save expanded playlist to the filesystem
            m_loader.save(this, filename);

            // Update playlist manager status
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }

        // handle any known save errors here
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Broadcasts a message that the playlist was saved
     */
    private void broadcastPlaylistSaved(String filename)
    {
        // Broadcast to subscribers that the playlist was saved
        Intent localIntent = new Intent();

        // The action sent by the intent
        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);

        // The category of the broadcast intent
        localIntent.addCategory(CATEGORY_INFO);

        // Filename the expanded playlist was saved to
        localIntent.putExtra(EXTRA_FILENAME, filename);

        // Instigate the broadcast
        m_broadcastManager.sendBroadcast(localIntent);
    }


    /**
     * sets playlist manager status
     */
    private void setStatus(PlaylistStatus status)
    {
        // assign playlist manager status
        m_status = status;

        // save playlist manager status
        saveStatus("STATUS", status);
    }


    /**
     * saves a status under the given preference key
     */
    private void saveStatus(String preference, PlaylistStatus status)
    {
        // restore preferences
        SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (p != null)
        {
            // save preference
            SharedPreferences.Editor e = p.edit();
            if (e != null)
            {
                e.putString(preference, status.name());
                // commit writes synchronously, so the status is on disk before readStatus runs
                // elsewhere; blocking is acceptable because this runs on the worker thread.
                e.commit();
            }
        }
    }


    // Broadcast error
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcasts a "playlist action error" intent to notify subscribers that an error has
        // occurred

        // assign new intent
        Intent localIntent = new Intent();

        // assign action
        localIntent.setAction(BROADCAST_ACTION_ERROR);

        // assign category
        localIntent.addCategory(CATEGORY_INFO);

        // add status, optional filename and optional playlist id
        localIntent.putExtra(EXTRA_STATUS, m_status.name());
        // Filename and playlist id are optional in error broadcasts; receivers must handle either
        // one being absent.
        if (filename != null)
        {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // broadcast status
        m_broadcastManager.sendBroadcast(localIntent);
    }
}
