/*
 * Drives a music screen: a track list in a RecyclerView, play, pause, previous and next controls,
 * a seek bar with time labels, and shuffle and repeat indicators, all kept in step with a bound
 * AudioService through local broadcasts. The playlist field is either built straight from resource
 * arrays in onCreate or loaded, expanded and saved through Audio526636_PlaylistManager, whose
 * broadcasts swap in a new list and pass it to the service through syncServicePlaylist. onStart
 * binds the playback and cache services and registers three receivers, and onStop undoes those
 * steps, so bindings and receivers exist only between the two. Shuffle and repeat choices are
 * stored in shared preferences and read back before any other source, while ringtone requests and
 * track-info lookups keep their pending state in fields across permission dialogs, the settings
 * screen and background tasks.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Implements the click listener for the control buttons and both adapter callbacks, which is why
 * refreshList passes this activity to the PlaylistAdapter three times.
 */
public class Audio526636 extends AndromoActivity 
    implements  View.OnClickListener,
                PlaylistAdapter.OnTrackSelectedListener, 
                PlaylistAdapter.OnTrackMenuListener
{
    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Label resource used for the share-text fallback; -1 until onCreate replaces it with
     * AppIconResolver's default id.
     */
    int appLabelRes = -1;

    /**
     * Menu code of a ringtone request waiting on a permission step: 1 ringtone, 2 notification
     * sound, 3 alarm, or -1 when nothing is pending. The same code doubles as the runtime
     * permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index paired with pendingRingtoneType; every place that sets or resets one of them
     * sets or resets the other with it.
     */
    private int pendingTrackIndex = -1;

    /**
     * The list this screen shows. It is replaced whole when the playlist manager broadcasts a
     * result, and onServiceConnected may swap it for the service's own instance when both hold the
     * same tracks.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; a disconnect clears
     * serviceBound but leaves this reference as it was.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * One Toast reused by showToast, so a new message replaces the text of one still on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a newer title may overwrite it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * ARGB tint for active icons and text: alpha 0xdf over white until applyTheme chooses a color
     * from the theme or the toolbar swatch.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Tint for inactive indicators; applyTheme derives it from iconColor.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound turns true on connection and bindRequested as soon as bindService is called;
     * onStart binds only when both are false and onStop unbinds when either is true, which keeps
     * the activity at one playback binding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the return value of bindService from onStart, set true again on connection and false
     * on disconnect or unbind.
     */
    private boolean cacheBound;
    /**
     * Feature switches for the context and options menus; nothing in this class changes them after
     * initialization.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-state blink; blinker flips it after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created along with the activity, so posted runnables run on the thread that constructed it;
     * used to defer dialog changes out of the callback that is running.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private CacheDownloadTask cacheDownloadTask;
    /**
     * The reconcile pass started when the cache service connects; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the info dialog (id 2) should show its fields; both of its buttons clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated for dialog 2 in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured on save and applied after layout in
     * onPrepareDialog; fresh info starts at 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. showTrackInfo fills title, shoutcast and description and
     * blanks the others, and all six are written to the saved state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched. Non-null means a lookup is underway; it is parcelled
     * into the saved state so onCreate can tell a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Compared with a stream uri by isNewHtml; when equal, a live stream's info dialog opens with
     * an empty result instead of starting a TrackLoader. Declared volatile for access from more
     * than one thread.
     */
    volatile String lastBadHtml;
    /**
     * Background lookup that feeds the info dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    MetadataTask metadataTask;

    /**
     * Result of Playlist.isExpandable for the track type and file arrays; when true the list goes
     * through the manager's load, expand and save actions instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are present; onCreate
     * sets it false, and refreshList or onServiceConnected clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; refreshList or
     * onServiceConnected consume it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Toolbar primary color, also painted behind the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Refresh action from the options menu, or null before the menu exists or when it has no
     * refresh item; the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Views found lazily and cached. onStop clears seekBar and trackTitleView, and playTrack
     * clears trackTitleView, so those are looked up again on their next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Second step of a ringtone request: storage write permission. The menu code is kept in the
     * pending fields and used as the permission request code so onRequestPermissionsResult can map
     * it back. With the permission already held the sound is set at once, e.g. code 3 with index 5
     * becomes setRingtone(5, 4), the alarm type.
     */
    private void setSoundWithPermission(int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        int permissionWriteSettings = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionWriteSettings != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request is explained in a dialog first
            // and only asked for after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is read back at click time, because this
                                        // listener runs after the enclosing method has returned.
                                        ActivityCompat.requestPermissions(Audio526636.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    default:
                                        // showConfirmDialog routes the Cancel button here as well,
                                        // so any answer but OK drops the pending request.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale due: ask directly, with the menu code 1 to 3 as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Menu codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (type) {
                case 1:
                    setRingtone(index, 1);
                    break;
                case 2:
                    setRingtone(index, 2);
                    break;
                case 3:
                    setRingtone(index, 4);
                    break;
                default:
                    break;
            }
            // The request is finished whether or not the code matched a type, so nothing stays
            // pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON list, passing the oldest age in
     * milliseconds it should accept. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; callers here pass 0 or 24 * 60 *
     * 60 * 1000 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.action.LOAD", null, this,
                Audio526636_PlaylistManager.class);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio526636_playlist.json");
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a lookup and opens the info dialog. The lookup fields are cleared at once, while the
     * dialog work is posted to handler so it runs outside the current callback, where it swaps
     * progress dialog 3 for info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    String title;
                    String shoutcast;

                    removeDialog(3);
                    // No result, or a result that is the very object TrackResult.empty() returns,
                    // shows the item title alone with no listener block.
                    if (result == null || result == TrackResult.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A known song title goes two line separators below the item title, e.g.
                        // "Radio" and "Song" give Radio, an empty line, then Song.
                        if (result.getSongTitle().length() > 0) title = item.title + lineSeparator + lineSeparator + result
                                .getSongTitle();
                        else title = item.title;
                        // Five lines of stream statistics: online when status is non-zero and
                        // offline otherwise, then current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    // This path has no artist, album or year, so values left from an earlier track
                    // are blanked and onPrepareDialog hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends a finished lookup for the track-info helpers, as showTrackInfo does.
     */
    void clearTrackInfo() {
        metadataTask = null;
        trackInfoItem = null;
    }

    /**
     * Newly filled info starts scrolled to the top.
     */
    void refreshTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * onPrepareDialog fills the dialog from the track fields, so nothing else needs resetting.
     */
    void resetTrackInfoState() {
    }

    /**
     * Builds the share text for one item. With a title, any artist, album and year follow in
     * parentheses, e.g. title Song, artist Band, no album, year 1999 gives "Song (Band, 1999)",
     * and a shareable uri is appended after a space. Without a title only the uri is used. The
     * result, empty for a null item, is formatted into the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    listeningText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                listeningText = title;
            }
        }
        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    /**
     * SHUFFLE tints whatever drawable is showing with the active color; every other mode resets
     * the shuffle drawable and tints it inactive. An absent indicator view is skipped.
     */
    private void setShuffleIndicatorMode(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The activity's playlist is reshuffled every time shuffle is switched on. The service's list
     * is reshuffled only when hasSameTracks reports no match with the activity's playlist. The mode
     * is then stored, and the stored value is what getShuffleMode returns from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameTracks(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        setShuffleIndicatorMode(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, the form getStoredShuffleMode parses back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ALL_TRACKS the same icon in the active
     * tint, and ONE_TRACK swaps in the repeat-one icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
             }
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, then stores it under REPEAT_MODE;
     * because getRepeatMode reads preferences first, the stored value is what the indicators and
     * menus show from then on. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Repaints both indicators from the effective modes, which come from preferences before the
     * playlist or the service.
     */
    private void updateIndicators() {
        setShuffleIndicatorMode(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shows a two-button confirm. OK and Cancel share one click listener, so callers tell them
     * apart by the which argument; back presses and outside touches go to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller reports playing and the
     * service is on this screen's list. Each button is looked up once and then cached.
     */
    private void updatePlayButtons(boolean playing) {
        playing = (playing && isPlayingCurrentPlaylist());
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
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null every
     * non-null string counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of a ringtone request on systems that gate system-settings writes: explains the
     * need, then opens the write-settings screen for this package with request code 50.
     * onActivityResult picks up the pending fields when the user returns.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog( getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A package: uri opens the settings page for this app alone rather
                            // than the general list.
                            intent.setData(Uri.parse("package:com.Soldeno.DangdutNewPalapa"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. If the service
     * holds a list that neither matches the activity's playlist nor is the same playlist as
     * newPlaylist, the service is left untouched. Otherwise the current track is carried over and
     * startIndex is reset to 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                // When the service already holds the activity's current list object, no index is
                // carried over; only the playback state copy and the hand-off below apply.
                if (!serviceList.sameAs((Object) playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when the item at it is the same as
                    // the service's current item; otherwise the current item is searched for in
                    // the new list, first as an item and then by uri.
                    if (index == -1 || !AudioItem.sameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one the new list rejects, leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list before it replaces the old
                // one.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-off of a playlist to the service in this class is followed by resetting
            // startIndex to 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses the single toast, creating it on first use; null or empty messages show nothing.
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
     * Background pass over the activity's playlist that brings cache records in line with the
     * files on disk and with playback state, returning a Boolean that says whether any record
     * changed. The activity field must be set before execute, as cacheConnection does, and the
     * pass reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object>
    {
        Audio526636 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            // The list reference is read once, so a playlist swapped in during the pass does not
            // change which items are checked.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Download permission is sampled once for the whole pass.
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = currentPlaylist
                            .matches(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrent is tested against
                    // AudioItem.empty() instead of the service's current track.
                    AudioItem currentItem = (isSamePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int count = currentPlaylist.size();
                    // isCancelled is checked on each step, so the cancel in onStop ends the pass
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // A pinned entry stays complete only when its cached file exists;
                                // otherwise it is marked incomplete.
                                if (cacheItem.pinned) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemComplete(path, true);
                                    else
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading only when the network allows it
                                // and only when cacheable and not live; a PLAYING or STREAMING
                                // mark on any track that is not the service's current one becomes
                                // STOPPED.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                        activity.cacheService.downloadItem(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            (!isSamePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, PAUSED while paused, and left as it is when stopped.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play state marks are not
                    // touched.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    // A pinned record whose file exists, and an unpinned record
                                    // that is not DOWNLOADED, skip the changed flag through
                                    // continue.
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemComplete(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemComplete(path, true);
                                    else
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result)
        {
            // Redraws the list only after a pass that changed something and was not cancelled.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's last
     * list with the current shuffle and repeat modes, sync it to the service and redraw; LOADED
     * also saves it and refreshes the controls, while EXPANDED ends the refresh animation.
     * NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING ends the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap because it compares the service's list with the old
                // playlist: true when the service has no list or is on this screen's list.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                // Modes are read before the swap and written onto the new list, so the user's
                // choice overrides whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through this static slot rather than inside the
                // intent.
                Playlist srcPlaylist = Audio526636_PlaylistManager.getLastPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();
                    savePlaylist();
                    // When the service was on the old list or had none, it is pointed at the new
                    // list even if syncServicePlaylist returned without handing it over.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start our blinking indicator in case we're paused
                        startBlinking();
                    }
                }
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: build one by expansion, which reports back as
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist srcPlaylist = Audio526636_PlaylistManager.getLastPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name the enum does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // Do nothing
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error actions; neither branch changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR".equals(action)) {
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
     * Mirrors playback broadcasts onto the controls. Every broadcast is ignored while the service
     * plays a list other than this screen's, so another list's playback never moves this seek bar
     * or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean needUpdate = false;
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.STATE");
                intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);

                // A missing state extra passes null to valueOf, which throws, as does an unknown
                // name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState
                    .valueOf(playerStateName);
                switch (playerState) {
                    // A new track is starting: show its text and the pause button, stop any blink
                    // and zero the position.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    // Stopping resets the position and clears the title unless it already reads
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null	&& !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                needUpdate = true;
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and time label without a list redraw.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; other text that arrives while the service is stopped
                // blanks the title, unless the title already reads no_track.
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if ("com.Soldeno.DangdutNewPalapa.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }

            // Only STATE_CHANGED redraws the list, since rows reflect playback state; recyclerView
            // is assigned in onCreate.
            if (needUpdate) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Links the activity to the playback service. On connection it refreshes the controls,
     * restarts the paused blink, gives the service this list when it has none or adopts the
     * service's copy when both match, then runs any pending autoplay and repaints the indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The instance may come back null, so each later step checks audioService.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                updateControls();

                if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Start our blinking indicator in case we're paused
                    startBlinking();
                }

                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service with no tracks gets this list without resuming earlier playback.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                    } else {
                        // If the service holds the same playlist, use the service's copy
                        if (playlist.matches(serviceList)) {
                            // Adopting the service's object means index and state changes the
                            // service makes show up directly in this list and its adapter.
                            playlist = serviceList;
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }

                    // The intent's track takes precedence over pendingAutoPlay, and both are
                    // cleared so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        // Start playback of first item in new playlist
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
                setShuffleIndicatorMode(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last value.
                serviceBound = false;
            }
        };

    /**
     * Links the cache service: selects the shared audio_cache.dat, calls mergeAndDelete with this
     * screen's own cache file name, then starts a CacheSyncTask to reconcile records for the
     * current list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;

                cacheService.selectCache("audio_cache.dat");
                cacheService.mergeAndDelete("Audio526636_cache.dat");

                // A fresh task on each connection, since an AsyncTask instance can execute only
                // once; onStop cancels it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio526636.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheDownloadTask = null;
            }
        };

    /**
     * Starts playback of one track. The item is taken from the adapter, and nothing is sent
     * without it or without the service; otherwise the service gets this list, the play action
     * goes out with the index, and the service is bound if it is not already. The local current
     * index moves even when playback cannot start.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            // Both the action and the target class come from the bound service instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // The title view may have been reset by the activity's onStop method

            trackTitleView = null;

            // The same play intent is used to bind, so onServiceConnected updates the controls
            // once the binding arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // The service may already be bound and have its state change
                updateControls();
            }
        }
    }

    /**
     * Refreshes the seek bar and time once a second. It reschedules itself only while the service
     * plays, so pausing or stopping ends the loop until updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService == null) return;

                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service reports no position; the bar is given -1, which SeekBar
                    // clamps to its minimum, and the label shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    /**
     * The label setters find their view once and keep it; with no such view in the layout they do
     * nothing.
     */
    private void setCurrentTime(final String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(final String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Zeroes the seek bar and the current time; the total time label is left as it is.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Works out the active and inactive tints and paints the controls. 0xffffffff, which is -1 as
     * an int, means take the primary text color of the toolbar theme, and onCreate passes -1 for
     * that; any other value is used as is. If the theme attribute is absent in the sentinel case,
     * iconColor keeps its previous value.
     */
    private void applyTheme(int toolbarStatusColor)
    {
        // Set the text color of the various views
        if (toolbarStatusColor == 0xffffffff) {
            // Get the color from the current theme
            int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarStatusColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                iconColor = toolbarStatusColor;
            }
        } else {
            iconColor = toolbarStatusColor;
        }

        indicatorColor = iconColor;
        int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The indicator tint is an inactive variant of iconColor when a toolbar theme exists,
            // otherwise iconColor itself.
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), iconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(iconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(iconColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(iconColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526636_activity_title);
    }

    /**
     * Lowercases "Audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands a track to SetRingtoneService with its folder and type (1 ringtone, 2 notification, 4
     * alarm). External storage must be mounted, the index valid and the item not live, and
     * ringtones also need telephony; each failed check shows a long toast and stops. A null
     * playlist gets its own toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
            if (item != null) {
                // Do not allow setting live sounds
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Do not try to set a ringtone on a Wi-Fi only device
                if (!hasTelephony() && (ringtoneType == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Set the ringtone in a background service, so we don't need to
                // worry about the activity finishing

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for toasts: 1, 2 and 4 map to the ringtone, notification and alarm
     * strings, and any other value throws. Every caller in this class passes one of those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even without a view, so later no_track checks and the saved state see
     * the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If writes
     * are now allowed and a request is pending, it moves on to the storage permission step; if
     * not, the pending request is dropped. Every code then also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the manager service to rebuild the list from the track resource arrays. A list carrying
     * name, id and the current modes is placed in the manager's static slot first, the resource
     * ids and JSON file name go in the intent, and SAVE_AFTER_EXPANDING asks for the result to be
     * written. The refresh animation runs until PlaylistManagerReceiver sees EXPANDED or an
     * expanding error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio526636_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio526636/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is the activity's class name, the same id onCreate gives a list it builds itself.
        builder.id = getClass().getName();
        Playlist playlist = builder.build();

        Audio526636_PlaylistManager.setLastPlaylist(playlist);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio526636_track_files);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio526636_track_titles);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio526636_track_descriptions);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio526636_track_types);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio526636_playlist.json");
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its list
     * afterwards, then restores the saved scroll position. Does nothing without a RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,   this, this, playlist,
                                                                R.layout.audio_list_row_audio526636));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // The scroll position comes from listIndex, written by saveListPosition.
        restoreListPosition();

        // A requested autoplay starts only when the service is stopped, or is paused on a
        // different playlist. autoPlayTrack is cleared either way, so it is tried only once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    // Start playback of specified song

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay there is nothing more to do, and pendingAutoPlay is
                // already false.
                if (!pendingAutoPlay) return;

                // Start playback of first item in new playlist
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes; the scroll position uses
     * getPreferences, a separate file for this activity.
     */
    private SharedPreferences getPrefs() {
        return  getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Effective shuffle mode. getStoredShuffleMode falls back to SEQUENTIAL when nothing is
     * stored, so the playlist and service are consulted only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();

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
     * Same order for repeat: the stored value, which defaults to OFF, then the playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = getStoredRepeatMode();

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
     * Parses the stored enum name; a name the enum does not define makes valueOf throw.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Scrolls to the saved first row, or row 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * playback state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The core check used across the class: true only when both service and playlist exist and the
     * playlist matches the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingList = (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()));
        return playingList;
    }

    /**
     * Before API 23 this permission is granted at install time, so only newer systems are asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, even when there is no item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings every control in line with the service. The seek bar is looked up again on each call
     * and gates all the work. With no service or another list playing, the controls are zeroed and
     * show no_track; otherwise the bar's range, position, both times and the title come from the
     * service, the progress loop starts while it plays, and a new seek listener is installed.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already shown, such as an error text, is kept unless the view was
                    // dropped or the title reads no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00.
                    time = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar view, int position, boolean fromUser) {
                        // Progress set by code, as in the one-second updater, arrives with
                        // fromUser false and is ignored, so those updates never trigger a seek.
                        if (!fromUser) return;
                        if (audioService != null) {
                            // The label follows the thumb even when the service is on another
                            // list, but the seek itself happens only on this screen's list.
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Places the list in the manager's static slot before the SAVE intent with the JSON file name
     * goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.action.SAVE", null, this,
            Audio526636_PlaylistManager.class);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME", "Audio526636_playlist.json");
        Audio526636_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null) blinker.start();
    }

    /**
     * Stopping also forces the time label visible, so it is not left hidden mid-blink; it needs
     * both the blinker and the label.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the time label and then flips blinkOn: with blinkOn false the label
     * is hidden, and the next tick shows it again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
                    blinkOn = !blinkOn;
                }
            }
        });

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override public void onTrackSelected(int index) {
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item carries its action in the group id and the track index in the item id: 6 is
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share, and 11 to 19 cache and playback.
     * onContextItemSelected decodes both and must use the same numbers.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        // Cache entries follow the cache state of cacheable, non-live items. Pause, stop and
        // rewind act only on the current track of the playlist the service is playing.
        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
            CacheItem cacheItem = (cacheService != null && cacheService.containsItem(item.uri) ?
                cacheService.getItem(item.uri) : null);
            boolean downloading = cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED ||
                cacheItem.state == CacheItem.CacheState.DOWNLOADING);
            boolean cached = cacheService != null && cacheService.isCached(item.uri);
            if (downloading)
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            else if (!cached) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
            if (cached)
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
        menu.add(14, index, 0, R.string.audio_context_menu_play);
        // isPlayingCurrentPlaylist returning true guarantees audioService is non-null for the
        // isStopped call.
        if (isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.isCurrent(index)) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        }
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles the control buttons. Play, pause and stop need the service; previous and next go to
     * the service only when it plays this list and otherwise just move the local current track and
     * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", (playlist != null ?
                        playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
        }
    }

    /**
     * Decodes a context menu choice: the group id is the action and the item id the track index,
     * as set in onCreateItemContextMenu. Id -1 and unknown groups go to the superclass, and every
     * handled group returns true.
     */
    @Override public boolean onContextItemSelected(MenuItem menuItem) {
        int index;

        index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Each sound type first needs system-settings write access and then storage
                // permission; the menu code 1 to 3 travels through both steps.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        // Request WRITE_SETTINGS permission
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        // Request WRITE_SETTINGS permission
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        // Request WRITE_SETTINGS permission
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    String trackName = "";
                    AudioItem item;

                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            trackName = getListeningText(item);

                            // If we didn't get a track name, use the app string

                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to,
                                                        AppIconResolver.getAppName(this, appLabelRes));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            startActivity(shareIntent);
                        } else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 11:
                // Cache and play immediately
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps separate downloads
                        // from sharing one, since PendingIntents whose intents differ only in
                        // extras are matched and reused unless their request codes differ.
                        int requestCode = IdGenerator.next();

                        Playlist copiedList = playlist;
                        String trackTitle = item.title;
                        Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.PLAY", null,
                            Audio526636.this, AudioService.class);
                        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", index);
                        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
                        if (copiedList != null) {
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_ID", copiedList.id);
                        }
                        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio526636_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TITLE", trackTitle);
                        }

                        // A nested PendingIntent lets whoever runs the play intent reload this
                        // screen's list from its JSON file.
                        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio526636.this, IdGenerator.next(),
                                Audio526636_PlaylistManager.createLoadIntent(Audio526636.this,
                                    "Audio526636_playlist.json"), 0));
                        PendingIntent pendingIntent = PendingIntent.getService(Audio526636.this,
                            requestCode, intent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // cache service is started with the uri, the autoplay flag and the
                            // play PendingIntent.
                            if (cacheService != null)
                                cacheService.download(item.uri, false, true, pendingIntent);
                            else {
                                // Start the cache service
                                intent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", item.uri);
                                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", true);
                                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio526636.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Cache the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Only cacheable, non-live items are downloaded, matching the entries the menu
                    // offers.
                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", item.uri);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", false);
                            startService(intent);
                        } else{
                            cacheService.downloadItem(item.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play track immediately
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause playback
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrent(index)) {
                    // Pause and stop act only on the current track of the list the service is
                    // playing; other rows do nothing.
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio526636.this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop playback
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrent(index)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio526636.this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track both the player and the cached progress return to 0;
                    // for any other track only the cached progress does, which needs a bound cache
                    // service.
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
            case 19:
                // Delete the cache for the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Without a bound cache service the delete goes out as a started DELETE
                        // intent instead.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else cacheService.deleteItem(item.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * A pure white primary color is ignored, keeping the controls' background; the swatch color
     * always reaches applyTheme, where white means use the theme.
     */
    @Override protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {

        if (primaryColor != 0xffffffff) {
            LinearLayout musicControls;

            toolbarColor = primaryColor;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyTheme(swatchColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526636_activity_title);

        // Inflate music controls

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) stub.setVisibility(View.GONE);
        }

        // Set up button handlers; the layout may not include the music controls,
        // so each lookup is null-checked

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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // Set up our recycler view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler; this and later calls use it without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // These locals record what the saved state says about the info dialog, so the load below
        // can choose its age limit.
        boolean gettingTrackInfo = false;
        boolean showingTrackInfo = false;

        if (appLabelRes == -1)
            appLabelRes = AppIconResolver.getDefaultId(this);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Bundle keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is never requested from onCreate; only autoPlayTrack can start
        // playback from here.
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, as after a recreation, no new request
        // is sent; its broadcast reaches the receiver registered in onStart.
        if (!Audio526636_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio526636_track_types,
                                                        R.array.Audio526636_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 0 ms when the info dialog was showing or being fetched,
                // otherwise 24 hours, 86,400,000 ms.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // A non-expandable list is built straight from the resource arrays with the
                // effective modes and shown without a round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio526636/playlist_4";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio526636_track_files,
                    R.array.Audio526636_track_titles,
                    R.array.Audio526636_track_descriptions,
                    R.array.Audio526636_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // After recreation these flags come from the saved state; on a fresh start they are
            // worked out here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio526636_track_types,
                                                            R.array.Audio526636_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the refresh animation for an expansion still in progress.
            if (Audio526636_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Record the default rotation

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Initialize toolbar icon color

        applyTheme(-1);
    }

    /**
     * Builds the two managed dialogs: 3 is an indeterminate progress dialog whose cancel stops a
     * running lookup, and 2 is the info dialog whose view is kept in trackInfoView.
     * onPrepareDialog fills or starts each one every time it is shown.
     */
    @Override protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface d) {
                            // Cancel tears down only when a lookup is actually running.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and is stored so a remembered animation request can start now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels any lookup and drops the service reference before the superclass tears down.
     */
    @Override public void onDestroy() {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items left unhandled, including the shuffle choices, which never
     * set handled, also go to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt, so refreshList can return
            // to it.
            case R.id.refresh:
                // Save the list's current position
                saveListPosition();
                // Expand the playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Intent to share what we are listening to
                String trackName = "";
                // Share text prefers the service's now-playing text plus a shareable uri, then the
                // current item of the local list, then the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        // Append the remote address
                        if (trackName.length() > 0) trackName += " ";
                        trackName += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = getListeningText(playlist.getCurrentItem());
                }

                // If we didn't get a track name, use the app string

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                        AppIconResolver.getAppName(this, appLabelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to the superclass.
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For dialog 2, fills each section from the track fields and hides a section's heading, line
     * and text together when its value is empty. For dialog 3, starts the lookup that ends in
     * showTrackInfo or an error message.
     */
    @Override protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title;

                // An empty title shows track_has_no_title instead.
                if (trackTitle != null && trackTitle.length() > 0) title = trackTitle;
                else title = getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the dialog has laid out its content;
                    // before layout there is nothing to scroll within.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Begin the track info request

            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;

                // Live streams go through TrackLoader unless isNewHtml rejects the uri, in which
                // case the dialog opens at once with an empty result.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackLoader loader = new TrackLoader(new MetadataResultCallback(this, item));
                        metadataTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else showTrackInfo(item, TrackResult.empty());
                } else {
                    trackInfoItem = item;
                    Audio526636_MetadataCallback metadataListener = new Audio526636_MetadataCallback(this, item);
                    // Assets are opened as file descriptors; remote files go to StreamMetadataTask
                    // by uri.
                    if (item.isAsset()) {
                        // Get metadata from an asset file

                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                        metadataTask = assetMetadataTask;

                        try {
                            String filePath = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty folder prefixes the asset path, e.g. folder audio and
                            // uri song.mp3 give audio/song.mp3.
                            if (folder != null && !"".equals(folder)) filePath = folder + "/" + filePath;

                            // openFd throws IOException when the asset is absent or stored
                            // compressed.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            // Posted rather than called directly, because this runs while dialog 3
                            // is being prepared and ShowTrackInfoTask removes that dialog.
                            if (handler != null) handler.post(new ShowTrackInfoTask(this, item));
                        }
                    } else {
                        // Get metadata from a remote file

                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(metadataListener);
                        metadataTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // There is no item to fetch, so the progress dialog is removed once the current
                // show has finished, and the user is told.
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching each effective mode; repeat starts from the off entry.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem =
                    subMenu.findItem((shuffleMode ==
                                Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on));
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                menuItem = subMenu.findItem(R.id.repeat_mode_off);
                switch (repeatMode) {
                    case OFF:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        break;
                }
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu codes from setSoundWithPermission and map to types 1, 2
     * and 4. Any outcome, including a denial and unrelated codes passed to the superclass, clears
     * the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable list AdManager.refresh is called and the manager's last status
     * decides: EXPANDED triggers a new expansion, SAVED a reload that accepts up to 24 hours of
     * age.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio526636_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L); //24 hours
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and lookup state under the keys onCreate reads; the scroll offset is read
     * from the live view only while the info dialog shows.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollView;
        if (showingTrackInfo && trackInfoView != null &&
            (scrollView = trackInfoView.findViewById(R.id.scrollview)) != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Sets up the links that live while the screen is visible: binds the playback service unless
     * bound or pending, binds the cache service unless bound, registers each receiver once with
     * the local broadcast manager, then syncs the controls.
     */
    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Initialize the audio service controller
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.START", null, Audio526636.this,
                AudioService.class);
            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound keeps bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers to sync state and position w/ service

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED");
            intentFilter
                .addAction("com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET");
            intentFilter
                .addAction("com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Soldeno.DangdutNewPalapa.Audio526636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache pass, unbinds both services, unregisters the three receivers and drops
     * cached views.
     */
    @Override public void onStop() {
        super.onStop();

        // Save the playlist if it was scanned for items

        if (playlistExpandable && !Audio526636_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also counts, since a binding still waiting for its connection must be
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Clear cached references to UI elements
        trackTitleView = null;
        seekBar = null;

        // Cancel refresh animation
        stopRefreshAnimation();
    }
}
