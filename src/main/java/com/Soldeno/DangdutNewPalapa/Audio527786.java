/*
 * Shows one audio playlist with transport controls, driving a bound AudioService for playback and
 * a bound AudioCacheService for downloads. The playlist is either built at once from resource
 * arrays or, when those arrays are expandable, loaded or expanded by the playlist manager service,
 * which hands the result over through a static shared playlist and announces it with local
 * broadcasts caught by PlaylistManagerReceiver. onStart binds both services and registers the
 * broadcast receivers; onStop saves the playlist, unbinds and unregisters, so code that touches
 * audioService or cacheService first checks for null. Playback state flows back through
 * AudioServiceReceiver and the once-a-second progressUpdater into the seek bar, time labels, title
 * and play/pause buttons. Context menu rows carry the row position as item id and an action as
 * group id, feeding ringtone setting, sharing, cache jobs and a track info dialog whose async
 * results are kept in the info fields across recreation.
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
 * Acts as the click listener for every transport and indicator button, and as the row-select and
 * row-menu listener for PlaylistAdapter, which receives this activity three times when
 * refreshPlaylistView creates it.
 */
public class Audio527786 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
                                    PlaylistAdapter.OnTrackMenuListener {
    /**
     * Last text given to setTrackTitleText; saved with instance state and compared against the
     * no_track string to decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * Live stream info is fetched again only when the item's uri differs from this value;
     * volatile, so a write made on another thread is seen by the UI thread. Saved and restored
     * with instance state.
     */
    volatile String lastBadHtml;
    /**
     * The running info lookup, if any; cancelled when the wait dialog is cancelled or the activity
     * is destroyed, and nulled when results arrive or the lookup is cleared.
     */
    MetadataTask infoTask = null;
    /**
     * Texts for the track info dialog; onPrepareDialog hides each section whose text is null or
     * empty, and all of them are saved across recreation.
     */
    String infoDescription;
    String infoShoutcast;
    String infoYear;
    String infoAlbum;
    String infoArtist;
    String infoTitle;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending. It is saved as a
     * parcelable so a recreated screen still treats the lookup as pending.
     */
    AudioItem trackInfoItem = null;
    /**
     * Scroll offset of the info dialog's text, read from the live dialog when state is saved and
     * reapplied after the next fill.
     */
    int infoScrollY;
    /**
     * Whether dialog 2 should be filled; set by showTrackInfo and cleared by the dialog's OK
     * button or by cancelling it.
     */
    boolean showingTrackInfo;

    private static boolean keepAlive = true;

    // resource IDs
    int appLabelRes = -1;
    /**
     * Background color of the music controls, set once a toolbar swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Icon color for play, pause, skip buttons and time labels; applyToolbarColors recomputes it
     * together with the inactive tint used by the shuffle and repeat indicators.
     */
    private int iconColor = 0xDFFFFFFF;

    // indicator icon colors
    private int tintColor = 0xDFFFFFFF;

    // options menu booleans
    private boolean ringtoneMenuEnabled = true;
    /**
     * Switches for the row menu entries; each is checked both when the menu is built and again
     * when its choice is handled.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * When true the share item is pinned to the action bar; when false it is removed from the
     * options menu.
     */
    private boolean shareActionVisible = true;
    private boolean shareMenuEnabled = true;

    // refresh action item
    private MenuItem refreshItem;

    // screen orientation
    private int displayRotation = -1;
    private boolean configChanging;

    /**
     * Receivers are registered in onStart and unregistered and nulled in onStop, so a null field
     * means not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // UI views
    private ImageButton playButton;
    private ImageButton pauseButton;

    // track info handling
    private View infoView;

    /**
     * Cache sync task started when the cache service connects and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Sound type 1 to 3 and the row waiting for a permission step, kept across the confirm dialog,
     * the system settings screen and the permission callback; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Intent extras
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    // preferences
    static final String PLAYER_STATE = "playerState";
    /**
     * Keys in getPreferences written by saveListPosition: the first fully visible row, the
     * playlist's playback state name and its current index.
     */
    static final String CURRENT_TRACK = "currentTrack";
    static final String LIST_INDEX = "listIndex";
    /**
     * Keys in the shared preference file returned by getAppPreferences, holding the enum names of
     * the shuffle and repeat modes.
     */
    static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    // saved instance state keys
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Keys for the info dialog state, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * Key for the pending lookup item; its presence on restore makes onCreate treat the info
     * dialog as showing.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    // playlist display
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen; replaced wholesale when the manager delivers a loaded or expanded list,
     * and may become the very instance the service holds when onServiceConnected adopts the
     * service's matching list.
     */
    private Playlist playlist;

    /**
     * Whether the options menu keeps the refresh item; set true for expandable lists.
     */
    private boolean needsRefresh;
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Set when the refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
     * shows it once refreshItem is found.
     */
    private boolean refreshRequested;
    private static final String START_PROGRESS_ACTION = "StartProgressWhenActionReady";

    /**
     * True when the resource arrays must be expanded through the manager; it decides how onCreate
     * builds the list, whether onStop saves it and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    // audio service
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks; serviceBinding marks a bind that has been
     * requested but may not have connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection callbacks arrive on the main thread, so they update views and the playlist
     * directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service; the null checks
            // on audioService below cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateServiceUi();
            Playlist newery;
            // A paused track from this list restarts the blinking time label when the screen
            // reconnects.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                newery = audioService.getPlaylist();
                // An empty or missing service playlist means nothing else is queued, so this
                // screen's list is handed over with start index 0 and resume turned off.
                if (newery == null || newery.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // When the service already holds a matching list, this screen adopts the
                    // service's instance so both share one current index and playback state, and
                    // the adapter is pointed at it.
                    if (playlist.matches(newery)) {
                        // same list
                        playlist = newery;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newery);
                        }
                    }
                }
                // A track requested through the AutoPlayTrack extra wins over a pending refresh,
                // and pendingRefresh is cleared either way so the start happens once. Example:
                // autoPlayTrack 3 plays row 3 and both markers reset; autoPlayTrack -1 with
                // pendingRefresh true plays row 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // update shuffle and repeat
            updateUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps the last reference, so code testing it for
            // null still sees the old service.
            serviceBound = false;
        }
    };

    // audio cache service
    private AudioCacheService cacheService;
    /**
     * cacheBound is taken from bindService's return value in onStart and set again here when the
     * connection completes.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both cache calls run before the sync task starts: selectCache names audio_cache.dat,
            // mergeAndDelete receives the per-screen file name, and only then does CacheUpdateTask
            // read cache state.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio527786_cache.dat");
            // The task reads cacheService, so it is started here, once the service is connected,
            // rather than in onStart; onStop cancels it.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio527786.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the request and the flag are dropped; cacheService keeps its last reference.
            cacheRequest = null;
        }
    };
    private CacheDownloadTask cacheRequest;

    // audio service broadcasts
    private AudioServiceReceiver audioServiceReceiver;

    // set ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Row to start once both the playlist and the service are ready; -1 means none. Taken from the
     * AutoPlayTrack extra in onCreate and cleared by whichever of onServiceConnected or
     * refreshPlaylistView consumes it first.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, the next ready point starts row 0, provided the service is stopped or paused on
     * another list; onCreate sets it false and each consumer resets it after use.
     */
    private boolean pendingRefresh;

    /**
     * Views looked up lazily by the text setters and updateServiceUi; onStop nulls titleView and
     * seekBar so a later call finds them again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    // player type
    private PlayerType playerType = PlayerType.STREAM;

    // time blink
    private boolean blinkVisible = false;
    /**
     * While a track of this list is paused, each tick shows or hides the current time label; ticks
     * do nothing before currentTimeView has been looked up. stopTimeBlink ends the blinking with
     * the label visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // notifications
    private Toast toast = null;

    /**
     * Built with the activity on the main thread and bound to that thread's looper, so runnables
     * posted by the metadata callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // activity title
    @Override
    protected String getActivityTitleForAnalytics() {
        // Used as the screen's title for analytics; it is the same string onCreate puts in the
        // toolbar.
        return getString(R.string.Audio527786_activity_title);
    }

    // activity type
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // UI event handlers
    @Override
    public void onClick(View view) {
        // Dispatches by view id. Play, pause and stop reach the service as start intents and do
        // nothing before the service is bound; prev and next fall back to moving the local cursor
        // when the service is on another list.
        if (view == null) {
            return;
        }
        Intent intent;
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Each play hands this list to the service afresh, starting at the playlist's
                // current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Example: the service playing another screen's list and this playlist current at row
            // 4, prev only moves the local cursor to the previous row and redraws, so the next
            // play starts from that row.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
            // switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
            // toast naming the new mode; two taps from OFF reach ALL_TRACKS.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch(currentMode) {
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
        }
    }

    // app menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates audio_list_options_menu and then trims it: share is pinned to the bar or
        // removed, and refresh is kept only when needsRefresh is set.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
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
        // refreshItem is remembered so showRefreshAction and hideRefreshAction can expand or
        // collapse it, and a refresh asked for before the menu existed is shown now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshRequested) {
                showRefreshAction();
            }
        } else {
            // With refreshItem null, later showRefreshAction calls only set refreshRequested.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;
        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.share) {
            // Share text prefers the service's now playing text and the item's shareable link;
            // without a loaded track it falls back to the playlist's current row, then to the app
            // name.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                // get title
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not a real title, so it is skipped. Example: title
                // Song gives listening_to formatted with Song, followed by a space and the item's
                // uri when that uri is shareable.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                // get cast link
                AudioItem cast = audioService.getCurrentItem();
                if (cast != null && cast.hasShareableUri()) {
                    if (text.length() > 0) text += " ";
                    text += cast.uri;
                }
            } else {
                // getCurrentIndex returns -1 when no row is current, which leaves the text empty
                // for the fallback below.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
            }
            // Empty text becomes listening_to with the app name, so the share intent carries text
            // even when nothing is selected.
            if (text.length() == 0) text = getString(R.string.listening_to, AppIconResolver.getAppName(this, appLabelRes));
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.refresh) {
            // The list position is saved before expanding so restoreListPosition can scroll back
            // once the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            // This item only reports that there is no current track; it does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // infoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Closing the dialog clears the flag, so it is neither refilled
                                // nor reported as showing after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the running lookup and drops the item;
                        // removeDialog discards the cached dialog so the next showDialog(3) builds
                        // a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            TextView titleTextView;
            View v;
            TextView textView;
            // Nothing is filled unless showingTrackInfo is set, so a stale infoView keeps its old
            // content.
            if (showingTrackInfo && infoView != null) {
                titleTextView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows track_has_no_title instead of a blank heading.
                    titleTextView.setText(infoTitle != null && infoTitle.length() > 0
                            ? infoTitle : getString(R.string.track_has_no_title));
                }
                // Each of the five sections below has a heading, a divider line and a text; all
                // three are shown only when the field is non-empty and set to GONE otherwise, so
                // missing metadata leaves no blank rows.
                v = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);

                textView = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                v = infoView.findViewById(R.id.album_heading);
                View line2 = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                v = infoView.findViewById(R.id.year_heading);
                View line3 = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                v = infoView.findViewById(R.id.shoutcast_heading);
                View line4 = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                v = infoView.findViewById(R.id.description_heading);
                View line5 = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line5 != null) {
                        line5.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line5 != null) {
                        line5.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A non-null trackInfoItem means a lookup was asked for, by the row menu or by
            // restored state.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.trackType.isLiveStream()) {
                    // A live item is fetched again only when its uri differs from lastBadHtml, and
                    // a null uri never counts as changed. Otherwise the dialog opens at once with
                    // an empty result.
                    if (isChangedHtml(item.uri)) {
                        // Live streams go to TrackLoader with the uri, and the result comes back
                        // through a TrackLoadCallback tied to this item.
                        trackInfoItem = item;
                        final TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        final TrackLoader loader = new TrackLoader(callback);
                        infoTask = loader;
                        loader.execute(new String[] { item.uri });
                    } else {
                        // we can display the result immediately because we already have it
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // get metadata
                    trackInfoItem = item;
                    final MetadataCallback callback = new MetadataCallback(this, item);
                    // Bundled assets are opened from the app's assets, prefixed by the playlist
                    // folder when it is set. Example: folder music and uri a.mp3 open music/a.mp3;
                    // an empty or null folder opens a.mp3.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String asset_folder = (playlist != null) ? playlist.folder : null;
                            if (asset_folder != null && !"".equals(asset_folder)) {
                                filename = asset_folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) uiHandler.post(new MetadataFailure(this, item));
                        }
                    } else {
                        // Any other item is read from its uri by StreamMetadataTask.
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Dialog 3 shown with no item posts ClearTrackInfo to close out the lookup.
                if (uiHandler != null) uiHandler.post(new ClearTrackInfo(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu mode;
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            mode = shuffle.getSubMenu();
            if (mode != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = mode.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffle = mode.findItem(R.id.shuffle_mode_on);
                }
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            mode = repeat.getSubMenu();
            if (mode != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Starts at the off entry, so any mode not named below ticks off.
                int id = R.id.repeat_mode_off;
                switch(currentMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                repeat = mode.findItem(id);
                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio527786_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 86400000 is the maximum age in milliseconds, the same limit onCreate passes when
                // no info dialog was showing.
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // bind to the audio service
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first is still connecting; both flags are
        // reset in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // bind to the audio cache service
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false and allows another try on the next onStart.
            cacheBound = bindService(new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // handle audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // handle set ringtone
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // handle playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // If the service is not connected yet this shows the idle state, and onServiceConnected
        // refreshes it later.
        updateServiceUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // save the playlist
        if (playlistExpandable && !Audio527786_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        // handle audio cache
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbind audio service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // unbind audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // remove broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the cached views makes the next setter look them up again.
        titleView = null;
        seekBar = null;
        // hide the refresh action
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending item is saved, so its absence on restore means no lookup was running.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate restores 0.
        if (showingTrackInfo && infoView != null) {
            // try to save the scroll position
            final View v = infoView.findViewById(R.id.scrollview);
            if (v != null) {
                infoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, infoTitle);
        outState.putString(TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST, infoArtist);
        outState.putString(TRACK_INFO_YEAR, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(START_PROGRESS_ACTION, refreshRequested);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;

        // initialize local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // initialize activity title
        setToolbarTitle(R.string.Audio527786_activity_title);

        // The music controls are inflated into the stub before the findViewById calls for play,
        // pause and the indicators below.
        final ViewStub musicControlsStubImport = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStubImport != null) {
            musicControlsStubImport.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id, which
            // onToolbarSwatchReady looks up as music_controls.
            musicControlsStubImport.setInflatedId(-1);
            final View inflated = musicControlsStubImport.inflate();
            if (inflated == null) {
                musicControlsStubImport.setVisibility(View.GONE);
            }
        }

        // initialize UI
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton stop = (ImageButton) findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // initialize recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes need no relayout
        // of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appLabelRes is resolved once, and -1 means not yet known.
        if (appLabelRes == -1) {
            appLabelRes = AppIconResolver.getDefaultId(this);
        }
        boolean wasShowingTrackInfo;
        // Restores the lookup state and info texts written by onSaveInstanceState, along with the
        // status text and refresh flags.
        if (savedInstanceState != null) {
            // restore track info
            wasShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending lookup counts as showing, which changes the age limit passed to the
            // playlist load below.
            if (trackInfoItem != null)
                wasShowingTrackInfo = true;

            // restore track info strings
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            // get scroll position
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // initialize status bar
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A saved status, such as an error message, is put back on the title.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshRequested = savedInstanceState.getBoolean(START_PROGRESS_ACTION);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            wasShowingTrackInfo = false;
        }

        intent = getIntent();
        if (intent != null) {
            // check for track to autoplay
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Cleared so no row 0 start is pending until something asks for one.
        pendingRefresh = false;

        // restore the playlist
        if (!Audio527786_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio527786_track_types,
                    R.array.Audio527786_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh item in the options menu.
                needsRefresh = true;
                // skip the cache age limit when the track info dialog was showing
                boolean expired = showingTrackInfo || wasShowingTrackInfo;
                loadPlaylistFile(expired ? 0L : 86400000L);
            } else {
                // build the playlist from the resource arrays
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio527786/playlist_9";
                final Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio527786_track_files,
                        R.array.Audio527786_track_titles,
                        R.array.Audio527786_track_descriptions,
                        R.array.Audio527786_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                // refresh the display
                refreshPlaylistView();
            }
        } else {
            // load or expand is already underway
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio527786_track_types,
                        R.array.Audio527786_track_files);
                needsRefresh = playlistExpandable;
            }
            // show the refresh action if needed
            if (Audio527786_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // make volume changes affect the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize banner ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission,
            int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) { // returned from the write settings screen
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) { // index we passed to add()
            Intent intent;
            final int groupId = item.getGroupId();
            // Group 6 opens the wait dialog, whose preparation starts the lookup for the chosen
            // item.
            if (groupId == 6) {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a device sound needs write-settings access first and storage
                        // permission second; requestWriteSettings resumes the chain through
                        // onActivityResult.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4: // share
                    // The share intent is started only if an item produced one; failures show a
                    // toast instead.
                    intent = null;
                    if (shareMenuEnabled) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildShareText(audioItem);
                                if (text.length() == 0) text = getString(R.string.listening_to, AppIconResolver.getAppName(this, appLabelRes));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                                startActivity(intent);
                        }
                    }
                    break;
                // Download-and-play builds a chain of pending intents: the cache service downloads
                // the uri and then fires autoPlayIntent, which starts AudioService on this row
                // with this playlist's id.
                case 11: // download autoplay
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // start download service and autoplay when we're done
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            // service to play downloaded file (will be started by pending intent)
                            Intent playIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_MANAGER_PREFIX", Audio527786_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TITLE", title);
                            }
                            // The play intent also carries the manager's action prefix and a
                            // pending intent that starts a load of Audio527786_playlist.json.
                            Intent loadIntent = Audio527786_PlaylistManager.createLoadIntent(this, "Audio527786_playlist.json");
                            playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // pending intent for autoplay
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound the download is queued by a direct
                                // call; otherwise a DOWNLOAD start intent carries the same uri,
                                // autoplay flag and pending intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items download, the same test the row menu uses
                        // before offering these groups.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // download only
                            if (cacheService == null) {
                                intent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14: // play
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause applies only when the service holds this list and the row is its
                    // current track; otherwise the choice is ignored.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind seeks the playing track to 0 and zeroes its saved progress; on any other
                // row only the saved progress is zeroed, which needs the cache service. The rows
                // redraw only if something changed.
                case 18: // reset
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // delete
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Without the bound cache service the delete goes through a DELETE
                            // start intent instead.
                            if (cacheService == null) {
                                intent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTrackSelected(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            // The ringtone entry is offered only on devices with phone service.
            if (this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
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
        // cache jobs for a downloadable track, as the group 11-19 handlers accept them
        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
            CacheItem cacheItem = (cacheService != null && cacheService.containsItem(item.uri)) ? cacheService.getItem(item.uri) : null;
            // Example: a track QUEUED or DOWNLOADING offers cancel; a cached track offers play and
            // delete; any other offers download-and-play and download. Without a bound cache
            // service the last case applies.
            if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheService != null && cacheService.isCached(item.uri)) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // pause, stop and rewind only for the row the service is playing from this list
        if (isPlayingThisPlaylist() && audioService.hasTrack() && playlist.isCurrent(position)) {
            if (audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * A bodyColor of -1 takes the primary text color of the toolbar theme, when the theme
     * attribute is set; any other value is used directly. The indicators get the inactive shade
     * from getInactiveColor, so shuffle and repeat can look different from the play buttons.
     */
    private void applyToolbarColors(int bodyColor) {
        if (bodyColor == -1) {
            final int toolbar_theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbar_theme));
            }
        } else {
            iconColor = bodyColor;
        }
        tintColor = iconColor;
        final int toolbar_theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbar_theme), iconColor);
        }
        // apply color to play and pause
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // apply color to title and timer
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(iconColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        // apply color to next and prev
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // apply color to the indicators
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // apply color to total time
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * The playlist travels to the manager through setSharedPlaylist rather than the intent, so it
     * must be set before startService.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.action.SAVE", null,
                this, Audio527786_PlaylistManager.class);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio527786_playlist.json");
        Audio527786_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager is given the file name and a maximum age in milliseconds; it answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver turns into expandPlaylist.
     */
    private void loadPlaylistFile(long cacheExpiryMillisecs) {
        Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.action.LOAD", null,
                Audio527786.this, Audio527786_PlaylistManager.class);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio527786_playlist.json");
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpiryMillisecs);
        startService(intent);
    }

    /**
     * Hands the manager an expander-built playlist with the current modes plus the four resource
     * array ids, and asks it to save after expanding; the spinner shown here is hidden by
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio527786_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio527786/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio527786_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio527786_track_files);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio527786_track_titles);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio527786_track_descriptions);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio527786_track_types);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio527786_playlist.json");
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls back to the saved row, and
     * then consumes any autoplay or pending refresh once the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // display the playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio527786));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // scroll to where the user left off in the previous run
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.matches(audioService.getPlaylist());
                // Starting only when the service is stopped, or paused on a different list, leaves
                // a playing track or one paused from this list alone. Example: autoPlayTrack 2
                // with the service paused on this list does not restart; paused on another list it
                // plays row 2. The request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither autoplay nor a pending refresh nothing starts and pendingRefresh is
                // left as it is.
                if (!pendingRefresh) {
                    return;
                }
                boolean isSameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Gets the app preferences
     */
    private SharedPreferences getAppPreferences() {
        // A preference file separate from getPreferences, holding the shuffle and repeat mode
        // names set through setShuffleMode and setRepeatMode.
        return getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then the playlist, then the service, then OFF; readRepeatMode
     * returns null only when no preferences object is available, so otherwise the stored name or
     * its OFF default is used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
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
     * Same order as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleMode();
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
     * A missing key yields the name of OFF, and valueOf turns the stored name back into the enum.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * getPreferences belongs to this activity, so the row saved by saveListPosition is read back
     * here; 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int vis = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(vis);
            }
        }
    }

    /**
     * Example: rows 5 to 9 fully visible stores 5; with no fully visible row the lookup gives
     * NO_POSITION and 0 is stored. commit writes synchronously, so the values are stored before
     * the pause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) idx = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, idx);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API level M there is no write-settings permission to check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Example: a device reporting PHONE_TYPE_NONE gives false; a missing TelephonyManager counts
     * as having phone service.
     */
    private boolean hasPhoneService() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null)
            result = true;
        else {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
            else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Before the options menu exists refreshItem is null, so the request is kept in
     * refreshRequested and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshRequested = false;
        } else {
            // show it once the options menu is created
            refreshRequested = true;
        }
    }

    /**
     * The request flag is cleared even without a menu item, so a later menu creation does not show
     * the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshRequested = false;
    }

    /**
     * Remembers the sound type and row, then asks the user; OK opens the system write-settings
     * page for this package with request code 50, while Cancel, any other button or dismissal drop
     * the pending pair.
     */
    private void requestWriteSettings(int typeId, int index) {
        pendingPermissionType = typeId;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent precursor = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        precursor.setData(Uri.parse("package:com.Soldeno.DangdutNewPalapa"));
                        startActivityForResult(precursor, 50); // will request the correct permission when this intent returns
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Three outcomes: permission already held sets the sound at once; a needed explanation shows a
     * dialog whose OK requests the permission; otherwise the request is made directly. The request
     * code is the sound type, 1 to 3, which onRequestPermissionsResult maps back.
     */
    private void requestSoundPermission(int typeId, int index) {
        pendingPermissionType = typeId;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(Audio527786.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain the permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio527786.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // request the permission
                ActivityCompat.requestPermissions(Audio527786.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeId);
            }
        }
        else {
            // permission already granted
            switch (typeId) {
                case 1: // setRingtone
                    setDeviceSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // setNotification
                    setDeviceSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // setAlarm
                    setDeviceSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(Audio527786.this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Refuses without mounted external storage, for live streams, and for ringtones on devices
     * without phone service; otherwise SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type. Example: TYPE_ALARM on a live item shows
     * unable_to_set_live_stream naming the alarm sound.
     */
    private void setDeviceSound(int index, int typeId) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String which_sound = getSoundTypeName(typeId);
                        String error = getString(R.string.unable_to_set_live_stream, which_sound);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else
                    if  (!hasPhoneService() && typeId == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // set the ringtone
                        Intent setter = new Intent(this, SetRingtoneService.class);
                        setter.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_ITEM", item);
                        setter.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setter.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_TYPE", typeId);
                        startService(setter);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String which_sound = getSoundTypeName(typeId);
            String error = getString(R.string.unable_to_set_no_external_storage, which_sound);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example: title Song with no album, artist Band and year 1999 gives Song (Band, 1999); adding
     * album Hits gives Song (Hits, Band, 1999). A shareable uri follows after a space, and an
     * untitled item uses its uri alone.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;

                // append album, artist and year
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        // The result is wrapped in listening_to in every case, so a null item gives listening_to
        // formatted with an empty string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Only the three RingtoneManager types are valid; any other throws IllegalArgumentException.
     */
    private String getSoundTypeName(int typeId) {
        String which_sound = "";
        switch (typeId) {
            case RingtoneManager.TYPE_ALARM:
                which_sound = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                which_sound = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                which_sound = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(typeId));
        }
        return which_sound;
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        final String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Ends the track info lookup: no task runs and no item is pending.
     */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Resets the saved scroll so newly fetched info opens at the top.
     */
    void refreshTrackInfoText() {
        infoScrollY = 0;
    }

    /**
     * Called by the track info callbacks around showing the dialog; no further state is kept.
     */
    void resetTrackInfoState() {
    }

    /**
     * Example: with lastBadHtml null, any non-null uri counts as changed; once the uri equals
     * lastBadHtml the live lookup is skipped.
     */
    boolean isChangedHtml(String html) {
        // True only for a non-null value that differs from lastBadHtml.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The lookup state is cleared on the calling thread, and the dialog fields are filled on the
     * UI thread through uiHandler, which closes the wait dialog before showing dialog 2.
     */
    void showTrackInfo(final AudioItem itemToCheck, final TrackResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String desc = "";
                infoTitle = itemToCheck.title;
                // TrackResult.empty() is compared by identity, so only that instance counts as no
                // result. A real result adds two line breaks and the song title to infoTitle, and
                // the stream details fill infoShoutcast; artist, album and year are blanked.
                if (result != null && result != TrackResult.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        infoTitle += nl + nl + result.getSongTitle();
                    }
                    // Example: status 0 reports offline; any other value reports online.
                    int resId = result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
                    desc = getString(resId);
                    desc += nl + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners);
                    desc += nl + getString(R.string.metadata_peak_listeners,
                            result.peakListeners);
                    desc += nl + getString(R.string.metadata_max_listeners,
                            result.maxListeners);
                    desc += nl + getString(R.string.metadata_bitrate,
                            result.bitrate);
                }
                infoShoutcast = desc;
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = itemToCheck.description;
                infoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    // callback from set ringtone service broadcast
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // callback from playlist loader
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // get the shared playlist
                boolean samePlaylist = audioService != null;
                if (audioService != null) {
                    Playlist newery = audioService.getPlaylist();
                    if (newery != null && !newery.matches(playlist)) {
                        samePlaylist = false;
                    }
                }
                // The modes are read before the swap and put on the new list, so it keeps the
                // current shuffle and repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // update the variable
                Playlist newery = Audio527786_PlaylistManager.getSharedPlaylist();
                if (newery != null) {
                    playlist = newery;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles the new list with whatever the service is already playing before
                    // the adapter redraws.
                    mergeLoadedPlaylist();

                    // update the display
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // save the file
                    savePlaylistFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateServiceUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else
            if ("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file means the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else
            if ("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // update the view
                boolean samePlaylist = audioService != null;
                if (audioService != null) {
                    Playlist newery = audioService.getPlaylist();
                    if (newery != null && !newery.matches(playlist)) {
                        samePlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // get the new playlist
                Playlist newery = Audio527786_PlaylistManager.getSharedPlaylist();
                if (newery != null) {
                    playlist = newery;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeLoadedPlaylist();
                    // update the display
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist was delivered.
                hideRefreshAction();
            } else
            if ("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else
            if ("com.Soldeno.DangdutNewPalapa.Audio527786.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name is turned back into PlaylistStatus; only ERROR_EXPANDING
                    // changes the screen, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * When the service holds a different instance of a matching list, the service's index is
         * kept if it still points at the service's current item; otherwise that item is found in
         * the loaded list by item, then by uri. Example: service index -1 while playing X, loaded
         * list holding X at 6, so row 6 becomes current.
         */
        private void mergeLoadedPlaylist() {
            // the playlist may be loaded after the audio service has already started
            if (audioService != null && playlist != null) {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist != null) {
                    Playlist.checkConsistency();
                    if (!service_playlist.sameAs((Object) playlist)) {
                        if (!service_playlist.matches(playlist)) {
                            // A non-matching service list is left untouched and the method returns
                            // without replacing it.
                            return;
                        }

                        // find the track index in the loaded version of the playlist
                        int trackIndex = service_playlist.getCurrentIndex();
                        if (trackIndex == -1 || !AudioItem.sameItem(service_playlist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem track = audioService.getCurrentItem();
                            if (track != null) {
                                trackIndex = playlist.indexOf(track);
                                if (trackIndex == -1) {
                                    trackIndex = playlist.indexOfUri(track.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }

                        // restore position
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    }

                    // keep status
                    playlist.playbackState = audioService.getState();
                }
                // Unless the lists failed to match, the service ends up holding this instance with
                // start index 0, after the loaded list has taken the service's playback state.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }
    }

    // callback from audio service broadcast
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /*
             * ignore broadcasts from other playlists
             */
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String text;
            if ("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.STATE");
                intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                // valueOf expects the extra to name a PlaybackState.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // Stopped resets the bar and time, shows play, stops the blink, and blanks
                        // the title unless it already shows no_track.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the whole player UI, which also starts the progress
                        // polling.
                        updateServiceUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the time.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw on every state change so each row's state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else
            if ("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position updates both the bar and the formatted time; it is dropped
                // when seekBar has not been looked up yet.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else
            if ("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is shown as no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // don't hide the reason for being stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else
            if ("com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED".equals(action)) {}
            else
            if ("com.Soldeno.DangdutNewPalapa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String message = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the playlist matches the
     * service's list; handlers use it to skip state that belongs to another screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist newery = audioService.getPlaylist();
            result = playlist.matches(newery);
        }
        return result;
    }

    // callback from audio cache service broadcast
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The blinker stops only once currentTimeView has been looked up, and the label is left
     * visible so a stop mid-blink does not hide the time.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * OFF shows the plain icon in the inactive tint, ONE_TRACK the single-repeat icon in the icon
     * color, ALL_TRACKS the plain icon in the icon color; there the icon color filter is applied
     * last, so it is the one that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch(mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the drawable the button already has; SEQUENTIAL and
     * any other mode reset the plain icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applied to the service, the local playlist, the indicator and the preference file in that
     * order; a null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list; the service's list is reshuffled separately
     * only when it lacks the same tracks as the local one, or when there is no local list.
     * Example: both holding the same tracks, only the local list is shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist newery = null;
        if (audioService != null) {
            newery = audioService.getPlaylist();
        }
        if (newery != null) {
            newery.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!newery.hasSameTracks(playlist)) {
                        newery.shuffle();
                    }
                } else {
                    newery.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // save shuffle mode in preferences
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty text shows nothing; otherwise the one toast is created on first use and its text
     * replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only when playing is reported and the service is on this list, and
     * play shows otherwise, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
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
     * Marks the row current, reads its item through the adapter, and sends a play intent for that
     * index; a row with no item, or a missing adapter, returns before anything is sent, and
     * without a bound service nothing plays.
     */
    private void playTrackAt(int index) {
        // check playlist and adapter
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView playerRecyclerView = recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter) playerRecyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) return;

        // start the audio service
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is looked up again so the next title update reaches the current
            // layout.
            titleView = null;
            // If the service is not bound, the same play intent is used to bind, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateServiceUi();
            }
        }
    }

    private void setTrackTitleText(String text) {
        // statusText records the text even when the view is missing, so it can be saved and
        // compared against no_track.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updateUi() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The bar is enabled while the service holds this list: with a track it sets the range, title,
     * times and polling; without one it zeroes the bar. With another list or no service everything
     * resets to the idle look and the rows redraw.
     */
    private void updateServiceUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean stopped = !audioService.hasTrack();
                if (!stopped) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when it is unset or shows
                    // no_track, so an error message stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int playPosition = audioService.getPosition();
                    int duration;
                    String time;
                    // Example: a position of -1 shows 0:00 with the bar at 0; the same holds for a
                    // duration of -1 in the total time label.
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        time = TimeFormatter.format(playPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        // Polling starts only while playing; progressUpdater keeps posting itself
                        // again until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; only user drags seek, and only
                // while this list is in the service, though the time label follows the drag
                // whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs from the seek bar's message queue once a second while the service plays; a position of
     * -1 is passed to the bar as is and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Walks the playlist on a worker thread and brings each track's cache record in line with the
     * files on disk and with what the service is playing; returns true when any record changed so
     * onPostExecute redraws the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio527786 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist syncPlaylist = activity.playlist;
            if (syncPlaylist != null && activity.cacheService != null) {
                boolean download_allowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameList = syncPlaylist.matches(activity.audioService.getPlaylist());
                    // For another screen's list AudioItem.empty() is used as the current track, so
                    // no row matches it.
                    AudioItem currentTrack = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = syncPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = syncPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean sameTrack = track.isSameTrack(currentTrack);
                            CacheItem cacheItem;
                            if (activity.cacheService.containsItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // A pinned record whose file is missing is marked incomplete; a
                                // pinned file that exists is left alone.
                                if (cacheItem.pinned) {
                                    boolean isChecked = false;
                                    if (activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        isChecked = new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (!isChecked) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED record is confirmed complete if its
                                    // file exists and reset to NONE if not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isChecked = false;
                                        if (activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            isChecked = new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                        }
                                        if (isChecked) {
                                            activity.cacheService.setItemComplete(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED download resumes only when the network allows downloads
                                // and the track is cacheable and not live.
                                if (download_allowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                        activity.cacheService.downloadItem(track.uri);
                                    }
                                } else {
                                    // A record left PLAYING or STREAMING for a track that is no
                                    // longer the service's current one is set to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!sameList || !sameTrack) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its record
                            // unchanged.
                            if (sameList && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback states are
                    // not touched.
                    int size = syncPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = syncPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean isChecked = false;
                                    if (activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        isChecked = new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (!isChecked) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isChecked = false;
                                        if (activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            isChecked = new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                        }
                                        if (isChecked) {
                                            activity.cacheService.setItemComplete(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread and redraws the rows only when the task was not cancelled and
            // reported a change.
            Boolean requiresUpdate = (Boolean)result;
            if (!isCancelled() && requiresUpdate) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
