/*
 * Shows a playlist of audio tracks with transport controls and hands playback to a bound
 * AudioService and downloads to a bound AudioCacheService. The playlist is either built at once
 * from resource arrays or loaded or expanded by Audio526627_PlaylistManager, which answers through
 * local broadcasts that PlaylistManagerReceiver adopts and merges with the service's state.
 * onStart binds both services and registers three local receivers, and onStop saves the playlist
 * and undoes all of it, so every service call must tolerate a null or stale service reference.
 * Shuffle and repeat choices persist in a private SharedPreferences file. Track details run
 * through managed dialog 3 (progress while a lookup runs) and then dialog 2 (the result sheet).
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
 * The activity is its own click listener for every transport button, and the PlaylistAdapter calls
 * back into it for row taps (onTrackSelected) and row long-press menus (onCreateItemContextMenu).
 */
public class Audio526627 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean enableFlag = true;

    /**
     * Last text pushed to the title view through setTrackTitleText. It is saved across recreation,
     * and several handlers compare it with the no_track string to decide whether to overwrite or
     * blank the title.
     */
    private String statusText;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Named file shared by the shuffle and repeat settings; it is a different file from the one
     * Activity.getPreferences(int) opens for the list position.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526627_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dominant colour from the toolbar swatch, applied to the controls bar background; only set
     * when a swatch colour other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Resource id used for the app name in fallback share text; -1 means not resolved yet, and
     * onCreate fills it from AppIconResolver.getDefaultId.
     */
    int appLabelRes = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it in
     * place, so a non-null value alone does not prove the binding is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so a second onStart does not bind again while the first
     * connection is pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceStartRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService and is set again on connect; onStop unbinds only when
     * it is true.
     */
    private boolean cacheBound;
    private CacheDownloadTask cacheController;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * These flags gate both the entries added to the context menus and the handling of a selected
     * entry, so turning one off hides the entry and ignores it if it still arrives.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationSoundMenuEnabled = true;
    private boolean alarmSoundMenuEnabled = true;
    private boolean shareItemMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each blink tick; the next tick shows the current-time label when it is true and
     * hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the current-time label while playback is paused; started on a Paused state broadcast,
     * on service connect and after a playlist load when the service is paused on this playlist.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Forces the label back to visible after stopping, since a stop mid-blink could otherwise
     * leave it hidden.
     */
    private void stopBlinkingTitle() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the sheet
     * and by onSaveInstanceState to read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text the sheet shows; they are saved and restored with the
     * instance state so a recreated activity can refill the same sheet without a new lookup.
     */
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info sheet should be on screen; OK and cancel clear it, and onPrepareDialog
     * fills the sheet only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being looked up; set before showDialog(3), cleared when the lookup
     * ends or is cancelled, and saved as a parcelable so a recreated activity knows a lookup was
     * in flight.
     */
    AudioItem pendingInfoItem;

    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask infoTask;

    /**
     * Uri of the last item whose lookup failed; volatile so a write on one thread is seen by the
     * UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Null gives false, as does a uri equal to the last failure, so a live stream whose lookup
     * just failed skips the network and goes straight to the empty result.
     */
    private boolean isNotLastBad(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * True when the playlist comes from the playlist manager (load or expand) rather than being
     * built in place; it decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, bindPlaylist or a service connection plays track 0 if nothing else plays;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean configChanging;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Assigned in onCreate; several handlers call getAdapter on it without a null check, so it
     * must be set before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only when the options menu was built with needRefreshAction set; showRefreshAction
     * and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed, so onCreateOptionsMenu can
     * replay it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * May be replaced wholesale by a loaded or expanded playlist, or by the service's own instance
     * when the two match, so do not keep long-lived references to an old value.
     */
    private Playlist playlist;

    /**
     * The saved preference wins. Because loadSavedRepeatMode stores OFF as its default, the
     * playlist and service fallbacks are only reached when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: the saved preference, whose stored default is SEQUENTIAL, then
     * the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant, for example after a constant is renamed.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Reads the PLAYLIST_MODE key that setShuffleMode writes; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Uses Activity.getPreferences(int), the activity-private file, which is where
     * saveListPosition writes listIndex; an absent key scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible
     * (NO_POSITION), plus the playback state and current index when a playlist exists. commit
     * writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service is bound and its playlist matches this screen's; most UI updates
     * and broadcast handling are skipped otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true; from
     * API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Only a reported phone type of NONE counts as no telephony; a missing TelephonyManager is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage that is mounted read-only yields false.
     */
    private static boolean hasExternalStorage() {
        boolean result = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }

        return result;
    }

    /**
     * False for a null or empty name or an unbound cache service; otherwise checks the file at the
     * path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hold the sound type and track position across the permission prompt and the system settings
     * screen, because those callbacks carry only a request code; -1 in either means nothing is
     * pending.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void handleWriteStoragePermission(int ringtoneType, final int trackIndex) {
        // Stored first so that whichever asynchronous path answers (permission result, dialog or
        // settings screen) can recover the request.
        this.permissionRequestType = ringtoneType;
        this.permissionTrackIndex = trackIndex;

        // Three paths: rationale dialog then request, direct request, or already granted and
        // applied at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the sound type (1 to 3), which is
                                        // how onRequestPermissionsResult maps the answer back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio526627.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                        break;
                                    }

                                    // Declining or any other button abandons the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio526627.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission is already granted, so the sound is set at once and the pending fields
            // are cleared; a type outside 1 to 3 does nothing.
            switch (ringtoneType) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system screen for this app's write-settings grant;
     * the answer arrives in onActivityResult under REQUEST_CODE_SETTINGS, which continues with the
     * storage permission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.permissionRequestType = ringtoneType;
        this.permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the system screen open on this app's own
                                // entry.
                                settingsIntent.setData(Uri.parse("package:com.Soldeno.DangdutNewPalapa"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_SETTINGS);
                                break;
                            }

                            default: {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        } else if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        } else if (requestCode == 3) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526627_activity_title);

        // The controls layout is inflated into its stub; with NO_ID as the inflated id the
        // inflated root keeps the id given in its own layout. If inflation yields nothing the stub
        // is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsChild = controlsStub.inflate();

            if (controlsChild == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons swaps their
        // visibility; the other buttons only need listeners.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View stopButton = findViewById(R.id.stop);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its size does not depend on adapter contents, so content changes
        // skip a full relayout of the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 means not yet looked up.
        if (appLabelRes == -1) {
            appLabelRes = AppIconResolver.getDefaultId(this);
        }

        // Set when a track info dialog was showing or being prepared before recreation.
        boolean trackInfoPending = false;

        // Every key read here must match the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item also counts as an info request in progress, even if the sheet
            // itself was not showing.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved title text back on screen before the service connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track is auto-played; a value of 0 or more
            // is played once the playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, decide how to get the playlist now; otherwise a load or expand
        // is already running and its broadcast will deliver the playlist.
        if (!Audio526627_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio526627_track_types, R.array.Audio526627_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The age limit is 0 when an info dialog was showing or pending before recreation
                // and one day otherwise: 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an
                // int.
                long maxAgeMillis = 0;

                if (!showingTrackInfo && !trackInfoPending) {
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // Not expandable: the playlist is built straight from the resource arrays with the
                // current shuffle and repeat modes and bound at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio526627/playlist_3";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio526627_track_files, R.array.Audio526627_track_titles, R.array.Audio526627_track_descriptions, R.array.Audio526627_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                bindPlaylist();
            }
        } else {
            // Flags are only recomputed on a fresh start, since a recreated activity restored them
            // above; if the manager is expanding, refresh progress is shown until the EXPANDED or
            // ERROR broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio526627_track_types, R.array.Audio526627_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio526627_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no accent colour, so the controls take the toolbar theme's text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog fills it each time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops the sheet being refilled and keeps it from being
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            case 3: {
                // Cancelling the progress dialog cancels the running lookup, forgets the pending
                // item and drops the managed dialog with removeDialog, so it is not brought back
                // on recreation.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Fills the fields the info sheet reads. A result is used only when it isn't the
     * TrackResult.empty() instance, compared by identity. Artist, album and year are always
     * blanked, so those sections stay hidden. Title "T" with description "D" gives "T", two line
     * separators, then "D".
     */
    private void showTrackInfo(AudioItem item, TrackResult result) {
        if ((result != null) && (result != TrackResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline (any nonzero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate, joined by the
            // platform line separator.
            trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state on the calling thread at once, then posts the UI part: dismiss the
     * progress dialog, fill the fields, reset the scroll and open the sheet.
     */
    void showTrackInfoOnUi(final AudioItem item, final TrackResult result) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    showTrackInfo(item, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ends a finished lookup for the track-info helpers, as showTrackInfoOnUi does.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * A freshly filled sheet starts at the top.
     */
    void refreshTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * The sheet is filled from the fields in onPrepareDialog, so nothing else needs resetting.
     */
    void resetTrackInfoState() {
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it copies the stored fields into the sheet;
     * for 3 it starts the lookup for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Filling is skipped unless the sheet is meant to be showing and its view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title falls back to the track_has_no_title string.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section (artist, album, year, shoutcast, description) follows one rule:
                    // a null or empty value hides its heading, divider and text, and a non-empty
                    // value shows all three.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling before layout would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Chooses the loader by item kind: live streams use TrackLoader, bundled assets
            // use AssetMetadataTask, and other URLs use StreamMetadataTask. Every path ends in
            // a handler that removes this dialog.
            case 3: {
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams go to TrackLoader unless their uri is the last one that failed,
                    // in which case the empty result is shown at once.
                    if (item.trackType.isLiveStream()) {
                        if (isNotLastBad(item.uri)) {
                            pendingInfoItem = item;
                            TrackLoader task = new TrackLoader(new TrackLoadListener(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoOnUi(item, TrackResult.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try {
                                String filename = item.uri;

                                // Assets may live under the playlist folder; with folder "music"
                                // and uri "a.mp3" the opened asset is "music/a.mp3". An empty or
                                // null folder leaves the uri unchanged.
                                String filesFolder = (playlist != null) ? playlist.folder : null;
                                if ((filesFolder != null) && (!"".equals(filesFolder))) {
                                    filename = filesFolder + "/" + filename;
                                }

                                // AssetManager.openFd throws IOException when the asset is missing
                                // or stored compressed, which leads to the fallback below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // A failure records the URL in lastBadHtml and shows the item's
                                // own title and description. The post defers that until this
                                // prepare call has returned.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                lastBadHtml = item.uri;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackTask(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is closed and the user told so,
                    // posted for after this call returns.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorToast(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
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
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    static private AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int checkedId = R.id.shuffle_mode_off;

                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem subItem = shuffleSubMenu.findItem(checkedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem subItem = repeatSubMenu.findItem(checkedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hands the track to SetRingtoneService after several checks, showing a toast for the first
     * one that fails: storage not mounted, no playlist, invalid position, live stream, or ringtone
     * on a device without telephony. Notification and alarm sounds are allowed without telephony.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if (selectedItem != null) {
                    String selectedFolder = playlist.folder;

                    if ((selectedItem != null) && (!selectedItem.trackType.isLiveStream())) {
                        if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type; its outcome comes back as a local broadcast to
                            // SetRingtoneReceiver.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_FOLDER", selectedFolder);
                            setIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_TYPE", soundType);
                            this.startService(setIntent);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemUsed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemUsed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemUsed = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemUsed = true;
                }
                break;
            }

            case R.id.refresh: {
                // The list position is saved first so that bindPlaylist can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();

                itemUsed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop request goes through startService with the service's own stop
                    // action rather than a direct method call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }

                itemUsed = true;
                break;
            }

            // Share text precedence: the service's now-playing text (skipped when it equals
            // no_track) plus a shareable uri; else the playlist's current item; else the app name.
            // With title "Song" and a shareable uri "u", the text is listening_to("Song") followed
            // by " u".
            case R.id.share: {
                String nowPlayingText = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    String itemTitle = audioService.getNowPlayingText();
                    if ((itemTitle != null) && (itemTitle.length() > 0) && (!itemTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if ((selectedItem != null) && selectedItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += selectedItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppIconResolver.getAppName(this, appLabelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);

                itemUsed = true;
                break;
            }

            case R.id.goto_current_track: {
                // This entry always answers with the no_current_track toast.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                itemUsed = true;
                break;
            }
        }

        return (itemUsed) || (super.onOptionsItemSelected(item));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play request, so the track index in
                // the intent refers to these rows.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                // Player type 0 is sent with every play request from this screen.
                playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast says which is now
            // active.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * Item ids carry the track position and group ids carry the action: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, 11 to 19 cache and playback. The ringtone
     * entry appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when an item exists at that position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Cache entries (11, 12, 13, 19) follow the cache state of cacheable, non-live items;
            // pause, stop and rewind (16 to 18) only the current track of the playing playlist.
            if ((item != null) && item.isCacheable() && !item.trackType.isLiveStream()) {
                CacheItem cacheItem = ((audioCacheService != null) && audioCacheService.containsItem(item.uri)) ? audioCacheService.getItem(item.uri) : null;
                boolean downloading = (cacheItem != null) && ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING));
                boolean cached = (audioCacheService != null) && audioCacheService.isCached(item.uri);
                // An item that is queued or downloading offers only cancel; one that is neither
                // cached nor downloading offers download-and-play and download; a cached one
                // offers delete.
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cached) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // isPlayingThisPlaylist guarantees audioService is non-null before its methods are
            // called in the same condition.
            if (isPlayingThisPlaylist() && !audioService.isStopped() && playlist.isCurrent(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 shows the track info dialog.
        if (groupId == 6) {
            if (playlist != null) {
                // Playlist positions come from when the menu was built; if the playlist changed
                // since, getItem may return null and nothing is done.
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleWriteStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }

            case 2: {
                if (notificationSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        handleWriteStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }

            case 3: {
                if (alarmSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        handleWriteStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }

            case 4: {
                if (shareItemMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppIconResolver.getAppName(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            }

            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code because PendingIntent
                        // matching ignores extras; reusing a code with an equal intent would
                        // return the earlier PendingIntent with its old track index.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_MANAGER_PREFIX", Audio526627_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TITLE", title);
                        }

                        // The playlist load request is passed along inside the play intent as its
                        // own PendingIntent, with a separate request code.
                        Intent loadIntent = Audio526627_PlaylistManager.createLoadIntent(this, "Audio526627_playlist.json");
                        playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                        // Same two routes as download-and-play, without autoplay.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadItem(selectedItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; with it unbound the entry does
                // nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Entries 14 and 15 both play the selected position.
                playTrack(itemId);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Conditions are checked again because playback may have moved on since the menu
                // was built; pause applies only to the current track of this playlist.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 18: {
                // Rewinding the current playing track seeks the service to 0 and resets its stored
                // cache progress; any other track only has its stored progress reset, and only
                // while the cache service is bound.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            // With the cache service unbound, deletion is requested through a
                            // DELETE intent instead.
                            Intent deleteIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Starting tints until applyThemeColors replaces them from the theme or the swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Play, pause, prev, next, title and times take the active colour; shuffle and repeat take the
     * inactive colour, which the theme derives from the active one. Without a toolbar theme
     * attribute the inactive colour equals the active one.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;

                Intent startIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.START", null, this, AudioService.class);

                startIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            // cacheBound records whether binding was accepted, so onStop only unbinds a connection
            // that was made.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBarAndTimes();
    }

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache records with files on disk and with the playback state, off the UI thread.
     * The activity field must be set before execute, and onStop cancels the task; each loop
     * iteration checks isCancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio526627 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean allowDownloading = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    final Playlist syncPlaylist = activity.playlist;
                    final boolean isCurrentPlaylist = syncPlaylist.matches(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparison item.
                    final AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = syncPlaylist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        final AudioItem item = syncPlaylist.getItem(i);

                        if (item != null) {
                            final String itemUrl = item.uri;
                            final boolean itemIsCurrentItem = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // A record marked saved is demoted when its file is gone.
                                if (cacheItem.pinned) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState itemState = cacheItem.state;

                                // Queued downloads resume only when NetworkState allows
                                // downloading and the item is cacheable and not a live stream.
                                if (allowDownloading && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !itemIsCurrentItem) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the loop
                            // moves on without marking a change.
                            if (isCurrentPlaylist && itemIsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // No playback service: pinned records with files present and non-DOWNLOADED
                    // records are skipped, and every other record is updated and counted as a
                    // change.
                    final Playlist syncPlaylist = activity.playlist;
                    final int count = syncPlaylist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        final AudioItem item = syncPlaylist.getItem(i);

                        if (item != null) {
                            final String itemUrl = item.uri;

                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.pinned) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemComplete(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from playback-service broadcasts, ignoring all of them while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.STATE");
                intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState servicePlaybackState = AudioService.PlaybackState.valueOf(stateString);
                // Preparing resets the progress and shows the new title, Playing resyncs bar and
                // times, Paused starts the blink, and Stopped resets progress and clears the title
                // unless it already reads no_track.
                switch (servicePlaybackState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updateSeekBarAndTimes();
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTitle();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The rows are redrawn after any state change so row-level play indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as getDuration, which sets the bar's
                    // maximum.
                    int seekPosition = intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and the title shows
                // something other than no_track, the text is blanked instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String errorString = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitleText(errorString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Passes the service's current position and state over to a freshly loaded playlist.
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service playlist is the
        // current one, only the playback state is copied; otherwise a service playlist that does
        // not match the new one ends the method before the handover.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only when the item there equals the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist, first as an item and then by uri, and an item found nowhere leaves
                    // the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the index was not, so row indicators
                // reflect the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service and the screen end up sharing the new playlist, with startIndex reset to
            // 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's playlist; LOADED also saves it back,
            // and EXPANDED hides the refresh progress. NOT_LOADED starts an expansion, and ERROR
            // hides progress only for ERROR_EXPANDING.
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated only when it
                // holds no playlist or one matching the old playlist, so a service playing another
                // screen's playlist is not taken over.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                // Modes are read before the playlist is swapped and reapplied, so the screen's
                // current choices override whatever the loaded file contains.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio526627_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    bindPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndTimes();
                    // If the service is paused on this playlist, the blink resumes after the new
                    // playlist is bound.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio526627_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    bindPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws if the name is
                // not one.
                String playlistStatusName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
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
     * Expands the refresh item's action view if the menu exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a request made before the menu existed is dropped too.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * SHUFFLE only changes the tint to the active colour and keeps the drawable; every other mode
     * restores the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it, then on the service's playlist, which
     * is reshuffled only when there is no local playlist or its tracks differ from the local one.
     * The choice is then saved, and a toast appears only when a description is given (menu choices
     * pass null).
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean pendingShuffle = false;

                if (playlist != null) {
                    pendingShuffle = !servicePlaylist.hasSameTracks(playlist);
                } else {
                    pendingShuffle = true;
                }

                if (pendingShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((description != null) && (description.length() > 0)) {
            showToast(description);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK take the active tint, and OFF
     * and any other value take the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, saves it
     * under REPEAT_MODE, and shows a toast only when a description is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((description != null) && (description.length() > 0)) {
            showToast(description);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or a touch
     * outside goes to the cancel listener.
     */
    private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(confirmText).setPositiveButton(android.R.string.ok, onOkClickListener).setNegativeButton(android.R.string.cancel, onOkClickListener).setOnCancelListener(onCancelListener).create();

        dialog.show();
    }

    /**
     * Pause shows only while playing this playlist; otherwise play shows, even when the service is
     * playing another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying) && (isPlayingThisPlaylist());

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
     * Reused so rapid toggles replace the text shown rather than queueing separate toasts.
     */
    private Toast toast = null;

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

    @Override
    public void onTrackSelected(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Track requested by the launching intent; consumed once by bindPlaylist or the service
     * connection and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Kept apart from the permission request codes 1 to 3, so the settings screen's result is
     * never mistaken for a permission answer.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((permissionRequestType != -1) && (permissionTrackIndex != -1)) {
                        handleWriteStoragePermission(permissionRequestType, permissionTrackIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void savePlaylist() {
        // The playlist does not travel in the intent; it is handed over through the manager's
        // static setLoadedPlaylist before the SAVE request starts.
        Intent saveIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.action.SAVE", null, Audio526627.this, Audio526627_PlaylistManager.class);
        saveIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio526627_playlist.json");

        Audio526627_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Builds a playlist shell with name, modes and id, publishes it as the manager's loaded
     * playlist, and sends the resource-array ids in the intent; the manager expands, saves, and
     * answers with EXPANDED or ERROR. Refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio526627_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio526627/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist expandingPlaylist = expander.build();

        Audio526627_PlaylistManager.setLoadedPlaylist(expandingPlaylist);

        expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526627_track_files);
        expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526627_track_titles);
        expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526627_track_descriptions);
        expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526627_track_types);

        expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio526627_playlist.json");
        expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; NOT_LOADED starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526627.PlaylistManager.action.LOAD", null, Audio526627.this, Audio526627_PlaylistManager.class);
        loadIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio526627_playlist.json");
        loadIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. With a bound service, an auto-play request plays its track if the
     * service is stopped or paused on another playlist, and the request is consumed either way.
     */
    private void bindPlaylist() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526627));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track and no pending auto-play, autoPlayPending is left
                // unchanged.
                if (!autoPlayPending) {
                    return;
                }

                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio526627_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio526627_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStartRequested is included because bindService was already called even if the
        // connection has not arrived.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so it is saved and
     * restored either way.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor first, then reads the item through the adapter; with no item or no
     * service nothing is sent. If the service is not bound yet, it binds and returns, and the seek
     * bar is then refreshed in onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem currentItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((currentItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", index);
            this.startService(playIntent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBarAndTimes();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binderBridge = (ServiceBinder) binder;

            audioService = (AudioService) binderBridge.serviceRef.get();
            serviceBound = true;

            updateSeekBarAndTimes();

            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist is simply replaced with this screen's.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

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

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache at the shared "audio_cache.dat", then passes this screen's
     * "Audio526627_cache.dat" to mergeAndDelete, and starts a CacheSyncTask pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binderBridge = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) binderBridge.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio526627_cache.dat");

            // A new sync pass runs on every connection, since files may have changed while
            // unbound.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio526627.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
     * looked up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;

    private SeekBar seekBar;

    private void setTotalTimeText(String displayTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(displayTime);
        }
    }

    private void setCurrentTimeText(String displayTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(displayTime);
        }
    }

    /**
     * Always looks the seek bar up again. When this playlist is playing it sets the maximum from
     * the duration, shows position and total (-1 from either shows "0:00"), and starts per-second
     * updates while playing; otherwise it disables the bar, zeroes the times, shows no_track and
     * redraws the rows.
     */
    private void updateSeekBarAndTimes() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view isn't cached yet, there is no
                    // stored text, or the stored text reads no_track, so a more specific title
                    // already shown is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    String currentTimeText = "0:00";
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);
                    int trackDuration = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (trackDuration != -1) {
                        totalTimeText = TimeFormatter.format(trackDuration);
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist, but the
                // current-time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                stopBlinkingTitle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on its
     * own when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
            }
        }

        String result = getString(resId);

        return result;
    }

    /**
     * Builds the text wrapped in listening_to. With title "T", album "A", no artist and year "Y"
     * the inner text is "T (A, Y)"; a shareable uri is appended after a space. A null or empty
     * title uses the uri alone, or "" when there is none.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        String albumText = "";
        String artistText = "";
        String yearString = "";
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;

        if (item != null) {
            itemText = item.title;
            if ((itemText != null) && (itemText.length() > 0)) {
                albumText = item.album;
                artistText = item.artist;
                yearString = item.year;

                hasAlbum = (albumText != null) && (albumText.length() > 0);
                hasArtist = (artistText != null) && (artistText.length() > 0);
                hasYear = (yearString != null) && (yearString.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    itemText += " (";
                    if (hasAlbum) {
                        itemText += albumText;
                        if (hasArtist) {
                            itemText += ", " + artistText;
                        }
                        if (hasYear) {
                            itemText += ", " + yearString;
                        }
                    } else if (hasArtist) {
                        itemText += artistText;
                        if (hasYear) {
                            itemText += ", " + yearString;
                        }
                    } else if (hasYear) {
                        itemText += yearString;
                    }
                    itemText += ")";
                }

                if (item.hasShareableUri()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else {
                itemText = item.uri;
                if ((itemText == null) || (itemText.length() <= 0)) {
                    itemText = "";
                } else {
                    itemText = item.uri;
                }
            }
        }

        String result = getString(R.string.listening_to, itemText);

        return result;
    }
}
