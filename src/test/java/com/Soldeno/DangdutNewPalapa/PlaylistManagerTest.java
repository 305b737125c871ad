/*
 * Drives the playlist manager services of two sections, Audio526610 and Audio526613, by calling
 * onHandleIntent directly and recording the local broadcasts they send. setUp registers one
 * receiver for the result actions of both sections. Each test then feeds an expand, load or cancel
 * intent and reads the broadcasts through takeReceived, which runs the main looper first. Remote
 * entries resolve against port 8765. For the expansion tests the shared media server of
 * SectionTestSupport answers there. For the error and cancel tests, startListServer stops that
 * server and binds one of its own, whose handler blocks and then answers 404.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Every extra name is this prefix plus a key, such as STATUS or FILENAME.
     */
    private static final String EXTRA = "com.Soldeno.DangdutNewPalapa.PlaylistManager.extra.";
    /**
     * The address that expanded remote tracks are expected to point at.
     */
    private static final String SERVER = "http://127.0.0.1:8765";

    /**
     * The last segment of each received action, in order of arrival, for example PLAYLIST_SAVED.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * The STATUS extra of each broadcast, kept in step with received; it is null where a broadcast
     * carries none.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Set only by startListServer; tearDown stops it so that the next test can bind 8765.
     */
    private HttpServer slowServer;

    @Before
    public void setUp()
    {
        // Ten actions in all, five result names for each of the two sections, so a broadcast from
        // either manager is recorded.
        IntentFilter filter = new IntentFilter();
        for (String section : new String[] {"Audio526610", "Audio526613"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.Soldeno.DangdutNewPalapa." + section + ".PlaylistManager.broadcast." + name);
            }
        }
        // Lets broadcasts that carry the default category still match; a broadcast with no
        // categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Keeps the text after the last dot, so an action ending in broadcast.ERROR is
                // recorded as ERROR.
                received.add(action.substring(action.lastIndexOf('.') + 1));
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Null when the test used the shared media server instead.
        if (slowServer != null) {
            slowServer.stop(0);
        }
    }

    /**
     * Port 8765 is fixed by the section arrays; another run on this machine may hold it briefly.
     */
    private static void retryBind(Bind bind) throws Exception
    {
        // Attempts 0 to 60 make 61 tries, 500 ms apart, which is about 30 seconds before the last
        // BindException is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                bind.run();
                return;
            } catch (java.net.BindException e) {
                if (attempt == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private interface Bind
    {
        void run() throws Exception;
    }

    private void startMediaServer() throws Exception
    {
        SectionTestSupport.startMediaServer();
    }

    private void startListServer(final CountDownLatch requested, final CountDownLatch release) throws Exception
    {
        SectionTestSupport.stopMediaServer();
        retryBind(() -> slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0));
        // Each request counts down requested, so a test knows the download has begun, then holds
        // the exchange until release opens or 10 seconds pass.
        slowServer.createContext("/", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on to answer.
                Thread.currentThread().interrupt();
            }
            // A 404 with a length of -1 sends no body, so no list is ever received.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        slowServer.start();
    }

    private static Playlist seed(String section, int key)
    {
        // A minimal playlist whose name and id follow the section; the tests install it as the
        // manager's playlist before expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = section + "/playlist_" + key;
        expander.id = "com.Soldeno.DangdutNewPalapa." + section;
        return expander.build();
    }

    /**
     * Names the four track arrays by resource id; SAVE_AFTER_EXPANDING is why a good expansion is
     * followed by PLAYLIST_SAVED.
     */
    private static Intent expandIntent(String section, int files, int titles, int descriptions, int types)
    {
        Intent intent = new Intent("com.Soldeno.DangdutNewPalapa." + section + ".PlaylistManager.action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(EXTRA + "FILENAME", section + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Intent expand526610()
    {
        return expandIntent("Audio526610", R.array.Audio526610_track_files, R.array.Audio526610_track_titles,
            R.array.Audio526610_track_descriptions, R.array.Audio526610_track_types);
    }

    private static Intent loadIntent()
    {
        Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", "Audio526610_playlist.json");
        return intent;
    }

    private List<String> takeReceived()
    {
        // Local broadcasts are delivered from the main looper, so idling it flushes them into
        // received before the copy is taken.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> taken = new ArrayList<>(received);
        received.clear();
        return taken;
    }

    @Test
    public void expandsM3uSavesAndLoadsItBackUntilADayOld() throws Exception
    {
        startMediaServer();
        Audio526610_PlaylistManager.setLoadedPlaylist(seed("Audio526610", 0));
        // onHandleIntent runs on the test thread, so the intent's work is done when the call
        // returns; only delivery of its broadcasts waits for takeReceived.
        Audio526610_PlaylistManager manager = Robolectric.buildService(Audio526610_PlaylistManager.class).create().get();

        manager.onHandleIntent(expand526610());

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeReceived());
        Playlist expanded = Audio526610_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio526610", expanded.folder);
        // Seven entries after expansion: index 0 stays an asset, while indexes 4 and 6 point at
        // the media server, index 6 as a streamed file.
        assertEquals(7, expanded.size());
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(0).trackType);
        assertEquals(SERVER + "/stream", expanded.getUri(4));
        assertEquals(SERVER + "/files/song_2.mp3", expanded.getUri(6));
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(6).trackType);

        manager.onHandleIntent(loadIntent());

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), takeReceived());
        Playlist loaded = Audio526610_PlaylistManager.getLoadedPlaylist();
        // Load must read the file back into a new object with the same identity and tracks, not
        // hand back the expanded one.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded) && loaded.hasSameTracks(expanded));

        // the same file saved 25 hours ago
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio526610_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved time back 25 hours and keeps the rest of the file, so the next load sees
        // a file more than a day old.
        json.put("timestamp", json.getLong("timestamp") - Duration.ofHours(25).toMillis());
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        // Only the status of the next load is checked, so the statuses left by expanding, saving
        // and loading are dropped.
        statuses.clear();
        manager.onHandleIntent(loadIntent());

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), takeReceived());
        assertEquals(Arrays.asList("STALE"), statuses);
    }

    @Test
    public void expandsPlsEntriesIntoStreams() throws Exception
    {
        startMediaServer();
        Audio526613_PlaylistManager.setCurrentPlaylist(seed("Audio526613", 1));
        Audio526613_PlaylistManager manager = Robolectric.buildService(Audio526613_PlaylistManager.class).create().get();

        manager.onHandleIntent(expandIntent("Audio526613", R.array.Audio526613_track_files,
            R.array.Audio526613_track_titles, R.array.Audio526613_track_descriptions,
            R.array.Audio526613_track_types));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeReceived());
        Playlist expanded = Audio526613_PlaylistManager.getCurrentPlaylist();
        assertEquals(7, expanded.size());
        // Entry 5 comes from a PLS list and must resolve to a streamed file on the media server.
        assertEquals(SERVER + "/files/song_1.mp3", expanded.getUri(5));
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(5).trackType);
    }

    @Test
    public void missingListEndsInErrorExpanding() throws Exception
    {
        // A count of zero lets the handler answer 404 at once; the requested latch is never
        // awaited here.
        CountDownLatch released = new CountDownLatch(0);
        startListServer(new CountDownLatch(1), released);
        Audio526610_PlaylistManager.setLoadedPlaylist(seed("Audio526610", 0));
        Audio526610_PlaylistManager manager = Robolectric.buildService(Audio526610_PlaylistManager.class).create().get();

        manager.onHandleIntent(expand526610());

        assertEquals(Arrays.asList("ERROR"), takeReceived());
        assertEquals(Arrays.asList("ERROR_EXPANDING"), statuses);
    }

    @Test
    public void cancelledExpansionReportsOnce() throws Exception
    {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        startListServer(requested, release);
        Audio526610_PlaylistManager.setLoadedPlaylist(seed("Audio526610", 0));
        final Audio526610_PlaylistManager manager =
            Robolectric.buildService(Audio526610_PlaylistManager.class).create().get();

        Thread worker = new Thread(() -> manager.onHandleIntent(expand526610()));
        worker.start();
        // Waits until the list request has reached the server, so the cancel lands while the
        // expansion is blocked on the download.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // onStartCommand runs on the test thread while onHandleIntent is still busy on the worker;
        // 2 is the start id.
        manager.onStartCommand(new Intent("com.Soldeno.DangdutNewPalapa.Audio526610.PlaylistManager.action.CANCEL"),
            0, 2);
        // Gives the worker up to ten seconds to return after the cancel.
        worker.join(10000);
        // Only now does the handler answer, so the download stays open while the cancel takes
        // effect; the handler then returns before tearDown stops the server.
        release.countDown();

        // A single ERROR carrying CANCELLED_EXPANDING: the cancel is reported once, with no
        // ERROR_EXPANDING from the broken download as well.
        assertEquals(Arrays.asList("ERROR"), takeReceived());
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), statuses);
    }
}
