/*
 * Plays the current playlist item on one MediaPlayer and drives it from start intents handled in
 * onStartCommand. A play request that names a playlist the service does not hold is parked as a
 * pending request, and the playlist's load PendingIntent is fired. The static onPlaylistLoaded and
 * onPlaylistExpanded hooks then post to the main thread so the waiting instance can adopt the
 * playlist. playTrack releases the previous player, builds a new one and calls prepareAsync.
 * onPrepared applies startIndex and starts playback, onCompletion advances the playlist, and
 * onError stops with a message. setState mirrors each state into the playlist, runs the
 * once-a-second position ticker and moves the service in and out of the foreground.
 */
package com.Soldeno.DangdutNewPalapa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of its playlist with a MediaPlayer: a bundled asset, a remote file (or
 * its cached copy) or a live stream. Activities bind to it (action START) to hand over their
 * playlist and start it with the play, pause, stop, previous and next actions; it reports through
 * local broadcasts and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.Soldeno.DangdutNewPalapa.";

    static final String START_ACTION = PREFIX + "audio.action.START";
    static final String PLAY_ACTION = PREFIX + "audio.action.PLAY";
    static final String PAUSE_ACTION = PREFIX + "audio.action.PAUSE";
    static final String STOP_ACTION = PREFIX + "audio.action.STOP";
    static final String PREVIOUS_ACTION = PREFIX + "audio.action.PREVIOUS";
    static final String NEXT_ACTION = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Notification channel id; buildNotification creates the channel the first time it is needed
     * on Android O and later.
     */
    private static final String CHANNEL_ID = "audio_playback";
    // the cache index all sections share
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Period of the position ticker, so BROADCAST_POSITION_CHANGED goes out about once a second
     * while playing.
     */
    private static final int POSITION_INTERVAL_MILLISECS = 1000;

    // the running instance, for the playlist managers' static hand-over (main thread only)
    private static AudioService s_instance;
    /**
     * Created lazily by mainHandler(), which worker threads may call, so onPlaylistLoaded and
     * onPlaylistExpanded can hop onto the main thread.
     */
    private static Handler s_mainHandler;

    /**
     * Milliseconds into the next started track at which playback begins; used once.
     */
    public int startIndex;

    private Playlist playlist;
    /**
     * Kept apart from the playlist so a chosen mode survives while there is no playlist or the
     * playlist carries none; setPlaylist replaces it only with a non-null playlist mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Non-null from a successful setDataSource in playTrack until releasePlayer; every listener
     * compares its argument with this field to ignore callbacks from players already replaced.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Read only by playTrack, which uses it together with stoppedItem and stoppedPosition.
     */
    private boolean resumePlayback;
    /**
     * Recorded by stop() only when the player was prepared; playTrack consumes it once when
     * resumePlayback is set and the same item is played again.
     */
    private AudioItem stoppedItem;
    private int stoppedPosition;
    /**
     * Set from EXTRA_TITLE and kept until a later play intent supplies another; when null, the
     * notification title falls back to the now-playing text.
     */
    private String notificationTitle;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    // a play request waiting for the playlist with this id to be loaded
    private String pendingPlaylistId;
    /**
     * -1 means no pending track; adoptPendingPlaylist resets it after use.
     */
    private int pendingTrackIndex = -1;
    private PendingIntent pendingLoadIntent;

    /**
     * Self-reposting ticker; setState removes it before posting it again, so at most one chain of
     * it is queued.
     */
    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The chain ends on the first run after the state leaves Playing, because nothing is
            // reposted.
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLISECS);
            }
        }
    };

    /**
     * A playlist manager loaded a saved playlist (worker thread). A service waiting for that
     * playlist adopts it and plays the requested track.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // A null load is ignored, so a waiting service keeps waiting.
        if (loaded == null) {
            return;
        }
        // Posting to the main thread keeps s_instance and the pending fields under the single
        // thread that also changes them in handlePlay.
        mainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = s_instance;
                // Only a service still waiting for this exact id adopts it; a load that arrives
                // after the request was satisfied or cleared is dropped.
                if (service != null && service.isWaitingFor(loaded.id)) {
                    service.adoptPendingPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded the playlist with the given one's id (worker thread). A service
     * waiting for it asks for the saved playlist again; the manager handles that request after the
     * expansion and its save.
     */
    public static void onPlaylistExpanded(final Playlist playlist)
    {
        if (playlist == null) {
            return;
        }
        mainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = s_instance;
                if (service != null && service.isWaitingFor(playlist.id)) {
                    // Re-sends the same load PendingIntent, so the adopted playlist is the
                    // expanded one.
                    service.requestPendingPlaylist();
                }
            }
        });
    }

    /**
     * Synchronized because two worker threads could otherwise both see null and create separate
     * handlers.
     */
    private static synchronized Handler mainHandler()
    {
        if (s_mainHandler == null) {
            s_mainHandler = new Handler(Looper.getMainLooper());
        }
        return s_mainHandler;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Published for the static hooks; onDestroy clears it only if it still points at this
        // instance.
        s_instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a fresh binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action, including START_ACTION, falls through every branch
        // and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (PLAY_ACTION.equals(action)) {
            handlePlay(intent);
        } else if (PAUSE_ACTION.equals(action)) {
            pause();
        } else if (STOP_ACTION.equals(action)) {
            stop();
        } else if (PREVIOUS_ACTION.equals(action)) {
            if (playlist != null) {
                // previous() moves the playlist's index, and playTrack then plays whatever index
                // results; an invalid result stops playback.
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (NEXT_ACTION.equals(action)) {
            if (playlist != null) {
                // A manual advance is distinguished from TRACK_ENDED so the playlist can apply its
                // repeat rules differently.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Guards against clearing the reference of a newer instance that has already set itself in
        // onCreate.
        if (s_instance == this) {
            s_instance = null;
        }
        // Removes the ticker so it does not broadcast from a destroyed service.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    //
    // Members used by the activities
    //

    public String getPlayAction()
    {
        return PLAY_ACTION;
    }

    public String getPauseAction()
    {
        return PAUSE_ACTION;
    }

    public String getStopAction()
    {
        return STOP_ACTION;
    }

    public String getPreviousAction()
    {
        return PREVIOUS_ACTION;
    }

    public String getNextAction()
    {
        return NEXT_ACTION;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Swaps the list without interrupting the track being played.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A playlist without its own repeat mode inherits the service's current one through
        // getRepeatMode.
        if (playlist != null && playlist.repeatMode != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    /**
     * true: a track started again after a stop continues where it stopped; false: it begins at
     * startIndex.
     */
    public void setResumePlayback(boolean resume)
    {
        resumePlayback = resume;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        // Stopped or no item gives an empty string; otherwise the title is used, then the URI,
        // then an empty string.
        if (currentItem == null || state == PlaybackState.Stopped) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /**
     * Milliseconds; -1 when unknown.
     */
    public int getDuration()
    {
        // isPrepared limits the call to the Playing and Paused states, so Preparing and Stopped
        // report -1.
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Milliseconds; -1 when unknown.
     */
    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean hasTrack()
    {
        // False once stopped, even though currentItem keeps the last item.
        return player != null && currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming()
    {
        return hasTrack() && currentItem.trackType != null && currentItem.trackType.isLiveStream();
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // The playlist's non-null mode wins; otherwise the value last stored in the service is
        // returned.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // Defaults to SEQUENTIAL when there is no playlist or it has no shuffle mode.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode
            : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Stored in both places so the mode outlives a playlist swap to one that has no mode of
        // its own.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void seekTo(int ms)
    {
        // A prepared player seeks at once and reports the new position; in the Stopped state the
        // request is dropped.
        if (isPrepared()) {
            player.seekTo(ms);
            broadcastPosition();
        } else if (state == PlaybackState.Preparing) {
            // While preparing, the target is kept for onPrepared; seekTo(30000) during Preparing
            // makes onPrepared seek to 30000 and then reset startIndex to 0.
            startIndex = ms;
        }
    }

    //
    // Playback
    //

    private void handlePlay(Intent intent)
    {
        // -1 when absent, which the validity check below turns into the current index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            notificationTitle = title;
        }
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: a notification intent for playlist "B" while the service holds "A" (or nothing)
        // parks index and load intent, then waits for onPlaylistLoaded with id "B".
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // started from a pending intent for a playlist this service does not hold
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            requestPendingPlaylist();
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Fallback order is the requested index, then the playlist's current index, then 0;
            // for example, -1 with current index 3 plays 3.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // sameTrack needs a live player, so after a stop, which releases the player, the same item
        // is prepared again rather than resumed.
        boolean sameTrack = player != null && AudioItem.sameItem(currentItem, playlist.getItem(index));
        // A paused same track resumes on the existing player without preparing it again.
        if (sameTrack && state == PlaybackState.Paused) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else if (!(sameTrack && (state == PlaybackState.Playing || state == PlaybackState.Preparing))) {
            playTrack(index);
        }
    }

    private boolean isWaitingFor(String playlistId)
    {
        return pendingPlaylistId != null && pendingPlaylistId.equals(playlistId);
    }

    private void requestPendingPlaylist()
    {
        // Without a load intent the pending id stays set, and a later onPlaylistLoaded for it can
        // still be adopted.
        if (pendingLoadIntent == null) {
            return;
        }
        try {
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent ends the wait, so later loads for that id are ignored.
            pendingPlaylistId = null;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void adoptPendingPlaylist(Playlist loaded)
    {
        // Captured before the pending fields are cleared.
        int index = pendingTrackIndex;
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingLoadIntent = null;
        // Carries the repeat mode in force while waiting over to the new playlist, overriding the
        // mode it was saved with.
        loaded.repeatMode = getRepeatMode();
        setPlaylist(loaded);
        // A pending index that the loaded playlist cannot hold, including -1, falls back to its
        // first track.
        playTrack(loaded.isValidIndex(index) ? index : 0);
    }

    /**
     * Starts the playlist's track at index from the beginning (or startIndex); an invalid index
     * stops playback (the playlist has ended).
     */
    private void playTrack(int index)
    {
        // An index past either end, such as after advance on the last track with repeat off, stops
        // playback.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Resume example: resumePlayback true, the item last stopped at 45000 ms is played again,
        // so startIndex becomes 45000. stoppedItem is cleared, so the resume happens only once.
        int startAt = startIndex;
        if (resumePlayback && AudioItem.sameItem(item, stoppedItem)) {
            startAt = stoppedPosition;
            stoppedItem = null;
        }
        startIndex = startAt;
        // Releasing before currentItem changes keeps the old player's callbacks from matching
        // player any longer.
        releasePlayer();
        currentItem = item;
        // Listeners learn of the new track before preparation, which may still fail.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            setDataSource(mediaPlayer, item);
            // player is assigned only after setDataSource succeeds, so a failing item never leaves
            // a half-set player in the field.
            player = mediaPlayer;
            setState(PlaybackState.Preparing);
            broadcastNowPlayingText();
            // Preparation continues in onPrepared or onError.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure releases the new player and goes through failTrack, which stops
            // and reports the item's name.
            mediaPlayer.release();
            player = null;
            failTrack();
        }
    }

    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException
    {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Assets live under the playlist's folder when it has one; folder "music" and uri
            // "a.mp3" open "music/a.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closed in finally once setDataSource returns, so an exception from it does not
                // leave the descriptor open.
                afd.close();
            }
        } else {
            String cached = cachedPath(item);
            // A complete cached copy is preferred; otherwise the URI is played directly.
            mediaPlayer.setDataSource(cached != null ? cached : item.uri);
        }
    }

    /**
     * The complete download of a remote file in the shared audio cache, or null.
     */
    private static String cachedPath(AudioItem item)
    {
        // Null unless the item is cacheable, the shared index exists and marks it cached, and the
        // file is really on disk.
        if (!item.isCacheable()) {
            return null;
        }
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        if (map == null || !map.isCached(item.uri)) {
            return null;
        }
        File file = new File(map.getPath(item.uri));
        return file.isFile() ? file.getPath() : null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Ignores a player that was replaced while it prepared.
        if (mediaPlayer != player) {
            return;
        }
        // Applies a pending start offset, then resets it to 0 so later tracks start at their
        // beginning.
        if (startIndex > 0) {
            mediaPlayer.seekTo(startIndex);
        }
        startIndex = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Stale players and a missing playlist are ignored, so nothing advances.
        if (mediaPlayer != player || playlist == null) {
            return;
        }
        releasePlayer();
        // TRACK_ENDED lets the playlist apply its repeat mode; an index left invalid makes
        // playTrack stop.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        playTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        if (mediaPlayer == player) {
            releasePlayer();
            failTrack();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void failTrack()
    {
        AudioItem item = currentItem;
        // The message names the item by its title, or by its URI when the title is empty, or uses
        // an empty name when there is no item.
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        stop();
        broadcastError(getString(R.string.error_playing_track, name));
    }

    private void pause()
    {
        // Only a playing track with a player can be paused; other states are unchanged.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        // Only a prepared player has a meaningful position; stopping while Preparing keeps the
        // earlier resume record.
        if (isPrepared()) {
            stoppedItem = currentItem;
            stoppedPosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        // Ends the started state; the system destroys the service only once no activity is still
        // bound.
        stopSelf();
    }

    private boolean isPrepared()
    {
        // Preparing counts as unprepared, which keeps getDuration, getCurrentPosition and the
        // resume record away from a player still preparing.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Removed first so that re-entering Playing does not start a second ticker chain.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
            // The notification is rebuilt each time playback starts, so its text follows the
            // current track.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            // Paused leaves the foreground but keeps the notification on screen.
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            // Stopped leaves the foreground and removes the notification.
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private Notification buildNotification()
    {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when missing, at low importance without a badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
                && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        String text = getNowPlayingText();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(notificationTitle != null ? notificationTitle : text)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true);
        Intent open = ownerActivityIntent();
        if (open != null) {
            // FLAG_IMMUTABLE is added on Android M and later; FLAG_UPDATE_CURRENT refreshes extras
            // of an existing PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    /**
     * The activity owning the playlist (its id is the activity's class name).
     */
    private Intent ownerActivityIntent()
    {
        if (playlist == null || playlist.id == null) {
            return null;
        }
        try {
            // The playlist id is treated as an activity class name; an unknown class means the
            // notification opens nothing.
            Intent intent = new Intent(this, Class.forName(playlist.id));
            intent.putExtra("fromNotification", true);
            // Starting an activity from a service context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void broadcastPosition()
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Unknown position (-1) is reported as 0.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0));
        broadcast(intent);
    }

    private void broadcastNowPlayingText()
    {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
