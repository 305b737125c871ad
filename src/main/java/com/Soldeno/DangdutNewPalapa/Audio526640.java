/*
 * Runs a screen that lists a playlist of audio tracks and drives playback, downloads, ringtone
 * setting and track-info dialogs for those tracks. The playlist is either built here from resource
 * arrays or loaded and expanded by Audio526640_PlaylistManager, whose results come back as local
 * broadcasts. The activity then hands the playlist to a bound AudioService, and that service's
 * state, position and title broadcasts update the controls. A bound AudioCacheService keeps
 * per-track download records, which CacheSyncTask reconciles with files on disk and with the
 * service's current track. The `playlist` field is shared by all of these; services are bound and
 * receivers registered in onStart and released in onStop, so the service fields can be null
 * outside that window.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * listener for row taps and row context menus. All three routes therefore end in methods of this
 * class, such as playTrack and onContextItemSelected, and all of them act on the same `playlist`
 * field.
 */
public class Audio526640 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Lower-cases "Audio" and appends "_event", giving the label "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs off the main thread to bring the cache service's per-track records in line with the
     * files on disk and with what the audio service is doing. It returns true when it wrote any
     * record, so onPostExecute can redraw the list. The `activity` field must be set before
     * execute(), as the cache connection does; onStop cancels the task and drops it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio526640 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Reads the service and playlist references into locals once, so the loop keeps using
            // the same objects even if the main thread clears or swaps the activity's fields
            // during the run. Nothing is done when either of them is missing.
            boolean playlistChanged = false;
            AudioCacheService cacheService = activity.audioCacheService;
            Playlist syncPlaylist = activity.playlist;
            if (syncPlaylist != null && cacheService != null) {
                // Whether downloads are allowed is sampled once per run, so a network change
                // during the loop takes effect only on the next sync.
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item counts only when the service holds a playlist
                    // matching this one. Otherwise `current` is AudioItem.empty(), and the
                    // per-item isSameTrack check below compares against that value.
                    boolean serviceList = syncPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem current = serviceList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = syncPlaylist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // scan between items instead of after the whole playlist.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            boolean isCurrent = item.isSameTrack(current);

                            if (cacheService.containsItem(trackUrl)) {
                                CacheItem cacheItem = cacheService.getItem(trackUrl);
                                // A pinned record stays as it is while its file exists. If the
                                // file name is null or empty, or the file is gone, the record is
                                // marked incomplete and the list has to redraw.
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setItemComplete(trackUrl, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        cacheService.setItemComplete(trackUrl, true);
                                    } else {
                                        cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                // The state used below is read from the record fetched at the top
                                // of this item, after the disk checks above have run.
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED record starts downloading only when downloads are
                                // allowed and the track is cacheable and not a live stream.
                                // Otherwise it stays queued for a later sync.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        cacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                                state == CacheItem.CacheState.STREAMING) &&
                                        !(serviceList && isCurrent)) {
                                    cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The current track takes its live state from the service: STREAMING
                            // or PLAYING while it plays, PAUSED while it is paused. In any other
                            // service state nothing is written here, so the record keeps whatever
                            // the checks above left.
                            if (serviceList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    cacheService.setItemStatus(trackUrl, state);
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the disk checks run. Queued downloads are
                    // not started and no play status is changed.
                    int size = syncPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            if (cacheService.containsItem(trackUrl)) {
                                CacheItem cacheItem = cacheService.getItem(trackUrl);
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        // A pinned record whose file is present needs no change,
                                        // so the loop moves on without raising the flag.
                                        continue;
                                    }
                                    cacheService.setItemComplete(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // An unpinned record that is not DOWNLOADED has nothing to
                                        // check on disk in this branch, so it is skipped.
                                        continue;
                                    }
                                    boolean fileExists = cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        cacheService.setItemComplete(trackUrl, true);
                                    } else {
                                        cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a record was written above, so the list is
                                // marked for a redraw.
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean playlistChanged) {
            // Runs on the main thread. A cancelled task or a run with no changes leaves the list
            // as it is, and a missing view or adapter also skips the redraw.
            if (!isCancelled() && playlistChanged) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Stores the action id and track index in fields so the permission callbacks can finish the
     * job later. It then asks for WRITE_EXTERNAL_STORAGE or, when that permission is already
     * granted, applies the sound at once and clears both fields to -1. For example, id 2 with
     * index 5 and the permission already granted calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int id, int index) {
        permissionRequestCode = id;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system reports that an explanation is due, a confirm dialog comes first and
            // the request is made only on OK. The listener reads permissionRequestCode rather than
            // `id` because it runs later, after the user answers.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the action id itself (1, 2 or 3),
                                        // which onRequestPermissionsResult maps back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audio526640.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than OK, and the cancel listener below,
                                        // drop the pending action by resetting both fields to the
                                        // -1 sentinel.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without an explanation the request goes straight out, again with the action id
                // as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id
                );
            }
        } else {
            // 1: ringtone, 2: notification sound, 3: alarm sound
            switch (id) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Both fields are reset so no action stays pending after it has been applied.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Receives the audio service's local broadcasts and mirrors them in the controls. Every
     * broadcast is ignored while the service holds a playlist that does not match this one, so the
     * title, seek bar and buttons here change only for this screen's own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.STATE");
                intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not the name of a
                // PlaybackState constant, so the sender must put one of those names in the extra.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the new track's title, switches to the pause button and
                    // resets the seek bar and elapsed time to zero before any position broadcast
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is blanked, unless it already shows the "no track"
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing reloads duration, position and title from the service through
                        // refreshPlaybackUi, which also starts the once-per-second progress
                        // updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed-time text.
                        // Preparing, Stopped and Playing all end the blink.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so its rows rebind with the new playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and elapsed-time text follow each position broadcast; before a seek
                // bar exists, the broadcast is ignored. A missing extra counts as position 0.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentText = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" string. A non-empty text becomes a
                // blank while the service is stopped and the title shows something other than "no
                // track", which matches how Stopped clears the title.
                if (currentText == null || currentText.length() == 0) {
                    currentText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            currentText = "";
                        }
                    }
                }
                setTrackTitle(currentText);
            } else if (!"com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Soldeno.DangdutNewPalapa.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; a TRACK_CHANGED broadcast matches none of the
                // branches and changes nothing. A null error message leaves the title as it was.
                String currentText = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE");
                if (currentText != null) {
                    setTrackTitle(currentText);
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
            String action = intent.getAction();
            if ("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist as this screen's playlist and pass it on to the audio service. NOT_LOADED starts a
     * full expansion, and the EXPANDED or ERROR result of that expansion ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced. It is true when the service has no
                // playlist or holds one matching the old list, which is the case in which the
                // service is moved to the new list below.
                boolean playingOriginalPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The saved repeat and shuffle modes are read first and then written onto the
                // loaded playlist, so they override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio526640_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new list to the service while keeping its current track where that
                    // track can be found again; see syncServicePlaylist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch saves here. The EXPANDED branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends to the manager.
                    savePlaylist();

                    // When the service was on the old list or had none, it is given the new list
                    // again and its start index is reset to 0.
                    if (playingOriginalPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // refreshPlaybackUi never starts the blink, so it is restarted here if the
                    // service was left paused on this playlist.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }

            } else if ("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // On NOT_LOADED the playlist is rebuilt from the resource arrays through
                // expandPlaylist.
                expandPlaylist();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Uses the same install steps as LOADED, but neither saves nor refreshes the
                // playback controls.
                boolean playingOriginalPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio526640_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingOriginalPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING hides the spinner; other error statuses leave it showing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track position when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new list goes straight to the service. Otherwise, if the
        // service's list is not the same as `playlist` (which callers set to newPlaylist first)
        // and does not match the new list, the service is left untouched. Failing both, the
        // position is carried over: the service's index is kept when its item is the service's
        // current item; otherwise the new list is searched by item and then by uri. For example, a
        // current item with uri U found at position 7 makes 7 the new list's current index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameItem(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before it is handed
                // over, so the rows built from it can show that state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The track whose info is being fetched or is about to be fetched. It is set before dialog 3
     * is shown, read by onPrepareDialog, and cleared when the fetch ends or is cancelled. It also
     * survives recreation under the "GettingTrackInfo" key.
     */
    AudioItem pendingTrackItem;
    private String statusText;
    MetadataTask metadataTask;
    /**
     * Compared in isNewBadHtml: a live-stream metadata fetch starts only when the stream uri
     * differs from this value. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Decides whether the options menu keeps its refresh item. It is set for expandable playlists
     * and survives recreation.
     */
    private boolean needRefresh;

    /**
     * These fields hold the text of the track-info dialog, so onPrepareDialog can fill it again
     * after the activity is recreated. trackInfoScrollY restores the dialog's scroll position.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppIconResolver, and the share text uses
     * it for the app name.
     */
    int appLabelRes = -1;
    private boolean configChanging;
    /**
     * When true, the first track plays as soon as both the service and a playlist are ready;
     * onServiceConnected and refreshPlaylistView both clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True when the track arrays need the manager to expand them. Only then is the playlist
     * loaded, saved and refreshed through Audio526640_PlaylistManager.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * This pair carries a ringtone request across the permission dialogs and the settings screen:
     * an action id from 1 to 3 plus a track index. -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private CacheDownloadTask pendingService;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start equal and are replaced by applyThemeColors. Active tints the transport
     * controls and texts; inactive tints the shuffle and repeat indicators while those modes are
     * off.
     */
    private int activeIconColor = -536870913, inactiveIconColor = -536870913;
    private int toolbarColor;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareItemEnabled = true;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBindRequested marks a bind already in flight, so onStart and playTrack do not bind a
     * second time before onServiceConnected sets serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false, serviceBindRequested = false;
    /**
     * On connect the controls are refreshed, the title blink resumes if the service is paused on
     * this playlist, and playlists are reconciled. An empty service gets this list; a service
     * holding a matching list has that instance adopted here, so both sides share one object. A
     * pending auto-play then runs, and the shuffle and repeat icons are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; audioService stays null if that
            // reference has been cleared, and the steps below check for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Auto-play happens only once both a playlist and the service are present; otherwise
            // it waits for refreshPlaylistView.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist, starting from index 0 without
                // resuming an earlier position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's instance makes the adapter show the service's current
                    // index and state. Without it, this screen and the service would each advance
                    // their own copy.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The launch intent's AutoPlayTrack wins over the pending first-track play. Both
                // are consumed here, so reconnecting later does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            Playlist.ShuffleMode playlistMode = getShuffleMode();
            updateShuffleIcon(playlistMode);
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect the cache service selects "audio_cache.dat" and then runs mergeAndDelete with
     * this screen's own cache file name. Only after that does a fresh CacheSyncTask read the
     * records, so the sync sees the merged data.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio526640_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio526640.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost connection also drops the pending download task reference.
            pendingService = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each run flips the flag after applying it. Starting from false, the runs hide,
                // show, hide the time text, and so on; stopTitleBlink leaves it visible.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen once per activity instance. It inflates the control panel, wires the
     * buttons, sets up the list, restores saved dialog and status fields, reads the launch
     * auto-play index, and then starts or awaits the playlist. Services are not bound here;
     * onStart does that, so audioService is still null for everything below.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526640_activity_title);

        // The control panel lives in a ViewStub. NO_ID keeps the inflated root's own id, and the
        // stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when the field is still empty, and each one wires to onClick
        // only if the layout has it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // playlistView is used without null checks in many methods, so the layout must contain
        // R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppIconResolver.getDefaultId(this);
        }

        // The keys read here must match the ones written in onSaveInstanceState, including
        // "LastBad7Html" as spelled.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning no track is played on launch.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // There are three start paths. When the manager is not loading, an expandable playlist is
        // loaded by the manager in the background, and a fixed one is built here from the resource
        // arrays. While the manager is loading, its load broadcasts are awaited.
        if (!Audio526640_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio526640_track_types,
                    R.array.Audio526640_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 0 when track info was open or being fetched. Otherwise it is
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same value onRestart passes.
                long maxAgeMillis = (showingTrackInfo || pendingTrackItem != null) ? 0 : 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // saved modes and the class name as its id, and is shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio526640/playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio526640_track_files,
                        R.array.Audio526640_track_titles,
                        R.array.Audio526640_track_descriptions,
                        R.array.Audio526640_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // recreation the restored values are kept. The spinner shows if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio526640_track_types,
                        R.array.Audio526640_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio526640_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The current screen rotation is recorded once at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Reads the player type, binds the audio and cache services if they are not bound, and
     * registers the three local receivers. The receivers are kept in fields so onStop can
     * unregister the same instances. Local broadcasts reach only this app's process.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent is used only for binding here; BIND_AUTO_CREATE creates the service if
        // needed.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind is retried on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is empty, so a second
        // onStart without an onStop does not register duplicates.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows a reset state until the service connects and calls refreshPlaybackUi again with
        // real values.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the framework keeps the instance for a configuration change; onPause clears
        // it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Launch auto-play index, -1 when none. onServiceConnected or refreshPlaylistView consumes it,
     * whichever finds both the service and a playlist first.
     */
    private int autoPlayTrack = -1;

    /**
     * The list scroll position and playback summary are saved on every pause, so
     * restoreListPosition can return to them.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /**
     * Writes every field onCreate restores. The scroll offset is taken live from the open info
     * dialog, because trackInfoScrollY is only updated at this point.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (pendingTrackItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);

        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View infoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (infoScroller != null) {
                trackInfoScrollY = infoScroller.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        saveState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        saveState.putBoolean("NeedRefreshAction", needRefresh);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveState.putString("StatusText", statusText);
    }

    /**
     * Saves the first fully visible row into the activity's private preferences; -1, when no row
     * is fully visible, is stored as 0. It also stores the playlist's state name and current
     * index, while restoreListPosition reads back only the row.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity moves
                // on.
                editor.commit();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless a save is already
        // under way.
        if (playlistExpandable && !Audio526640_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling the sync task here keeps it from redrawing a stopped screen with a service
        // that is about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind was requested, so a connection still in flight is released
        // too.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again from the current layout.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * When coming back to an expandable playlist, an EXPANDED status reruns the expansion, and a
     * SAVED status reloads the saved file if it is younger than 86,400,000 ms, which is one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio526640_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Cancels any metadata fetch so its callback does not try to show a dialog on a destroyed
     * activity. The service and pending track references are dropped.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * A base of -1 means there is no swatch color, so the panel keeps its background; the accent
     * color is still passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int base, int themeAccentColor) {
        if (base != -1) {
            toolbarColor = base;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeAccentColor);
    }

    /**
     * The share item is forced onto the toolbar with its icon. The refresh item is kept only for
     * expandable playlists, and a spinner requested earlier is shown now that the item exists. The
     * three-argument super call belongs to AndromoActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareItemEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Actions that are not matched here, and the two shuffle items, which leave handled false,
     * also go to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Composes the share text. For example, with now-playing text "Song" and a shareable
            // uri U, the text is listening_to formatted with "Song", then a space and U. With
            // nothing found, it falls back to listening_to with the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    // With no track in the service, the playlist's own current item is shared
                    // through buildNowPlayingText.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getResources().getString(R.string.listening_to, AppIconResolver.getAppName(this, appLabelRes));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks the submenu entry that matches the saved shuffle and repeat modes each time the menu
     * opens. Repeat modes other than ONE_TRACK and ALL_TRACKS check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                MenuItem shuffleItem = shuffleSubMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu item id is the playlist position and the group id is the action, as assigned in
     * onCreateItemContextMenu. Items with id -1 and unknown groups go to super, while every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            // The progress dialog (3) is shown first. Its onPrepareDialog starts
                            // the metadata fetch, and showTrackInfo later replaces it with the
                            // info dialog (2).
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a sound takes up to two permission steps. Without
                        // WRITE_SETTINGS, requestWriteSettingsPermission opens the system screen,
                        // and onActivityResult then continues with requestStoragePermission, which
                        // ends in setRingtone directly or through onRequestPermissionsResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        // The share intent is built only for a valid item; otherwise a toast
                        // explains the problem and nothing starts.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(id);
                            if (item1 != null) {
                                String text = buildNowPlayingText(item1);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppIconResolver.getAppName(this, appLabelRes));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                // Builds a PLAY intent for this track and playlist and wraps it in a PendingIntent
                // that the cache service fires once the download is complete. The intent also
                // carries a pending playlist-load intent, so the service can find the playlist
                // without this screen.
                case 11: // download and play when ready
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isCacheable() && !item1.trackType.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so it
                            // is not matched to and reused in place of an earlier one built from
                            // an equal intent.
                            int callbackId = IdGenerator.next();

                            Playlist playlist1 = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                            if (playlist1 != null) {
                                playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_ID", playlist1.id);
                            }
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_MANAGER_PREFIX", Audio526640_PlaylistManager.getExtraPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio526640_PlaylistManager.createLoadIntent(this, "Audio526640_playlist.json");
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent callbackIntent = PendingIntent.getService(this, callbackId, playIntent, 0);
                            if (callbackIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD start intent carries the uri, the
                                // auto-play flag and the callback.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, true, callbackIntent);
                                } else {
                                    Intent startCacheIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startCacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", item1.uri);
                                    startCacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", true);
                                    startCacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT", callbackIntent);
                                    startService(startCacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download now
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isCacheable() && !item1.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item1.uri);
                            } else {
                                Intent startCacheIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", item1.uri);
                                startCacheIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", false);
                                startService(startCacheIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row's track.
                case 14:
                case 15: // play
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track. They reset the start index and turn off resume first.
                    if (audioService != null && playlist != null &&
                            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id))) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id))) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: // restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the service's current track, playback seeks to 0 and the stored
                        // progress is cleared. Any other track only has its stored progress
                        // cleared, which needs the cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // Either path changes what the row shows, so the list is redrawn.
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", item1.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Negative ids from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int id) {
        if (id >= 0) {
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row menu; each entry's group id is the action and its item id the row
        // position. A missing or invalid position adds nothing.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a telephony device, the same check setRingtone applies.
        if (ringtoneMenuEnabled && hasTelephony()) {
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
        // Download entries appear only for cacheable, non-live tracks. QUEUED or DOWNLOADING
        // offers cancel; otherwise an uncached track offers download-and-play and download. A
        // cached track also offers delete, so a cached track that is queued again shows both
        // cancel and delete.
        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : null;
            CacheItem.CacheState cacheState = cacheItem != null ? cacheItem.state : null;
            boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!cached) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
        // Pause, stop and rewind act only on the track the service is on in this playlist.
        boolean serviceTrack = isCurrentPlaylistPlaying() && playlist.isCurrent(position);
        // serviceTrack already implies a non-null audioService, since isCurrentPlaylistPlaying
        // checks it.
        if (serviceTrack && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (serviceTrack) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Chooses the active icon color and derives the inactive one, then tints the controls. A
     * swatchColor of -1 takes the primary text color of the toolbar theme, leaving the old value
     * if the theme attribute is missing. The inactive color comes from ThemeUtils when the theme
     * attribute exists and otherwise equals the active one.
     */
    private void applyThemeColors(int swatchColor) {
        int color = swatchColor;
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
                activeIconColor = color;
            }
        } else {
            activeIconColor = swatchColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarThemeAttr = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            int inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr), activeIconColor);
            inactiveIconColor = inactiveColor;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start with the inactive tint; updateShuffleIcon and
        // updateRepeatIcon switch them to active when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Sets the mode on this playlist and the service's playlist, shuffling each when the mode is
     * SHUFFLE. It then updates the icon, saves the mode under "PLAYLIST_MODE" and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when it does not hold the same
                // tracks as this playlist, or when there is no playlist here.
                if (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getSharedPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only changes its tint. SEQUENTIAL and any other mode
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this playlist, redraws the icon, saves the mode under
     * "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The second setColorFilter replaces the first, so ALL_TRACKS shows in the active
                // color like ONE_TRACK but with the plain repeat drawable.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pause shows only while playing is true and the service holds this playlist; in every other
     * case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped. Many paths use it to decide whether the service's state belongs to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play first hands this playlist to the service, then asks it to play the playlist's
            // current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it is on this playlist. Otherwise they
                // only move this playlist's current index and redraw the list, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Mode preferences live in a named file, separate from the activity preferences used for the
     * list position.
     */
    private SharedPreferences getSharedPrefs() {
        return getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. valueOf throws if a stored name is not a RepeatMode
     * constant. null is returned only when there are no preferences.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * The saved preference wins. The playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; it throws on a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getSharedPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls back to the row saveListPosition stored, or to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Shows `playlist` in the list, creating the adapter the first time and swapping its playlist
     * afterwards, then restores the scroll position. With a service bound, it also runs a pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526640));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean playingOriginalPlaylist;
            // The launch track plays when the service is stopped, or paused on a different
            // playlist; a playing service is left alone. Example: paused elsewhere with
            // AutoPlayTrack 2 plays track 2. The index is consumed either way.
            if (autoPlayTrack >= 0) {
                playingOriginalPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingOriginalPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (!autoPlayPending) {
                return;
            } else {
                playingOriginalPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingOriginalPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the playlist to the track, gives this playlist to the service and sends PLAY with the
     * index. Nothing plays unless the adapter returns an item for that index and the service is
     * bound, but the current index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes the next title update look it up again.
            titleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Starts a background expansion of the resource arrays. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio526640_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio526640/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager is seeded with an expander-built playlist carrying this screen's name, modes
        // and id before the service starts.
        Audio526640_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526640_track_files);
        expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526640_track_titles);
        expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526640_track_descriptions);
        expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526640_track_types);
        expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio526640_playlist.json");
        expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshItem();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds
     * that it is given. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long ms) {
        Intent listIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.action.LOAD", null, this, Audio526640_PlaylistManager.class);
        listIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio526640_playlist.json");
        listIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
        startService(listIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526640.PlaylistManager.action.SAVE", null, this, Audio526640_PlaylistManager.class);
        playlistIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio526640_playlist.json");
        // The manager saves the playlist it holds as current, so this one is set before the SAVE
        // intent is sent.
        Audio526640_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Brings the controls in line with the service. When the service is missing or on another
     * playlist, everything is reset to zero and "no track". Otherwise the seek bar takes the
     * duration and position, the title and times are filled, progress updates start while playing,
     * and a seek listener is attached.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);

            // With no track loaded, the bar stays enabled at zero.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached yet or when it shows nothing
                // or "no track", so an error message set earlier is not overwritten.
                if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    setTotalTimeText(TimeFormatter.format(totalDuration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the once-per-second updater; it keeps posting itself while the
                    // service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            // A user drag seeks the service only while it holds this playlist, but
                            // the time text follows the drag in either case.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is stored even when the view is missing, because it is saved with the instance
     * state and checked by other methods.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Reads the service position into the seek bar and time text, then posts itself again after
     * 1000 ms while the service plays; a pause ends the chain. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True for a non-null string that differs from lastBadHtml; with lastBadHtml null, any
     * non-null string counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null &&
                (lastBadHtml == null || !html.equals(lastBadHtml));
    }

    /**
     * Before API 23 no WRITE_SETTINGS grant exists, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Builds the share line. A title with metadata gets it in brackets, for example title "T", no
     * album, artist "A" and year "Y" gives "T (A, Y)". A shareable uri is appended after a space.
     * A track without a title uses its uri. The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                String metadata = "";
                if (hasAlbum || hasArtist || hasYear) {
                    metadata = itemTitle + " (";
                    if (hasAlbum) {
                        metadata += itemAlbum;
                        if (hasArtist) {
                            metadata += ", " + itemArtist;
                        }
                        if (hasYear) {
                            metadata += ", " + itemYear;
                        }
                    } else {
                        if (hasArtist) {
                            metadata += itemArtist;
                            if (hasYear) {
                                metadata += ", " + itemYear;
                            }
                        } else {
                            if (hasYear) {
                                metadata += itemYear;
                            }
                        }
                    }
                    metadata += ")";
                }
                itemTitle = metadata.length() > 0 ? metadata : itemTitle;

                if (item.hasShareableUri()) {
                    String banner = itemTitle;
                    if (banner.length() > 0) {
                        banner += " ";
                    }
                    itemTitle = banner + item.uri;
                }
                nowPlayingText = itemTitle;
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * One Toast instance is reused, so repeated taps replace its text instead of queueing new
     * toasts.
     */
    private void showToast(String message) {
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
     * The flag stays set when the menu item does not exist yet, so onCreateOptionsMenu shows the
     * spinner later.
     */
    private void showRefreshItem() {
        progressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears any request that is still waiting.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * The blink stops only once the time view has been found; the view is then left visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reports whether the parent screen can be reached, through the shared checker with the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526640_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared by all instances of this activity because it is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
     * that the track is not a live stream, and that a ringtone is only set on a telephony device.
     * Each failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent assetIntent = new Intent(this, SetRingtoneService.class);
        assetIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_ITEM", item);
        assetIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        assetIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_TYPE", type);
        startService(assetIntent);
    }

    /**
     * Stores the pending action and asks for confirmation; OK opens the system's write-settings
     * screen for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int id, int index) {
        permissionRequestCode = id;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.Soldeno.DangdutNewPalapa"));
                                startActivityForResult(manageIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons, which it tells apart by the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Creates dialog 2, the track info view, and dialog 3, the progress shown while fetching. The
     * framework keeps created dialogs and calls onPrepareDialog on every show, so content is
     * filled there. Closing dialog 2 clears showingTrackInfo so it is not shown again after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3: // progress while loading track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
                // show creates a fresh one; nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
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
     * Clears the fetch fields, then posts the UI work to the main-thread handler so callers on any
     * thread can use it. The posted work closes the progress dialog, fills the track-info fields
     * from the item and the result, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                String title;
                String shoutcast;

                removeDialog(3);
                String newLine;
                // A result that is null or is TrackResult.empty() shows only the item's title and
                // description.
                if (result != null && result != TrackResult.empty()) {
                    newLine = System.getProperty("line.separator");
                    title = result.getSongTitle().length() > 0 ?
                            item.title + newLine + newLine + result.getSongTitle() :
                            item.title;

                    // A non-zero status shows as online, then listener counts, peak, maximum and
                    // bitrate follow, each on its own line.
                    shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast += newLine + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners);
                    shoutcast += newLine + getString(R.string.metadata_peak_listeners,
                            result.peakListeners);
                    shoutcast += newLine + getString(R.string.metadata_max_listeners,
                            result.maxListeners);
                    shoutcast += newLine + getString(R.string.metadata_bitrate,
                            result.bitrate);
                } else {
                    title = item.title;
                    shoutcast = "";
                }
                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(2);

                isNewBadHtml(item.uri);
            }
        });
    }

    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    void refreshTrackInfoText() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoState() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills each section from the saved fields and hides its heading, line and text
        // when the field is null or empty. A missing title shows the "no title" text instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title)
                    );
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }

                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }

                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable so it runs after the new
                        // text has been laid out; only this section restores it.
                        final ScrollView infoScroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (infoScroller != null) {
                            infoScroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    infoScroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams use TrackLoader, assets
            // use AssetMetadataTask on a file descriptor, and other tracks use StreamMetadataTask.
            // The task is kept in metadataTask so a cancel can stop it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream whose uri is not new skips the fetch and shows the info with an
                // empty result at once.
                if (item.trackType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackLoader loader = new TrackLoader(new Audio526640_TrackLoadCallback(this, item));
                        metadataTask = loader;
                        loader.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback resultListener = new Audio526640_MetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(resultListener);
                        metadataTask = assetTask;
                        try {
                            String filePath = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set,
                            // so folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                            assetTask.execute(descriptor);
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch fields are cleared and the
                            // failure callback is posted to the handler.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio526640_MetadataFailure(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(resultListener);
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item, a clear callback is posted instead.
                handler.post(new Audio526640_ClearTrackInfo(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed, the stored action
        // continues with the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 map to the ringtone, notification and alarm types and apply the sound
     * only when the first grant result is GRANTED. Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both fields are reset after every result, granted or not, so a pending action ends here.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }
}
