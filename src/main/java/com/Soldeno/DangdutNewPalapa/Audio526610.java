/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. onCreate either builds the playlist straight
 * from resource arrays or asks the playlist manager service to load or expand it, and the result
 * comes back as a local broadcast that swaps the new playlist into the adapter and the audio
 * service. onStart binds both services and registers the receivers; onStop saves the playlist,
 * unbinds and unregisters them. Service broadcasts, a one-second progress poller and a blinker
 * keep the controls current, and context-menu group ids route row actions to ringtone, share,
 * track-info and cache handlers.
 */
package com.Soldeno.DangdutNewPalapa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the transport and mode buttons plus the adapter's row-tap and
 * row-context-menu callbacks, so all three kinds of user input arrive in this one class and share
 * its playlist and service references.
 */
public class Audio526610 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener
{
    private static boolean sControlsEnabled = true;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether a parent
	 * activity can be reached, passing the string "material".
	 */
	private static AndromoActivity.ParentChecker s_parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The save request codes play three roles: the pending save type, the request code given to
     * requestPermissions, and the switch keys that requestSaveAs and onRequestPermissionsResult
     * map to RingtoneManager types.
     */
    private static final int SAVE_REQUEST_RINGTONE = 1;
    private static final int SAVE_REQUEST_NOTIFICATION = 2;
    private static final int SAVE_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry the
     * pending save once the permission is granted.
     */
    private static final int REQUEST_WRITE_SETTINGS_PRIVILEGE = 50;

    /**
     * Shared-preferences file holding the repeat and shuffle modes; the list scroll position is
     * kept apart in the activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "com.Soldeno.DangdutNewPalapa.AudioActivity";

    /**
     * Keys in the activity's own preferences written by saveListPosition; restoreListPosition
     * reads back only the list index, the other two are written alongside it.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Modes are stored as enum names, so reading them back relies on valueOf finding a constant
     * with that exact name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Stays -1 until onCreate resolves the app's default label resource; the share fallback text
     * uses it to look up the app name.
     */
    int appLabelRes = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, or null before the menu is created and whenever the
     * refresh item has been removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the menu exists; onCreateOptionsMenu checks it
     * and starts the progress then. Saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh action; onCreate turns it on for expandable
     * playlists and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; saved so that a recreated activity asks for an
     * immediate playlist reload instead of accepting a cached one.
     */
    boolean showingTrackInfo;

    /**
     * Ringtone save waiting for a permission answer; -1 in both fields means nothing is pending,
     * and the denial, cancel and completion paths reset both to -1.
     */
    private int pendingSaveType = -1;
    private int pendingSaveIndex = -1;

    private Playlist playlist;
    private CacheDownloadTask cacheClient;
    /**
     * Player type read from the podcast preferences on each onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single toast is kept and reused, so a new message replaces the text of the one already
     * showing instead of queuing behind it.
     */
    private Toast toast = null;
    // Colors of the active and the inactive player controls.
    private int controlColor = 0xDFFFFFFF;
    private int inactiveControlColor = 0xDFFFFFFF;
    /**
     * Custom toolbar swatch color, applied to the controls bar when onToolbarSwatchReady delivers
     * one.
     */
    private int controlsBackgroundColor;
    /**
     * Last text put into the title view; compared against the no_track string to decide whether
     * the service's now-playing text may overwrite it, and saved across recreation.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared on disconnection or in onStop.
     */
    private boolean audioServiceBound = false;

    /**
     * Set whenever bindService is called for the audio service and cleared only in onStop, so
     * onStart does not issue a second bind while one is outstanding.
     */
    private boolean audioServiceBinding = false;

    /**
     * Service instance taken from the binder's serviceRef; disconnection leaves it set, and
     * onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * Receiver for playback broadcasts; null while unregistered, which onStart uses to register it
     * only once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds bindService's return value, so it can be true before onServiceConnected runs; onStop
     * unbinds whenever it is true.
     */
    private boolean cacheServiceBound;

    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager obtained in onCreate; all three receivers are registered with it in
     * onStart and removed from it in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Feature switches, all true here; each gates both its context-menu entry and the matching
     * handler in onContextItemSelected, and showShareAction gates the toolbar share action.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShareTrack = true;
    private boolean showShareAction = true;

    /**
     * Phase of the blink; the blink runnable reads it to pick the visibility and then flips it for
     * the next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there; fetch
     * callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Cache sync task started on every cache service connection and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Text and scroll offset shown in the track info dialog; filled by fillTrackInfo or the
     * metadata callback and carried through the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; non-null means a fetch is pending, which
     * onCreate treats like an open info dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch; cancelled on destroy or when the progress dialog is cancelled, and
     * set to null once its result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Live-stream URL whose last fetch came back empty; written from the fetch callback, hence
     * volatile, and not queried again while it stays the same.
     */
    volatile String lastBadUrl;

    /**
     * Whether the playlist comes through the manager service (load or expand) rather than being
     * built directly from the resource arrays; also decides whether onStop saves it.
     */
    private boolean playlistIsExpandable;
    /**
     * onCreate sets it false; onServiceConnected and refreshPlaylistView play track 0 while it is
     * true and then clear it.
     */
    private boolean autoPlayFirst;
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; played once both the
     * service and the playlist are available, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // When the binding completes, refreshes the controls and reconciles the activity's
        // playlist with whatever the service already holds, then runs any pending autoplay and
        // redraws the mode indicators.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            // Controls are refreshed first so they show the service's current state before the
            // playlist hand-off below.
            updatePlayerControls();

