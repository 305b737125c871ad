/*
 * Plays a playlist of tracks through a bound AudioService and mirrors that service's state in a
 * seek bar, time labels, a title label and play/pause buttons. onCreate either builds the playlist
 * straight from resource arrays or asks the separate playlist-manager service to load or expand
 * it. Those results come back as local broadcasts to PlaylistManagerReceiver, which swaps in the
 * new playlist, attaches it to the service and refreshes the list adapter. onStart binds the audio
 * and cache services and registers three local receivers, and onStop undoes each of them, so
 * service calls depend on the connection callbacks that run in between. Per-track context-menu
 * actions (track info, ringtone and other sounds, share, cache downloads, pause, stop, rewind) are
 * encoded as menu group ids and decoded in onContextItemSelected. Shuffle and repeat modes are
 * stored in shared preferences, and the stored value wins over the playlist's and the service's
 * own modes.
 */
package com.Soldeno.DangdutNewPalapa;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.Soldeno.DangdutNewPalapa.Playlist.AdvanceReason;
import com.Soldeno.DangdutNewPalapa.Playlist.PlaylistExpander;
import com.Soldeno.DangdutNewPalapa.Playlist.RepeatMode;
import com.Soldeno.DangdutNewPalapa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * An activity for playing audio
 */
public class Audio527778 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener{

    /**
     * Returned as the analytics activity type, and lowercased with a suffix by getEventName, which
     * gives "audio_event".
     */
    private static final String EVENT_TYPE = "Audio";
    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog: 2 is the dialog that shows the
     * collected track info, and 3 is the indeterminate progress dialog whose preparation starts
     * the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * sound assignment that was waiting on that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day. It is passed to loadPlaylist as the largest
     * accepted age of the saved playlist file; onCreate passes 0 instead when it restores a
     * track-info dialog or fetch.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;

