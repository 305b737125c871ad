/*
 * Robolectric tests for AudioCacheService against the local media server started in setUp. Service
 * calls such as downloadItem, selectCache and deleteItem start other services. Robolectric only
 * records those starts, so runStartedServices builds each requested service and runs its request
 * on the test thread. Results come back as local broadcasts, which the receiver collects in order
 * in broadcasts; received picks one out by action. tearDown clears the registered maps under both
 * file names so no index carries over into the next test.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;


@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by the cache's broadcast actions and extra names.
     */
    private static final String P = "com.Soldeno.DangdutNewPalapa.";
    private static final String SONG = "http://127.0.0.1:8765/files/song_1.mp3";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Broadcasts pile up over a whole test; received returns the first one that matches.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        SectionTestSupport.startMediaServer();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Local broadcast matching rejects an intent if the filter lacks any of the intent's
        // categories. This category is added so intents that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Registering null under a name clears that name's map. The next test then starts with no
        // index in memory.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("other_cache.dat", null);
    }

    @Test
    public void downloadsARemoteTrackIntoTheCacheFolder() {
        assertTrue(cache.downloadItem(SONG));
        runStartedServices();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        assertTrue(cache.isCached(SONG));
        File file = new File(cache.getCacheDirectory(), cache.getItemFileName(SONG));
        // The cached copy has the same length as the file the server sends.
        assertEquals(new File("src/test/resources/media/song_1.mp3").length(), file.length());
        assertEquals(file.getPath(), received("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aTrackAlreadyCachedIsNotFetchedAgainAndLeavesTheForeground() {
        cache.downloadItem(SONG);
        runStartedServices();

        // A second request is still accepted, but it finds the entry cached. It broadcasts
        // ALREADY_IN_CACHE, starts no service, and takes the service out of the foreground.
        assertTrue(cache.downloadItem(SONG));
        idle();
        assertEquals(CacheItem.CacheState.READY, cache.getItem(SONG).state);
        assertTrue(received("ALREADY_IN_CACHE") != null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadCancelledMidwayLeavesNoFile() throws Exception {
        // The stream never ends, so its download is still running when it is cancelled.
        // onStartCommand is used instead of onHandleIntent, so the test thread stays free to poll
        // and cancel.
        final String live = "http://127.0.0.1:8765/stream";
        cache.downloadItem(live);
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        downloader.get().onStartCommand(request, 0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getItem(live).state == CacheItem.CacheState.DOWNLOADING;
            }
        });

        cache.cancelDownload(live);
        // Cancelling starts a further request, which goes to the same downloader with start id 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getItem(live).state == CacheItem.CacheState.CANCELLED;
            }
        });

        String path = new File(cache.getCacheDirectory(), cache.getItemFileName(live)).getPath();
        assertFalse(new File(path).exists());
        // Neither the final file nor its ".part" copy is left behind.
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.isCached(live));
        downloader.destroy();
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        cache.downloadItem(SONG);
        runStartedServices();
        // The path is taken while the entry is still cached, so the check after deletion looks at
        // the same file.
        final File file = new File(cache.getCacheDirectory(), cache.getItemFileName(SONG));

        // Deletion finishes later, so the test waits for the DELETED broadcast. The entry then
        // goes back to READY, not DOWNLOADED.
        assertTrue(cache.deleteItem(SONG));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received("DELETED") != null;
            }
        });

        assertFalse(file.exists());
        assertFalse(cache.isCached(SONG));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(SONG).state);
    }

    @Test
    public void theIndexIsSavedAndLoadedBack() {
        // Selecting a cache starts its own service work, which is run before the download begins.
        cache.selectCache("audio_cache.dat");
        runStartedServices();
        cache.downloadItem(SONG);
        runStartedServices();
        assertEquals("audio_cache.dat", received("SAVED").getStringExtra(P + "extra.FILENAME"));
        controller.destroy();

        // As after a restart: nothing in memory, a new service reads the file.
        AudioCacheService.registerMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService again = controller.get();
        again.selectCache("audio_cache.dat");
        runStartedServices();

        assertTrue(received("LOADED") != null);
        assertTrue(again.isCached(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getItem(SONG).state);
        assertTrue(new File(again.getItemPath(again.getItemFileName(SONG))).exists());
    }

    @Test
    public void aDownloadForACacheSwitchedAwayFromIsRecordedInThatCache() throws Exception {
        cache.selectCache("audio_cache.dat");
        runStartedServices();
        cache.downloadItem(SONG);
        // The cache is switched before the download's services run. The finished download must
        // therefore land in audio_cache.dat, not in the cache that is now selected.
        cache.selectCache("other_cache.dat");
        runStartedServices();

        assertTrue(received("DOWNLOADED") != null);
        assertFalse(cache.containsItem(SONG));
        // A separate map is loaded from the saved file, so the check reads what was written to
        // disk rather than the service's memory.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.load(app, "audio_cache.dat", new CancelFlag());
        assertTrue(saved.isCached(SONG));
        assertTrue(new File(saved.getPath(SONG)).exists());
    }

    @Test
    public void anUnreachableUrlAndAnHtmlAnswerEndInError() {
        // The first URL uses a port other than the test server's; the second gets an HTML answer.
        // broadcasts is cleared each round so received sees only this URI's ERROR.
        String[] uris = {"http://127.0.0.1:9/files/song_1.mp3", "http://127.0.0.1:8765/html"};
        for (String uri : uris) {
            broadcasts.clear();
            cache.downloadItem(uri);
            runStartedServices();

            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertTrue(received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            assertFalse(new File(cache.getCacheDirectory(), cache.getItemFileName(uri)).exists());
        }
    }

    /**
     * Runs the services the cache started, one request each, on this thread, and delivers their
     * broadcasts.
     */
    private void runStartedServices() {
        // Idling first runs work the service posted to the main looper, which may start services.
        idle();
        Intent next;
        // A request may start further services, for example a download that leads to a save. The
        // loop drains until none are left, and a request for any other class is taken off and
        // skipped.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            }
            // Idling after each request delivers its broadcasts before the next request runs.
            idle();
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s. Each round sleeps 20 ms and idles the main looper so results posted
        // from other threads get through.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) return intent;
        }
        // A null result makes a getStringExtra call on it throw, so callers that only test for
        // presence compare with null.
        return null;
    }
}