            // The service is paused, so we want to make the UI look paused.
            if (audioService != null && isServicePlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Both sides are needed to reconcile; with no playlist yet, PlaylistManagerReceiver
            // performs the hand-off when the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist serviceListCopy = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it matches ours; an unrelated
                // one keeps playing and ours is not pushed into the service.
                if (serviceListCopy != null && serviceListCopy.size() != 0) {
                    if (playlist.matches(serviceListCopy)) {
                        // The playlist currently loaded into the service is the same one as
                        // displayed by the adapter here.  Update the version we store.
                        playlist = serviceListCopy;

                        // The service is already loaded with a compatible playlist.  Just make
                        // sure it is not at its end:
                        audioService.startIndex = 0;
                        // Resume is turned off and startIndex zeroed, the same pair of settings
                        // every playlist hand-off in this class makes.
                        audioService.setResumePlayback(false);
                        // The adapter adopts the service's copy so row states are read from the
                        // same object the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceListCopy);
                        }
                    }
                } else {
                    // The service doesn't have the playlist, so we can simply provide it.
                    audioService.setPlaylist(playlist);
                    // Same reset as the adopt path, applied after giving the service our playlist.
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }

                if (autoPlayTrack >= 0) {
                    // This activity was started (or restarted) in order to start a specific track
                    // rather than for user interaction.  Play the specified track:
                    playTrack(autoPlayTrack);
                    // Cleared after use so a later reconnection does not replay the track;
                    // autoPlayFirst is dropped as well because the specific track took precedence.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Autoplay the first item:
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn last because getRepeatMode and getShuffleMode can fall back
            // to the now-bound service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag changes; audioService keeps its last reference, so null checks on it
            // still pass after the service goes away.
            audioServiceBound = false;
        }
    };

    /**
     * On connection, selects the shared cache file, folds this activity's older cache file into
     * it, then starts a PlaylistCacheTask to reconcile item states with the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio526610_cache.dat");

            // A new task is created on each connection; onStop cancels the one it finds in
            // cacheTask.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio526610.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    /**
     * Blinks the current-time label while playback is paused; each tick shows or hides the label
     * according to blinkVisible and flips it for the next tick.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the label has been looked up change nothing and do not flip the phase.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and label; it reschedules itself one second
     * later only while the service is playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none to report; the label then shows
                // 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // updatePlayerControls starts the first poll; this line keeps the chain going.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text as "title (album, artist, year) uri", dropping empty parts and leaving
     * out the parentheses when all three are empty. Example: title "Song", no album, artist
     * "Band", year "1999" and a shareable uri u give "Song (Band, 1999) u". An item without a
     * title falls back to its uri alone, a null item to empty text, and the result is always
     * passed through the listening_to format string.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean bHaveAlbum = (album != null && album.length() > 0);
                boolean bHaveArtist = (artist != null && artist.length() > 0);
                boolean bHaveYear = (year != null && year.length() > 0);
                if (bHaveAlbum || bHaveArtist || bHaveYear) {
                    title += " (";
                    if (bHaveAlbum) {
                        title += album;
                        if (bHaveArtist) {
                            title += ", " + artist;
                        }
                        if (bHaveYear) {
                            title += ", " + year;
                        }
                    } else if (bHaveArtist) {
                        title += artist;
                        if (bHaveYear) {
                            title += ", " + year;
                        }
                    } else if (bHaveYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The uri is appended only when the item reports it as shareable, separated from
                // the title by one space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * False for null and for the URL whose fetch last returned the empty result, so callers skip
     * querying a stream already known to fail.
     */
    private boolean isNotLastBadUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Maps a RingtoneManager type to its user-facing label; any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    // Keeps the cache states of the playlist's items in step with the cached files and the
    // audio service.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute; the background step reads the activity's playlist and both
         * services through this reference.
         */
        Audio526610 activity;

        /**
         * Cancellation has no UI effect of its own; onPostExecute also checks isCancelled before
         * redrawing.
         */
        @Override
        protected final void onCancelled() {}

        /**
         * Walks every playlist item, checks its cache record against the file on disk and the
         * service's playback state, and returns a Boolean telling onPostExecute whether any record
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean bCacheUpdated = false;
            // Takes one snapshot of the playlist reference, so a swap on the main thread during
            // the loop does not change the list being walked.
            Playlist syncPlaylist = activity.playlist;
            if (syncPlaylist != null && activity.cacheService != null) {
                // Queued downloads are started below only when the network state allows caching.
                boolean onWiFi = NetworkState.isCachingAllowed();
                if (activity.audioService != null) {
                    // With the service on another playlist, item becomes AudioItem.empty() and
                    // bServicePlaylist is false, so the now-playing branch further down is skipped
                    // for every row.
                    boolean bServicePlaylist = syncPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem item = bServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = syncPlaylist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the walk
                    // between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem currentItem = syncPlaylist.getItem(index);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            boolean isNowPlaying = currentItem.isSameTrack(item);

                            CacheItem cacheItem;
                            CacheItem.CacheState cs;

                            if (activity.cacheService.containsItem(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                // Pinned items keep their state; only a missing or unnamed file
                                // clears their completion flag and counts as a change.
                                if (cacheItem.pinned) {
                                    boolean bExists = activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!bExists) {
                                        activity.cacheService.setItemComplete(url, false);
                                        bCacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the file is still downloaded, make sure the file exists:
                                    boolean bExists = activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                    // A present file is re-marked complete and a missing one
                                    // resets the record to NONE; either way the record counts as
                                    // changed.
                                    if (bExists) {
                                        activity.cacheService.setItemComplete(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    bCacheUpdated = true;
                                }

                                cs = cacheItem.state;
                                // On a caching-allowed network a queued item starts downloading if
                                // it is cacheable and not a live stream; this does not flag a
                                // change.
                                if (onWiFi && cs == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isCacheable() && !currentItem.trackType.isLiveStream()) {
                                        activity.cacheService.downloadItem(currentItem.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) &&
                                        (!bServicePlaylist || !isNowPlaying)) {
                                    // A record left in PLAYING or STREAMING for a track the
                                    // service is not playing is moved to STOPPED, clearing stale
                                    // marks after the service switched track or playlist.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    bCacheUpdated = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state; a stopped service leaves the record as set
                            // above.
                            if (bServicePlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    bCacheUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    bCacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-existence checks run, since no
                    // track can be matched as playing.
                    int count = syncPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem currentItem = syncPlaylist.getItem(index);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            CacheItem cacheItem;
                            if (activity.cacheService.containsItem(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean bExists = activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!bExists) {
                                        activity.cacheService.setItemComplete(url, false);
                                        bCacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the file is still downloaded, make sure the file exists:
                                    boolean bExists = activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (bExists) {
                                        activity.cacheService.setItemComplete(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    bCacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return bCacheUpdated;
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean bCacheUpdated = (Boolean)o;
            if (!isCancelled() && bCacheUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream. A non-empty result appends its song title after a
     * blank line and builds a station block listing online or offline, current and unique
     * listeners, peak, maximum and bitrate, one per line. Example: item title "Radio" and song
     * "Tune" give "Radio", an empty line, then "Tune". A null or empty result leaves just the item
     * title and no station block. Artist, album and year are always cleared; the description comes
     * from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackResult trackResult) {
        String shoutcast;
        if (trackResult != null && trackResult != TrackResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (trackResult.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + trackResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any nonzero status counts as online.
            shoutcast = getString(trackResult.status != 0 ?
                                  R.string.metadata_status_online :
                                  R.string.metadata_status_offline) + lineSep;
            shoutcast += getString(R.string.metadata_current_listeners, trackResult.currentListeners,
                    trackResult.uniqueListeners) + lineSep;
            shoutcast += getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSep;
            shoutcast += getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSep;
            shoutcast += getString(R.string.metadata_bitrate, trackResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Runs from a fetch callback; clears the task fields at once so onDestroy and the cancel
     * listener see nothing running, then posts the dialog switch to the main-thread handler.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackResult trackResult) {
        this.metadataTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) has onCreateDialog build it again.
                    removeDialog(3);
                    fillTrackInfo(item, trackResult);
                    // A newly shown info dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Records the pending save and then makes sure external-storage write permission is held.
     * Without it, a rationale dialog or a direct permission request follows, using type as the
     * request code so onRequestPermissionsResult can finish the save later. With the permission
     * already held, the save runs now and the pending fields are cleared.
     */
    private void requestSaveAs(final int type, final int index)
    {
        pendingSaveType = type;
        pendingSaveIndex = index;

        //
        // If the user doesn't have the permissions necessary for the ringtone manager, then ask
        // for permission itself.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale when the user has declined this permission before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain that we need this, then ask.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog,
                                final int which) {
                            // The negative button falls through to the default branch, so both it
                            // and any other value clear the pending save.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // User answered "OK, do it", so ask for the permissions.
                                    ActivityCompat.requestPermissions(Audio526610.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingSaveType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User doesn't want to do it anymore.  Clear the values for now:
                                default:
                                    // Treat anything else like cancel.
                                    pendingSaveType = -1;
                                    pendingSaveIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            // Treat a cancel like a user saying they didn't want to do it
                            // anymore.  Clear the values for now:
                            pendingSaveType = -1;
                            pendingSaveIndex = -1;
                        }
                    }
                );
                return; // Return here so we don't enter ringtone code.
            } else {
                // Request the permissions.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type /* requestCode */);
                // Returns without clearing the pending fields; onRequestPermissionsResult needs
                // pendingSaveIndex.
                return;
            }
        }

        // Unknown types perform no save but still clear the pending fields below.
        switch (type) {
            case SAVE_REQUEST_RINGTONE: {
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            } break;
            case SAVE_REQUEST_NOTIFICATION: {
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            } break;
            case SAVE_REQUEST_ALARM: {
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            } break;
        }
        pendingSaveType = -1;
        pendingSaveIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAgeMs; the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.action.LOAD", null, this,
                Audio526610_PlaylistManager.class);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio526610_playlist.json");
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A template
     * carrying the current shuffle and repeat modes is handed over statically, the intent names
     * the four arrays and the save file, and the manager saves after expanding. Refresh progress
     * runs until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio526610_PlaylistManager.class);
        Playlist.PlaylistExpander ppBuilder = new Playlist.PlaylistExpander(this);
        ppBuilder.name = "Audio526610/playlist_0";
        ppBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        ppBuilder.shuffleMode = getShuffleMode();
        ppBuilder.repeatMode = getRepeatMode();
        ppBuilder.id = getClass().getName();
        // The template must be in place before startService so the manager finds it when the
        // intent is handled.
        Audio526610_PlaylistManager.setLoadedPlaylist(ppBuilder.build());
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio526610_track_files);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio526610_track_titles);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio526610_track_descriptions);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio526610_track_types);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio526610_playlist.json");
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager is treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        boolean retVal = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * True only in the MEDIA_MOUNTED state, so a read-only or removed card reports false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live track and, for
     * ringtones only, telephony, showing a toast for the first failure. On success it hands the
     * item, playlist folder and type to SetRingtoneService, whose outcome is broadcast back to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(service);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes index current, reads the item through the adapter, pushes the whole playlist to the
     * service and sends a play intent naming the index. With no adapter item or no service
     * reference nothing is sent; recyclerView must already be set by onCreate.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);

                // Action and class come from the service instance, so the intent reaches the
                // running service.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Clearing the cached title view makes the next setStatusText look it up again.
                trackTitleView = null;

                // When not yet bound, binding with the play intent lets audioServiceConnection
                // reconcile the playlist on connection.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // We're already bound, so just update the UI to match the new state:
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Treats the player as playing only when the service plays our playlist, then shows exactly
     * one of play and pause; both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isServicePlayingOurPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text even when the view is missing, so it can still be saved and compared later.
     */
    private void setStatusText(String status)
    {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Looks the label up on first use and keeps it for later calls.
     */
    private void setCurrentTime(String currentTime)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Ignores null and empty messages; otherwise retexts and reshows the shared toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Compares playlists only, so it is also true while the service is paused or stopped on our
     * playlist.
     */
    private boolean isServicePlayingOurPlaylist()
    {
        boolean retVal = false;
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Starts the blink ticks; stopBlinking or a Preparing/Playing/Stopped broadcast ends them.
     */
    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only once the label is known and forces it visible, since a blink tick may have left
     * it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and time label, looking the bar up if it was dropped in onStop.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up afresh on each call. With no service or another playlist in the
     * service, it resets every control to the no-track state and redraws the rows. Otherwise it
     * sets max and position from the service, fills both time labels, starts the poller when
     * playing, installs the seek listener and updates the buttons.
     */
    private void updatePlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingOurPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");

                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Without a loaded track the bar is enabled but left at 0 and the time labels are not
            // touched.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service text replaces the status only when no title view is cached or the
                // status still shows no_track, so an error message set by the receiver stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setStatusText(audioService.getNowPlayingText());
                }

                String curTime = "";
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    curTime = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    curTime = "0:00";
                }
                setCurrentTime(curTime);

                String totalTime = "";
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 as the total.
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                } else {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Replaced on each call, so only the latest listener is attached.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek; progress set by the poller or broadcasts arrives with
                    // fromUser false. Dragging while another playlist plays updates only the
                    // label.
                    if (fromUser && audioService != null) {
                        // It's a user change (rather than program change) so change the music
                        // position.  We don't need to change the progress since it has already
                        // been changed:
                        if (isServicePlayingOurPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String curTime = TimeFormatter.format(progress);
                        setCurrentTime(curTime);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seek) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seek) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * With the menu present the refresh action view is expanded now; otherwise the flag makes
     * onCreateOptionsMenu start it once the menu exists.
     */
    private void startRefreshProgress()
    {
        boolean doStartRefresh = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            doStartRefresh = false;
        }
        startProgressWhenActionReady = doStartRefresh;
    }

    /**
     * Collapses the action and clears the deferred flag so a later menu creation does not restart
     * the progress.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Applies the mode to our playlist, reshuffling it on SHUFFLE, and to the service's playlist,
     * which is reshuffled only when its tracks differ from ours. Then the indicator is redrawn,
     * the mode name is stored and the message, if any, is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // If we're not presently running the matching playlist, then scramble the service
            // playlist if required:
            boolean scrambleIfNecessary = true;
            if (playlist != null && servicePlaylist.hasSameTracks(playlist)) {
                scrambleIfNecessary = false;
            }
            if (scrambleIfNecessary && mode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Store the new shuffle mode for later instances:
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                 editor.putString(PREF_PLAYLIST_MODE, mode.name());
                 // commit writes the preference before returning, so later getShuffleMode calls
                 // read the new value.
                 editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on our playlist, redraws the indicator, stores the mode
     * name and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Store the new repeat mode for later instances:
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                 editor.putString(PREF_REPEAT_MODE, mode.name());
                 editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, told apart by its which argument; the cancel listener
     * covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Redraws both indicators from the effective modes returned by the getters.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A customColor of -1 means no custom swatch, so the controls bar keeps its background; the
     * contrast color drives the control tint either way.
     */
    @Override
    protected void onToolbarSwatchReady(int customColor, int contrastColor) {
        if (customColor != -1) {
            controlsBackgroundColor = customColor;
            LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        updateControlColors(contrastColor);
    }

    //
    // Sets the color to use with the seek bar and the control buttons.  Pass in a value of
    // -1 for defaultColor and this will use a computed value based off of the toolbar's
    // theme.
    private void updateControlColors(int defaultColor)
    {
        // With -1 the toolbar theme's primary text color is used; if the theme attribute is
        // missing, controlColor keeps its previous value.
        if (defaultColor == -1) {
            int originalSwatchTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (originalSwatchTheme != 0) {
                defaultColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, originalSwatchTheme));
                controlColor = defaultColor;
            }
        } else {
            controlColor = defaultColor;
        }
        // The inactive color starts equal to the active one and is dimmed through the theme only
        // when a toolbar theme exists.
        inactiveControlColor = controlColor;

        int originalSwatchTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (originalSwatchTheme != 0) {
            inactiveControlColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createThemedContext(this, originalSwatchTheme), controlColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }

        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint; the indicator updates retint them
        // according to the current mode.
        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * Sets up the toolbar, inflates and wires the controls, prepares the list and restores saved
     * dialog and refresh state before obtaining the playlist. Autoplay is not started here; it
     * waits for the service connection or the playlist broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio526610_activity_title);

        // The controls layout is inflated into the stub; if inflation returns null the stub is
        // hidden.
        ViewStub vsControllerHolder = (ViewStub)findViewById(R.id.music_controls);
        if (vsControllerHolder != null) {
            vsControllerHolder.setLayoutResource(R.layout.music_controls);
            vsControllerHolder.setInflatedId(View.NO_ID); // We never need this
            View v = vsControllerHolder.inflate();
            if (v == null) {
                vsControllerHolder.setVisibility(View.GONE);
            }
        }

        // Buttons found here are cached so later visibility and tint updates reuse them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        View stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppIconResolver.getDefaultId(this);
        }

        // Whether track info was being shown or fetched before the activity was recreated:
        boolean hadTrackInfo = false;
        // A trackInfoItem saved in the bundle means a fetch was pending, which counts as having
        // track info just like an open dialog.
        if (savedInstanceState != null) {
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hadTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                hadTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track to autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // With the manager idle, an expandable playlist is loaded from its saved file (or expanded
        // on a miss), while a fixed one is built right away from the resource arrays.
        if (!Audio526610_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio526610_track_types,
                                        R.array.Audio526610_track_files);

            if (this.playlistIsExpandable) {
                // The playlist is reloaded if it is older than 24 hours, or immediately when the
                // activity is recreated while track info was shown or being fetched.
                this.needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same age limit onRestart passes.
                long maxAgeMs = 24 * 60 * 60 * 1000;
                if (this.showingTrackInfo || hadTrackInfo) {
                    maxAgeMs = 0;
                }
                loadPlaylist(maxAgeMs);
            } else {
                // The fixed playlist is ready immediately, so the list is filled without waiting
                // for a broadcast.
                Playlist.PlaylistExpander ppBuilder = new Playlist.PlaylistExpander(this);
                ppBuilder.name = "Audio526610/playlist_0";
                Playlist.PlaylistExpander tracksBuilder = ppBuilder.withResources(this,
                                   R.array.Audio526610_track_files,
                                   R.array.Audio526610_track_titles,
                                   R.array.Audio526610_track_descriptions,
                                   R.array.Audio526610_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, its broadcast will deliver the playlist. On a fresh start the
            // flags are computed here; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio526610_track_types, R.array.Audio526610_track_files);
            }
            // An expansion already running shows the refresh progress until its result arrives.
            if (Audio526610_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display d = wm.getDefaultDisplay();
            if (d != null) {
                displayRotation = d.getRotation();
            }
        }

        // Theme-based tint until onToolbarSwatchReady supplies the contrast color.
        updateControlColors(-1);
    }

    /**
     * Gives the playlist to the adapter, creating the adapter on first use, restores the saved
     * scroll position, then starts a pending autoplay when the service is bound and either stopped
     * or paused on another playlist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio526610));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Pending autoplay:
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isNowPlaying = playlist.matches(audioService.getPlaylist());
                // Example: service paused on our own playlist gives no play, yet autoPlayTrack is
                // still reset below.
                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isNowPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlaying)) {
                    playTrack(0);
                }
            } else {
                // No autoplay pending, so nothing more to do.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void saveListPosition()
    {
        // Store the user list index if it can be found:
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 no special permission exists, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean bAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                bAllowed = true;
            } else {
                bAllowed = false;
            }
        }
        return bAllowed;
    }

    /**
     * Records the pending save and asks through a dialog; OK opens the system write-settings
     * screen for this package, and onActivityResult continues with the result.
     */
    private void requestWriteSettings(final int type, final int index)
    {
        // Cache off the type and index so we can retrieve them if necessary later (i.e. if
        // the user needs to give permission to use the system settings menu in order to set
        // the ringtone:
        pendingSaveType = type;
        pendingSaveIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.Soldeno.DangdutNewPalapa"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PRIVILEGE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // User doesn't want to do it anymore.  Clear the values for now:
                        default:
                            // Treat anything else like cancel.
                            pendingSaveType = -1;
                            pendingSaveIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    // Treat a cancel like a user saying they didn't want to do it
                    // anymore.  Clear the values for now:
                    pendingSaveType = -1;
                    pendingSaveIndex = -1;
                }
            }
        );
    }

    // Hands the newly loaded playlist to the audio service, keeping the track that is
    // currently playing selected in the new playlist.
    private void syncServicePlaylist(Playlist targetPlaylist)
    {
        // Needs both a bound service and a new playlist; otherwise the service is left untouched.
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service holds our current playlist object, no index remapping is done;
                // only the state copy and the hand-off follow.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    // A service playing an unrelated playlist is left alone.
                    if (!servicePlaylist.matches(targetPlaylist)) {
                        return;
                    }
                    // Example: service index 3 whose item no longer equals the service's current
                    // item; the current item is then looked up in the new list, first as an item
                    // and then by uri, giving -1 when absent.
                    int scrollListIndex = servicePlaylist.getCurrentIndex();
                    if (scrollListIndex == -1
                            || !AudioItem.sameItem(servicePlaylist.getItem(scrollListIndex), audioService.getCurrentItem())) {
                        // We need to find the matching item in the new list:
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            scrollListIndex = targetPlaylist.indexOf(currentItem);
                            if (scrollListIndex == -1) {
                                scrollListIndex = targetPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            scrollListIndex = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(scrollListIndex)) {
                        targetPlaylist.setCurrentIndex(scrollListIndex);
                    }
                }
                // Playback state is copied so the new list shows the same state as the service.
                targetPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Negative indices are ignored; others start that track.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the row index and group ids the action (1 ringtone, 2 notification, 3 alarm,
     * 4 share, 6 track info, 11 to 19 cache and playback), which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                final int groupId = 6;
                menu.add(groupId, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony.
            if (canSetRingtone && hasTelephony()) {
                final int groupId = 1;
                menu.add(groupId, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                final int groupId = 2;
                menu.add(groupId, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                final int groupId = 3;
                menu.add(groupId, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                final int groupId = 4;
                menu.add(groupId, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                addCacheMenuItems(menu, index, item);
            }
        }
    }

    // Adds the groups 11-19 that onContextItemSelected handles, each where its handler would act.
    private void addCacheMenuItems(ContextMenu menu, int index, AudioItem item) {
        // The row is our current track when the service holds our playlist and this row is its
        // current index.
        boolean isOurCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                && playlist.isCurrent(index);
        // cs stays null when the cache service is unbound or has no record for the uri.
        CacheItem.CacheState cs = null;
        if (cacheService != null && cacheService.containsItem(item.uri)) {
            cs = cacheService.getItem(item.uri).state;
        }
        if (item.isCacheable() && !item.trackType.isLiveStream()) {
            // A queued or downloading item offers cancel; an item not yet cached offers
            // download-and-play and plain download.
            if (cs == CacheItem.CacheState.QUEUED || cs == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheService == null || !cacheService.isCached(item.uri)) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
        // Pause while our current track plays, play in every other case.
        if (isOurCurrentTrack && audioService.isPlaying()) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        // Stop only for our current track when the service is not already stopped.
        if (isOurCurrentTrack && !audioService.isStopped()) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Rewind for our current track or for any item with a cache record, since its saved
        // progress can be reset.
        if (audioService != null && (isOurCurrentTrack || cs != null)) {
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        }
        // Delete only when a downloaded copy exists.
        if (cacheService != null && cacheService.isCached(item.uri)) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526610_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activities are listed in a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return s_parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the settings screen, retries the pending save if writing is now allowed, else drops
     * it; requestSaveAs may still ask for storage permission next.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PRIVILEGE) {
            if (canWriteSettings()) {
                if (pendingSaveType != -1 && pendingSaveIndex != -1) {
                    requestSaveAs(pendingSaveType, pendingSaveIndex);
                }
            } else {
                pendingSaveType = -1;
                pendingSaveIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch with interruption allowed and drops the item and service
     * references before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reads the player type, binds the audio service unless bound or already binding, binds the
     * cache service, registers each receiver once and refreshes the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        podcastMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            // We aren't attached, but we want to start up the audio service.
            audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0, the same value the play intents in this class send.
            serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
            // Binding with BIND_AUTO_CREATE starts the service.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag is set from bindService's result, not from the connection callback.
            cacheServiceBound = bindService(new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter playbackIntentFilter =
                new IntentFilter("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED");
            playbackIntentFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackIntentFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED");
            playbackIntentFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED");
            playbackIntentFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.ERROR");
            playbackIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playbackIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Hands the playlist to the manager statically, then starts the save; completion arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent expanderIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.action.SAVE",
            null, this, Audio526610_PlaylistManager.class);
        expanderIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME",
            "Audio526610_playlist.json");
        Audio526610_PlaylistManager.setLoadedPlaylist(playlist);
        startService(expanderIntent);
    }

    /**
     * Saves the playlist, cancels the cache sync task, unbinds both services and unregisters all
     * receivers, mirroring onStart so the next start rebinds and re-registers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistIsExpandable && !Audio526610_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true /* interrupt allowed */);
            cacheTask = null;
        }

        // Unbinds also when the bind is still outstanding, so the connection is released either
        // way.
        if (audioServiceBound || audioServiceBinding) {
            // The user is going away, so we unbind from the service.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReadyUnused() {}

    /**
     * Saves dialog, status and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                // The scroll offset is read from the live dialog view so a recreated dialog
                // restores it.
                this.trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, refreshes ads and reacts to the manager's status: EXPANDED
     * re-expands, SAVED reloads with a 24-hour age limit (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio526610_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Request codes are the save types, so each grant finishes its save with the stored index; the
     * pending fields are cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SAVE_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSaveIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SAVE_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSaveIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SAVE_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSaveIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSaveType = -1;
        pendingSaveIndex = -1;
    }

    /**
     * Id 2 builds the track info dialog and id 3 the indeterminate progress dialog;
     * onPrepareDialog fills the first and starts the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog clears the flag so a later save does not restore it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog so
                // it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Shows or hides a heading, separator line and text of the track info dialog.
    private void showTrackInfoSection(View heading, View line, TextView text, String value) {
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For id 2, fills the title and each section from the stored fields and restores the scroll
     * offset. For id 3, starts the fetch for trackInfoItem; every path ends with a callback
     * showing dialog 2 or with the progress dialog removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
                showTrackInfoSection(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
                showTrackInfoSection(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
                showTrackInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);

                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                showTrackInfoSection(trackInfoView.findViewById(R.id.description_heading),
                        trackInfoView.findViewById(R.id.description_line),
                        descriptionText, trackInfoDescription);
                // Scroll restore is only needed when a description exists, since that section is
                // what makes the dialog scroll.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null) {
                    // Restore the scroll position of the dialog:
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll applies after the view has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams query station statistics with TrackLoader, unless the URL is the
                // one that failed last time.
                if (item.trackType.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        this.trackInfoItem = item;
                        TrackLoader shoutcastTask = new TrackLoader(
                                new TrackLoader.FetchListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                // An empty result records the URL so the next request skips the
                                // network.
                                if (result == TrackResult.empty()) {
                                    lastBadUrl = item.uri;
                                }
                                onTrackInfoReady(item, result);
                            }
                        });
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Known-failing URL: the dialog opens at once with only the item title.
                    onTrackInfoReady(item, TrackResult.empty());
                    return;
                }
                this.trackInfoItem = item;
                // Shared callback for file metadata: album, artist and year come from the
                // metadata, or from the item when it is null; title and description always come
                // from the item.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        AudioItem source = metadata != null ? metadata : item;
                        trackInfoTitle = item.title;
                        trackInfoAlbum = source.album;
                        trackInfoArtist = source.artist;
                        trackInfoYear = source.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Bundled assets are read through an asset file descriptor instead of over the
                // network.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other item fetches its metadata from its uri.
                StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is just removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh actions by their flags,
     * and starts deferred refresh progress once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here; startRefreshProgress depends on it being non-null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the submenu entries matching the effective shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // PREF_PLAYLIST_MODE menu item:
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeNormalItem = shuffleModeSubmenu.findItem(itemId);
                if (shuffleModeNormalItem != null) {
                    shuffleModeNormalItem.setChecked(true);
                }
            }
        }

        // PREF_REPEAT_MODE menu item:
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // A mode outside these three leaves the repeat-off entry checked.
                switch (mode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                    } break;
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                    } break;
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                    } break;
                }
                MenuItem repeatModeNormalItem = repeatModeSubmenu.findItem(itemId);
                if (repeatModeNormalItem != null) {
                    repeatModeNormalItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * activityCreated true means the item was handled here; false passes it on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean activityCreated = true;
        int itemId = item.getItemId();

        switch (itemId) {
            // Stop goes to the service as a start intent; without a service the item is ignored.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } break;
            case R.id.refresh: {
                //
                // Refresh button click.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } break;
            // Prefers the service's now-playing text plus the current item's shareable uri;
            // otherwise shares the playlist's current item; with neither, falls back to "listening
            // to" the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasShareableUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            String shoutcastUrl = item1.uri;
                            message += shoutcastUrl;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    String title = getShareText(item1);
                    message = title;
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppIconResolver.getAppName(this, appLabelRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
            } break;
            // Shuffle items are handled here yet return false, so the base class also sees them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                activityCreated = false;
            } break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                activityCreated = false;
            } break;
            // Repeat items need a playlist; without one they pass to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    activityCreated = false;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    activityCreated = false;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    activityCreated = false;
                }
            } break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                activityCreated = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } break;
            default: {
                activityCreated = false;
            } break;
        }

        return activityCreated || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        // -1 is not a row index, so such items go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;
        boolean logEvent = false;

        switch (groupId) {
            case 1:
                // Write-settings access is checked first; storage permission is checked afterwards
                // inside requestSaveAs.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSaveAs(SAVE_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettings(SAVE_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestSaveAs(SAVE_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(SAVE_REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestSaveAs(SAVE_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettings(SAVE_REQUEST_ALARM, index);
                    }
                }
                break;
            case 4:
                if (canShareTrack) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            String title = getShareText(audio);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppIconResolver.getAppName(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Sets the item and shows dialog 3; its preparation starts the metadata fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        trackInfoItem = item1;
                        showDialog(3);
                    }
                }
            } break;
            // Downloads the track and plays it when done: a PendingIntent carrying the play
            // action, index, playlist id, manager prefix, optional title and a nested
            // PendingIntent to reload the playlist is handed to the cache service, or sent in a
            // DOWNLOAD intent when the cache service is unbound.
            case 11: {
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null && audio.isCacheable() && !audio.trackType.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents from matching and
                        // replacing earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audio.title;

                        Intent serviceIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.PLAY",
                                                          null, this, AudioService.class);
                        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio526610_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            // Title to display inside service notification.
                            serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TITLE", itemTitle);
                        }

                        Intent playlistLoadIntent = Audio526610_PlaylistManager.createLoadIntent(
                            this, "Audio526610_playlist.json");
                        // The nested intent lets the audio service reload this playlist by itself
                        // when the download finishes.
                        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0 /* flags */));

                        PendingIntent pendingIntent = PendingIntent.getService(
                            this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // intent starts it.
                            if (cacheService != null) {
                                cacheService.download(audio.uri,
                                                           false,
                                                           true /* autoplay */,
                                                           pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", audio.uri);
                                cacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            // Download without autoplay; an unbound cache service gets a DOWNLOAD intent started
            // after the switch.
            case 12: {
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null && audio.isCacheable() && !audio.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", audio.uri);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", false);
                        } else {
                            cacheService.downloadItem(audio.uri);
                        }
                    }
                }
            } break;
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        cacheService.cancelDownload(audio.uri);
                    }
                }
            } break;
            // Groups 14 and 15 both start the row's track.
            case 14: // Intentional fall-through:
            case 15: {
                playTrack(index);
                logEvent = true;
            } break;
            // Pause applies only to our current track; the intent is sent after the switch.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
            } break;
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
            } break;
            // For our current track, seeks to 0 and resets its cached progress; for another track
            // only the cached progress is reset. The rows are redrawn when either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Delete goes to a bound cache service directly, or as a DELETE intent started after
            // the switch.
            case 19: {
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", audio.uri);
                        } else {
                            cacheService.deleteItem(audio.uri);
                        }
                    }
                }
            } break;
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Intents built in the switch are started here, after any of its branches.
        if (intent != null) {
            startService(intent);
        }
        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();

            // Play pushes our playlist to the service and resumes at its current index, or index 0
            // without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    int playlistIndex = 0;
                    if (playlist != null) {
                        playlistIndex = playlist.getCurrentIndex();
                    }
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                                                        this, audioService.getClass());
                    serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", playlistIndex);
                    serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
                    case OFF: {
                        // Goto "repeat one":
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    } break;
                    case ONE_TRACK: {
                        // Goto "repeat all":
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    } break;
                    case ALL_TRACKS: {
                        // Goto "repeat off":
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    } break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playlist manager results: loaded or expanded lists replace ours and go to the
     * service, a miss triggers expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist when it has none or already plays the
                // playlist shown here:
                boolean bNeedListReset = true;
                // The service is not reset when unbound or when it holds a different, non-null
                // playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    bNeedListReset = false;
                }

                // Modes are read before the swap so the new playlist keeps the current shuffle and
                // repeat settings.
                Playlist.RepeatMode ourMode = getRepeatMode();
                Playlist.ShuffleMode ourShuffle = getShuffleMode();
                Playlist newPlaylist = Audio526610_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = ourMode;
                    playlist.shuffleMode = ourShuffle;

                    syncServicePlaylist(playlist);

                    // Setup the UI correctly:
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The freshly loaded list is written back through the manager.
                    savePlaylist();

                    // bNeedListReset is false whenever audioService is null, so this call only
                    // runs with a service.
                    if (bNeedListReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // A paused service on our playlist resumes the blinking after the controls are
                    // refreshed.
                    if (audioService != null && isServicePlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved or too old, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service gets the new playlist when it has none or already plays the
                // playlist shown here:
                boolean bNeedListReset = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    bNeedListReset = false;
                }

                Playlist.RepeatMode ourMode = getRepeatMode();
                Playlist.ShuffleMode ourShuffle = getShuffleMode();
                Playlist newPlaylist = Audio526610_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = ourMode;
                    playlist.shuffleMode = ourShuffle;

                    syncServicePlaylist(playlist);

                    // Setup the UI correctly:
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (bNeedListReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops even when no playlist was delivered.
                stopRefreshProgress();
            } else if (!"com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name missing from
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only broadcasts about the playlist shown here are handled:
            if (!isServicePlayingOurPlaylist()) {
                return;
            }

            if ("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.STATE");
                intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the pause button and a zeroed seek bar while the new track
                    // loads.
                    case Preparing: {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    } break;
                    // Stopped resets the bar, shows play and blanks any status other than
                    // no_track.
                    case Stopped: {
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                    } break;
                    // Playing refreshes all controls, which also restarts the one-second poller.
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    } break;
                    // Paused shows play and blinks the time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    } break;
                    default: {
                        // Nothing to do here...
                    } break;
                }

                // Every state change redraws the rows so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label directly, independent of the poller.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.Soldeno.DangdutNewPalapa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String curTime = TimeFormatter.format(position);
                    setCurrentTime(curTime);
                }
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; new text is blanked when the player is stopped and
                // the status is not no_track.
                String newStatusText = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.NOW_PLAYING_TEXT");
                if (newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // The player is stopped, so the now playing text is cleared:
                        newStatusText = "";
                    }
                }
                setStatusText(newStatusText);
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.ERROR".equals(action)) {
                // Service error messages replace the status text.
                String errorString = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setStatusText(errorString);
                }
            }
        }
    }

    /**
     * The stored mode wins. Because getString has a default, it is null only when the preferences
     * object is missing; then the playlist's mode, the service's mode, and finally OFF are used.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode retVal = getStoredRepeatMode();
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.repeatMode;
            } else if (audioService != null) {
                retVal = audioService.getRepeatMode();
            } else {
                retVal = Playlist.RepeatMode.OFF;
            }
        }
        return retVal;
    }

    private Playlist.RepeatMode getStoredRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String repeatMode =
                settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatImageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            int colorFilterId;

            // OFF uses the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the
            // active tint, and ALL_TRACKS the plain icon in the active tint, set by the final call
            // below.
            switch (mode) {
                case OFF: {
                    repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilterId = inactiveControlColor;
                } break;
                case ONE_TRACK: {
                    repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilterId = controlColor;
                } break;
                case ALL_TRACKS: {
                    repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilterId = controlColor;
                } break;
                default: {
                    repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageButton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatImageButton.setColorFilter(colorFilterId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode retVal = getStoredShuffleMode();
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String shuffleMode =
                settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException when the stored name matches no ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageView shuffleImageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            int colorFilterId;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilterId = inactiveControlColor;
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps whatever drawable is already set and only switches to the
                    // active tint.
                    colorFilterId = controlColor;
                    break;
                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImageButton.setColorFilter(colorFilterId, PorterDuff.Mode.SRC_IN);
        }
    }
}