    /**
     * Static, so a single checker serves every instance of this activity; isParentReachable is the
     * only caller in this class.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate; several methods call getAdapter on it without a null check, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView playlistView;
    /**
     * Used both for the list layout and for saving and restoring the first fully visible row
     * across pauses.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means "not resolved yet"; onCreate fills it once from AppIconResolver, and the share
     * actions use it to name the app when they have no track text.
     */
    int appLabelRes = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Mirrors the text last given to setTrackTitle, even when the label is missing. The receivers
     * and refreshPlaybackUi compare it with R.string.no_track to tell a placeholder from a real
     * title, and it is saved in the instance state.
     */
    private String statusText;
    /**
     * The trackInfo* fields hold what the track-info dialog displays. onSaveInstanceState saves
     * them and onCreate restores them, so the dialog can be rebuilt after recreation;
     * showTrackInfo always sets artist, album and year to "".
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. The audioService
     * reference itself is kept beyond that and only cleared in onDestroy, so a null check on
     * audioService does not prove the binding is live.
     */
    private boolean audioServiceBound;
    /**
     * True when the track resources need the playlist manager; it decides whether onStop saves the
     * playlist and whether onRestart reloads it. It is saved in the instance state because
     * onCreate skips recomputing it while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service exist; onCreate
     * always resets it to false, and it is cleared once handled.
     */
    private boolean pendingAutoStart;
    private Playlist playlist;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; startRefreshAnimation then
     * expands it, or records startProgressWhenReady when the menu does not exist yet.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * The item whose metadata is being fetched. It is saved as a parcelable so a fetch in progress
     * survives recreation, and onCreate then loads the playlist with age 0.
     */
    AudioItem pendingItem;
    /**
     * A sound assignment waiting for a permission, kept across the permission and settings round
     * trips. -1 means none; the codes 1, 2 and 3 stand for ringtone, notification and alarm, and
     * map to sound types 1, 2 and 4.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the info dialog is meant to be visible; the OK and cancel handlers clear it, and
     * onSaveInstanceState reads the dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The URL that isNewBadHtml compares against; it is volatile because it is read from code
     * posted by background callbacks, and saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo and clearTrackInfo when a result arrives.
     */
    MetadataTask trackInfoTask;
    private boolean retainingInstance;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Both colors start as white with alpha 0xDF and are replaced by applyThemeColors; primary
     * tints active controls and secondary tints inactive indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private boolean audioCacheBound = false;
    private CacheDownloadTask cacheDownload;
    /**
     * Set when bindService has been called but no connection has been reported yet. It stops
     * onStart from binding twice and lets onStop unbind even before the connection arrives.
     */
    private boolean bindingPending = false;
    /**
     * Created anew each time the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags gate the entries in the per-track context menu and are checked again in
     * onContextItemSelected before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the options menu's share action is kept and shown as an action with an
     * icon, or removed.
     */
    private boolean shareMenuItemVisible = true;
    private int toolbarColor;
    /**
     * The visibility the blink runnable applies on its next tick; it is flipped after each tick.
     */
    private boolean blinkState = false;
    /**
     * A Handler built with no arguments is bound to the looper of the constructing thread, the
     * main thread here, so runnables posted by background fetch callbacks touch views on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none. It is consumed once, by
     * onServiceConnected or refreshPlaylistAdapter, whichever finds both a playlist and a service
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * The {@link android.content.ServiceConnection} for connecting to {@link AudioService}<br/>
     * Provides two-way communication between this {@link android.app.Activity} and {@link AudioService}
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        /**
         * Called when {@link AudioService} is connected to this {@link android.app.Activity}
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder has to be this app's ServiceBinder. serviceRef.get() may yield null,
            // which the later null checks on audioService allow for, although audioServiceBound is
            // still set.
            ServiceBinder binder = (ServiceBinder) serviceBinder;

            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            // The UI is refreshed first, so the bar, times and buttons show the service's state
            // before the playlist is reconciled below.
            refreshPlaybackUi();

            // A paused track of this playlist makes the current-time label blink again after
            // reconnecting, matching the Paused branch of AudioServiceReceiver.
            if ((null != audioService) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (null != blinkController) {
                    blinkController.start();
                }
            }

            // Reconciliation: a service with no playlist or an empty one receives this activity's
            // playlist, and a service whose playlist matches this one is adopted, so both work on
            // one object and the adapter is rebound to it. A service playing some other playlist
            // is left alone.
            Playlist servicePlaylist;
            if ((null != playlist) && (null != audioService)) {
                servicePlaylist = audioService.getPlaylist();
                if ((null == servicePlaylist) || (0 == servicePlaylist.size())) {
                    audioService.setPlaylist(playlist);
                    // Each time the activity hands a playlist to the service it resets startIndex
                    // to 0 and turns resume playback off; the same pair recurs at the other
                    // setPlaylist calls.
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The explicit launch track wins over pendingAutoStart, and both are cleared so
                // playback starts only once. This only runs when a playlist already exists;
                // otherwise refreshPlaylistAdapter starts it once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    playTrackAt(0);
                    pendingAutoStart = false;
                }
            }

            // The indicators are drawn last, from the effective modes, which read the stored
            // preferences before the playlist or the service.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        /**
         * Called when the {@link AudioService} is disconnected from this {@link android.app.Activity}
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * The {@link android.content.ServiceConnection} for connecting to {@link AudioCacheService}<br/>
     * Provides two-way communication between this {@link android.app.Activity} and {@link AudioCacheService}
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        /**
         * Called when {@link AudioCacheService} is connected to this {@link android.app.Activity}
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;

            // Same binder contract as the audio connection; the cache service reference is used
            // without a null check on the next line.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            // selectCache is called before mergeAndDelete, with the shared cache file name first
            // and this activity's own cache file name second.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio527778_cache.dat");
            // A new sync task runs on every connection. Its activity field must be set before
            // execute because doInBackground reads the playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio527778.this;
            cacheSyncTask.execute();
        }

        /**
         * Called when the {@link AudioCacheService} is disconnected from this {@link android.app.Activity}
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The download handle is dropped together with the flag, because it belongs to the
            // lost service.
            audioCacheBound = false;
            cacheDownload = null;
        }
    };

    /**
     * The controller for blinking the current position indicator
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // Each tick toggles the current-time label, so two ticks make one on/off cycle. When
            // the ticks run is up to BlinkController, and stopBlinking leaves the label visible
            // again.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the progress bar every second
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            int position;
            // Polls the service's position. The runnable re-posts itself on the seek bar after
            // 1000 ms only while the service reports playing, so the loop ends by itself on pause
            // or stop.
            if (null == audioService) {
                return;
            }
            if (null != seekBar) {
                position = audioService.getPosition();
                // getPosition returns -1 when there is no position; the label then reads 0:00
                // instead of a formatted time.
                if (-1 != position) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Build a description of a track
     *
     * @param item The track
     * @return A text description of the track
     */
    private String describeTrack(AudioItem item) {
        String description;

        description = "";
        // A null item skips everything, and the method still returns the listening_to string
        // wrapped around "".
        if (null != item) {
            if ((null != item.title) && (item.title.length() > 0)) {
                String artist;
                String album;
                String shoutcast;
                boolean artistFlag;
                boolean albumFlag;
                boolean shoutcastFlag;

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with no artist and album "B" the result is "Song (B)". The year is held in the
                // local named shoutcast.
                description = item.title;

                artist = item.artist;
                album = item.album;
                shoutcast = item.year;

                artistFlag = (null != artist) && (artist.length() > 0);
                albumFlag = (null != album) && (album.length() > 0);
                shoutcastFlag = (null != shoutcast) && (shoutcast.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the commas go only between parts that are present.
                if (artistFlag || albumFlag || shoutcastFlag) {
                    description += " (";
                    if (artistFlag) {
                        description += artist;
                        if (albumFlag) {
                            description += ", " + album;
                        }
                        if (shoutcastFlag) {
                            description += ", " + shoutcast;
                        }
                    } else {
                        if (albumFlag) {
                            description += album;
                            if (shoutcastFlag) {
                                description += ", " + shoutcast;
                            }
                        } else {
                            if (shoutcastFlag) {
                                description += shoutcast;
                            }
                        }
                    }
                    description += ")";
                }
                // Example: "Song (A)" with a shareable URI becomes "Song (A) " followed by the
                // URI.
                if (item.hasShareableUri()) {
                    // Shareable tracks carry their URI in the description
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if ((null != item.uri) && (item.uri.length() > 0)) {
                description = item.uri;
            }
        }
        // The wrapping happens in every case, so callers always receive a listening_to sentence.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * The Android M+ permission check way of setting a sound
     *
     * @param requestCode 1 for ringtone; 2 for notification sound; 3 for alarm
     * @param trackIndex  The track index to apply
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The request is stored before any dialog or system prompt, because the dialog callbacks
        // and onRequestPermissionsResult read these fields after this method has returned.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The storage permission is needed before a sound can be set. When it is missing, the
        // request code sent is the sound code 1–3 itself, so onRequestPermissionsResult can map
        // the answer straight back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale;

            shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and the permission is requested only from its positive button.
            if (shouldShowRequestPermissionRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode holds the same value as requestCode at this
                                // point, unless another request has replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Audio527778.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Any other button, including negative, drops the pending request,
                            // just as cancelling does.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted, so the code is mapped directly: 1 to type 1, 2 to
            // type 2, and 3 to type 4, the values ringtoneTypeName accepts. Any other code does
            // nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The pending state is cleared in every granted path, so a later settings result
            // cannot replay it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Load the playlist.
     *
     * @param maxAge the maximum age of the playlist in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent;

        // The LOAD request carries the saved playlist's file name and the age limit. The answer
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
        // receiver call expandPlaylist.
        serviceIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.action.LOAD", null, this, Audio527778_PlaylistManager.class);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio527778_playlist.json");
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    /**
     * Display the track info
     *
     * @param item   The selected item
     * @param result The track metadata
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // May be called from a background fetch callback. The task and pending item are cleared at
        // once, and all view work is posted to uiHandler.
        trackInfoTask = null;
        pendingItem = null;
        if (null != uiHandler) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_GET_TRACK_INFO) creates and prepares it fresh.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast;

                    // The comparison with TrackResult.empty() is by reference, so only that exact
                    // instance counts as "no metadata", besides null.
                    if ((null != result) && (result != TrackResult.empty())) {
                        String line = System.getProperty("line.separator");

                        // Example: item title "Radio X" and song "Y" give "Radio X", a blank line,
                        // then "Y", using the platform line separator.
                        if ((result.getSongTitle().length() > 0)) {
                            trackInfoTitle = item.title + line + line + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the status block one fact per line: online or offline (from
                        // status != 0), current and unique listeners, peak, maximum and bitrate.
                        shoutcast = "" + getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line + getString(R.string.metadata_peak_listeners, result.peakListeners) + line + getString(R.string.metadata_max_listeners, result.maxListeners) + line + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three rows for every result shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset before showDialog so onPrepareDialog scrolls the description to the
                    // top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * End the track info lookup: no task runs and no item is pending any more
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Start the track info text at the top when the dialog shows new info
     */
    void refreshTrackInfoText() {
        // Only the scroll offset is reset; the text fields keep their values until showTrackInfo
        // replaces them.
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track info callbacks around showing the dialog; this activity keeps no more
     * track info state.
     */
    void resetTrackInfoState() {
    }

    /**
     * Update the shuffle indicator button to reflect the shuffle mode
     *
     * @param shuffleMode The shuffle mode being applied
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // SHUFFLE keeps whatever drawable is set and tints it with primaryColor; SEQUENTIAL and
        // any other mode set the shuffle icon with secondaryColor.
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != indicator) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the shuffle mode and show a Toast as confirmation
     *
     * @param shuffleMode The shuffle mode
     * @param message     The message to display
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;

        servicePlaylist = null;

        // The activity's playlist takes the mode and, for SHUFFLE, is reordered at once rather
        // than at the next advance.
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // If the shuffle mode is shuffle, then shuffle the playlist immediately
                playlist.shuffle();
            }
        }

        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when there is no activity playlist or
            // hasSameTracks reports false, so a service playlist with the same tracks as the one
            // just shuffled is not shuffled a second time.
            if ((shuffleMode == ShuffleMode.SHUFFLE) && ((null == playlist) || (!servicePlaylist.hasSameTracks(playlist)))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE, which getEffectiveShuffleMode reads first, so this choice
        // outlasts the playlist and service. commit writes synchronously.
        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options-menu path passes null and stays silent; the toolbar toggle passes a
        // confirmation text.
        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Update the repeat indicator button to reflect the repeat mode
     *
     * @param repeatMode The repeat mode
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // OFF gives the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
        // primaryColor, and ALL_TRACKS the plain icon in primaryColor.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != indicator) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Each setColorFilter call replaces the previous filter, so the tint that
                    // remains is primaryColor from the next line.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode and show a Toast as confirmation
     *
     * @param repeatMode The repeating mode
     * @param message    The message to display
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The mode goes to the service first and then to the playlist, and is stored under
        // REPEAT_MODE, which getEffectiveRepeatMode reads before either of them.
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Display a permission dialog with the specified button handler and cancel handler
     *
     * @param message  The permission message to display
     * @param listener The button handler
     * @param cancel   The cancel handler
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        // Both buttons share one listener, which tells them apart by the which argument. The
        // cancel listener covers back and outside touches, which press no button.
        final android.support.v7.app.AlertDialog.Builder dialogBuilder;
        final Dialog dialog;

        dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancel);

        dialog = dialogBuilder.create();

        dialog.show();
    }

    /**
     * Update the play and pause buttons
     *
     * @param playing A flag that is TRUE if the current track is playing; FALSE if it is paused or stopped
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and the service's playlist matches this one;
        // otherwise the play button is shown. Exactly one of the two is visible after this runs.
        final boolean forThis = playing && isPlayingCurrentPlaylist();

        // Buttons are looked up lazily, because onCreate may run before the stub with the controls
        // has been inflated.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (forThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (forThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Test whether the stored bad HTML URL is the one provided
     *
     * @param url The URL to test
     * @return    TRUE if the provided URL does not match the stored one
     */
    private boolean isNewBadHtml(String url) {
        boolean result;

        // Example: with lastBadHtml null, any non-null URL counts as new; a null URL never does.
        // onPrepareDialog uses this to decide whether a live stream is fetched.
        result = (null != url) && !url.equals(lastBadHtml);

        return result;
    }

    /**
     * Request the Settings > Modify system setting permission.
     *
     * @param requestCode Should be 1 for ringtone, 2 for notification, 3 for alarm
     * @param trackIndex  The index of the track to apply
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Used when Settings.System.canWrite fails. The positive button opens the system screen
        // for this app's package, and onActivityResult resumes the request after returning from
        // it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI tells the settings screen which app's permission to
                        // show.
                        intent.setData(Uri.parse("package:com.Soldeno.DangdutNewPalapa"));
                        Audio527778.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Attach a newly loaded playlist to the audio service, keeping the current track where possible
     *
     * @param newPlaylist The loaded playlist
     */
    private void attachPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is simply handed over.
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.checkConsistency();
                // If the service holds a different playlist object that does not match the new
                // one, the method returns early and leaves the service's own playlist playing.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when it still points at the item
                    // the service is playing. Otherwise the item is searched in the new playlist,
                    // first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((-1 == index) || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (-1 == index) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: a playing item found at position 4 makes 4 current; when it is not
                    // found, index stays -1, fails isValidIndex, and the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list rows show the service's state on the
                // new playlist object.
                newPlaylist.playbackState = audioService.getState();
            }
            // The hand-over happens whether or not an index was found; only the early return above
            // skips it.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Show a toast with the given message
     *
     * @param message The message to show
     */
    @SuppressLint("ShowToast")
    private void showToast(String message) {
        // A single Toast is created once and then only has its text replaced and is shown again,
        // so quick toggles update one toast.
        if ((null != message) && (message.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Get the toolbar swatch colors from the current theme and apply them to the body controls
     */
    private void applyThemeColors(int swatchPrimaryColor) {
        int themeId;

        // -1 means no swatch color was given; primaryColor is then taken from the toolbar theme's
        // primary text color, or kept as it was when that theme attribute is absent.
        if (-1 == swatchPrimaryColor) {
            themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (0 != themeId) {
                swatchPrimaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                primaryColor = swatchPrimaryColor;
            }
        } else {
            primaryColor = swatchPrimaryColor;
        }
        // secondaryColor starts equal to primaryColor and becomes an inactive variant of it only
        // when the toolbar theme exists.
        secondaryColor = primaryColor;
        themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (0 != themeId) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        // Update program UI to reflect new colors
        final ImageView play;
        play = (ImageView) findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause;
        pause = (ImageView) findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView track;
        track = (TextView) findViewById(R.id.track_title);
        if (null != track) {
            track.setTextColor(primaryColor);
        }
        final TextView current;
        current = (TextView) findViewById(R.id.time_current);
        if (null != current) {
            current.setTextColor(primaryColor);
        }
        final ImageView previous;
        previous = (ImageView) findViewById(R.id.prev);
        if (null != previous) {
            previous.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next;
        next = (ImageView) findViewById(R.id.next);
        if (null != next) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get secondaryColor here whatever the current mode;
        // updateShuffleIndicator and updateRepeatIndicator apply the mode's tint when they next
        // run.
        ImageView shuffle;
        shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat;
        repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView total;
        total = (TextView) findViewById(R.id.time_total);
        if (null != total) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Set the current audio item as a ringtone, notification sound or alarm
     *
     * @param trackIndex The index of the track to apply
     * @param type       The type of sound to apply (1 for ringtone, 2 for notification, 4 for alarm)
     */
    private void setAsRingtone(int trackIndex, int type) {
        // Checks run in this order, each failure giving a long toast: storage mounted, a playlist
        // present, a valid item, not a live stream, and for type 1 a cellular radio. Only then is
        // SetRingtoneService started with the item, folder and type.
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item;
                Intent serviceIntent;

                item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (null != item) {
                    if (item.trackType.isLiveStream()) {
                        // ringtoneTypeName throws for any type other than 1, 2 or 4, and the
                        // callers in this class pass only those values.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the text of the total time label
     *
     * @param time The time as text
     */
    private void setTotalTime(String time) {
        // The label is looked up lazily and may be absent, in which case the time is dropped.
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Start playing the track at the specified row
     *
     * @param position The zero-based track position
     */
    private void playTrackAt(int position) {
        PlaylistAdapter adapter;
        AudioItem item;

        // The playlist's current index is set even when playback cannot start below, so the list
        // selection still moves.
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, not the playlist. A null adapter or a null service
        // leaves playback untouched.
        adapter = (PlaylistAdapter) playlistView.getAdapter();
        item = null;
        if (null != adapter) {
            item = (AudioItem) adapter.getItem(position);
        }
        if ((null != item) && (null != audioService)) {
            Intent serviceIntent;

            // The activity's playlist replaces the service's before the play intent, so
            // TRACK_INDEX refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same play intent and the UI
            // waits for onServiceConnected; otherwise the UI is refreshed at once.
            if (!audioServiceBound) {
                bindingPending = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Set the text of the current time label
     *
     * @param time The time as text
     */
    private void setCurrentTime(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Get the analytics event name
     *
     * @return The name of the event being logged
     */
    private static String getEventName() {
        // Example: "Audio" becomes "audio_event".
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Get the type name of the ringtone for which to set the sound
     *
     * @param type The ringtone type (1 = ringtone; 2 = notification sound; 4 = alarm)
     * @return The type name
     */
    private String ringtoneTypeName(int type) {
        String name;

        // Only the three RingtoneManager types are accepted; anything else throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Set the text of the track title label and remember it as the status text
     *
     * @param text The title text
     */
    private void setTrackTitle(String text) {
        // statusText is updated before the view lookup, so saved state and placeholder checks see
        // the text even when no label exists.
        statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources
     */
    private void expandPlaylist() {
        Intent serviceIntent;
        PlaylistExpander expander;

        // Uses the application context, so the request does not hold this activity.
        serviceIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio527778_PlaylistManager.class);

        // The expander carries the name, automatic mode, effective shuffle and repeat modes, and
        // this class name as id. It is stored as the manager's current playlist before the EXPAND
        // intent, which gives the track resource arrays as extras.
        expander = new PlaylistExpander(this);
        expander.name = "Audio527778/playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.id = getClass().getName();
        Audio527778_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio527778_track_files);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio527778_track_titles);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio527778_track_descriptions);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio527778_track_types);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio527778_playlist.json");
        // The manager is asked to save after expanding; its PLAYLIST_EXPANDED broadcast stops the
        // refresh animation started below.
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Create or update the playlist adapter and start any pending automatic playback
     */
    private void refreshPlaylistAdapter() {
        if (null == playlistView) {
            return;
        }
        // The adapter is created once, with this activity as both selection and menu listener;
        // later calls only swap in the playlist, so scroll state and view holders survive.
        if (null == playlistView.getAdapter()) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio527778));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by saveListState before any auto-play.
        restoreListPosition();
        if ((null != playlist) && (null != audioService)) {
            if (autoPlayTrack >= 0) {
                // Auto-play starts only when the service is stopped, or paused on a playlist that
                // does not match this one, so a paused track of this playlist is not restarted and
                // a playing one is not interrupted. Example: autoPlayTrack 2 while the service
                // plays does not play, but is still cleared.
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or a pending start there is nothing to do, and
                // pendingAutoStart keeps its value.
                if (!pendingAutoStart) {
                    return;
                }
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            }
            // Reached only when both a playlist and a service exist; otherwise the request waits
            // for onServiceConnected.
            pendingAutoStart = false;
        }
    }

    /**
     * Get the shared preferences of the audio activities
     *
     * @return The preferences
     */
    private SharedPreferences getAudioPreferences() {
        // Mode 0 is MODE_PRIVATE. The file name is shared by the audio activities, so their
        // shuffle and repeat choices are shared as well.
        return getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity", 0);
    }

    /**
     * Get the repeat mode from the preferences, the playlist or the service
     *
     * @return The repeat mode in effect
     */
    private RepeatMode getEffectiveRepeatMode() {
        // readRepeatMode falls back to OFF when nothing is stored, so it returns null only when
        // getAudioPreferences does; only then are the playlist and the service consulted.
        RepeatMode repeatMode = readRepeatMode();
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get the shuffle mode from the preferences, the playlist or the service
     *
     * @return The shuffle mode in effect
     */
    private ShuffleMode getEffectiveShuffleMode() {
        // Same precedence as getEffectiveRepeatMode: the stored value, defaulting to SEQUENTIAL,
        // is used whenever preferences exist.
        ShuffleMode shuffleMode = readShuffleMode();
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode readRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // valueOf throws IllegalArgumentException for a stored string that is not a constant name;
        // this class only ever stores name() values.
        return (null != preferences) ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode readShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        // Reads the PLAYLIST_MODE key that setShuffleMode writes.
        return (null != preferences) ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scroll the list to the position saved by {@link #saveListState()}
     */
    private void restoreListPosition() {
        // getPreferences(0) is this activity's private preference file; without a saved value the
        // list scrolls to row 0.
        SharedPreferences preferences = getPreferences(0);
        if (null != preferences) {
            int index = preferences.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save the list position and the playlist state
     */
    private void saveListState() {
        if (null != layoutManager) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == firstVisible) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstVisible);
                    // The playback state and current track are stored only when a playlist exists;
                    // the list index is stored either way.
                    if (null != playlist) {
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Test whether the audio service is playing this activity's playlist
     *
     * @return TRUE if the service plays this playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // The guard used throughout: a service and a playlist both exist, and the service's
        // playlist matches this one.
        return (null != audioService) && (null != playlist) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so this is always true
        // there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having cellular; only PHONE_TYPE_NONE counts as no
        // radio.
        return (null == telephonyManager) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // External storage counts as available only in the MEDIA_MOUNTED state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Start the refresh progress in the action bar, or remember to start it once the menu item exists
     */
    private void startRefreshAnimation() {
        boolean pending;

        // With the menu item present its action view is expanded now; otherwise the request is
        // remembered for onCreateOptionsMenu, and also saved in the instance state.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        // Also clears the pending flag, so a menu created later does not start the animation
        // again.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the seek bar, times, title and buttons from the audio service
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop sets it to null. Without it, none
        // of the UI below is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            // Active branch: the service plays this playlist. Everything else falls through to the
            // reset at the end.
            if ((null != audioService) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when there is no title view or
                    // the label shows nothing or the placeholder, so a title delivered by
                    // broadcast is kept.
                    if ((null == trackTitleView) || (null == statusText) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime((-1 != duration) ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress loop only while playing; progressRunnable
                    // then keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the label follows the drag in every case.
                        if (fromUser && (null != audioService)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reset branch: disabled bar, zero times, the placeholder title, no blinking, and the
            // list redrawn so no row shows as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ask the playlist manager to save the current playlist
     */
    private void savePlaylist() {
        Intent serviceIntent;

        // The manager saves its current playlist, so this activity's playlist is set as current
        // before the SAVE intent starts.
        serviceIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.action.SAVE", null, this, Audio527778_PlaylistManager.class);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio527778_playlist.json");
        Audio527778_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void stopBlinking() {
        // Visibility is restored because a blink tick may have left the label invisible.
        if ((null != blinkController) && (null != currentTimeView)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row that has no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry encodes its action as the group id and the track position as the item id;
        // onContextItemSelected decodes both.
        if ((null != playlist) && playlist.isValidIndex(position)) {
            AudioItem item;

            item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the item exists; a null item gets a
                // generic header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone (group 1) is offered only on devices with a phone radio, matching the
            // refusal in setAsRingtone.
            if (ringtoneMenuEnabled && (hasCellular())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Groups 11 to 19 offer what the handlers in onContextItemSelected can act on: the
            // cache jobs for a downloadable track, and pause, stop and rewind for the track the
            // service plays from this playlist.
            if ((null != item) && item.isCacheable() && !item.trackType.isLiveStream()) {
                // A cacheable, non-live track gets one of three sets: cancel (13) while queued or
                // downloading; play (14) and delete (19) when cached; otherwise download-and-play
                // (11) and download (12).
                CacheItem cacheItem = ((null != audioCacheService) && audioCacheService.containsItem(item.uri)) ? audioCacheService.getItem(item.uri) : null;
                if ((null != cacheItem) && ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if ((null != audioCacheService) && audioCacheService.isCached(item.uri)) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Pause (16) is added only while playing; stop (17) and rewind (18) are added whenever
            // the service has a track and this row is the current track of the playlist it plays.
            if (isPlayingCurrentPlaylist() && audioService.hasTrack() && playlist.isCurrent(position)) {
                if (audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string is also used in the analytics calls made after each playback
        // action.
        return getString(R.string.Audio527778_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    /**
     * Indicate whether this activity handles a custom window color
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the class names of this application's parent activities
     *
     * @return The array of class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Determine whether this activity behaves like a top-level activity or like a detail activity
     *
     * @return FALSE; this is not a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Check whether the parent element is reachable in the program structure
     *
     * @return TRUE if the parent element exists
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with this activity and the given key string.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Indicate whether this activity requires a toolbar
     *
     * @return TRUE to request a toolbar, FALSE to hide it
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On returning from the system write-settings screen, canWriteSettings decides rather than
        // resultCode. A granted, still pending request re-enters setSoundWithPermission, which
        // next checks the storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent serviceIntent;

        if (null == view) {
            return;
        }

        // Each case acts only through the service's own action intents, so the service stays the
        // owner of playback state.
        switch (view.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and asks it to start at the playlist's
                // current index, or 0 when there is no playlist.
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // While the service plays this playlist, prev and next are forwarded to it.
                // Otherwise only the playlist's own current index moves and the list is redrawn,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (null != playlist) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between two states and confirms with a toast.
                if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:

                RepeatMode repeatMode;

                repeatMode = getEffectiveRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The item id carries the track position, and -1 means the item is not one of this
        // activity's per-track entries.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        switch (group) {
            // Group 6 only stores the item and shows the progress dialog; onPrepareDialog starts
            // the fetch from pendingItem.
            case 6:
                if (null != playlist) {
                    AudioItem selectedItem;

                    selectedItem = playlist.getItem(index);
                    if (null != selectedItem) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 1:
                // Two stages: the write-settings permission is checked here first, then
                // setSoundWithPermission checks the storage permission. Groups 2 and 3 do the same
                // with codes 2 and 3.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent;
                    AudioItem shareItem;

                    shareIntent = null;
                    if (null != playlist) {
                        shareItem = playlist.getItem(index);
                        if (null != shareItem) {
                            String text;
                            String title;

                            // describeTrack always wraps its result, so the app-name fallback
                            // applies only when that wrapped text is empty.
                            text = describeTrack(shareItem);

                            title = "";
                            if (text.length() == 0) {
                                title = title + getString(R.string.listening_to, (AppIconResolver.getAppName(this, appLabelRes)));
                            } else {
                                title = text;
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads a track and plays it once it is cached.
            case 11:
                if (null != playlist) {
                    AudioItem selectedItem;

                    selectedItem = playlist.getItem(index);
                    if (null != selectedItem) {
                        if (selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                            // The play and reload PendingIntents each get a fresh request code
                            // from IdGenerator. PendingIntents that differ only in extras would
                            // otherwise match an earlier one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;

                            intent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", index);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                            if (null != currentPlaylist) {
                                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_MANAGER_PREFIX", Audio527778_PlaylistManager.getActionPrefix());
                            if ((null != title) && !title.isEmpty()) {
                                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TITLE", title);
                            }
                            // A second PendingIntent that reloads this playlist file travels with
                            // the play intent, so the service can restore the playlist when the
                            // download finishes.
                            Intent playlistLoadIntent = Audio527778_PlaylistManager.createLoadIntent(this, "Audio527778_playlist.json");
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (null != pendingIntent) {
                                // A bound cache service gets the request directly; otherwise a
                                // DOWNLOAD intent with the autoplay flag and PendingIntent starts
                                // the cache service.
                                if (null != audioCacheService) {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (null != playlist) {
                    AudioItem selectedItem;

                    selectedItem = playlist.getItem(index);
                    if (null != selectedItem) {
                        // Non-cacheable and live tracks are skipped without any message.
                        if (!selectedItem.isCacheable() || selectedItem.trackType.isLiveStream()) {
                            // Do nothing
                        } else if (null != audioCacheService) {
                            audioCacheService.downloadItem(selectedItem.uri);
                        } else {
                            intent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if ((null != playlist) && (null != audioCacheService)) {
                    AudioItem selectedItem;

                    selectedItem = playlist.getItem(index);
                    if (null != selectedItem) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 play the track the same way a row tap does.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if ((null != audioService) && (null != playlist)) {
                    boolean same = playlist.matches(audioService.getPlaylist());

                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track.
                    if (same && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if ((null != audioService) && (null != playlist)) {
                    boolean same = playlist.matches(audioService.getPlaylist());

                    if (same && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                if ((null != audioService) && (null != playlist)) {
                    boolean same = playlist.matches(audioService.getPlaylist());
                    boolean refresh = false;

                    // The current track is seeked to 0 and its stored cache progress reset; any
                    // other track only has its stored progress reset, and only with a bound cache
                    // service. The list is redrawn whenever something changed.
                    if (same && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else {

                        if (null != audioCacheService) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter;

                        adapter = playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (null != playlist) {
                    AudioItem selectedItem;

                    selectedItem = playlist.getItem(index);
                    if (null != selectedItem) {
                        if (null != audioCacheService) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            intent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the event; unknown groups and the -1 id go to the
        // superclass.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        ViewStub musicControlsStub;
        Object item;
        boolean exists;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio527778_activity_title);

        // The stub gets the controls layout. NO_ID leaves the inflated root with its own id, and
        // if inflation returns null the stub is hidden.
        musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != musicControlsStub) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (null == musicControlsStub.inflate()) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // All transport and indicator buttons route to onClick, which dispatches on the view id.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        item = findViewById(R.id.prev);
        if (null != item) {
            ((ImageButton) item).setOnClickListener(this);
        }

        item = findViewById(R.id.next);
        if (null != item) {
            ((ImageButton) item).setOnClickListener(this);
        }

        item = findViewById(R.id.stop);
        if (null != item) {
            ((ImageButton) item).setOnClickListener(this);
        }

        item = findViewById(R.id.indicator_shuffle);
        if (null != item) {
            ((ImageButton) item).setOnClickListener(this);
        }
        item = findViewById(R.id.indicator_repeat);
        if (null != item) {
            ((ImageButton) item).setOnClickListener(this);
        }

        // playlistView must exist in the layout; it is dereferenced here and later without null
        // checks.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        // Resolved once; appLabelRes supplies the app name for share text.
        if (appLabelRes == -1) {
            // Resolved only while still -1, so a value set earlier is kept.
            appLabelRes = AppIconResolver.getDefaultId(this);
        }

        // exists records that a track-info fetch was in flight before recreation; with it, or an
        // open info dialog, the playlist loads with age 0.
        exists = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                exists = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (null != intent) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoStart = false;

        // If the manager is already loading or expanding, for example after recreation during a
        // load, no new request is sent; the result arrives by broadcast once onStart has
        // registered the receiver.
        if (Audio527778_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is computed only on a fresh start; after recreation the restored flags
            // are kept.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio527778_track_types, R.array.Audio527778_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio527778_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Not busy: an expandable playlist is loaded from the saved file, with the result
            // arriving by broadcast; otherwise it is built here from the resource arrays and shown
            // at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio527778_track_types, R.array.Audio527778_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes MAX_PLAYLIST_AGE, one day; a restore with the
                // info dialog open or a fetch pending passes 0.
                loadPlaylist(((!showingTrackInfo) && !exists) ? MAX_PLAYLIST_AGE : 0);
            } else {
                PlaylistExpander expander;

                expander = new PlaylistExpander(this);
                expander.name = "Audio527778/playlist_7";
                expander = expander.withResources(this, R.array.Audio527778_track_files, R.array.Audio527778_track_titles, R.array.Audio527778_track_descriptions, R.array.Audio527778_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet; onToolbarSwatchReady applies the colors again once one
        // exists.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                final android.support.v7.app.AlertDialog.Builder trackInfoBuilder;

                // The info view is inflated with each dialog creation and kept in trackInfoView,
                // which onPrepareDialog fills and onSaveInstanceState reads the scroll offset
                // from.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
                trackInfoBuilder.setView(trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a recreated activity does
                        // not show the dialog again.
                        showingTrackInfo = false;
                    }
                });
                trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = trackInfoBuilder.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
                dialog = getTrackInfoDialog;
                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the fetch with interruption and removes the dialog so
                        // it is built fresh next time; with no task running, cancelling does
                        // nothing further.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu menu where items are placed.
     * @return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, the share item is always shown as an action with the share icon; otherwise
        // it is removed from the menu.
        if (shareMenuItemVisible) {
            MenuItem item;

            item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a refresh requested before
        // the menu existed starts its animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument variant with the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded again into the same container as in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled with interruption so its callbacks do not reach a destroyed
        // activity; the service reference is dropped last.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handle a selection from the options menu.
     *
     * @param item The selected menu item
     * @return Return false to allow normal menu processing to proceed,
     * true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        result = false;
        // Shuffle items leave result false, so the superclass also sees them. Repeat items are
        // consumed only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);

                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);

                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    result = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    result = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    result = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.share:
                String description;

                description = "";
                // The service's now-playing text is used whenever the service has a track,
                // whichever playlist it plays, plus the current item's URI when that is shareable.
                // Without a track, the activity's current item is described instead.
                if ((null != audioService) && audioService.hasTrack()) {
                    String title;

                    title = audioService.getNowPlayingText();
                    if ((null != title) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem;

                    currentItem = audioService.getCurrentItem();
                    if ((null != currentItem) && (currentItem.hasShareableUri())) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
                    AudioItem item2;

                    item2 = playlist.getCurrentItem();
                    description = describeTrack(item2);
                }

                String title;
                title = "";
                // Empty text falls back to "listening to" with the app name.
                if (description.length() == 0) {
                    title = title + getString(R.string.listening_to, (AppIconResolver.getAppName(this, appLabelRes)));
                } else {
                    title = description;
                }

                Intent shareIntent;
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);

                result = true;
                break;
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause. retainingInstance is reset here because
        // onRetainCustomNonConfigurationInstance sets it only during configuration changes.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Prepare a {@link android.app.Dialog}
     *
     * @param id     The dialog's id
     * @param dialog The dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only when showingTrackInfo is set and its view exists, from the
            // trackInfo* fields.
            if (showingTrackInfo && (null != trackInfoView)) {
                TextView titleTextView;

                titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleTextView) {
                    String title;

                    // An empty or null title falls back to R.string.track_has_no_title.
                    title = (null != trackInfoTitle) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                View artistHeading;
                View artistLine;
                TextView artistTextView;

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each field's heading, divider line and text are shown together when the field is
                // non-empty and hidden together otherwise; album, year, status and description
                // below follow the same pattern.
                if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistTextView) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistTextView) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading;
                View albumLine;
                TextView albumTextView;

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumTextView) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumTextView) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading;
                View yearLine;
                TextView yearTextView;

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearTextView) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearTextView) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastTextView;

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastTextView) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastTextView) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading;
                View descriptionLine;
                TextView descriptionTextView;

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionTextView) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (null != scrollView) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // before layout the offset would not take effect.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != descriptionTextView) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (DIALOG_GET_TRACK_INFO == id) {
            AudioItem selectedItem;

            // Preparing the progress dialog starts the fetch for pendingItem; a null item posts a
            // reset instead.
            selectedItem = pendingItem;
            if (null != selectedItem) {
                if (selectedItem.trackType.isLiveStream()) {
                    // A live stream with a URL different from lastBadHtml is fetched by
                    // TrackLoader; otherwise the info is shown at once with the empty result, so
                    // only the item's own fields appear.
                    if (isNewBadHtml(selectedItem.uri)) {
                        pendingItem = selectedItem;
                        TrackLoader.FetchListener receiver;
                        receiver = new Audio527778_TrackLoadCallback(this, selectedItem);
                        TrackLoader remoteTask = new TrackLoader(receiver);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { selectedItem.uri });
                    } else {
                        showTrackInfo(selectedItem, TrackResult.empty());
                    }
                } else {
                    // Asset files are read through a file descriptor, other tracks by their URI
                    pendingItem = selectedItem;
                    TrackInfoCallback receiver;

                    receiver = new Audio527778_MetadataCallback(this, selectedItem);
                    // Assets are opened with AssetManager.openFd, which throws for assets stored
                    // compressed in the APK. The catch below then closes the progress dialog and
                    // shows the item's own title and description.
                    if (selectedItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(receiver);
                        trackInfoTask = assetTask;

                        final String forUri = selectedItem.uri;
                        try {
                            String assetPath;
                            String audioFolder;
                            AssetFileDescriptor assetFileDescriptor;

                            assetPath = forUri;
                            // Example: playlist folder "music" and URI "a.mp3" open "music/a.mp3"
                            // from the assets; an empty or null folder leaves the URI as it is.
                            audioFolder = (playlist != null) ? playlist.folder : null;
                            if ((null != audioFolder) && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            assetFileDescriptor = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            // The failure runnable is posted to the UI thread after the task and
                            // item are cleared, so the dialog is replaced even though no task will
                            // report back.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (null != uiHandler) {
                                uiHandler.post(new Audio527778_MetadataFailure(this, selectedItem));
                            }
                        }
                    } else {
                        // Other non-live tracks are fetched by URI through the stream task.
                        StreamMetadataTask streamTask = new StreamMetadataTask(receiver);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { selectedItem.uri });
                    }
                }
            } else {
                if (null != uiHandler) {
                    uiHandler.post(new Audio527778_ClearTrackInfo(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // The checked submenu items are reset from the effective modes each time the menu is
        // prepared, so they follow changes made through the toolbar buttons.
        item = menu.findItem(R.id.shuffle_mode);
        if (null != item) {
            subMenu = item.getSubMenu();
            if (null != subMenu) {
                item = subMenu.findItem(getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            subMenu = item.getSubMenu();
            if (null != subMenu) {
                int id;
                RepeatMode repeatMode;

                id = R.id.repeat_mode_off;
                repeatMode = getEffectiveRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1–3 are the ones setSoundWithPermission passes, and they map to types 1, 2 and 4.
        // An empty grantResults, as from an interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, granted or not, so a stale request cannot be replayed later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only managed playlists are refreshed. EXPANDED status expands again from the resources,
        // SAVED loads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status;

            status = Audio527778_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;

        super.onSaveInstanceState(outState);

        // The keys here must match the ones onCreate reads back. The scroll offset is captured
        // only while the info dialog shows.
        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (null != trackInfoView)) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingPending stops a second bind before the first connection arrives; the START action
        // only binds and does not play.
        if (!audioServiceBound && !bindingPending) {
            Intent serviceIntent;

            bindingPending = true;
            serviceIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            // The flag is set from bindService's return value right away and set again in
            // onServiceConnected.
            audioCacheBound = bindService(new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears all three, so each start registers each receiver exactly once.
        if (null == audioReceiver) {
            IntentFilter audioFilter;

            audioFilter = new IntentFilter("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter ringtoneFilter;

            ringtoneFilter = new IntentFilter("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter playlistFilter;

            playlistFilter = new IntentFilter("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Shows the placeholder state until the service connects and refreshes it again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved when managed, unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio527778_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbound when bound or binding; audioService itself stays set until onDestroy.
        if (audioServiceBound || bindingPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingPending = false;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
        }

        if (null != audioReceiver) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next onStart and refresh look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchTitleColor) {
        // -1 means no swatch. The controls background takes the toolbar color, and the controls
        // are tinted with the swatch's title color so they stand out against it.
        if (swatchPrimaryColor != -1) {
            toolbarColor = swatchPrimaryColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (null != musicControlsLayout) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout that onCreate then searches for the recycler, the controls stub and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    /**
     * The {@link BroadcastReceiver} for handling {@link Intent}s that are broadcast by {@link AudioService}
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            boolean fromThis;

            action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so another playlist's
            // playback does not touch this screen.
            fromThis = isPlayingCurrentPlaylist();
            if (!fromThis) {
                return;
            }

            if ("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED".equals(action)) {
                String extra;
                AudioService.PlaybackState state;

                extra = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.STATE");
                intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name; the state string must be a
                // PlaybackState constant.
                state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Stopped resets the bar, time, buttons and blinking, and blanks the title
                    // unless it already shows the placeholder.
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinkController) {
                            blinkController.start();
                        }
                        break;
                    // Preparing shows the service's title and the pause button with zero progress,
                    // before any position is known.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        // Do nothing
                        break;
                }
                // The list is redrawn after every state change so the row markers follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (null == seekBar) {
                    return;
                }
                // A missing seek position extra counts as 0.
                position = intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.SEEK_POSITION", 0);
                if (null != seekBar) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;

                text = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Text arriving while the service is stopped and
                // the label already holds a real title blanks the label instead.
                if ((null == text) || (0 == text.length())) {
                    text = getString(R.string.no_track);
                } else if ((null != audioService) && (AudioService.PlaybackState.Stopped == audioService.getState()) && (null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.ERROR".equals(action)) {
                String message;

                message = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE");
                // An error message replaces the title only when the broadcast carries one.
                if (null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            // Both broadcasts are received and left without any action here.
            if ("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean executeUpdateFlag;
            String action;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            String status;

            action = intent.getAction();

            if ("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so matches compares the service's playlist
                // with the previous activity playlist: the service is updated when it has none or
                // plays that previous one.
                executeUpdateFlag = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().matches(playlist));

                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                loadedPlaylist = Audio527778_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    // The loaded playlist takes the stored modes, so the preference choices
                    // survive a reload.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // The loaded playlist is saved back straight away.
                    savePlaylist();

                    if (executeUpdateFlag) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // After a reload the time label blinks again when the service is paused on
                    // this playlist.
                    if ((null != audioService) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (null != blinkController) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loadable playlist, it is built anew from the
                // resources.
                expandPlaylist();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                executeUpdateFlag = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().matches(playlist));

                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                loadedPlaylist = Audio527778_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (executeUpdateFlag) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation is stopped even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.Soldeno.DangdutNewPalapa.Audio527778.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING reacts, by
                    // stopping the animation; other errors are ignored.
                    PlaylistStatus value = PlaylistStatus.valueOf(status);

                    switch (value) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A raw AsyncTask that reconciles the cache's entries with the playlist on a background
     * thread, reading the activity's fields directly. It returns Boolean changed, and
     * onPostExecute redraws the list when that is true.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio527778 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist syncPlaylist = activity.playlist;
            // Nothing to sync without a playlist or a bound cache service; false means no redraw.
            if (syncPlaylist == null || activity.audioCacheService == null) {
                return false;
            }
            boolean changed = false;
            // Queued entries are downloaded only when NetworkState allows downloads now.
            boolean autoDownload = NetworkState.isDownloadAllowed();
            boolean playlistMatches = false;
            AudioItem playingItem = null;
            if (activity.audioService != null) {
                playlistMatches = syncPlaylist.matches(activity.audioService.getPlaylist());
                // When the service plays another playlist, the empty item is used as the playing
                // item, so no track here counts as the same track.
                playingItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = syncPlaylist.size();
                // Cancellation from onStop ends the loop between items.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = syncPlaylist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean sameTrack = item.isSameTrack(playingItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned entry loses its complete flag when its file is gone. An unpinned DOWNLOADED entry is marked
                            // complete if the file exists and reset to NONE otherwise.
                            if (cacheItem.pinned) {
                                if (!cachedAudioFilePresent(cacheItem)) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachedAudioFilePresent(cacheItem)) {
                                    activity.audioCacheService.setItemComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when allowed and the track is
                            // cacheable and not live. PLAYING or STREAMING entries for a track
                            // that is not playing right now become STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.downloadItem(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistMatches || !sameTrack)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The track the service plays gets STREAMING or PLAYING, or PAUSED, even
                        // when the cache had no entry for it.
                        if (playlistMatches && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                return Boolean.valueOf(changed);
            }
            // Without an audio service only the file checks run; play states are not touched.
            int count2 = syncPlaylist.size();
            for (int i2 = 0; i2 < count2 && !isCancelled(); i2++) {
                AudioItem item2 = syncPlaylist.getItem(i2);
                if (item2 != null) {
                    String uri2 = item2.uri;
                    if (activity.audioCacheService.containsItem(uri2)) {
                        CacheItem cacheItem2 = activity.audioCacheService.getItem(uri2);
                        if (cacheItem2.pinned) {
                            if (!cachedAudioFilePresent(cacheItem2)) {
                                activity.audioCacheService.setItemComplete(uri2, false);
                                changed = true;
                            }
                        } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cachedAudioFilePresent(cacheItem2)) {
                                activity.audioCacheService.setItemComplete(uri2, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri2, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task's result is ignored, and the cast is safe because doInBackground
            // always returns a Boolean.
            if (!isCancelled()) {
                if (((Boolean) result).booleanValue() && (activity.playlistView != null)) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        private boolean cachedAudioFilePresent(CacheItem cacheItem) {
            // A file counts as present only with a bound cache service, a non-empty file name and an
            // existing file at getItemPath.
            return activity.audioCacheService != null && cacheItem != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
        }
    }
}
