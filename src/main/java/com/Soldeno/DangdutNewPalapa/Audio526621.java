/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, while
 * downloads and cache state go through a bound AudioCacheService. onCreate either builds the
 * playlist straight from string-array resources or asks the Audio526621_PlaylistManager service to
 * load a saved file or expand the list. PlaylistManagerReceiver later swaps the result into the
 * shared `playlist` field, hands it to the player and redraws the RecyclerView. onStart binds both
 * services and registers three local-broadcast receivers, and onStop saves the playlist, unbinds
 * and unregisters, so every UI refresh must cope with a null or stale service. Player broadcasts
 * drive the seek bar, play/pause buttons and title, and row context-menu actions either send
 * intents to the services or run the sound-setting flow (write-settings access, then storage
 * permission, then SetRingtoneService).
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
 * Activity that owns the list, the mini player controls and the track-info dialogs. It is also the
 * adapter's listener for row taps and row context menus, so the adapter calls back into
 * onTrackSelected and onCreateItemContextMenu with list positions.
 */
public class Audio526621 extends AndromoActivity
      implements View.OnClickListener,
                 PlaylistAdapter.OnTrackSelectedListener,
                 PlaylistAdapter.OnTrackMenuListener
{
   private static boolean enabled = true;
   /**
    * Shared by every instance of this screen; isParentReachable asks it whether the "material"
    * parent can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on one
    * side only makes that value come back as null, false or 0.
    */
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String LAST_BAD_HTML = "LastBad7Html";
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String STATUS_TEXT = "StatusText";
   private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   /**
    * Keys in the getPrefs() file. PREF_PLAYLIST_MODE holds the ShuffleMode constant name and
    * PREF_REPEAT_MODE the RepeatMode constant name, both parsed back with valueOf.
    */
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

   /**
    * File name that the playlist manager gets for load, save and expand requests, so all three
    * work on the same saved playlist.
    */
   private static final String PLAYLIST_FILENAME = "Audio526621_playlist.json";
   /**
    * 86,400,000 ms is 24 hours, the age limit sent with a normal load request. onCreate sends 0
    * instead while track info is showing or pending.
    */
   private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

   /**
    * Extra keys put on the intents sent to the player and cache services.
    */
   private static final String EXTRA_TRACK_INDEX = "com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = "com.Soldeno.DangdutNewPalapa.extra.PLAYER_TYPE";
   private static final String EXTRA_FROM_URI = "com.Soldeno.DangdutNewPalapa.extra.FROM_URI";
   private static final String EXTRA_AUTOPLAY = "com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY";
   private static final String EXTRA_PLAYLIST_FILENAME = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILENAME";
   private static final String ACTION_CACHE_DOWNLOAD = "com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD";

   /**
    * Actions that AudioServiceReceiver is registered for in onStart.
    */
   private static final String BROADCAST_STATE_CHANGED = "com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED";
   private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Soldeno.DangdutNewPalapa.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String BROADCAST_POSITION_CHANGED = "com.Soldeno.DangdutNewPalapa.broadcast.POSITION_CHANGED";
   private static final String BROADCAST_TRACK_CHANGED = "com.Soldeno.DangdutNewPalapa.broadcast.TRACK_CHANGED";
   private static final String BROADCAST_ERROR = "com.Soldeno.DangdutNewPalapa.broadcast.ERROR";

   /**
    * Actions for the ringtone receiver, registered alongside the player receiver.
    */
   private static final String BROADCAST_RINGTONE_SET = "com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET";
   private static final String BROADCAST_RINGTONE_ERROR = "com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR";

   /**
    * Actions that PlaylistManagerReceiver handles: loaded, not loaded, saved, expanded and error.
    */
   private static final String BROADCAST_PLAYLIST_LOADED = "com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_ERROR = "com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.broadcast.ERROR";

   /**
    * Ids for the managed dialogs, passed to showDialog and handled in onCreateDialog and
    * onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_PROGRESS = 3;

   /**
    * Request code for the system write-settings screen; onActivityResult resumes the pending sound
    * request when it sees this code.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   // Context menu groups
   private static final int MENU_GROUP_SET_RINGTONE = 1;
   /**
    * The ringtone, notification and alarm group ids are also the runtime-permission request codes.
    * setSoundWithPermission passes them to requestPermissions, and onRequestPermissionsResult
    * switches on the same constants.
    */
   private static final int MENU_GROUP_SET_NOTIFICATION = 2;
   private static final int MENU_GROUP_SET_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_TRACK_INFO = 6;
   private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int MENU_GROUP_DOWNLOAD = 12;
   private static final int MENU_GROUP_CANCEL = 13;
   private static final int MENU_GROUP_PLAY = 14;
   private static final int MENU_GROUP_PLAY_ALWAYS_STREAM = 15;
   private static final int MENU_GROUP_PLAY_PAUSE = 16;
   private static final int MENU_GROUP_PLAY_STOP = 17;
   private static final int MENU_GROUP_REWIND = 18;
   private static final int MENU_GROUP_DELETE = 19;

   /**
    * Toolbar base colour from onToolbarSwatchReady, used as the background of the music controls.
    */
   private int toolbarColor;
   /**
    * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
    * new text may replace it, and it survives recreation through the bundle.
    */
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * True from a successful bindService call until onStop, so the cache connection is unbound even
    * if onServiceConnected has not run yet.
    */
   private boolean cacheConnected;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Background pass started when the cache service connects and cancelled in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
    * and onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the track-info text: saved on rotation, restored after layout, and reset
    * to 0 for new info.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose metadata lookup is in progress. It is saved across recreation, and a non-null
    * value makes onCreate treat track info as pending.
    */
   AudioItem gettingTrackInfo;
   /**
    * Running metadata lookup, cancelled from the progress dialog's cancel listener and in
    * onDestroy.
    */
   MetadataTask metadataTask;
   /**
    * When a live stream's uri equals this value, isNewHtml returns false and the dialog opens with
    * an empty result instead of a new lookup.
    */
   volatile String lastBadHtml;
   /**
    * True when the track arrays need the playlist manager to build the list; false means the list
    * is built in onCreate.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 is played once both a playlist and the player are present, then the flag
    * is cleared.
    */
   private boolean autoPlayFirst;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   /**
    * Records that the refresh spinner was wanted before the menu item existed; onCreateOptionsMenu
    * starts it then.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is meant to be visible. onPrepareDialog fills views only
    * when it is set.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private CacheDownloadTask audioCacheController;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Label resource for the app name in share text; -1 until onCreate resolves it.
    */
   int appLabelRes = -1;
   /**
    * pendingType and pendingTrack keep a sound request alive across the confirm dialog, the
    * permission prompt and the settings screen; -1 means nothing is pending.
    */
   private int pendingType = -1;
   private int pendingTrack = -1;
   /**
    * Player type read from preferences in onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Toast reused by showToast, so a new mode message replaces the one on screen.
    */
   private Toast toast = null;
   /**
    * Tint colours for the controls, replaced by applyColorTheme. secondaryColor is the dimmed tint
    * for inactive shuffle/repeat icons.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * serviceBound is set once the player connection is up; serviceBinding is set as soon as a bind
    * is requested. onStop unbinds when either is true.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Gates for the ringtone, notification, alarm and share context-menu entries and their actions.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   private boolean shareVisible = true;
   /**
    * Current phase of the paused-time blink, flipped by the blink runnable.
    */
   private boolean blinkOn = false;
   /**
    * Created during construction, so posted runnables run on the activity's main looper.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured in onCreate; -1 if no display was returned.
    */
   private int rotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra. It is played once the playlist
    * and the player are both ready, then reset to -1.
    */
   private int autoPlayTrack = -1;

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio526621_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   private static String getAnalyticsEventName()
   {
      // Yields "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent activity class names come from a resource array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   //region Activity Lifecycle

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Must be set before onStart, which registers all receivers through it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio526621_activity_title);

      // The controls layout is swapped into a stub. NO_ID as the inflated id keeps whatever id the
      // inflated layout's root declares, which onToolbarSwatchReady relies on when it looks up the
      // controls by id.
      final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if(musicControlsStub != null)
      {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         musicControlsStub.setInflatedId(ViewStub.NO_ID);
         View inflated = musicControlsStub.inflate();
         if(inflated == null)
         {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      // Buttons are looked up lazily and null-checked because the layout may not contain every
      // control. updatePlayPauseButtons uses the same lazy lookup.
      if(playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if(pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if(prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if(nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }
      ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
      if(stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null)
      {
         shuffleIndicator.setOnClickListener(this);
      }
      ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null)
      {
         repeatIndicator.setOnClickListener(this);
      }
      // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
      // notifyDataSetChanged redraws rows without relaying out the list.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved only once; a value set before onCreate is kept.
      if(appLabelRes == -1)
      {
         appLabelRes = AppIconResolver.getDefaultId(this);
      }

      //
      // If saved instance is not null, restore variables from it.
      boolean trackInfoPending;
      if(savedInstanceState != null)
      {
         // trackInfoPending means the dialog was open or a lookup was still running. It decides
         // whether the playlist load below uses the 24-hour age limit or 0.
         trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
         gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         // A restored item means the lookup was interrupted. It counts as pending so the progress
         // dialog can resume it.
         if(gettingTrackInfo != null)
         {
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

         statusText = savedInstanceState.getString(STATUS_TEXT);
         // Puts the last status text back on screen before the player reconnects.
         if(statusText != null)
         {
            setTrackTitle(statusText);
         }

         // The spinner, refresh-item and expandable flags come back so the menu and progress state
         // match the state before recreation.
         startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }
      else
      {
         trackInfoPending = false;
      }

      Intent callingIntent = getIntent();
      // The launching intent may ask for a track to start automatically; the track is played once
      // both the playlist and the service are ready.
      if(callingIntent != null)
      {
         autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
         callingIntent.getBooleanExtra("fromNotification", false);
      }
      autoPlayFirst = false;

      // If the manager is already loading or expanding, no second request is sent and its finished
      // broadcast is awaited.
      if(!Audio526621_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Whether the tracks need expanding is judged from the track-type and file arrays.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio526621_track_types, R.array.Audio526621_track_files);

         if(playlistExpandable)
         {
            needRefreshAction = true;
            // Example: a fresh launch sends 86,400,000 as the age limit; a rotation while the info
            // dialog is open sends 0.
            startPlaylistLoad(!showingTrackInfo && !trackInfoPending
                              ? MAX_PLAYLIST_AGE_MILLISECS
                              : 0L);
         }
         else
         {
            // If playlist does not need to be expanded, build it on this thread from the string arrays.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            // expandPlaylist sets the same name and id, so both build paths give playlists with
            // the same identity.
            playlistExpander.name = "Audio526621" + "/" + "playlist_2";
            Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio526621_track_files, R.array.Audio526621_track_titles, R.array.Audio526621_track_descriptions, R.array.Audio526621_track_types);
            // Saved shuffle and repeat modes are applied to the resource-built playlist before the
            // list shows it.
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.id = getClass().getName();
            playlist = resourceExpander.build();

            // Go ahead and load the playlist into the list.
            refreshList();
         }
      }
      else
      {
         // The manager is busy. On first creation the flags are recomputed from the arrays; after
         // recreation the restored flags are kept.
         if(savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio526621_track_types, R.array.Audio526621_track_files);
         }
         // Starts the spinner now, or marks it pending until the menu is created, so an expansion
         // in progress stays visible.
         if(Audio526621_PlaylistManager.isExpanding(this))
         {
            startRefreshProgress();
         }
      }

      // Hardware volume keys control the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // The banner goes into the content ad container; onDelayedAdLoad tries again later.
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Rotation is read from the default display; the null check covers a missing display.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null)
      {
         rotation = display.getRotation();
      }

      // Tool bar color will be applied through onToolbarSwatchReady.  This is just a
      // stop-gap until that happens.
      applyColorTheme(-1);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      // Repeats the banner load once delayed ads are allowed.
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // On return to the screen, an expandable playlist is refreshed according to the manager's
      // stored status.
      if(playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio526621_PlaylistManager.readStatus(this);
         // EXPANDED status triggers a fresh expansion and skips the load below.
         if(status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         // SAVED status reloads the file, using the 24-hour age limit.
         if(status == PlaylistStatus.SAVED)
         {
            startPlaylistLoad(MAX_PLAYLIST_AGE_MILLISECS);
         }
      }
   }

   @Override
   public void onStart()
   {
      super.onStart();

      // Read the most recent player type from preferences.
      playerType = PodcastPreferences.getPlayerType(this);

      // serviceBinding is set before bindService, so a second onStart before the connection
      // arrives does not bind twice.
      if(!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent startIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.START", null, this, AudioService.class);
         // The START intent carries player type 0.
         startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
         bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if(!cacheConnected)
      {
         // bindService returns true when a bind was started; that result alone decides whether
         // onStop must unbind.
         cacheConnected = bindService(new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered once per start. onStop unregisters it and nulls
      // the field, which lets the next onStart register again.
      if(audioReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
         intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
         intentFilter.addAction(BROADCAST_POSITION_CHANGED);
         intentFilter.addAction(BROADCAST_TRACK_CHANGED);
         intentFilter.addAction(BROADCAST_ERROR);
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if(audioReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
         }
      }

      if(ringtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
         intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if(playlistReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
         intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
         intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
         intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
         intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }

      // Before the player connects this shows the idle state; onServiceConnected calls it again
      // with real values.
      refreshPlaybackUi();
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Saves the current state of the activity.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // The pending item is stored only when present, so a missing key restores as null and no
      // lookup resumes.
      if(gettingTrackInfo != null)
      {
         outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
      }
      outState.putString(LAST_BAD_HTML, lastBadHtml);
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      // The scroll offset is taken from the live dialog only while it is showing. Otherwise no
      // value is written and onCreate restores 0.
      if(showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

      outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults)
   {
      // Request codes are the MENU_GROUP constants passed in setSoundWithPermission. A grant
      // finishes the sound request for pendingTrack; a denial or an empty result array does
      // nothing.
      switch(requestCode)
      {
         case MENU_GROUP_SET_RINGTONE:
            //
            // If request is cancelled, the result arrays are empty.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case MENU_GROUP_SET_NOTIFICATION:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case MENU_GROUP_SET_ALARM:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared whatever the result, so a later settings-screen return
      // cannot replay it.
      pendingType = -1;
      pendingTrack = -1;
   }

   /**
    * Sets a track as a specified sound after checking the permission to use external storage.
    * @param requestType MENU_GROUP_SET_RINGTONE, MENU_GROUP_SET_NOTIFICATION or MENU_GROUP_SET_ALARM
    * @param position Track to set
    */
   private void setSoundWithPermission(int requestType, int position)
   {
      // Save current pending type and position, so we can finish what we're starting.
      pendingType = requestType;
      // The request is recorded before any dialog or prompt, because the dialog listeners,
      // onRequestPermissionsResult and onActivityResult finish it from these fields.
      pendingTrack = position;
      // Storage permission is checked with the support compat call. Without it, the user is asked
      // before the sound is set.
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED)
      {
         // When the platform says a rationale should be shown, a confirm dialog explains the
         // request first. Only its OK button asks for the permission.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Show an explanation first; the permission is requested once the user confirms.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener()
                              {
                                 @Override
                                 public void onClick(DialogInterface dialog,
                                                     int button)
                                 {
                                    switch(button)
                                    {
                                       // Cancel, another button or dismissing the dialog drops the
                                       // pending request.
                                       case DialogInterface.BUTTON_NEGATIVE:
                                          pendingType = -1;
                                          pendingTrack = -1;
                                          return;
                                       case DialogInterface.BUTTON_POSITIVE:
                                          // pendingType still holds requestType, so the result
                                          // comes back under the matching MENU_GROUP code.
                                          ActivityCompat.requestPermissions(Audio526621.this,
                                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                            pendingType);
                                          return;
                                       default:
                                          pendingType = -1;
                                          pendingTrack = -1;
                                          return;
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener()
                              {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                    pendingType = -1;
                                    pendingTrack = -1;
                                 }
                              });
            return;
         }
         // No rationale is needed, so the permission prompt is shown directly with requestType as
         // the code.
         ActivityCompat.requestPermissions(this,
                                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                           requestType);
         return;
      }

      // Permission has already been granted
      switch(requestType)
      {
         // Permission is already held, so the sound is set at once, mapping each menu group to its
         // RingtoneManager type.
         case MENU_GROUP_SET_RINGTONE:
            setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case MENU_GROUP_SET_NOTIFICATION:
            setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case MENU_GROUP_SET_ALARM:
            setAsSound(position, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      // The request is complete, so the pending markers go back to -1.
      pendingType = -1;
      pendingTrack = -1;
   }

   @Override
   public void onActivityResult(int requestCode,
                                int resultCode,
                                Intent data)
   {
      // Back from the write-settings screen, access is checked again. If granted, the pending
      // request continues into the storage-permission step; otherwise it is dropped.
      if(requestCode == REQUEST_WRITE_SETTINGS)
      {
         if(canWriteSettings())
         {
            if(pendingType != -1 && pendingTrack != -1)
            {
               setSoundWithPermission(pendingType, pendingTrack);
            }
         }
         else
         {
            pendingType = -1;
            pendingTrack = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onDestroy()
   {
      // A running lookup is cancelled with interruption allowed, and the service reference is
      // dropped before the base class finishes teardown.
      if(metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      gettingTrackInfo = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   protected void setContentView()
   {
      // Base class hook that picks the screen layout.
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Saves the list position and playlist state whenever the screen leaves the foreground.
      saveScroll();

      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that a configuration change is keeping the instance; onPause resets the mark.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected boolean isDetailActivity()
   { return false; }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      // The inflated menu is trimmed below according to the share and refresh flags.
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // With sharing enabled, the share item is forced onto the toolbar with the share icon;
      // otherwise it is removed.
      if(shareVisible)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // Remove the refresh item if needRefreshAction is not enabled.
      if(needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if(startProgressWhenReady)
         {
            startRefreshProgress();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Base class variant that takes the inflater; false is passed as its last flag.
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Radio items are checked from the current modes: SEQUENTIAL checks "off" and any other
      // shuffle mode checks "on".
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null)
      {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null)
         {
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                    ? R.id.shuffle_mode_off
                                                    : R.id.shuffle_mode_on);
            if(checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null)
      {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat defaults to the "off" item; ONE_TRACK and ALL_TRACKS select the single and
            // all items.
            int checkedId = R.id.repeat_mode_off;
            switch(repeatMode)
            {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch(item.getItemId())
      {
         // Always shows the "no current track" toast; it does not scroll the list.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            // The list position is saved first so refreshList can scroll back to it after the
            // re-expanded playlist arrives.
            saveScroll();

            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

         // The repeat items act only when a playlist exists; otherwise they fall through to the
         // base class.
         case R.id.repeat_mode_all:
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_off:
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.share:
            // Share text is built from the player first, then the selected playlist item, then the
            // app name.
            String shareText = "";

            // If AudioService has a track, build play message
            if(audioService != null && audioService.hasTrack())
            {
               String ts = audioService.getNowPlayingText();
               // The placeholder no_track text is not shared as a title.
               if(ts != null && ts.length() > 0 && !ts.equals(getString(R.string.no_track)))
               {
                  shareText = getString(R.string.listening_to, ts);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               // A shareable uri is appended after a space, or stands alone when there is no title
               // text.
               if(currentItem != null && currentItem.hasShareableUri())
               {
                  if(shareText.length() > 0)
                  {
                     shareText += " ";
                  }
                  shareText += currentItem.uri;
               }
            }
            // Otherwise, describe the current track of the playlist
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
               // Used when the player has no track but the playlist has a selected index.
               shareText = describeItem(playlist.getCurrentItem());
            }

            // Finally, if no audio info is available, share app information.
            if(shareText.length() == 0)
            {
               // Fallback text names the app through the listening_to string.
               shareText = getString(R.string.listening_to, AppIconResolver.getAppName(this, appLabelRes));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            handled = true;
            break;

         // The shuffle items leave handled false, so the base class also receives them after the
         // mode is set.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.stop:
            if(audioService != null)
            {
               // Stop is sent as a service intent built from the service's own action and class.
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

         default:
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onClick(View view)
   {
      if(view == null)
      {
         return;
      }
      int id = view.getId();
      // Play gives the service this playlist and starts the selected index, or 0 without a
      // playlist.
      if(id == R.id.play)
      {
         if(audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, playlist != null
                                               ? playlist.getCurrentIndex()
                                               : 0);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if(id == R.id.pause)
      {
         if(audioService != null)
         {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if(id == R.id.stop)
      {
         if(audioService != null)
         {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if(id == R.id.prev)
      {
         // When the service plays this playlist, prev and next are sent to it. Otherwise only the
         // local selection moves and the rows are redrawn.
         if(isCurrentPlaylistPlaying())
         {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         }
         else if(playlist != null)
         {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if(id == R.id.next)
      {
         if(isCurrentPlaylistPlaying())
         {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else if(playlist != null)
         {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if(id == R.id.indicator_shuffle)
      {
         // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
         if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if(id == R.id.indicator_repeat)
      {
         // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
         // step.
         switch(getRepeatMode())
         {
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

   //endregion

   //region Track info

   private String describeItem(AudioItem audioItem)
   {
      // Builds "title (album, artist, year)" from the fields present, then appends a shareable
      // uri. Example: title T, album A, no artist, year Y gives "T (A, Y)". Without a title only
      // the uri is used. The result is always wrapped in listening_to, even when the middle part
      // is empty.
      String shareText = "";
      if(audioItem != null)
      {
         String showTitle = audioItem.title;
         if(showTitle != null && showTitle.length() > 0)
         {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasAlbum || hasArtist || hasYear)
            {
               showTitle += " (";
               if(hasAlbum)
               {
                  showTitle += album;
                  if(hasArtist)
                  {
                     showTitle += ", " + artist;
                  }
                  if(hasYear)
                  {
                     showTitle += ", " + year;
                  }
               }
               else if(hasArtist)
               {
                  showTitle += artist;
                  if(hasYear)
                  {
                     showTitle += ", " + year;
                  }
               }
               else if(hasYear)
               {
                  showTitle += year;
               }
               showTitle += ")";
            }

            if(audioItem.hasShareableUri())
            {
               if(showTitle.length() > 0)
               {
                  showTitle += " ";
               }
               showTitle += audioItem.uri;
            }
            shareText = showTitle;
         }
         else
         {
            // No title: the uri alone, when non-empty, becomes the text.
            String uri = audioItem.uri;
            if(uri != null && uri.length() > 0)
            {
               shareText = audioItem.uri;
            }
         }
      }

      return getString(R.string.listening_to, shareText);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch(id)
      {
         // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each
         // time. Both OK and cancel clear showingTrackInfo.
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog,
                                         int button)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;

         case DIALOG_PROGRESS:
            // Indeterminate spinner shown while metadata is fetched. onPrepareDialog starts the
            // fetch.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling stops the task and forgets the item. removeDialog makes the next
                  // showDialog build a new dialog and run onPrepareDialog again.
                  if(metadataTask != null)
                  {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     gettingTrackInfo = null;
                     removeDialog(DIALOG_PROGRESS);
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

   @Override
   protected void onPrepareDialog(int id,
                                  Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      View view;
      switch(id)
      {
         case DIALOG_TRACK_INFO:
            // Views are filled only while the dialog is meant to show, using the fields from
            // fillTrackInfo or from the restored bundle.
            if(showingTrackInfo && trackInfoView != null)
            {
               TextView titleLabelView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if(titleLabelView != null)
               {
                  titleLabelView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                       ? trackInfoTitle
                                       : getString(R.string.track_has_no_title));
               }

               // Each optional field uses a heading, a divider line and a text view. All three are
               // shown when the value is non-empty and hidden (GONE) otherwise. The same pattern
               // repeats for album, year, shoutcast and description.
               view = trackInfoView.findViewById(R.id.artist_heading);
               View artistLineView = trackInfoView.findViewById(R.id.artist_line);
               TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if(trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if(view != null)
                  {
                     view.setVisibility(View.VISIBLE);
                  }
                  if(artistLineView != null)
                  {
                     artistLineView.setVisibility(View.VISIBLE);
                  }
                  if(artistView != null)
                  {
                     artistView.setText(trackInfoArtist);
                     artistView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if(view != null)
                  {
                     view.setVisibility(View.GONE);
                  }
                  if(artistLineView != null)
                  {
                     artistLineView.setVisibility(View.GONE);
                  }
                  if(artistView != null)
                  {
                     artistView.setVisibility(View.GONE);
                  }
               }

               view = trackInfoView.findViewById(R.id.album_heading);
               View albumLineView = trackInfoView.findViewById(R.id.album_line);
               TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if(view != null)
                  {
                     view.setVisibility(View.VISIBLE);
                  }
                  if(albumLineView != null)
                  {
                     albumLineView.setVisibility(View.VISIBLE);
                  }
                  if(albumView != null)
                  {
                     albumView.setText(trackInfoAlbum);
                     albumView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if(view != null)
                  {
                     view.setVisibility(View.GONE);
                  }
                  if(albumLineView != null)
                  {
                     albumLineView.setVisibility(View.GONE);
                  }
                  if(albumView != null)
                  {
                     albumView.setVisibility(View.GONE);
                  }
               }

               view = trackInfoView.findViewById(R.id.year_heading);
               View yearLineView = trackInfoView.findViewById(R.id.year_line);
               TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if(trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if(view != null)
                  {
                     view.setVisibility(View.VISIBLE);
                  }
                  if(yearLineView != null)
                  {
                     yearLineView.setVisibility(View.VISIBLE);
                  }
                  if(yearView != null)
                  {
                     yearView.setText(trackInfoYear);
                     yearView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if(view != null)
                  {
                     view.setVisibility(View.GONE);
                  }
                  if(yearLineView != null)
                  {
                     yearLineView.setVisibility(View.GONE);
                  }
                  if(yearView != null)
                  {
                     yearView.setVisibility(View.GONE);
                  }
               }

               view = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if(view != null)
                  {
                     view.setVisibility(View.VISIBLE);
                  }
                  if(shoutcastLineView != null)
                  {
                     shoutcastLineView.setVisibility(View.VISIBLE);
                  }
                  if(shoutcastView != null)
                  {
                     shoutcastView.setText(trackInfoShoutcast);
                     shoutcastView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if(view != null)
                  {
                     view.setVisibility(View.GONE);
                  }
                  if(shoutcastLineView != null)
                  {
                     shoutcastLineView.setVisibility(View.GONE);
                  }
                  if(shoutcastView != null)
                  {
                     shoutcastView.setVisibility(View.GONE);
                  }
               }

               view = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLneView = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if(trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if(view != null)
                  {
                     view.setVisibility(View.VISIBLE);
                  }
                  if(descriptionLneView != null)
                  {
                     descriptionLneView.setVisibility(View.VISIBLE);
                  }
                  if(descriptionView != null)
                  {
                     descriptionView.setText(trackInfoDescription);
                     descriptionView.setVisibility(View.VISIBLE);

                     // Position dialog at last scroll position
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if(scrollView != null)
                     {
                        // Scrolling is posted so it runs after the dialog has been laid out;
                        // before layout the scroll view has no content height.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if(view != null)
                  {
                     view.setVisibility(View.GONE);
                  }
                  if(descriptionLneView != null)
                  {
                     descriptionLneView.setVisibility(View.GONE);
                  }
                  if(descriptionView != null)
                  {
                     descriptionView.setVisibility(View.GONE);
                  }
               }
            }
            break;

         case DIALOG_PROGRESS:
            // Starting a lookup here ties it to the dialog being shown, including a re-show after
            // recreation with a restored item.
            final AudioItem audioItem = gettingTrackInfo;
            if(audioItem != null)
            {
               // Live streams use TrackLoader on the stream uri, unless that uri was the last bad
               // page; then an empty result is shown directly.
               if(audioItem.trackType.isLiveStream())
               {
                  if(isNewHtml(audioItem.uri))
                  {
                     gettingTrackInfo = audioItem;
                     Audio526621_TrackLoadCallback processTrackResult = new Audio526621_TrackLoadCallback(this, audioItem);
                     TrackLoader trackLoader = new TrackLoader(processTrackResult);
                     metadataTask = trackLoader;
                     trackLoader.execute(new String[]{audioItem.uri});
                  }
                  else
                  {
                     showTrackInfo(audioItem, TrackResult.empty());
                  }
               }
               else
               {
                  // Files use a metadata task: assets through a file descriptor, anything else
                  // through the uri.
                  gettingTrackInfo = audioItem;
                  Audio526621_MetadataCallback processTrackResult = new Audio526621_MetadataCallback(this, audioItem);
                  if(audioItem.isAsset())
                  {
                     AssetMetadataTask assetMetadataTask = new AssetMetadataTask(processTrackResult);
                     metadataTask = assetMetadataTask;
                     try
                     {
                        String fileName = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Asset path example: folder "music" and file "a.mp3" give "music/a.mp3";
                        // a null or empty folder gives "a.mp3".
                        String assetPath = folder != null && !"".equals(folder)
                                           ? folder + "/" + fileName
                                           : fileName;
                        // openFd can throw IOException. The catch clears the lookup and posts the
                        // failure runnable instead of leaving the spinner up.
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                     }
                     catch(IOException e)
                     {
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfo = null;
                        if(handler != null)
                        {
                           handler.post(new Audio526621_MetadataFailure(this, audioItem));
                        }
                     }
                  }
                  else
                  {
                     StreamMetadataTask streamMetadataTask = new StreamMetadataTask(processTrackResult);
                     metadataTask = streamMetadataTask;
                     streamMetadataTask.execute(new String[]{audioItem.uri});
                  }
               }
            }
            else
            {
               // With no item left to look up, for example after a cancel, the progress dialog is
               // closed on the next pass of the handler and the "unable" toast is shown.
               if(handler != null)
               {
                  handler.post(new Audio526621_ClearTrackInfo(this));
               }
            }
            break;

         default:
            break;
      }
   }

   private boolean isNewHtml(String html)
   {
      // Null counts as not new, so a null uri never starts a lookup.
      return html != null && !html.equals(lastBadHtml);
   }

   void showTrackInfo(final AudioItem audioItem,
                      final TrackResult trackResult)
   {
      // Lookup state is cleared at once. The dialog swap is posted to the handler so it runs on
      // the main looper after the current callback returns.
      metadataTask = null;
      gettingTrackInfo = null;
      if(handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_PROGRESS);
               fillTrackInfo(audioItem, trackResult);
               trackInfoScrollY = 0;
               // showingTrackInfo must be true before showDialog, because onPrepareDialog fills
               // the views only when it is set.
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(audioItem.uri);
            }
         });
      }
   }

   /** Ends the lookup: no task, no pending item. */
   void clearTrackInfo()
   {
      metadataTask = null;
      gettingTrackInfo = null;
   }

   /** New info opens at the top of the dialog. */
   void refreshTrackInfoText()
   {
      trackInfoScrollY = 0;
   }

   void resetTrackInfoState()
   {
   }

   private void fillTrackInfo(AudioItem audioItem,
                              TrackResult trackResult)
   {
      String info;
      // A result other than TrackResult.empty() (compared by reference) adds the song title after
      // two line breaks and builds the server summary. Example: status 0 gives the offline line,
      // followed by lines for current/unique listeners, peak, max and bitrate.
      if(trackResult != null && trackResult != TrackResult.empty())
      {
         final String lineEnd = System.getProperty("line.separator");
         trackInfoTitle = trackResult.getSongTitle().length() > 0
                          ? audioItem.title + lineEnd + lineEnd + trackResult.getSongTitle()
                          : audioItem.title;
         info = getString(trackResult.status != 0
                          ? R.string.metadata_status_online
                          : R.string.metadata_status_offline) +
                lineEnd +
                getString(R.string.metadata_current_listeners, Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)) +
                lineEnd +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners)) +
                lineEnd +
                getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners)) +
                lineEnd +
                getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate));
      }
      else
      {
         // Without a result, only the item title is shown and the server section stays empty, so
         // its rows are hidden.
         trackInfoTitle = audioItem.title;
         info = "";
      }
      trackInfoShoutcast = info;
      // Artist, album and year are cleared, so onPrepareDialog hides those rows for every lookup.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = audioItem.description;
   }

   //endregion

   @Override
   protected void onToolbarSwatchReady(int baseColor, int newColor)
   {
      // A baseColor of -1 means no swatch colour; otherwise it becomes the controls' background.
      if(baseColor != -1)
      {
         toolbarColor = baseColor;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if(controls != null)
         {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyColorTheme(newColor);
   }

   /**
    * Applies new color to views based on passed in theme color
    * and current theme color attributes.
    */
   private void applyColorTheme(int primaryColor)
   {
      // -1 means the toolbar theme's primary text colour is used. If the theme attribute is
      // missing, the previous this.primaryColor is kept. The parameter shadows the field, so the
      // field is set explicitly.
      if(primaryColor == -1)
      {
         int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
         if(themeId != 0)
         {
            primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            this.primaryColor = primaryColor;
         }
      }
      else
      {
         this.primaryColor = primaryColor;
      }
      // secondaryColor falls back to the primary colour and is dimmed through the toolbar theme
      // when one exists.
      secondaryColor = this.primaryColor;
      int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
      if(themeId != 0)
      {
         secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), this.primaryColor);
      }

      // Play, pause, prev, next and the time and title texts get the primary tint. Shuffle and
      // repeat get the dimmed tint until the mode icons brighten them.
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if(imageView != null)
      {
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.pause);
      if(imageView != null)
      {
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView)findViewById(R.id.track_title);
      if(textView != null)
      {
         textView.setTextColor(this.primaryColor);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if(textView != null)
      {
         textView.setTextColor(this.primaryColor);
      }
      imageView = (ImageView)findViewById(R.id.prev);
      if(imageView != null)
      {
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.next);
      if(imageView != null)
      {
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if(imageView != null)
      {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if(imageView != null)
      {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView)findViewById(R.id.time_total);
      if(textView != null)
      {
         textView.setTextColor(this.primaryColor);
      }
   }

   /**
    * Sets a selected item as ringtone, notification or alarm sound.
    *
    * @param trackNumber The selected item.
    * @param type        RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    */
   private void setAsSound(final int trackNumber,
                           final int type)
   {
      AudioItem audioItem = null;
      // Checks run in order: external storage, playlist, valid index, item, not a live stream, and
      // telephony for ringtones. Each failure shows its own toast and stops.
      if(isExternalStorageMounted())
      {
         if(playlist != null)
         {
            if(playlist.isValidIndex(trackNumber))
            {
               audioItem = playlist.getItem(trackNumber);
            }
            if(audioItem != null)
            {
               // Can't set streams as ringtones
               if(audioItem.trackType.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               // Ringtones are refused on devices without a phone radio; notification and alarm
               // sounds are allowed.
               if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               // SetRingtoneService gets the item, the playlist folder and the sound type; its
               // outcome returns as the ringtone broadcasts.
               Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
               ringtoneIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_ITEM", audioItem);
               ringtoneIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               ringtoneIntent.putExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_TYPE", type);
               startService(ringtoneIntent);
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                        getTypeLabel(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Gets a string with audio file type.
    *
    * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    * @return Ringtone type string.
    */
   private String getTypeLabel(int type)
   {
      int stringResId;
      // In this file only the three RingtoneManager types are passed; any other value throws
      // IllegalArgumentException.
      switch(type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            stringResId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            stringResId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }

      return getString(stringResId);
   }

   /**
    * Performs the actions defined for the selected context menu item.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // Menu entries carry the list position as item id and the action as group id, as set up in
      // onCreateItemContextMenu. An id of -1 is not a row entry.
      int trackNumber = item.getItemId();
      if(trackNumber == -1)
      {
         return super.onContextItemSelected(item);
      }

      int handledGroupId = item.getGroupId();
      AudioItem audioItem;
      Intent intent;
      switch(handledGroupId)
      {
         // Only the pending item is set here; showDialog then runs onPrepareDialog, which starts
         // the lookup.
         case MENU_GROUP_TRACK_INFO:
            if(playlist != null)
            {
               audioItem = playlist.getItem(trackNumber);
               if(audioItem != null)
               {
                  gettingTrackInfo = audioItem;
                  showDialog(DIALOG_PROGRESS);
               }
            }
            break;

         // Setting a sound needs write-settings access first and storage permission second, and
         // each step resumes from pendingType/pendingTrack.
         case MENU_GROUP_SET_RINGTONE:
            if(ringtoneAllowed)
            {
               if(canWriteSettings())
               {
                  setSoundWithPermission(MENU_GROUP_SET_RINGTONE, trackNumber);
               }
               else
               {
                  requestWriteSettings(MENU_GROUP_SET_RINGTONE, trackNumber);
               }
            }
            break;

         case MENU_GROUP_SET_NOTIFICATION:
            if(notificationAllowed)
            {
               if(canWriteSettings())
               {
                  setSoundWithPermission(MENU_GROUP_SET_NOTIFICATION, trackNumber);
               }
               else
               {
                  requestWriteSettings(MENU_GROUP_SET_NOTIFICATION, trackNumber);
               }
            }
            break;

         case MENU_GROUP_SET_ALARM:
            if(alarmAllowed)
            {
               if(canWriteSettings())
               {
                  setSoundWithPermission(MENU_GROUP_SET_ALARM, trackNumber);
               }
               else
               {
                  requestWriteSettings(MENU_GROUP_SET_ALARM, trackNumber);
               }
            }
            break;

         // Shares one row's description, or the app name if the description is empty; a missing
         // playlist or item shows an error toast instead.
         case MENU_GROUP_SHARE:
            if(shareAllowed)
            {
               intent = null;
               if(playlist != null)
               {
                  AudioItem au = playlist.getItem(trackNumber);
                  if(au != null)
                  {
                     String itemText = describeItem(au);
                     if(itemText.length() == 0)
                     {
                        itemText = getString(R.string.listening_to, AppIconResolver.getAppName(this, appLabelRes));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, itemText);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if(intent != null)
               {
                  startActivity(intent);
               }
            }
            break;

         // Only cacheable non-live tracks are offered. A pending play intent is built for the
         // cache service to fire once the download completes. Separate IdGenerator request codes
         // keep the play and load PendingIntents from being treated as the same one.
         case MENU_GROUP_DOWNLOAD_AND_PLAY:
            if(playlist != null)
            {
               audioItem = playlist.getItem(trackNumber);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
               {
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.Soldeno.DangdutNewPalapa.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra(EXTRA_TRACK_INDEX, trackNumber);
                  playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                  if(currentPlaylist != null)
                  {
                     playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  // The play intent carries the manager prefix and a pending load intent for the
                  // saved playlist file.
                  playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_MANAGER_PREFIX", Audio526621_PlaylistManager.getPrefix());
                  if(title != null && !title.isEmpty())
                  {
                     playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio526621_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                  playIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(playPendingIntent != null)
                  {
                     // Download the track and start playing it once it is available.
                     if(audioCacheService != null)
                     {
                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                     }
                     else
                     {
                        Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                        downloadIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         // Download without playing, directly when bound or by a DOWNLOAD intent with autoplay
         // false.
         case MENU_GROUP_DOWNLOAD:
            if(playlist != null)
            {
               audioItem = playlist.getItem(trackNumber);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
               {
                  if(audioCacheService == null)
                  {
                     intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                     intent.putExtra(EXTRA_AUTOPLAY, false);
                     startService(intent);
                  }
                  else
                  {
                     audioCacheService.downloadItem(audioItem.uri);
                  }
               }
            }
            break;

         case MENU_GROUP_CANCEL:
            // Cancelling needs the bound cache service; there is no intent fallback.
            if(playlist != null && audioCacheService != null)
            {
               audioItem = playlist.getItem(trackNumber);
               if(audioItem != null)
               {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;

         case MENU_GROUP_PLAY:
         case MENU_GROUP_PLAY_ALWAYS_STREAM:
            playTrack(trackNumber);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

         case MENU_GROUP_PLAY_PAUSE:
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; resume-on-start is turned off first.
            if(audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackNumber))
            {
               audioService.startIndex = 0;
               audioService.setResumePlayback(false);
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;

         case MENU_GROUP_PLAY_STOP:
            if(audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackNumber))
            {
               audioService.startIndex = 0;
               audioService.setResumePlayback(false);
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;

         case MENU_GROUP_REWIND:
            // Rewinding the current track seeks to 0 and resets the stored progress. Other rows
            // only have their stored progress reset, and only when the cache service is bound.
            if(audioService != null && playlist != null)
            {
               boolean changed = false;
               if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackNumber))
               {
                  audioService.startIndex = 0;
                  audioService.setResumePlayback(false);
                  audioService.seekTo(0);
                  if(audioCacheService != null)
                  {
                     audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
                  }
                  changed = true;
               }
               else if(audioCacheService != null)
               {
                  audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
                  changed = true;
               }
               if(changed)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         case MENU_GROUP_DELETE:
            if(playlist != null)
            {
               audioItem = playlist.getItem(trackNumber);
               if(audioItem != null)
               {
                  // Deleting a cached file works when bound, or through a DELETE intent to the
                  // cache service when not.
                  if(audioCacheService == null)
                  {
                     intent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                     startService(intent);
                  }
                  else
                  {
                     audioCacheService.deleteItem(audioItem.uri);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      // Every handled group reaches this point; unknown groups went to the base class above.
      return true;
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu,
                                        int listPosition)
   {
      AudioItem ai;

      // Invalid positions get an empty menu. Each entry uses the position as its id so
      // onContextItemSelected can find the row.
      if(playlist != null && playlist.isValidIndex(listPosition))
      {
         ai = playlist.getItem(listPosition);
         if(ai != null)
         {
            menu.setHeaderTitle(ai.title);

            // Info
            menu.add(MENU_GROUP_TRACK_INFO, listPosition, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry needs telephony as well as the allowed flag.
         if(ringtoneAllowed && hasTelephony())
         {
            menu.add(MENU_GROUP_SET_RINGTONE, listPosition, 0, R.string.audio_context_menu_ringtone);
         }

         if(notificationAllowed)
         {
            menu.add(MENU_GROUP_SET_NOTIFICATION, listPosition, 0, R.string.audio_context_menu_notification_sound);
         }

         if(alarmAllowed)
         {
            menu.add(MENU_GROUP_SET_ALARM, listPosition, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(shareAllowed)
         {
            menu.add(MENU_GROUP_SHARE, listPosition, 0, R.string.audio_context_menu_share);
         }

         if(ai != null)
         {
            // An item counts as cached only if the cache knows it and reports it cached. QUEUED or
            // DOWNLOADING means downloading. Example: a cached row gets Play, Delete and, when
            // both services are bound, Rewind.
            CacheItem cacheItem = audioCacheService != null && audioCacheService.containsItem(ai.uri)
                                  ? audioCacheService.getItem(ai.uri)
                                  : null;
            boolean cached = cacheItem != null && audioCacheService.isCached(ai.uri);
            boolean downloading = cacheItem != null &&
                                  (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
            if(ai.isCacheable() && !ai.trackType.isLiveStream() && !cached && !downloading)
            {
               menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, listPosition, 0, R.string.audio_context_menu_download_and_play);
               menu.add(MENU_GROUP_DOWNLOAD, listPosition, 0, R.string.audio_context_menu_download);
            }
            if(downloading)
            {
               menu.add(MENU_GROUP_CANCEL, listPosition, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(MENU_GROUP_PLAY, listPosition, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the row the service is playing in this playlist.
            boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listPosition);
            if(current)
            {
               menu.add(MENU_GROUP_PLAY_PAUSE, listPosition, 0, R.string.audio_context_menu_pause);
               menu.add(MENU_GROUP_PLAY_STOP, listPosition, 0, R.string.audio_context_menu_stop);
            }
            if(current || (audioService != null && audioCacheService != null))
            {
               menu.add(MENU_GROUP_REWIND, listPosition, 0, R.string.audio_context_menu_rewind);
            }
            if(cached)
            {
               menu.add(MENU_GROUP_DELETE, listPosition, 0, R.string.audio_context_menu_delete_download);
            }
         }
      }
   }

   /**
    * The listener callback method invoked by the playlist adapter.
    */
   @Override
   public void onTrackSelected(int trackNumber)
   {
      // Negative positions (no row) are ignored.
      if(trackNumber < 0)
      {
         return;
      }

      playTrack(trackNumber);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   private void playTrack(int trackNumber)
   {
      // Selection moves even if the service is missing, so the list shows the chosen row.
      if(playlist != null)
      {
         playlist.setCurrentIndex(trackNumber);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The item comes from the adapter rather than the playlist; without an item or a service
      // nothing is played.
      AudioItem audioItem = adapter != null
                            ? (AudioItem)adapter.getItem(trackNumber)
                            : null;
      if(audioItem != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setResumePlayback(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra(EXTRA_TRACK_INDEX, trackNumber);
         startService(intent);
         // Clearing the cached title view makes refreshPlaybackUi look it up again and take the
         // new now-playing text.
         trackTitleView = null;
         // audioService keeps its reference after onStop unbinds, so the service may be known but
         // not bound. The play intent is then also used to bind, and onServiceConnected refreshes
         // the UI.
         if(!serviceBound)
         {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }

   /**
    * Brings the cache states of the playlist items in line with the cached files and the player.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be set before execute; the background pass reads the playlist and both services
       * through it.
       */
      Audio526621 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist playlist = activity.playlist;
         boolean updateDisplay = false;

         // Nothing happens until both a playlist and the cache service exist.
         if(playlist != null && activity.audioCacheService != null)
         {
            boolean isNetworkReady = NetworkState.isDownloadAllowed();

            // With the player known, cache states are also matched to what it is playing. Without
            // it, only the file checks below run.
            if(activity.audioService != null)
            {
               boolean isCurrentPlaylistPlaying = playlist.matches(activity.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() stands in. isSameTrack
               // then never marks an item here as current.
               AudioItem playingItem = isCurrentPlaylistPlaying
                                       ? activity.audioService.getCurrentItem()
                                       : AudioItem.empty();

               int count = playlist.size();
               for(int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem temp = playlist.getItem(i);
                  if(temp != null)
                  {
                     String key = temp.uri;
                     // Marks whether this row is the item the service is playing.
                     boolean isCurrentTrack = temp.isSameTrack(playingItem);
                     if(activity.audioCacheService.containsItem(key))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(key);
                        // A pinned item whose file is missing loses its complete flag.
                        if(cacheItem.pinned)
                        {
                           // Marked as completely downloaded, but the file is not available.
                           if(!activity.isCachedFilePresent(cacheItem.fileName))
                           {
                              activity.audioCacheService.setItemComplete(key, false);
                              updateDisplay = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if(activity.isCachedFilePresent(cacheItem.fileName))
                           {
                              activity.audioCacheService.setItemComplete(key, true);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                           }
                           updateDisplay = true;
                        }

                        //
                        // Check if item needs to begin downloading.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items start downloading only when the network allows it and the
                        // track is cacheable and not live.
                        if(isNetworkReady && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if(temp.isCacheable() && !temp.trackType.isLiveStream())
                           {
                              activity.audioCacheService.downloadItem(temp.uri);
                           }
                        }
                        else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                (!isCurrentPlaylistPlaying || !isCurrentTrack))
                        {
                           // A row left marked PLAYING or STREAMING while another track plays is
                           // demoted to STOPPED.
                           activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                           updateDisplay = true;
                        }
                     }

                     // The current track is marked STREAMING or PLAYING, or PAUSED, to match the
                     // player.
                     if(isCurrentPlaylistPlaying && isCurrentTrack)
                     {
                        if(activity.audioService.isPlaying())
                        {
                           activity.audioCacheService.setItemStatus(key, activity.audioService.isStreaming()
                                                                         ? CacheItem.CacheState.STREAMING
                                                                         : CacheItem.CacheState.PLAYING);
                           updateDisplay = true;
                        }
                        else if(activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                           updateDisplay = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the player only file presence is reconciled, using the same pinned and
               // DOWNLOADED rules.
               int count = playlist.size();
               for(int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem temp = playlist.getItem(i);
                  if(temp != null)
                  {
                     String key = temp.uri;
                     if(activity.audioCacheService.containsItem(key))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(key);
                        if(cacheItem.pinned)
                        {
                           if(!activity.isCachedFilePresent(cacheItem.fileName))
                           {
                              activity.audioCacheService.setItemComplete(key, false);
                              updateDisplay = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if(activity.isCachedFilePresent(cacheItem.fileName))
                           {
                              activity.audioCacheService.setItemComplete(key, true);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                           }
                           updateDisplay = true;
                        }
                     }
                  }
               }
            }
         }

         // Tells onPostExecute whether any state changed, so the list is redrawn only then.
         return updateDisplay;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean updateDisplay = (Boolean)result;
         // The list is redrawn only for an uncancelled pass that changed something.
         if(!isCancelled() && updateDisplay && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private boolean isCachedFilePresent(String fileName)
   {
      // An empty or null file name, or no cache service, counts as absent. The cache service turns
      // the name into a full path.
      return audioCacheService != null &&
             fileName != null &&
             fileName.length() > 0 &&
             new File(audioCacheService.getItemPath(fileName)).exists();
   }

   public class AudioCacheServiceReceiver
         extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context,
                            Intent intent)
      {
      }
   }

   public class AudioServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context,
                            Intent intent)
      {
         String action = intent.getAction();
         // Player broadcasts are ignored unless the service holds this screen's playlist.
         if(!isCurrentPlaylistPlaying())
         {
            return;
         }
         if(BROADCAST_STATE_CHANGED.equals(action))
         {
            String state = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.STATE");
            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // The state extra must name a PlaybackState constant; valueOf throws otherwise.
            switch(AudioService.PlaybackState.valueOf(state))
            {
               // Preparing shows the now-playing text and the pause button, stops the blink and
               // resets the time to 0:00.
               case Preparing:
                  if(audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if(seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;

               // Stopped resets the seek bar and clears the title, unless the title is already the
               // no_track placeholder.
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;

               // Playing runs a full refresh, which also restarts the once-a-second progress
               // updates.
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               // Paused shows the play button and blinks the current time.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;

               default:
                  break;
            }
            // Rows are redrawn after any state change so their status icons follow.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if(BROADCAST_POSITION_CHANGED.equals(action))
         {
            if(seekBar != null)
            {
               // Position updates move the seek bar and time text, only when the seek bar is
               // present.
               int seekPosition = intent.getIntExtra("com.Soldeno.DangdutNewPalapa.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         }
         else if(BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track placeholder. After a stop, a non-placeholder title
            // is blanked instead of replaced.
            if(nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else
            {
               if((audioService != null) &&
                  (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                  (statusText != null && !statusText.equals(getString(R.string.no_track))))
               {
                  nowPlayingText = "";
               }
            }

            setTrackTitle(nowPlayingText);
         }
         else if(!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action))
         {
            // An error message replaces the title; a missing message leaves it unchanged.
            String errorMessage = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE");
            if(errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   private void refreshPlaybackUi()
   {
      // Looked up each time because onStop nulls the field.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if(seekBar != null)
      {
         // Without the service on this playlist, the controls go to the idle state: disabled bar,
         // 0:00 times, no_track title, no blink.
         if(audioService == null || !isCurrentPlaylistPlaying())
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            seekBar.setEnabled(true);
            if(audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               // The title is replaced only when it has no view yet or shows the placeholder, so
               // an error text stays visible.
               if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               String currentTime;
               int position = audioService.getPosition();
               // A position or duration of -1 means unknown and is shown as 0:00.
               if(position != -1)
               {
                  seekBar.setProgress(position);
                  currentTime = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  currentTime = "0:00";
               }
               setCurrentTime(currentTime);
               int duration = audioService.getDuration();
               setTotalTime(duration != -1
                            ? TimeFormatter.format(duration)
                            : "0:00");
               if(audioService.isPlaying())
               {
                  // Starts the progress loop; progressUpdater reposts itself every second while
                  // playing.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar,
                                             int progress,
                                             boolean fromUser)
               {
                  // Only user drags seek, and only while the service still holds this playlist;
                  // the time text follows the thumb either way.
                  if(fromUser && audioService != null)
                  {
                     if(isCurrentPlaylistPlaying())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   private void resetSeekBar()
   {
      if(seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if(seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // Pause is shown only while playing this playlist; exactly one of play and pause is visible.
      boolean show = isPlaying && isCurrentPlaylistPlaying();
      if(playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(playButton != null)
      {
         playButton.setVisibility(show
                                  ? View.GONE
                                  : View.VISIBLE);
      }
      if(pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton != null)
      {
         pauseButton.setVisibility(show
                                   ? View.VISIBLE
                                   : View.GONE);
      }
   }

   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null)
      {
         int color;
         switch(mode)
         {
            // SEQUENTIAL uses the dimmed tint and SHUFFLE the primary tint.
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = secondaryColor;
               break;

            case SHUFFLE:
               color = primaryColor;
               break;

            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null)
      {
         int color = secondaryColor;
         boolean appliedColor = true;
         switch(mode)
         {
            // OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in primary,
            // ALL_TRACKS the repeat icon in primary. The final SRC_IN tint is applied unless the
            // default branch already set it.
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = secondaryColor;
               break;

            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = primaryColor;
               break;

            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = primaryColor;
               break;

            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               appliedColor = false;
         }
         if(appliedColor)
         {
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   private void updateModeIcons()
   {
      // Brings both indicators in line with the stored or playlist modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   private void setCurrentTime(String time)
   {
      if(currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if(currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTime(String time)
   {
      if(totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if(totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   private void setTrackTitle(String title)
   {
      // statusText is stored even when the view is missing, so the bundle and the placeholder
      // checks still see it.
      statusText = title;
      if(trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if(trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   private void startBlinking()
   {
      if(blinkController != null)
      {
         blinkController.start();
      }
   }

   private void stopBlinking()
   {
      // Stopping needs the time view and makes it visible, so the time does not stay hidden
      // mid-blink.
      if(blinkController != null && currentTimeView != null)
      {
         blinkController.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void requestWriteSettings(int type,
                                     int position)
   {
      // Records the request before the dialog, because the system settings screen returns through
      // onActivityResult.
      pendingType = type;
      pendingTrack = position;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                           @Override
                           public void onClick(DialogInterface dialog,
                                               int button)
                           {
                              switch(button)
                              {
                                 case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    return;
                                 case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package uri opens this app's page of the write-settings
                                    // screen.
                                    intent.setData(Uri.parse("package:com.Soldeno.DangdutNewPalapa"));
                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                    return;
                                 default:
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    return;
                              }
                           }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                           @Override
                           public void onCancel(DialogInterface dialog)
                           {
                              pendingType = -1;
                              pendingTrack = -1;
                           }
                        });
   }

   private boolean canWriteSettings()
   {
      // Before API 23 (M) there is no separate write-settings grant, so access is assumed.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
             ? Settings.System.canWrite(this)
             : true;
   }

   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      // One listener handles both buttons and tells them apart by the button id it receives.
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   private void startPlaylistLoad(long maxFileAge)
   {
      // Asks the manager to read the saved playlist file no older than maxFileAge; the answer
      // arrives as a LOADED or NOT_LOADED broadcast.
      Intent loadIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.action.LOAD", null, this, Audio526621_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
      loadIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
      startService(loadIntent);
   }

   private void refreshList()
   {
      if(recyclerView == null)
      {
         return;
      }

      // The adapter is created once, then only its playlist is swapped; the scroll is restored
      // afterwards.
      if(recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526621));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if(adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      restoreScroll();

      if(playlist != null && audioService != null)
      {
         // Auto-play starts only if the service is stopped, or paused on another playlist, so it
         // never interrupts this playlist. Example: paused on this same playlist means no
         // auto-play. The request is cleared either way.
         if(autoPlayTrack >= 0)
         {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() ||
               (audioService.isPaused() && !samePlaylist))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if(autoPlayFirst)
         {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() ||
               (audioService.isPaused() && !samePlaylist))
            {
               playTrack(0);
            }
         }
         autoPlayFirst = false;
      }
   }

   private void saveScroll()
   {
      if(layoutManager == null)
      {
         return;
      }

      // NO_POSITION (nothing fully visible) is saved as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == RecyclerView.NO_POSITION)
      {
         listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if(preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null)
         {
            editor.putInt("listIndex", listIndex);
            if(playlist != null)
            {
               // Playback state name and current index are saved with the list index; commit
               // writes synchronously.
               editor.putString("playerState", playlist.playbackState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   private void restoreScroll()
   {
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if(preferences != null)
      {
         // Scrolls to the saved first visible row, defaulting to 0.
         int position = preferences.getInt("listIndex", 0);
         if(layoutManager != null)
         {
            layoutManager.scrollToPosition(position);
         }
      }
   }

   //region Preferences

   private boolean isCurrentPlaylistPlaying()
   {
      // True when the service holds a playlist that matches this one, whether or not audio is
      // actually playing.
      return audioService != null &&
             playlist != null &&
             playlist.matches(audioService.getPlaylist());
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      // A stored value always wins; the playlist, service and SEQUENTIAL fallbacks apply only if
      // no preferences object is returned.
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();
      if(shuffleMode == null)
      {
         if(playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if(audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   private Playlist.ShuffleMode loadShuffleMode()
   {
      SharedPreferences preferences = getPrefs();
      // A missing key reads as SEQUENTIAL; an unknown stored name makes valueOf throw.
      return preferences != null
             ? Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
             : null;
   }

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                               String toastString)
   {
      // SHUFFLE reshuffles this screen's playlist, and also the service's playlist when its tracks
      // differ from this one.
      if(playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      Playlist currentPlaylist = null;
      if(audioService != null)
      {
         currentPlaylist = audioService.getPlaylist();
      }
      if(currentPlaylist != null)
      {
         currentPlaylist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
            (playlist == null || !currentPlaylist.hasSameTracks(playlist)))
         {
            currentPlaylist.shuffle();
         }
      }
      updateShuffleIcon(shuffleMode);

      // The mode is stored in getPrefs(), a separate file from the getPreferences() file used for
      // the scroll position.
      SharedPreferences preferences = getPrefs();
      if(preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null)
         {
            editor.putString(PREF_PLAYLIST_MODE,
                             shuffleMode.name());
            editor.commit();
         }
      }
      if(toastString != null && toastString.length() > 0)
      {
         showToast(toastString);
      }
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      if(repeatMode == null)
      {
         if(playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if(audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   private Playlist.RepeatMode loadRepeatMode()
   {
      SharedPreferences preferences = getPrefs();
      return preferences != null
             ? Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
             : null;
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode,
                              String toastString)
   {
      // The new repeat mode goes to the service and the playlist, then the icon, the preferences
      // and the optional toast.
      if(audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if(playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIcon(repeatMode);

      SharedPreferences preferences = getPrefs();
      if(preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null)
         {
            editor.putString(PREF_REPEAT_MODE,
                             repeatMode.name());
            editor.commit();
         }
      }

      if(toastString != null && toastString.length() > 0)
      {
         showToast(toastString);
      }
   }

   private void showToast(String message)
   {
      if(message != null && message.length() > 0)
      {
         // One toast is reused so quick taps replace the message instead of queuing it.
         if(toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if(toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private SharedPreferences getPrefs()
   {
      // Named preference file for the shuffle and repeat modes.
      return getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity", MODE_PRIVATE);
   }

   //endregion

   public class SetRingtoneReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context,
                            Intent intent)
      {
         String action = intent.getAction();
         if(BROADCAST_RINGTONE_SET.equals(action))
         {
         }
         else if(BROADCAST_RINGTONE_ERROR.equals(action))
         {
         }
      }
   }

   @Override
   public void onStop()
   {
      super.onStop();

      //
      // Save playlist in case it has changed
      if(playlistExpandable && !Audio526621_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      // The cache pass is cancelled because it reads this activity's services.
      if(cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      //
      // Disconnect audio player service.
      if(serviceBound || serviceBinding)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if(cacheConnected)
      {
         unbindService(cacheConnection);
         cacheConnected = false;
      }

      //
      // Unregister the broadcast receivers.
      if(audioReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if(ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if(playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Cached views are dropped so the next start looks them up again.
      trackTitleView = null;
      seekBar = null;

      // Collapses the refresh spinner and clears the pending spinner request.
      stopRefreshProgress();
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   private boolean hasTelephony()
   {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void savePlaylist()
   {
      Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.action.SAVE", null, this, Audio526621_PlaylistManager.class);
      intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
      // The manager takes the playlist through setCurrentPlaylist, which must happen before the
      // SAVE intent starts it.
      Audio526621_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private static boolean isExternalStorageMounted()
   {
      // Mounted external storage is required before a track is set as a sound.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Hands the newly loaded playlist to the audio service, keeping the playing track selected.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Nothing changes without both a service and a new list. If the service holds a different
      // playlist that does not match, it keeps it.
      if(audioService != null && newPlaylist != null)
      {
         Playlist currentPlaylist = audioService.getPlaylist();
         if(currentPlaylist != null)
         {
            Playlist.checkConsistency();
            // At both call sites `playlist` already refers to newPlaylist, so this compares the
            // service's list with the new one.
            if(!currentPlaylist.sameAs(playlist))
            {
               if(!currentPlaylist.matches(newPlaylist))
               {
                  return;
               }
               // The service's index is kept if it still points at the playing item; otherwise the
               // item is looked up by equality, then by uri. Example: playing item X was at 4 and
               // sits at 6 in the new list, so 6 becomes current.
               int trackNumber = currentPlaylist.getCurrentIndex();
               if(trackNumber == -1 ||
                  !AudioItem.sameItem(currentPlaylist.getItem(trackNumber), audioService.getCurrentItem()))
               {
                  AudioItem ai = audioService.getCurrentItem();
                  if(ai != null)
                  {
                     trackNumber = newPlaylist.indexOf(ai);
                     if(trackNumber == -1)
                     {
                        trackNumber = newPlaylist.indexOfUri(ai.uri);
                     }
                  }
                  else
                  {
                     trackNumber = -1;
                  }
               }
               if(newPlaylist.isValidIndex(trackNumber))
               {
                  newPlaylist.setCurrentIndex(trackNumber);
               }
            }
            // The new list takes the player's state, then becomes the service's playlist.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   public class PlaylistManagerReceiver
         extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context,
                            Intent intent)
      {
         String action = intent.getAction();
         if(BROADCAST_PLAYLIST_LOADED.equals(action))
         {
            // This must be worked out before `playlist` is replaced below. Afterwards
            // matches would compare against the loaded list instead. A service with no
            // playlist counts as playing this one.
            boolean currentPlaylistPlaying = audioService != null &&
                                             (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode playlistMode = getShuffleMode();
            Playlist loadedPlaylist = Audio526621_PlaylistManager.getCurrentPlaylist();
            // A null loaded playlist leaves everything as it is. Otherwise the remembered repeat
            // and shuffle modes override the saved ones.
            if(loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateModeIcons();
               // The loaded list is saved back, and if this screen's playlist was playing the
               // service switches to the new object.
               savePlaylist();
               if(currentPlaylistPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               refreshPlaybackUi();
               // Paused playback of this playlist restarts the time blink after the refresh.
               if(audioService != null &&
                  isCurrentPlaylistPlaying() &&
                  audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
            }
            return;
         }
         if(BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
         {
            // No usable saved file: the playlist is rebuilt by expansion.
            expandPlaylist();
            return;
         }
         if(BROADCAST_PLAYLIST_EXPANDED.equals(action))
         {
            // As for LOADED, but nothing is saved here, because the expand request asks the
            // manager to save.
            boolean currentPlaylistPlaying = audioService != null &&
                                             (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode playlistMode = getShuffleMode();
            Playlist loadedPlaylist = Audio526621_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateModeIcons();
               if(currentPlaylistPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // Expansion finished, so the spinner stops even if no playlist came back.
            stopRefreshProgress();
            return;
         }
         if(!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action))
         {
            String stringStatus = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.STATUS");
            if(stringStatus != null)
            {
               // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
               // the spinner.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringStatus);
               switch(playlistStatus)
               {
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

   private void startRefreshProgress()
   {
      // Without the menu item, the request is remembered and onCreateOptionsMenu starts it.
      if(refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   private void stopRefreshProgress()
   {
      if(refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressWhenReady = false;
   }

   private void expandPlaylist()
   {
      // The resource ids go on the intent and the manager gets a playlist shell with the same
      // name, id and modes as the resource-built list.
      Intent expandIntent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526621.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio526621_PlaylistManager.class);

      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.name = "Audio526621" + "/" + "playlist_2";
      playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistExpander.shuffleMode = getShuffleMode();
      playlistExpander.repeatMode = getRepeatMode();
      playlistExpander.id = getClass().getName();
      Audio526621_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526621_track_files);
      expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526621_track_titles);
      expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526621_track_descriptions);
      expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526621_track_types);
      expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
      // Asks the manager to save after expanding, then shows the spinner until EXPANDED or an
      // error arrives.
      expandIntent.putExtra("com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);

      startRefreshProgress();
   }

   //region Service Connections

   /**
    * AudioService connection
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name,
                                     IBinder service)
      {
         // The binder holds a reference to the service; serviceBound is set before the refresh so
         // the UI uses the connected player.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;
         refreshPlaybackUi();
         if(audioService != null && isCurrentPlaylistPlaying() &&
            audioService.getState() == AudioService.PlaybackState.Paused)
         {
            startBlinking();
         }
         if(playlist != null && audioService != null)
         {
            Playlist currentPlaylist = audioService.getPlaylist();
            // A service already holding a matching playlist shares its object with this screen and
            // the adapter. A service with no tracks gets this screen's playlist.
            if(currentPlaylist != null && currentPlaylist.size() != 0)
            {
               if(playlist.matches(currentPlaylist))
               {
                  playlist = currentPlaylist;
                  audioService.startIndex = 0;
                  audioService.setResumePlayback(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if(adapter != null)
                  {
                     adapter.setPlaylist(currentPlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setResumePlayback(false);
            }
            // An auto-play request that waited for the service runs now, then both auto-play
            // markers are cleared.
            if(autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if(autoPlayFirst)
            {
               playTrack(0);
               autoPlayFirst = false;
            }
         }
         updateModeIcons();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the flag changes; audioService keeps its old reference.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name,
                                     IBinder service)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheConnected = true;
         // Selects the shared cache file, merges this screen's own cache file into it, then starts
         // a sync pass.
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio526621_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio526621.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheConnected = false;
         // Clears the flag so the next onStart binds again.
         audioCacheController = null;
      }
   };

   //endregion

   //region BlinkController

   /**
    * Toggles the visibility of the current time while playback is paused.
    */
   private BlinkController blinkController = new BlinkController(new Runnable()
   {
      // The first tick hides the time (blinkOn starts false), and each later tick flips it.
      @Override
      public void run()
      {
         if(currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkOn
                                          ? View.VISIBLE
                                          : View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });

   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // A position of -1 puts -1 into the seek bar and shows 0:00. The runnable reposts itself
         // only while the service is playing, so the loop ends on pause or stop.
         if(audioService != null && seekBar != null)
         {
            int position = audioService.getPosition();
            if(position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(position);
               setCurrentTime("0:00");
            }
            if(audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   //endregion
}
