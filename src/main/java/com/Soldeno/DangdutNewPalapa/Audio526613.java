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
 * The adapter reports row taps to onTrackSelected and asks onCreateItemContextMenu to fill a row's
 * context menu; the control bar's buttons and the two mode indicators report to onClick.
 */
public class Audio526613 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackMenuListener {
    /**
     * Passed as a swatch color to mean "no color given": applyToolbarColor then takes the toolbar
     * theme's primary text color, and onToolbarSwatchReady leaves the control bar background
     * alone.
     */
    private static final int NO_COLOR = -1;
    /**
     * Ids for the legacy managed dialogs: DIALOG_GET_TRACK_INFO is the progress dialog whose
     * preparation starts a metadata fetch, and DIALOG_TRACK_INFO shows the result that
     * makeTrackInfoText stored in the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Context menu group ids; each entry's item id is the row position, so onContextItemSelected
     * picks the action from the group and the track from the item id.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_QUICK_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    private static boolean sInitialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Text shown by the track-info dialog, written by makeTrackInfoText, read by onPrepareDialog
     * and carried across recreation through onSaveInstanceState and onCreate.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Compared with a live stream's URI by isNewHtml: when they are equal, onPrepareDialog skips
     * the network fetch and shows the info dialog with TrackResult.empty(). Saved under the key
     * "LastBad7Html", which onCreate must read back with the same spelling.
     */
    volatile String lastBadHtml;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it keeps its
     * value after onStop unbinds; most callers check it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Feature switches for the context menu and the options menu; each entry is added only when
     * its flag is true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Runs on the main thread after bindService succeeds. It refreshes the seek bar, stops the
     * time blink when our playlist is paused in the service, reconciles the two playlists and
     * starts any pending auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            // The service comes from the binder's serviceRef and may be null, which is why every
            // later step here checks audioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused track keeps its time text still instead of blinking.
            if (audioService != null && isPlaylistInService()) {
                final AudioService.PlaybackState playbackState =
                        audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.stop();
                }
            }
            // An empty service gets this activity's playlist. When the service already holds a
            // matching playlist, its instance is adopted here and in the adapter, so the current
            // index and state follow the service. A different, non-empty service playlist is left
            // as it is.
            if (playlist != null && audioService != null) {
                final Playlist updatedPlaylist = audioService.getPlaylist();
                if (updatedPlaylist == null || updatedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.matches(updatedPlaylist)) {
                    playlist = updatedPlaylist;
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    final PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(updatedPlaylist);
                }
                // An explicit track from the launching intent wins over the initial-play flag.
                // Both are reset so that a later reconnection in onStart does not start the track
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsInitialPlay = false;
                } else if (needsInitialPlay) {
                    playTrack(0);
                    needsInitialPlay = false;
                }
            }
            // The indicators are refreshed here because the connection may arrive after onCreate
            // has drawn them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Set from bindService's return value in onStart and again when the connection arrives. onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * On connect it selects the shared cache file, passes the activity-specific cache file to
     * mergeAndDelete, and starts PlaylistCacheSyncTask to reconcile cache entries with the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio526613_cache.dat");
            // The task's activity field must be set before execute, because doInBackground reads
            // the playlist and both services through it.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio526613.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            // Dropping the download task reference together with the binding keeps a stale task
            // from outliving the cache service.
            cacheDownloadTask = null;
        }
    };
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. This
     * decides whether onCreate loads through the manager, whether onStop saves the playlist file
     * and whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    private boolean retainingInstance;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect.
     * bindingService is true from the bindService call onward, so onStart does not bind twice
     * while a connection is pending, and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * The running metadata lookup and the track it is for. Both stay non-null from the context
     * menu choice until showTrackInfo, clearTrackInfo, a cancel of the progress dialog or
     * onDestroy. The item is saved across recreation as "GettingTrackInfo".
     */
    MetadataTask metadataTask;
    AudioItem pendingTrackInfoItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared in onCreate. setupAdapter and onServiceConnected play track 0 only while it is true,
     * then clear it.
     */
    private boolean needsInitialPlay;
    /**
     * The options menu's refresh item; it is null until onCreateOptionsMenu runs, and also when
     * the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * then expands the action view. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private PlaylistCacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the track-info dialog is open. It is set by showTrackInfo and cleared by the
     * dialog's OK button or by cancel. onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is reset to 0 for new info, read from the open
     * dialog in onSaveInstanceState and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These views are looked up lazily by their setters. titleView and seekBar are nulled in
     * onStop, and titleView also in playTrack, so the next update looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the time blink. Each blinker tick applies it and then flips it, so the first tick
     * hides the text (blinking false gives INVISIBLE), the second shows it, and so on.
     */
    private boolean blinking = false;
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
                blinking = !blinking;
            }
        }
    });
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * a new title may overwrite it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * String resource for the app's name, used in share messages when no track text is available;
     * onCreate fills it when it is still -1.
     */
    int appLabelRes = -1;
    private int displayRotation = -1;
    /**
     * The activity's own playlist. It is replaced wholesale by the manager's broadcasts, and it
     * can be the same instance the service holds after onServiceConnected or
     * syncAudioServicePlaylist.
     */
    private Playlist playlist;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed by
     * setupAdapter or onServiceConnected, whichever first has both the playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index carried across the
     * permission dialogs and the write-settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheDownloadTask cacheDownloadTask;
    private int toolbarColor;
    /**
     * Created once and reused, so a new message replaces the one already on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for controls that are on and for controls that are off; applyToolbarColor replaces both
     * at the end of onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Before API 23 (M), apps cannot be denied writing system settings at runtime, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds the share text: the title with whichever of artist, album and year are non-empty in
     * parentheses, then the URI when the item has a shareable one, all wrapped in the listening_to
     * string. Example: title "Song", empty artist, album "A", year "1999" gives "Song (A, 1999)".
     * A null item wraps an empty string.
     */
    private String getListeningText(final AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // Commas go only between parts that are present, so artist and year alone give
                // "(artist, year)" and year alone gives "(year)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) title = title + ", " + year;
                        } else {
                            if (hasYear) title = title + year;
                        }
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    // A space separates the URI from the title text.
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                result = title;
            } else {
                // Without a title, only the URI is used, when it is non-empty.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the request, then makes sure the storage permission is granted. If it is missing, a
     * rationale dialog is shown first when the platform asks for one; either way the result comes
     * back in onRequestPermissionsResult under the same request code. When the permission is
     * already held, the sound is set at once.
     */
    private void requestSoundPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String dialogText = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode when the button is pressed,
                                        // which is the value stored at the top of this method.
                                        ActivityCompat.requestPermissions(Audio526613.this,
                                                new String[]{Manifest.permission.
                                                        WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // showConfirmDialog gives both buttons this listener, so
                                    // Cancel lands here and drops the pending request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showConfirmDialog(dialogText, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.
                        WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
            // onRequestPermissionsResult uses.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is done, so nothing remains for later callbacks to act on.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing the allowed age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
     */
    private void requestPlaylistLoad(final long maxAge) {
        final Intent intent =
                new Intent("com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.action.LOAD", null,
                        Audio526613.this, Audio526613_PlaylistManager.class);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME",
                "Audio526613_playlist.json");
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or hands it the new playlist, then restores the saved
     * scroll position. A pending auto-play starts only when the service is stopped, or paused on a
     * different playlist. Example: service paused on this same playlist with autoPlayTrack 3, so
     * nothing plays, but autoPlayTrack is still reset to -1.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio526613));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playlistMatchesService =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsInitialPlay = false;
            } else if (needsInitialPlay) {
                final boolean playlistMatchesService =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
                    playTrack(0);
                }
                needsInitialPlay = false;
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException; setAsSound only passes the three handled types.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * This named file holds the shuffle and repeat modes. The scroll position goes to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL when none is stored. valueOf
     * throws IllegalArgumentException for a stored string that is not a mode name. The result is
     * null only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    defaultValue));
        }
        return mode;
    }

    /**
     * Same as getSavedShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String defaultValue = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    defaultValue));
        }
        return mode;
    }

    /**
     * The saved mode comes first; only when it is null does the mode fall back to the playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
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
     * Same order as getRepeatMode: saved mode, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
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

    /**
     * Scrolls to the row index that saveListPosition stored, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, together with the playlist's playback state and current
     * index. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
     * is stored as 0. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        final int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, this activity has a playlist and the two match. Most
     * control and broadcast handling is gated on this, so another playlist's playback does not
     * drive this screen.
     */
    private boolean isPlaylistInService() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist.matches(audioPlaylist)) result = true;
        }
        return result;
    }

    /**
     * A device reports no phone only through PHONE_TYPE_NONE; when no TelephonyManager is
     * returned, the phone counts as available.
     */
    private boolean isPhoneAvailable() {
        boolean result = true;
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * External storage must be mounted before a sound can be set.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With no menu yet, the request is recorded in progressWhenReady and applied by
     * onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request too, so a later menu creation does not expand the action again.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call. Without the service, or with another playlist in
     * it, the controls are reset to "no track" and the time starts blinking. Otherwise the bar
     * takes the service's duration and position, progressUpdater is scheduled while playing, and
     * user drags are sent to the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistInService()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                // Relies on recyclerView having been set in onCreate; the list is redrawn so row
                // states drop their playing marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when nothing, or the
                    // no_track placeholder, is shown. This keeps an error or state text set by the
                    // receiver from being overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPos = audioService.getPosition();
                    // The service reports -1 for an unknown position, which shows as 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // progressUpdater reposts itself each second while the service keeps playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                                  final boolean fromUser) {
                        // Only drags by the user seek; the progress changes made from code here
                        // and in the receiver do not feed back into the service.
                        if (fromUser && audioService != null) {
                            if (isPlaylistInService()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The pause button shows only while the service is playing our playlist.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void setTotalTime(final String string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(string);
    }

    private void setCurrentTime(final String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(string);
    }

    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the playlist's current index, takes the item from the adapter, and only when both the
     * item and the service exist pushes the playlist and sends a play intent carrying the index.
     * When not yet bound, it binds and onServiceConnected refreshes the UI; otherwise the seek bar
     * is refreshed now.
     */
    private void playTrack(final int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio526613.this, audioService.getClass());
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces setTrackTitle to look up the title view again.
                titleView = null;
                if (!serviceBound) {
                    bindingService = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTrackTitle(final String title) {
        statusText = title; // Cache the new title
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * SEQUENTIAL restores the shuffle icon with the inactive tint and SHUFFLE keeps the current
     * icon with the active tint. Any other value returns early after applying the inactive tint
     * itself.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(icon);
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's copy is shuffled when shuffle turns on. The service's copy is shuffled only
     * when hasSameTracks says it differs, so one shared playlist is not shuffled twice. The mode is
     * stored under the key that getSavedShuffleMode reads.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        // The service's copy gets the same mode even when it is a different playlist object.
        Playlist audioServicePlaylist = null;
        if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // Shuffle if service playlist is different from this playlist
            final boolean playlistsAreDifferent = playlist != null ?
                    !audioServicePlaylist.hasSameTracks(playlist) : true;
            if (mode == Playlist.ShuffleMode.SHUFFLE && playlistsAreDifferent) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the active tint from the SRC_IN filter at the
     * end.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    final int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    color = activeColor;
                    break;
                default:
                    Drawable defaultRepeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(defaultRepeatIcon);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through setRepeatMode rather than by a
     * field on its playlist. The mode is stored under the key getSavedRepeatMode reads.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Swaps the play and pause buttons. Pause shows only when the argument is true and our
     * playlist is in the service. Example: the service is playing another playlist and true is
     * passed, yet play stays visible.
     */
    private void updatePlayButtons(final boolean stop) {
        final boolean playing = stop && isPlaylistInService();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache's
     * path for that name exists.
     */
    private boolean isFileCached(final String fileName) {
        boolean result = false;
        if (cacheService != null && fileName != null && fileName.length() > 0) {
            final File file = new File(cacheService.getItemPath(fileName));
            if (file.exists()) result = true;
        }
        return result;
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its position. When
     * the service holds a different object that matches the new playlist, the current index is
     * taken from the service, or recovered by finding the service's current item first as an item
     * and then by URI. The playback state is copied, and the new playlist is installed.
     */
    private void syncAudioServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    // The service holds an unrelated playlist, so it is left untouched.
                    if (!servicePlaylist.matches(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // really on. Example: index -1 with current item X, and X sits at 4 in the new
                    // playlist, so the new index is 4.
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new playlist cannot hold, such as -1 after both lookups fail,
                    // leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(final String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) result = true;
        return result;
    }

    /**
     * Fills the track-info fields from a metadata result. TrackResult.empty() is compared by
     * identity, so only that instance means "no result". The listener, peak, max and bitrate lines
     * are joined with the line separator. Artist, album and year are always cleared, which hides
     * those sections. The description always comes from the item.
     */
    private void makeTrackInfoText(final AudioItem item, final TrackResult result) {
        String text;
        if (result != null && result != TrackResult.empty()) {
            final String br = System.getProperty("line.separator");
            // A non-empty song title from the result is added under the track title after two line
            // breaks, for example "Radio", blank line, "Tune".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + br + br + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status shows as online, zero as offline.
            final String status = getString(result.status != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline);
            text = status + br;
            text += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + br;
            text += getString(R.string.metadata_peak_listeners, result.peakListeners) + br;
            text += getString(R.string.metadata_max_listeners, result.maxListeners) + br;
            text += getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a metadata task's callback, so the lookup state is cleared at once and
     * the dialog work is posted to the main-thread handler. The posted step removes the progress
     * dialog, builds the text, resets the scroll offset and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    Audio526613.this.removeDialog(DIALOG_GET_TRACK_INFO);
                    makeTrackInfoText(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Ends a track-info lookup: no task runs and no item is pending.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * New track info opens the dialog at its top.
     */
    void refreshTrackInfoText() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoState() {
    }

    /**
     * Builds an empty playlist shell with the current modes and the activity's class name as id,
     * and hands it to the manager through its static setCurrentPlaylist before starting the EXPAND
     * action. The track resource arrays and the file name travel as extras, and the manager saves
     * after expanding. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, while the
     * refresh item shows progress.
     */
    private void expandPlaylist() {
        final Context appContext = getApplicationContext();
        final Intent intent =
                new Intent("com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.action.EXPAND", null,
                        appContext, Audio526613_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio526613/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.id = getClass().getName();
        final Playlist builtPlaylist = expander.build();
        Audio526613_PlaylistManager.setCurrentPlaylist(builtPlaylist);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio526613_track_files);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio526613_track_titles);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio526613_track_descriptions);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio526613_track_types);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME",
                "Audio526613_playlist.json");
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
     * the SAVE intent starts.
     */
    private void savePlaylistFile() {
        final Intent intent =
                new Intent("com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.action.SAVE", null,
                        this, Audio526613_PlaylistManager.class);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME",
                "Audio526613_playlist.json");
        Audio526613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Picks the active tint from the swatch, or from the toolbar theme's primary text color when
     * NO_COLOR is given and such a theme exists; otherwise the previous active tint stays. The
     * inactive tint starts equal to it and is then derived from it through the toolbar theme.
     * Play, pause, previous, next, title and times take the active tint, shuffle and repeat the
     * inactive one.
     */
    private void applyToolbarColor(final int swatchColor) {
        if (swatchColor == NO_COLOR) {
            final int attrResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                final int color = ThemeUtils.
                        getPrimaryTextColor(ThemeUtils.createThemedContext(this, attrResId));
                activeColor = color;
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        // Blend the toolbar theme into the color of the inactive indicators
        final int attrResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, attrResId),
                    activeColor);
        }
        final View playView = findViewById(R.id.play);
        if (playView != null) ((ImageView) playView).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final View pauseView = findViewById(R.id.pause);
        if (pauseView != null) ((ImageView) pauseView).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeColor);
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(activeColor);
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
    }

    /**
     * Each failed precondition shows its own long toast and stops: no mounted storage, no
     * playlist, a bad index, a live stream, or a ringtone request on a device without a phone.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and reports
     * back through SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are still allowed on devices without a phone; only
                // the ringtone is refused.
                if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                        show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores saved state and
     * reads the auto-play extra. Then it picks one of three playlist paths: wait for a manager
     * already at work, ask the manager to load an expandable playlist, or build a fixed playlist
     * from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio526613_activity_title);

        // The music_controls layout replaces the stub; when inflation yields no view, the stub is
        // hidden.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflatedMusicControls = viewStub.inflate();
            if (inflatedMusicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The layout must contain R.id.recycler; later code uses recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) appLabelRes = AppIconResolver.getDefaultId(this);
        boolean offline = false;

        // Restore saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            offline = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) offline = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsInitialPlay = false;

        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast arrives once onStart registers the receiver.
        final boolean isLoadingOrExpanding = Audio526613_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Audio526613_track_types, R.array.Audio526613_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A day is 1000 × 60 × 60 × 24 = 86,400,000 ms; 0 is passed instead while track
                // info was showing or pending.
                long ageMillis = (showingTrackInfo || offline) ? 0 : 1000 * 60 * 60 * 24; // One day
                requestPlaylistLoad(ageMillis);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // saved modes, and the adapter is filled at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio526613/playlist_1";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio526613_track_files, R.array.Audio526613_track_titles,
                        R.array.Audio526613_track_descriptions, R.array.Audio526613_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                resourceExpander.shuffleMode = shuffleMode;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                resourceExpander.repeatMode = repeatMode;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the flag is computed here; after recreation the restored value is
            // kept.
            if (savedInstanceState == null) {
                playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Audio526613_track_types, R.array.Audio526613_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio526613_PlaylistManager.isExpanding(this)) expandRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // Sets the tints from the theme until the toolbar swatch arrives in onToolbarSwatchReady.
        applyToolbarColor(NO_COLOR); // Load theme colors
    }

    /**
     * Legacy managed dialogs are created once per id and reused; onPrepareDialog runs before each
     * showing. Both ways of closing the info dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                // Cancelling the progress dialog cancels the fetch and removes the
                                // dialog, so the next request builds a new one.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        };
                dialog.setOnCancelListener(cancelListener);
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * For the info dialog, each section (title, artist, album, year, stream details, description)
     * is shown only when its text is non-empty; an empty title shows the track_has_no_title text
     * instead.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the dialog's content
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            // Preparing the progress dialog is what starts the metadata fetch. For streams, a
            // fetch runs only when the URI differs from lastBadHtml. Otherwise the info dialog
            // opens at once with TrackResult.empty(). With no pending item, TrackInfoErrorRunnable
            // is posted instead.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final TrackItemListener resultsCallback = new TrackItemListener(this, item);
                            final TrackLoader loader = new TrackLoader(resultsCallback);
                            metadataTask = loader;
                            loader.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final TrackInfoResultCallback trackInfoCallback =
                                new TrackInfoResultCallback(this, item);
                        // An asset path is prefixed with the playlist folder when there is one;
                        // for example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        if (item.isAsset()) {
                            final AssetMetadataTask task = new AssetMetadataTask(trackInfoCallback);
                            metadataTask = task;
                            try {
                                String assetPath = item.uri;
                                final String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
                                final AssetFileDescriptor assetFileDescriptor =
                                        getAssets().openFd(assetPath);
                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        } else {
                            // Other files are read as streams from their URI.
                            final StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoCallback);
                            metadataTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * The share item is always placed in the action bar with its icon when sharing is enabled. The
     * refresh item is kept only when needRefreshAction is set, and a deferred progress request is
     * applied to it now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata lookup and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat choices need a playlist and count as handled. The shuffle choices leave result false,
     * so super.onOptionsItemSelected also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                    final String toastText = null;
                    setRepeatMode(currentRepeatMode, toastText);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    final String toastText = null;
                    setRepeatMode(currentRepeatMode, toastText);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    final String toastText = null;
                    setRepeatMode(currentRepeatMode, toastText);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                final Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                final String toastText = null;
                setShuffleMode(currentShuffleMode, toastText);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                final String toastText1 = null;
                setShuffleMode(newShuffleMode, toastText1);
                result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The message comes from the service's now-playing text when it has a track (skipping
            // the no_track placeholder), plus its URI when shareable. Otherwise it comes from the
            // playlist's current item, and as a last resort it names the app.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (message.length() > 0) message += " ";
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppIconResolver.getAppName(this, appLabelRes));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;
            // The list position is saved before the playlist is rebuilt by expansion.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent1 = new Intent(audioService.getStopAction(),
                            null, Audio526613.this, audioService.getClass());
                    startService(intent1);
                }
                result = true;
                break;
        }
        if (result == false) result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Checks the submenu entry that matches each current mode; any shuffle mode other than
     * SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            final SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) menuItemId = R.id.shuffle_mode_off;
                final MenuItem selectedMode = subMenu.findItem(menuItemId);
                if (selectedMode != null) selectedMode.setChecked(true);
            }
        }
        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            final SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem selectedMode = subMenu.findItem(menuItemId);
                if (selectedMode != null) selectedMode.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Binds the player with the START action and player type 0 unless a binding exists or is
     * pending, and binds the cache service unless already bound. Each receiver is registered only
     * when its field is null, so a start following onStop registers fresh ones. The seek bar is
     * refreshed at the end.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.START", null,
                    Audio526613.this, AudioService.class);
            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when it cannot bind, which leaves cacheBound false so the next
        // onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.START", null,
                    Audio526613.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views. This
     * undoes what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio526613_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding still pending is unbound too, since bindService was already called for it.
        if (serviceBound || bindingService) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526613_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When returning after onStop, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again and SAVED reloads with a one-day (86,400,000 ms) age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio526613_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long ageMillis = 1000 * 60 * 60 * 24;
                requestPlaylistLoad(ageMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle inState) {
        super.onSaveInstanceState(inState);
        if (pendingTrackInfoItem != null) inState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        inState.putString("LastBad7Html", lastBadHtml);
        inState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                inState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        inState.putString("TrackInfoTitle", trackInfoTitle);
        inState.putString("TrackInfoAlbum", trackInfoAlbum);
        inState.putString("TrackInfoArtist", trackInfoArtist);
        inState.putString("TrackInfoYear", trackInfoYear);
        inState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        inState.putString("TrackInfoDescription", trackInfoDescription);
        inState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        inState.putBoolean("NeedRefreshAction", needRefreshAction);
        inState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        inState.putString("StatusText", statusText);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackSelected(final int index) {
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry's item id is the row position. Track info and the playback and cache entries
     * need an item; the sound and share entries are added for any valid position, each under its
     * feature flag.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check in setAsSound.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Each entry is offered where its handler in onContextItemSelected would act.
                final boolean isServiceTrack = audioService != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
                final CacheItem cacheItem = cacheService != null && cacheService.containsItem(item.uri) ?
                        cacheService.getItem(item.uri) : null;
                final boolean cached = cacheService != null && cacheService.isCached(item.uri);
                // Cacheable non-live tracks show "cancel download" while queued or downloading,
                // and "download and play" plus "download" when no cached copy exists.
                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                    if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED ||
                            cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(MENU_GROUP_STOP_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    } else if (!cached) {
                        menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                R.string.audio_context_menu_download_and_play);
                        menu.add(MENU_GROUP_CACHE, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Pause is offered only for the service's current track while it plays; every
                // other case offers play.
                if (isServiceTrack && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_play);
                }
                if (isServiceTrack && !audioService.isStopped()) {
                    menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                // Rewind needs the service, and either the service's current track or an existing
                // cache entry whose progress can be reset.
                if (audioService != null && (isServiceTrack || cacheItem != null)) {
                    menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                if (cached) {
                    menu.add(MENU_GROUP_DELETE_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * The item id is the row position, and -1 goes to super. Each known group returns true after
     * its action, even when a null check skipped the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // On API 23 and up, writing system settings must be allowed before the storage
                // permission is asked; requestWriteSettingsPermission resumes the chain through
                // onActivityResult.
                case MENU_GROUP_SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        String message = "";
                        if (playlist != null) {
                            final AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                message = getListeningText(currentItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppIconResolver.getAppName(this, appLabelRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case MENU_GROUP_STREAM:
                case MENU_GROUP_QUICK_STREAM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // With the cache service bound the download starts directly; otherwise a DOWNLOAD
                // intent starts the service with auto-play off.
                case MENU_GROUP_CACHE: {
                    AudioItem currentItem = null;
                    if (playlist != null) currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isCacheable() &&
                            !currentItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(currentItem.uri);
                        } else {
                            final Intent intent =
                                    new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
                case MENU_GROUP_STOP_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
                // Builds a PLAY intent for the service carrying the track index, playlist id,
                // manager action prefix, title and a PendingIntent that reloads the playlist file.
                // It is wrapped in a PendingIntent that the cache service receives with the
                // download. Separate IdGenerator request codes keep the two PendingIntents from
                // being matched to each other or to earlier ones.
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null && currentItem.isCacheable() &&
                                !currentItem.trackType.isLiveStream()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist backingPlaylist = playlist;
                            final String selectedTitle = currentItem.title;
                            final Intent playIntent =
                                    new Intent("com.Soldeno.DangdutNewPalapa.audio.action.PLAY", null,
                                            Audio526613.this, AudioService.class);
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                            if (backingPlaylist != null) {
                                final String id = backingPlaylist.id;
                                playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_ID", id);
                            }
                            final String actionPrefix =
                                    Audio526613_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_MANAGER_PREFIX",
                                    actionPrefix);
                            if (selectedTitle != null && !selectedTitle.isEmpty()) {
                                playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TITLE", selectedTitle);
                            }
                            Intent syncIntent =
                                    Audio526613_PlaylistManager.createLoadIntent(this,
                                            "Audio526613_playlist.json");
                            final int requestCode2 = IdGenerator.next();
                            final PendingIntent syncPendingIntent =
                                    PendingIntent.getService(this, requestCode2, syncIntent, 0);
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_LOAD_INTENT",
                                    syncPendingIntent);
                            final PendingIntent downloadIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            // The download starts only when the PendingIntent could be created;
                            // otherwise a toast says the audio service could not be started.
                            if (downloadIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(currentItem.uri, false, true, downloadIntent);
                                } else {
                                    Intent intent =
                                            new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", currentItem.uri);
                                    intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT",
                                            downloadIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Stop and pause act only on the service's current track of this playlist.
                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            final Intent intent =
                                    new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case MENU_GROUP_PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            final Intent intent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                // For the service's current track the service seeks to 0 and the cached progress
                // is reset; for any other track only the cached progress is reset. The list is
                // redrawn only when something was rewound.
                case MENU_GROUP_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean matchesService = playlist.matches(audioService.getPlaylist());
                        boolean rewound = false;
                        if (matchesService && playlist.isCurrent(index)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                // With the cache service bound the file is deleted directly; otherwise a DELETE
                // intent starts the service.
                case MENU_GROUP_DELETE_DOWNLOAD: {
                    AudioItem currentItem = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(currentItem.uri);
                            } else {
                                final Intent intent =
                                        new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int action, final int itemIndex) {
        pendingRequestCode = action;
        pendingItemIndex = itemIndex;
        final String dialogText =
                getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final String settingsAction = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                                Intent permIntent = new Intent(settingsAction);
                                final String dataUriString = "package:com.Soldeno.DangdutNewPalapa";
                                permIntent.setData(Uri.parse(dataUriString));
                                startActivityForResult(permIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
        showConfirmDialog(dialogText, listener, cancelListener);
    }

    /**
     * Request 50 checks canWriteSettings again instead of the result code; when allowed, the
     * stored request moves on to the storage permission step.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestSoundPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener that tells them apart by button id; dismissing with back
     * goes to the cancel listener.
     */
    private void showConfirmDialog(final String dialogText,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final Context context = this;
        final int okButtonText = android.R.string.ok;
        final android.support.v7.app.AlertDialog.Builder
                builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(dialogText).setPositiveButton(okButtonText, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1, 2 and 3 set the ringtone, notification or alarm sound for the stored row when the
     * first grant result is positive; an empty result array counts as denied. The pending request
     * is cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                            final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Play hands the playlist to the service and starts at its current index, or 0 without a
     * playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio526613.this, audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio526613.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio526613.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When this playlist is not in the service, previous and next only move the local
                // playlist's current index and redraw the list; nothing plays.
                if (isPlaylistInService()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio526613.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistInService()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio526613.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The toolbar swatch colors the control bar background, while the status bar color is what
     * applyToolbarColor uses for the tints; NO_COLOR there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int statusBarColor) {
        if (toolbarSwatchColor != NO_COLOR) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(statusBarColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Ignores every broadcast unless this activity's playlist is the one in the service.
     * STATE_CHANGED updates the buttons, blink and seek bar for the new state, and the other
     * actions update the position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistInService()) return;
            if ("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.STATE");
                intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                // Trigger local player state changes
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, switches to pause, blinks the time and resets
                    // the bar to 0.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    // Paused stops the blink and keeps the time visible.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) blinker.stop();
                        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
                        break;
                    // Stopped resets the bar and time and blanks the title unless the no_track
                    // placeholder is already showing.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws the rows so their playing state matches the new playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlaybackState status = audioService.getState();
                    if (status == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE");
                if (text != null) setTrackTitle(text);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with the saved modes reapplied, hand it to
     * the service, rebuild the adapter and refresh the indicators; only LOADED also saves the file
     * and refreshes the seek bar. NOT_LOADED starts expansion. ERROR collapses the refresh
     * progress when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching the old playlist, so the service follows the new one.
                final boolean isPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist managerPlaylist = Audio526613_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistFile();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistInService()) {
                        final AudioService.PlaybackState playbackState =
                                audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.stop();
                        }
                    }
                }
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist managerPlaylist = Audio526613_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not a playlist was delivered.
                collapseRefreshAction();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526613.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusName = intent.
                        getStringExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs the exact name of a PlaylistStatus value.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies the service position into the bar and time, then reposts itself every 1000 ms while
     * the service plays. The loop ends when playback stops, when the service is null or when
     * onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles cache entries with the playlist off the main thread. It fixes completion flags
     * from file existence, starts queued downloads when downloading is allowed, and marks the
     * service's current track as playing, streaming or paused. It returns whether anything
     * changed, and a true result makes onPostExecute redraw the list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio526613 activity;

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        @Override
        protected final Boolean doInBackground(final Void[] params) {
            boolean updated = false;
            final Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean online = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean matchesService =
                            currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is what each
                    // track is compared with.
                    final AudioItem currentItem = matchesService ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = currentPlaylist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;
                        AudioItem currentItem2 = currentPlaylist.getItem(i);
                        if (currentItem2 != null) {
                            final String uri = currentItem2.uri;
                            final boolean currentTrack = currentItem2.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An unpinned DOWNLOADED item stays complete only with its file
                                // present. Otherwise it drops to NONE.
                                if (!cacheItem.pinned) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean available = activity.isFileCached(cacheItem.fileName);
                                        if (available) activity.cacheService.setItemComplete(uri, true);
                                        else activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        updated = true;
                                    }
                                } else {
                                    // A pinned item is marked incomplete when its file is gone.
                                    final boolean available = activity.isFileCached(cacheItem.fileName);
                                    if (!available) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        updated = true;
                                    }
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // A queued entry starts downloading only while downloads are
                                // allowed and the track is cacheable and not live.
                                if (online && status == CacheItem.CacheState.QUEUED) {
                                    if (currentItem2.isCacheable() && !currentItem2.trackType.isLiveStream()) {
                                        activity.cacheService.downloadItem(currentItem2.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!matchesService || !currentTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // A stopped current track skips the update flag through continue;
                            // playing or paused tracks get their state and mark a change.
                            if (matchesService && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only file-existence checks run; unpinned entries
                    // that are not DOWNLOADED, and pinned entries whose file exists, count as
                    // unchanged.
                    for (int i = 0, size = currentPlaylist.size(); i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem currentItem = currentPlaylist.getItem(i);
                        if (currentItem != null) {
                            final String uri = currentItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (!cacheItem.pinned) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean available = activity.isFileCached(cacheItem.fileName);
                                        if (available) activity.cacheService.setItemComplete(uri, true);
                                        else
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    final boolean available = activity.isFileCached(cacheItem.fileName);
                                    if (available) {
                                        continue;
                                    } else {
                                        activity.cacheService.setItemComplete(uri, false);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // A cancelled task leaves the list as it is.
            if (isCancelled()) return;
            if (result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
