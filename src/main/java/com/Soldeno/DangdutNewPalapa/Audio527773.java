/*
 * Runs one audio playlist screen: a RecyclerView of tracks plus transport controls and a seek bar,
 * with playback done by a bound AudioService and downloads by a bound AudioCacheService. The
 * playlist is either built at once from four resource arrays or, when expandable, loaded or
 * expanded by Audio527773_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver. onStart
 * binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters them, so service state is live only between the two. Shuffle and repeat modes are
 * kept in shared preferences and copied onto both this playlist and the service's. A per-track
 * context menu, routed by group id, covers ringtones through a permission flow, sharing, cache
 * actions, playback and a metadata dialog.
 */
package com.Soldeno.DangdutNewPalapa;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.graphics.drawable.Drawable;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track-selected and
 * context-menu listener. refreshPlaylistAdapter passes it three times into the PlaylistAdapter
 * constructor, so adapter rows call back into onTrackSelected and onCreateItemContextMenu below.
 */
public class Audio527773 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted through it by showTrackInfo and onPrepareDialog can therefore remove and show dialogs
     * even when the caller runs elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate fills it from AppIconResolver.getDefaultId. The share paths use it to name
     * the app when there is no track text to share.
     */
    int appLabelRes = -1;
    /**
     * True while the track info dialog (id 2) should be up. It is saved in the instance state and
     * cleared by that dialog's OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description ScrollView. onSaveInstanceState captures it,
     * onPrepareDialog posts a scroll back to it, and showTrackInfo resets it to 0 for fresh info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of dialog 2. They are saved and restored under matching
     * bundle keys so the dialog can be redrawn after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewHtml compares a live-stream URI against this value, and a match skips the metadata
     * fetch. volatile makes a write from another thread visible to the UI thread. It is restored
     * from the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * When set, the next service connection or adapter refresh plays track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or refreshPlaylistAdapter uses it once and sets it back to -1, so
     * playback is not restarted on later refreshes.
     */
    private int autoPlayTrack = -1;
    /**
     * The activity's own playlist. It can be a different object from the service's playlist, so
     * code compares them with matches() rather than ==, and onServiceConnected swaps in the
     * service's object when they match.
     */
    private Playlist playlist;
    /**
     * Started when the cache service connects and cancelled in onStop so it stops iterating once
     * the binding is gone.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * expands the refresh item once it has found it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    private CacheDownloadTask playlistLoader;
    private boolean playlistExpandable;
    /**
     * Null whenever the menu is not built yet or the refresh item was removed; both show and hide
     * check for this.
     */
    private MenuItem refreshMenuItem;
    /**
     * titleView, seekBar, currentTimeView and totalTimeView are found lazily and cached. onStop
     * clears titleView and seekBar so they are looked up again after a restart.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected clears just
     * serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart then does not
     * bind twice, and onStop still unbinds even if the connection never came.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the return value of bindService, so onStop unbinds only a binding that the system
     * accepted.
     */
    private boolean cacheBound;
    private int lastRotation = -1;
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm), reused as the permission request
     * code; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index waiting on the permission flow; -1 means none. Every exit from the flow, granted
     * or not, resets both fields to -1.
     */
    private int pendingPermissionResult = -1;
    /**
     * Item whose metadata dialog 3 is fetching. It is saved as a Parcelable so that after
     * recreation onCreate treats the dialog as still showing and onPrepareDialog starts the fetch
     * again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. Cancelling the progress dialog, or onDestroy, cancels it with
     * interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * Feature switches checked both when the context menu is built and when its items are handled.
     * shareAsAction decides whether the share menu item shows as an action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Last text passed to setTrackTitle. Code compares it with the no_track string to decide
     * whether the title may be replaced or blanked, and it is saved in the instance state.
     */
    private String statusText;
    /**
     * One Toast is reused, so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same fixed value. applyToolbarTheme replaces them in onCreate and
     * again from onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The visibility the next blink tick applies. stopBlink forces the view back to VISIBLE
     * whatever this holds.
     */
    private boolean blinkVisible = false;
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Toggle the current time so that it blinks
            if (currentTimeView != null) {
                // Each tick applies the state the flag names and then flips it, so successive
                // ticks alternate between showing and hiding the current time while paused.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Connection for AudioService. It is bound by onStart and playTrack and unbound in onStop.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef, so
            // the cast fails if a different binder type ever comes back.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Sync the seek bar etc. with the player state
            updateSeekBar();

            // If the media player is currently paused, start blinking the current time
            if (audioService != null) {
                // Blinking starts only when the service is paused on this screen's playlist,
                // matching what AudioServiceReceiver does on a Paused broadcast.
                if (isCurrentPlaylistPlaying()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // Update the service's playlist if it has changed
                    Playlist p = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is handed ours. If its playlist
                    // matches ours, the activity takes the service's object instead, so both read
                    // the same current index and playback state. Otherwise the service keeps
                    // playing the other playlist untouched.
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                    } else {
                        if (playlist.matches(p)) {
                            playlist = p;
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    }
                    // An explicit track from the intent wins over autoPlayPending. Both are
                    // cleared after use, so connecting again later does not restart playback.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // Start playing the first track from the beginning
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Set shuffle and repeat mode icons
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Modes come from preferences first, so the icons show the saved choice even before
            // any playlist exists.
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService, bound in onStart.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared "audio_cache.dat" cache is selected, then mergeAndDelete is given this
            // screen's own cache file name, and only after that does the sync task read entries.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio527773_cache.dat");
            // owner must be set before execute, because doInBackground reads owner's fields as
            // soon as it starts.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio527773.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered, so cacheBound stays set until onStop unbinds it.
            // A disconnect also drops the playlist loader.
            playlistLoader = null;
        }
    };
    /**
     * Moves the seek bar once a second. It reschedules itself through seekBar.postDelayed only
     * while the service reports playing, so it stops by itself on pause or stop. It returns early
     * once onStop has cleared seekBar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int cpos = audioService.getPosition();
            // getPosition returns -1 when there is no position; the time text then falls back to
            // 0:00.
            if (cpos != -1) {
                seekBar.setProgress(cpos);
                setCurrentTimeText(TimeFormatter.format(cpos));
            } else {
                seekBar.setProgress(cpos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item. The title comes first, then album, artist and year in
     * brackets, then the URI if the item is shareable. With title "Song", album "A" and year
     * "1999" the inner text is "Song (A, 1999)". An item with no title falls back to its raw URI.
     * The result is wrapped in the listening_to string, or is "" when there is nothing to say.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                description = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // We have some details about the track that we can display
                    String details = description + " (";
                    // Add the details in the following order, depending on what they actually contain:
                    // Album, artist, year
                    // Album, artist
                    // Album, year
                    // Album
                    // Artist, year
                    // Artist
                    // Year
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    description = details;
                }
                // Only the titled branch checks hasShareableUri; the untitled branch below uses
                // the URI whatever its kind.
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Returning "" rather than a formatted empty sentence lets callers spot the case and use
        // the app name instead.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * type is 1, 2 or 3, as stored in pendingPermissionRequest, and trackIndex is the playlist
     * row. If storage access is already granted, the ringtone is set at once. If a rationale is
     * due, a confirm dialog comes first. Otherwise the system prompt is shown with type as its
     * request code, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionResult = trackIndex;
        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, storagePermission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still equals type here, so the request
                                // code maps back to the right ringtone kind in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio527773.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears both pending values, so a stale track index
                                // cannot be used by a later result.
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{storagePermission}, type);
            }
        } else {
            // If we already have the permission, just go do what the user originally wanted to do
            switch (type) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Not ringtone related
                    break;
            }
            // No system callback will follow on this path, so the pending values are cleared here.
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * maxAge is in milliseconds and tells the manager how old a saved file may be and still load;
     * onCreate passes 0 to force a refresh. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge) {
        final String playlistFilename = "Audio527773_playlist.json";
        // Ask the playlist manager to load the saved playlist file
        Intent serviceIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.action.LOAD", null, this, Audio527773_PlaylistManager.class);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", playlistFilename);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Called with a fetched result. Clearing pendingItem and trackInfoTask first stops a later
     * onPrepareDialog from starting the fetch again. The dialog work is posted to the main-thread
     * handler: remove progress dialog 3, fill the fields, show dialog 2. For a non-empty result
     * the title becomes the item title, two line separators, then the song title.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        pendingItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    if (result != null) {
                        // A reference comparison: only the exact object that TrackResult.empty()
                        // returns counts as empty here.
                        if (result != TrackResult.empty()) {
                            String newline = System.getProperty("line.separator");
                            trackInfoTitle = item.title;
                            if (result.getSongTitle().length() > 0) {
                                trackInfoTitle += newline + newline + result.getSongTitle();
                            }
                            // Any nonzero status picks the online text. The listener and bitrate
                            // lines are joined with line separators into the stream status
                            // section.
                            String connected = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                            String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                            String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                            String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
                            trackInfoShoutcast = connected + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitRate;
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on every path, so dialog 2 hides those
                    // sections and shows only title, stream status and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio527773.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the pending item and task reference without touching any dialog.
     */
    void clearTrackInfo() {
        pendingItem = null;
        trackInfoTask = null;
    }

    /**
     * Only resets the scroll offset, so the next prepare of dialog 2 starts at the top.
     */
    void refreshTrackInfoText() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoState() {
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour. Any other mode
     * resets the shuffle drawable and tints it with the inactive colour. SRC_IN keeps the
     * drawable's shape and alpha and replaces its colour with the filter colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Update the indicator
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int activeColor = 0;
            switch (mode) {
                case SHUFFLE:
                    activeColor = this.activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = inactiveColor;
                    break;
            }
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both this playlist and the service's playlist, and shuffles each on
     * SHUFFLE. The service's list is shuffled only when hasSameTracks(playlist) reports false, or
     * when there is no local playlist. The mode is then saved under PLAYLIST_MODE, where
     * loadShuffleMode reads it back. A null or empty message, as the options menu passes, shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // Only shuffle the service's playlist if it is not the same as ours
                    if (!serviceList.hasSameTracks(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Save the mode when it changes
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning, so the saved mode is in place before the
                // toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS and OFF use the plain repeat
     * drawable. OFF differs from ALL_TRACKS only in taking the inactive colour. The last
     * setColorFilter call below decides the final tint for every mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Update the indicator
        ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            int repeatColor = 0;
            Drawable drawable = null;
            switch (mode) {
                case ONE_TRACK:
                    repeatColor = activeColor;
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatMode.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;
                case OFF:
                default:
                    repeatColor = inactiveColor;
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    break;
            }
            repeatMode.setImageDrawable(drawable);
            repeatMode.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service's repeat mode is updated first, then the local playlist, the icon and the saved
     * REPEAT_MODE preference. A null playlist or service is just skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Save the mode when it changes
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * False for null and for the URI recorded as lastBadHtml; any other URI counts as new and is
     * fetched.
     */
    private boolean isNewHtml(String urlString) {
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to cancelListener, which has to clear the pending state itself.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is made visible. Pause shows only when the caller says playing
     * and the service is on this screen's playlist, so a service playing another list still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Confirming opens the system write-settings screen for this app with request code 50.
     * onActivityResult then checks canWriteSettings and, if it passes, resumes with
     * requestStoragePermission using the two pending values saved here.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionResult = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Bring up the system settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Soldeno.DangdutNewPalapa"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        });
    }

    /**
     * Ignores null and empty text. The single Toast is created on first use with empty text and
     * then only has its text swapped.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * color -1 means no toolbar colour is known yet, so the active colour comes from the primary
     * text colour of the toolbar_theme attribute's theme. The inactive colour starts equal to the
     * active one and is derived from that theme when the attribute exists. Play, pause, prev, next
     * and both time labels take the active colour. Shuffle and repeat get the inactive one until
     * their update methods tint them for the current mode.
     */
    private void applyToolbarTheme(int color) {
        int tc = 0;
        if (color != -1) {
            activeColor = color;
        } else {
            tc = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (tc != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, tc));
            }
        }
        inactiveColor = activeColor;
        tc = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (tc != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, tc), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView timeElapsed = (TextView) findViewById(R.id.time_current);
        if (timeElapsed != null) {
            timeElapsed.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Each failed check shows a long toast and stops: storage not mounted, no playlist, bad index,
     * or a live stream. The RINGTONE type also needs isPhoneIdle to be true, while notification
     * and alarm sounds skip that check. On success the item, the playlist folder and the type go
     * to SetRingtoneService, whose outcome broadcast reaches SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // We can't set a stream as the ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // isPhoneIdle is false only on a device whose phone type is NONE, so only
                        // such devices are refused a call ringtone here.
                        if (isPhoneIdle() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index first and then reads the item through the adapter, so nothing
     * plays until an adapter exists. Without a service reference the call does nothing at all.
     * Otherwise the service is given this playlist and a play intent carrying the track index. If
     * the service is not bound yet, the binding is requested and onServiceConnected refreshes the
     * seek bar.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // With titleView null, the next updateSeekBar takes its title check and shows the
                // service's now-playing text for the new track.
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager type constants are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    /**
     * statusText is recorded even when the title view cannot be found, so later checks and the
     * saved state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist carrying this screen's name, modes and id, and hands it to the
     * manager through setLoadedPlaylist before the EXPAND intent is started, so it is in place
     * before the intent is handled. The intent names the four resource arrays and asks for the
     * JSON file to be saved after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio527773_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio527773/playlist_6";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Associate the playlist with this activity
        expander.id = getClass().getName();
        Audio527773_PlaylistManager.setLoadedPlaylist(expander.build());
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio527773_track_files);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio527773_track_titles);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio527773_track_descriptions);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio527773_track_types);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio527773_playlist.json");
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, then the saved
     * scroll position is restored. An auto-play request starts a track only if the service is
     * stopped, or paused on a different playlist. For example, with autoPlayTrack 3 and the
     * service paused on another list, track 3 plays. autoPlayTrack is cleared whenever a service
     * exists, and autoPlayPending only after its branch runs.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio527773));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Start playing the selected track if the current playlist is not already playing
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play request nothing else needs doing.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file, unlike the activity-private file used for the list position.
     * Shuffle and repeat modes live here under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The playlist's mode, then the service's, then OFF are used only
     * when loadRepeatMode yields null. A missing key reads as OFF rather than null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Attempt to load the playlist mode from preferences, and fall back on the default if not found
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            // If we haven't loaded a playlist yet, try to default to the mode that the audio
            // service's current playlist is using
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then this playlist, then the service, then
     * SEQUENTIAL. A missing key reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Attempt to load the playlist mode from preferences, and fall back on the default if not found
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            // If we haven't loaded a playlist yet, try to default to the mode that the audio
            // service's current playlist is using
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored string that is not a constant
            // name. setRepeatMode writes the value with name(), so the two stay in step.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex", which saveListState writes to the same activity-private preferences, and
     * scrolls to it; 0 when nothing was saved.
     */
    private void restoreListScroll() {
        int scrollIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether the service is playing,
     * paused or stopped. False if either the service or the playlist is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrent = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isCurrent = playlist.matches(servicePlaylist);
            }
        }

        return isCurrent;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
     * playback state name and current index. It runs in onPause and before a manual refresh, and
     * only once a layout manager exists.
     */
    private void saveListState() {
        int selectedIndex = 0;

        if (layoutManager != null) {
            selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedIndex == RecyclerView.NO_POSITION) {
                selectedIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", selectedIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * WRITE_SETTINGS has a runtime check only from API 23; below that the method returns true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks only whether the device has a phone radio, not the call state. It returns false just
     * for PHONE_TYPE_NONE, and true when the service cannot be obtained.
     */
    @SuppressWarnings("deprecation")
    private boolean isPhoneIdle() {
        boolean isIdle = true;

        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isIdle = false;
            }
        }

        return isIdle;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false, so ringtone setting is refused
     * then.
     */
    private static boolean isStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            isMounted = true;
        }

        return isMounted;
    }

    /**
     * Expands the refresh item's action view if the menu exists. If it does not,
     * startProgressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any deferred start, so a menu built later does not
     * show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call. If there is no service, or the service is on
     * another playlist, every control is reset to 0:00 and no_track, blinking stops, and the
     * method returns before a listener is attached. Otherwise the bar's max is the track duration,
     * in the same units as getPosition, and the once-a-second updater starts if playing. The title
     * is replaced only when no title is shown yet or it reads no_track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        } else {
            seekBar.setEnabled(true);
        }

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String msg;
            int cpos = audioService.getPosition();
            if (cpos != -1) {
                seekBar.setProgress(cpos);
                msg = TimeFormatter.format(cpos);
            } else {
                seekBar.setProgress(0);
                msg = "0:00";
            }
            setCurrentTimeText(msg);
            int dur = audioService.getDuration();
            // getDuration returns -1 when unknown, and the total time then reads 0:00.
            msg = (dur != -1) ? TimeFormatter.format(dur) : "0:00";
            setTotalTimeText(msg);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A fresh listener is set on every call. User drags seek the service only while it is on
        // this playlist, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });

        // Buttons follow the service's real playing state, filtered again through
        // isCurrentPlaylistPlaying inside updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the playlist to the manager statically, then starts the SAVE intent for the same JSON
     * file that loadPlaylistFile reads. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.action.SAVE", null, this, Audio527773_PlaylistManager.class);
        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio527773_playlist.json");
        Audio527773_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Used when a loaded or expanded playlist replaces the local one. If the service's list is not
     * sameAs the activity's playlist and does not match the new one, the service is left alone and
     * returns early. If it matches, the new playlist takes the service's current track, found by
     * index, then by item, then by URI. It also takes the service's playback state and is set on
     * the service. A service with no playlist is simply given the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    // Leave the service alone if it is playing a different playlist
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when the item at that index is the item
                    // the service is actually on; otherwise the track is searched for in the new
                    // playlist.
                    if (trackIndex == -1 || !AudioItem.sameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Attempt to sync the currently selected track between the playlists
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                // Try by URI
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Synchronize the player state
                newPlaylist.playbackState = audioService.getState();
            }
            // Update the service's playlist with the new one
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False for a missing cache service and for a null or empty name. Otherwise it tests whether a
     * file exists at the path getItemPath gives for that name.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
     * leaves the time visible, whichever phase the blink was in.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative indexes are ignored, so a row with no position plays nothing.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id is the track index. Group ids 1 to 4, 6 and 11 to 19 map to the actions in
     * onContextItemSelected. Track info is offered only when the item exists, and ringtone only
     * when isPhoneIdle is true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            boolean isValid = playlist.isValidIndex(index);
            if (isValid) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneIdle()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
                // Cache entries appear only for cacheable, non-stream items. Queued or downloading
                // offers cancel; not cached offers download-and-play and download; cached offers
                // delete. Without a bound cache service, cacheState stays null and cached false,
                // so the two download entries show.
                if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                    CacheItem.CacheState cacheState = null;
                    boolean cached = false;
                    if (audioCacheService != null) {
                        cacheState = audioCacheService.getItem(item.uri).state;
                        cached = audioCacheService.isCached(item.uri);
                    }
                    if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else if (!cached) {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                    if (cached) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    }
                }
                // Pause, stop and rewind are offered only for the track the service is on.
                boolean isServiceTrack = isCurrentPlaylistPlaying() && playlist.isCurrent(index);
                // isServiceTrack is true only when isCurrentPlaylistPlaying found a non-null
                // service, so audioService can be used here without a check.
                if (isServiceTrack && audioService.isPlaying()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(14, index, 0, R.string.audio_context_menu_play);
                }
                if (isServiceTrack) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio527773_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
     * result code is not used; the permission is checked directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Since we don't know the result code, we'll check if we can write the settings
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                        // Now that we have the WRITE_SETTINGS permission, we also need to request the WRITE_EXTERNAL_STORAGE permission.
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionResult);
                    }
                } else {
                    // We don't have permission to set the ringtone, so stop what we're doing
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
                break;
            default:
                break;
        }
        // super runs for every request code, including 50, so the base activity still sees all
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and the current index, or 0 without a playlist. Pause
     * and stop only send intents. Prev and next move the service when it is on this playlist, and
     * otherwise only move the local selection and redraw the list without playing. Shuffle
     * toggles. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always replaces the service's playlist with this one, so pressing
                        // it switches the service over to this screen's list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the track index, and -1 goes straight to super. Groups 1 to 4 and 6 are
     * handled in the outer switch and groups 11 to 19 in the nested one. Any other group reaches
     * the nested default and returns super's answer. Every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Groups 1 to 4 and 6 come from onCreateItemContextMenu. Groups 11 to 19 are handled
            // in the nested switch, and any other group goes to super.
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first. If it is missing, the storage
                        // request is resumed from onActivityResult once the settings screen
                        // returns.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                // With nothing to describe, the share text names the app instead.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppIconResolver.getAppName(this, appLabelRes));
                                }
                                // Share the item
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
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
                default:
                    switch (groupId) {
                        case 11:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.trackType.isLiveStream()) {
                                            // Create a PendingIntent to use when the cached file is downloaded
                                            final int requestCode = IdGenerator.next();
                                            int trackIndex = index;
                                            Playlist p = playlist;
                                            String trackTitle = audioItem.title;
                                            Intent pendingIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.PLAY", null, this, AudioService.class);
                                            pendingIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", trackIndex);
                                            pendingIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                                            if (p != null) {
                                                pendingIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_ID", p.id);
                                            }
                                            pendingIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_MANAGER_PREFIX", Audio527773_PlaylistManager.getActionPrefix());
                                            if (trackTitle != null) {
                                                if (!trackTitle.isEmpty()) {
                                                    pendingIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TITLE", trackTitle);
                                                }
                                            }
                                            Intent intent = Audio527773_PlaylistManager.createLoadIntent(this, "Audio527773_playlist.json");
                                            pendingIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                                            PendingIntent pi = PendingIntent.getService(this, requestCode, pendingIntent, 0);
                                            if (pi != null) {
                                                // A bound cache service is called directly.
                                                // Otherwise a DOWNLOAD intent carrying the same
                                                // autoplay PendingIntent starts the service.
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(audioItem.uri, false, true, pi);
                                                } else {
                                                    Intent cacheIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                    cacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", audioItem.uri);
                                                    cacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", true);
                                                    cacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT", pi);
                                                    startService(cacheIntent);
                                                }
                                                getEventName();
                                                getActivityTitleForAnalytics();
                                            } else {
                                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        // Same two routes as group 11 but without an autoplay intent; the
                        // started-service route sets AUTOPLAY to false.
                        case 12:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.trackType.isLiveStream()) {
                                            if (audioCacheService == null) {
                                                Intent cacheIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                cacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", audioItem.uri);
                                                cacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", false);
                                                startService(cacheIntent);
                                            } else {
                                                audioCacheService.downloadItem(audioItem.uri);
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        // Cancelling needs a bound cache service and is skipped otherwise.
                        case 13:
                            if (playlist != null) {
                                if (audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(index);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        // Groups 14 and 15 both start the chosen track.
                        case 14:
                        case 15:
                            playTrack(index);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        // Pause is sent only when this playlist is on the service and the row is
                        // its current track. startIndex and resume are reset first, as in group
                        // 17.
                        case 16:
                            if (audioService != null) {
                                if (playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist())) {
                                        if (playlist.isCurrent(index)) {
                                            audioService.startIndex = 0;
                                            audioService.setResumePlayback(false);
                                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                            startService(serviceIntent);
                                        }
                                    }
                                }
                            }
                            break;
                        case 17:
                            if (audioService != null) {
                                if (playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist())) {
                                        if (playlist.isCurrent(index)) {
                                            audioService.startIndex = 0;
                                            audioService.setResumePlayback(false);
                                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                            startService(serviceIntent);
                                        }
                                    }
                                }
                            }
                            break;
                        // For the service's current track this seeks to 0 and resets the cached
                        // progress. For any other track only the cached progress is reset, which
                        // needs a bound cache service. The list is redrawn only when something
                        // changed.
                        case 18:
                            if (audioService != null) {
                                if (playlist != null) {
                                    boolean changed = false;
                                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                                    if (isPlaying) {
                                        if (playlist.isCurrent(index)) {
                                            changed = true;
                                            audioService.startIndex = 0;
                                            audioService.setResumePlayback(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                String fromUri = playlist.getUri(index);
                                                audioCacheService.setItemProgress(fromUri, 0);
                                            }
                                        } else if (audioCacheService != null) {
                                            String fromUri = playlist.getUri(index);
                                            audioCacheService.setItemProgress(fromUri, 0);
                                            changed = true;
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            String fromUri = playlist.getUri(index);
                                            audioCacheService.setItemProgress(fromUri, 0);
                                            changed = true;
                                        }
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                            break;
                        // Deletes the cached file, either directly on the bound service or through
                        // a DELETE intent when unbound.
                        case 19:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    // Delete the cached copy of the file
                                    if (audioCacheService == null) {
                                        Intent cacheIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", audioItem.uri);
                                        startService(cacheIntent);
                                    } else {
                                        audioCacheService.deleteItem(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
                // Only stores the item and shows progress dialog 3; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The lookups below need the layout in place once super.onCreate returns; recyclerView in
     * particular is used without a null check. The order is: inflate the controls stub, wire the
     * buttons, set up the list, restore saved state, then read the launching intent and choose how
     * to get the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio527773_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout with its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppIconResolver.getDefaultId(this);
        }
        boolean showingTrackInfoWhenCreated = false;
        // Values from the saved bundle. A saved pendingItem means a metadata fetch was running, so
        // it is treated like a visible track info dialog when choosing the playlist max age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoWhenCreated = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfoWhenCreated = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist loads the saved file and
        // a fixed one is built at once from the four resource arrays. If a load is in progress, as
        // after recreation, the flags are recomputed only on a fresh start, and the spinner shows
        // if expanding. Results reach the receiver registered in onStart.
        if (!Audio527773_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio527773_track_types, R.array.Audio527773_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Attempt to load the playlist if it was saved within the last day
                long maxAge = 86400000;
                if (showingTrackInfo || showingTrackInfoWhenCreated) {
                    // Force a refresh
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio527773/playlist_6";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio527773_track_files, R.array.Audio527773_track_titles, R.array.Audio527773_track_descriptions, R.array.Audio527773_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                // Associate the playlist with this activity
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio527773_track_types, R.array.Audio527773_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio527773_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad view if the app needs it
        LinearLayout ad1 = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this banner load later.
        AdManager.loadBanner(this, ad1);

        // Save the current rotation
        Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded in lastRotation at creation time.
        if (d != null) {
            lastRotation = d.getRotation();
        }
        // -1 makes applyToolbarTheme use theme colours until onToolbarSwatchReady supplies a real
        // one.
        applyToolbarTheme(-1);
    }

    /**
     * Id 2 builds the track info dialog and keeps its content view in trackInfoView for
     * onPrepareDialog; OK and cancel both clear showingTrackInfo so it is not reshown. Id 3 is an
     * indeterminate progress dialog. Cancelling it stops the fetch and removes the dialog, so the
     * next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * The share item is forced to an action when shareAsAction is set and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set. A spinner deferred by
     * showRefreshAction is started here once the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Initialize the ad view if the app needs it
        LinearLayout ad1 = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad1);
    }

    /**
     * Cancels any running metadata fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so super also receives them after the mode is changed.
     * Repeat items are handled only when a playlist exists. Share uses the service's now-playing
     * text and shareable URI, then the local current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled=true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled=true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled=true;
                }
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The service text counts only when it is non-empty and not the no_track string.
                // Example: now-playing "Song" with a shareable URI u gives the listening_to text
                // for "Song", a space, then u.
                String playing = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null) {
                        if (playingTitle.length() > 0) {
                            if (!playingTitle.equals(getString(R.string.no_track))) {
                                playing = getString(R.string.listening_to, playingTitle);
                            }
                        }
                    }
                    AudioItem m = audioService.getCurrentItem();
                    if (m != null) {
                        if (m.hasShareableUri()) {
                            if (playing.length() > 0) {
                                playing += " ";
                            }
                            playing += m.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        playing = describeItem(playlist.getCurrentItem());
                    }
                }
                if (playing.length() == 0) {
                    playing = getString(R.string.listening_to, AppIconResolver.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playing);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The list position and playback state are saved every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. Dialog 2 shows or hides the heading, line and text
     * of each section depending on whether its string is non-empty. Dialog 3 starts the right
     * metadata fetch for pendingItem, or posts Audio527773_ClearTrackInfo when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Show the current track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    TextView text = null;

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would use the old content height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams go through TrackLoader unless their URI equals lastBadHtml, in
                // which case the dialog shows at once without stream data. Other items use the
                // metadata callback with an asset or stream task.
                if (pendingItem != null) {
                    if (pendingItem.trackType.isLiveStream()) {
                        // Show item metadata using the stream URL
                        final AudioItem item = pendingItem;
                        String fromUri = item.uri;
                        if (isNewHtml(fromUri)) {
                            pendingItem = item;
                            TrackLoader loader = new TrackLoader(new Audio527773_TrackLoadCallback(this, item));
                            trackInfoTask = loader;
                            loader.execute(item.uri);
                        } else {
                            // Nothing new to fetch, so show the item without metadata
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        // Show item metadata using the track URI
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio527773_MetadataCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask loader = new AssetMetadataTask(callback);
                            trackInfoTask = loader;
                            try {
                                // Get the path to the file, using the playlist path as a prefix if we have one
                                String filename = item.uri;
                                // An asset path is prefixed with a non-empty playlist folder, so
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                // Open a descriptor for the asset file
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                loader.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio527773_MetadataFailure(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask loader = new StreamMetadataTask(callback);
                            trackInfoTask = loader;
                            loader.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio527773_ClearTrackInfo(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries for the current modes; with no match found,
     * the repeat default stays on the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleMode = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMode = repeatMenu.findItem(id);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone type codes, and pendingPermissionResult supplies the
     * track index. Both pending values are cleared afterwards whether the permission was granted
     * or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * Only expandable playlists react. A manager status of EXPANDED triggers a fresh expand, SAVED
     * reloads a file up to a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio527773_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Attempt to load the playlist if it was saved within the last day
                long maxAge = 86400000;
                loadPlaylistFile(maxAge);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is captured only while dialog 2 is
     * showing and its view exists; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    /**
     * Binds AudioService only when neither bound nor already requested, using the START action
     * with player type 0. The cache binding result is kept so onStop unbinds only a successful
     * bind. Each receiver is registered once and set back to null in onStop. updateSeekBar at the
     * end resets the controls unless a service reference already matches this playlist.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listen for playlist load and expand broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * The playlist is saved only when expandable and not already being saved. Sync is cancelled,
     * both bindings are released, and the service flags are reset so onStart binds again.
     * Receivers are unregistered. titleView and seekBar are dropped, which also stops the progress
     * updater at its next tick. The spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio527773_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * color paints the music controls background. backgroundColor goes to applyToolbarTheme as the
     * active tint, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int backgroundColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both swap in the manager's playlist
     * with the current modes, sync the service and refresh the list and icons. LOADED also saves
     * the file again, updates the seek bar and resumes blinking if paused. EXPANDED hides the
     * spinner. NOT_LOADED falls back to expanding, and an ERROR status of ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it was playing ours (or nothing)
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before playlist is replaced, because getRepeatMode and
                // getShuffleMode can fall back on the current playlist's values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio527773_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Apply the saved repeat/shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The re-save is answered by PLAYLIST_SAVED, which this receiver ignores.
                    savePlaylist();

                    // isCurrentPlaylist was computed against the old playlist, so the service is
                    // given the new list only if it had no list or was playing the old one.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // If the media player is currently paused, start blinking the current time
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist file wasn't loaded, so expand the set
                expandPlaylist();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded successfully
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio527773_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Apply the saved repeat/shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The file was saved
            } else if ("com.Soldeno.DangdutNewPalapa.Audio527773.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException if the STATUS extra is not a
                // PlaylistStatus name; a missing extra is skipped.
                String errorString = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both ringtone outcomes are received but change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set successfully
            } else if ("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR".equals(action)) {
                // An error occurred saving the ringtone
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every service broadcast is ignored unless the service is on this screen's playlist. State
     * changes update buttons, blinking and the seek bar and then redraw the list. Position updates
     * move the bar only when it is cached. Text changes set the title, using no_track for empty
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only care about updates if we're currently using the playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // Handle all public broadcast actions from the service
            if ("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.STATE");
                intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name, so the
                // service must always send one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);

                switch (state) {
                    case Playing:
                        updateSeekBar();

                        // Change buttons, if necessary
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Change buttons, if necessary
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the bar and time. The title is blanked only when it is
                        // not already no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Change buttons, if necessary
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                // Display blank text if, perhaps, the window title is displaying an error
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the service's text at once and the pause button, since
                    // playback is about to start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Change buttons, if necessary
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar position
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped, a title that is not no_track is
                // blanked rather than replaced.
                String nowPlayingText = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.NOW_PLAYING_TEXT");
                String trackName = nowPlayingText;
                if (trackName != null && trackName.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                // Display blank text if, perhaps, the window title is displaying an error
                                trackName = "";
                            }
                        }
                    }
                } else {
                    trackName = getString(R.string.no_track);
                }
                setTrackTitle(trackName);
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Runs off the UI thread and reads owner's fields directly. It brings cache entries for the
     * playlist's items in line with the files on disk and with what the service is doing. It
     * returns whether anything changed, and onPostExecute, back on the UI thread, redraws the list
     * unless cancelled. The loop checks isCancelled on every item so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio527773 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            AudioCacheService cacheService = owner.audioCacheService;
            Playlist syncPlaylist = owner.playlist;
            if (syncPlaylist != null && cacheService != null) {
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = syncPlaylist.matches(owner.audioService.getPlaylist());
                    // When the service is on another playlist, currentTrack is AudioItem.empty(),
                    // so isSameTrack still receives an item rather than null.
                    AudioItem currentTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = syncPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                // An available entry becomes unavailable if its file is gone. A DOWNLOADED entry that is not available is marked
                                // available again when its file exists, or reset to NONE when it
                                // does not.
                                if (cacheItem.pinned) {
                                    // Drop the availability if the cached file can no longer be used
                                    if (!owner.isCacheFilePresent(cacheItem.fileName)) {
                                        cacheService.setItemComplete(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (owner.isCacheFilePresent(cacheItem.fileName)) {
                                            cacheService.setItemComplete(itemUri, true);
                                        } else {
                                            cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream. Otherwise a
                                // PLAYING or STREAMING mark is reset to STOPPED unless the entry
                                // is the service's current track on this playlist.
                                if (!autoDownload || cacheState != CacheItem.CacheState.QUEUED) {
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else if (item.isCacheable()) {
                                    if (!item.trackType.isLiveStream()) {
                                        cacheService.downloadItem(item.uri);
                                    }
                                }
                            }
                            // This runs after the reconciliation above, so the service's current
                            // track ends up marked STREAMING, PLAYING or PAUSED from its live
                            // state. That includes tracks with no cache entry yet.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    // Set the cache state as one of the playing types
                                    if (owner.audioService.isStreaming()) {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    // Set it to paused
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, and no playback marks
                    // are touched.
                    int count = syncPlaylist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                // Update the cache state based on whether the cached file can still be used
                                if (cacheItem.pinned) {
                                    if (!owner.isCacheFilePresent(cacheItem.fileName)) {
                                        cacheService.setItemComplete(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (owner.isCacheFilePresent(cacheItem.fileName)) {
                                            cacheService.setItemComplete(itemUri, true);
                                        } else {
                                            cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so the cast holds; a cancelled task redraws
            // nothing.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
