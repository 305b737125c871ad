/*
 * Robolectric tests for AudioService that feed it intents through onStartCommand instead of
 * binding to it. ShadowMediaPlayer reports every source as 1000 ms long with no preparation delay,
 * and the test records each source in sources. A local receiver splits the service's broadcasts
 * into states and errors. twoTracks installs a playlist of the bundled tone_1 plus a chosen second
 * track. send delivers one action and idles the main looper, and takeStates drains the states seen
 * since the last call.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String BROKEN = "http://127.0.0.1:8765/files/broken.mp3";

    private final List<DataSource> sources = new ArrayList<>();
    private AudioService service;
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp()
    {
        // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay. Tracks therefore
        // end after 1000 ms of looper time, which is why the tests idle for 1100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter("com.Soldeno.DangdutNewPalapa.broadcast.STATE_CHANGED");
        filter.addAction("com.Soldeno.DangdutNewPalapa.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE"));
                } else {
                    states.add(intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.STATE"));
                }
            }
        }, filter);
    }

    private Playlist twoTracks(String secondUri, String secondType)
    {
        // The arrays run in parallel, so index 0 is the asset tone_1 "Tone One" and index 1 is
        // secondUri titled "Second" with type secondType.
        Playlist playlist = new Playlist.PlaylistExpander("com.Soldeno.DangdutNewPalapa.Audio526610", "Audio526610/playlist_0")
            .expand(new String[] {"tone_1.mp3", secondUri}, new String[] {"Tone One", "Second"},
                new String[] {"", ""}, new String[] {"asset", secondType})
            .build();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        // Resume is off by default; the test that needs it turns it on.
        service.setResumePlayback(false);
        return playlist;
    }

    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // A negative index leaves out the track extra, so actions such as pause and next carry no
        // index.
        if (index >= 0) {
            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling delivers the broadcasts the action posted before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeStates()
    {
        // The list is copied before clearing, so each check sees only the states since the
        // previous take.
        List<String> taken = new ArrayList<>(states);
        states.clear();
        return taken;
    }

    @Test
    public void playsPausesSkipsAndStopsWithStateBroadcasts()
    {
        Playlist playlist = twoTracks("tone_2.mp3", "asset");

        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
        assertEquals("Tone One", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), takeStates());
        send(service.getPlayAction(), 0);
        // Resuming from pause skips Preparing, unlike starting a track.
        assertEquals(Arrays.asList("Playing"), takeStates());

        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Second", service.getCurrentItem().title);

        send(service.getPreviousAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), takeStates());
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTrackAdvancesPerRepeatMode()
    {
        Playlist playlist = twoTracks("tone_2.mp3", "asset");
        // Playback starts at index 1, the last track, so the end of the track shows how each
        // repeat mode wraps.
        send(service.getPlayAction(), 1);
        takeStates();

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 1100 ms passes the 1000 ms track end. ONE_TRACK replays index 1, ALL_TRACKS then wraps
        // to 0, and OFF moves 0 to 1 and stops after the last track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // These states cover both idles since the last take: Preparing and Playing from advancing
        // to index 1, then Stopped at its end.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), takeStates());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatEndedPlaysAgainFromItsStart()
    {
        twoTracks("tone_2.mp3", "asset");
        service.setResumePlayback(true);
        send(service.getPlayAction(), 1);
        // The track runs to its end, so the service stops even with resume on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());

        send(service.getPlayAction(), 1);
        // 500 ms is less than the 1000 ms length, so a track restarted from its beginning is still
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableSourceEndsInErrorBroadcast()
    {
        // Setting this source on the player throws. The service reports Stopped and an error built
        // from the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("unplayable"));
        twoTracks(BROKEN, "file");

        send(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Stopped"), takeStates());
        assertEquals(Arrays.asList("Unable to play Second"), errors);
        assertTrue(service.isStopped());
    }

    @Test
    public void remoteFileIsPlayedFromTheCacheWhenComplete() throws Exception
    {
        String uri = "http://127.0.0.1:8765/files/song_1.mp3";
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFileName(uri, "song_1.mp3");
        map.setComplete(uri, true);
        File cached = new File(map.getPath(uri));
        cached.getParentFile().mkdirs();
        // A one-byte file is written at the map's path, and the entry is marked complete, so the
        // service takes it as a full cached copy.
        Files.write(cached.toPath(), new byte[] {1});
        AudioCacheService.registerMap("audio_cache.dat", map);
        try {
            twoTracks(uri, "file");
            send(service.getPlayAction(), 1);
        } finally {
            AudioCacheService.registerMap("audio_cache.dat", null);
        }

        // The last source handed to the player is the cached file's path rather than the remote
        // URL.
        assertEquals(DataSource.toDataSource(cached.getPath()), sources.get(sources.size() - 1));
        assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
    }
}
