/*
 * Drives the Audio526621 section through the SectionTestSupport helper and checks what a user
 * reaches from it: the list it opens with and its refresh, the transport buttons and seek bar,
 * repeat and shuffle as saved in shared preferences, the track-info dialog for bundled, remote and
 * live rows, sound settings behind the write-settings and storage checks, sharing, download,
 * cancel and delete of a cached copy, and Up. Most tests open the screen through open(), which
 * keeps the helper in driver so tearDown can stop it; the launcher test fills driver itself.
 * Long-press menu entries are found by their resolved title, and background results are awaited by
 * polling while idling the main looper.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The "Radio Hits" section (Audio526621) as the launcher opens it, with the stand-in media server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio526621Test
{
    /**
     * Address of the first server file. Row 2 points at it, as the share text and the cache keys
     * in the download tests show, so it must match that row's URL.
     */
    private static final String SONG = "http://127.0.0.1:8765/files/song_1.mp3";

    private Application app;
    /**
     * Stays null until a test fills it, which is why tearDown checks it before stopping.
     */
    private SectionTestSupport<Audio526621> driver;
    /**
     * The activity itself, kept so menu callbacks, dialog ids and the track-info flags can be
     * reached directly.
     */
    private Audio526621 screen;

    @Before
    public void setUp()
    {
        // The application is taken before any screen opens, so NetworkState.watch is in place
        // before every test's open().
        app = RuntimeEnvironment.getApplication();
        NetworkState.watch(app);
    }

    @After
    public void tearDown()
    {
        // A test that failed before opening leaves driver null. Stopping only when it is set keeps
        // the test's own failure as the reported one.
        if (driver != null)
            driver.stop();
    }

    private Audio526621 open() throws Exception
    {
        // A new helper on each call, so each test works with its own list, player and cache state.
        driver = new SectionTestSupport<>();
        screen = driver.open(Audio526621.class);
        return screen;
    }

    private void allowWriteSettings(boolean allowed)
    {
        // true maps to MODE_ALLOWED and false to MODE_ERRORED, keyed by this process's uid and
        // package. It is set before open() to decide whether the sound test must pass through the
        // write-settings screen.
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                     allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private List<String> rowTitles()
    {
        List<String> titles = new ArrayList<>();
        // The count comes from the adapter, so every item is read in adapter order and index n of
        // the result is row n.
        int count = driver.list().getAdapter().getItemCount();
        for (int i = 0; i < count; i++)
        {
            titles.add(((TextView)driver.row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    // the row's long-press menu entry with that title, or null if the menu does not offer it
    private MenuItem rowMenuItem(int position, int titleRes)
    {
        // The first entry whose title equals the resource string as the screen resolves it wins,
        // so the lookup follows the screen's active strings.
        ContextMenuBuilder menu = driver.menuOf(position);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes)))
            {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void chooseFromRowMenu(int position, int titleRes) throws Exception
    {
        MenuItem item = rowMenuItem(position, titleRes);
        // The resolved title is the failure message, so a missing entry names itself.
        assertNotNull(screen.getString(titleRes), item);
        // The item is handed straight to onContextItemSelected, and the helper then settles
        // whatever that queued.
        screen.onContextItemSelected(item);
        driver.settle();
    }

    private String text(int id)
    {
        // Looks only in the activity's own views, not in dialogs; dialog fields go through
        // shown().
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    // waits for a background lookup or deletion to hand its result to the main thread
    private void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception
    {
        // Polls at most 500 times, 10 ms apart, so it waits about five seconds at most. Each round
        // idles the main looper so results posted from a worker thread get run. The final
        // assertTrue turns a timeout into a failure instead of a silent return.
        for (int i = 0; i < 500 && !done.call(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private Dialog waitForTrackInfo() throws Exception
    {
        // The dialog counts as ready once showingTrackInfo is set and gettingTrackInfo has been
        // cleared. ShadowDialog then supplies the most recently shown dialog.
        waitUntil(() -> screen.showingTrackInfo && screen.gettingTrackInfo == null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void closeTrackInfo(Dialog dialog)
    {
        // Cancelling posts its callback to the main looper, so the looper is idled before
        // showingTrackInfo is expected to read false.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    private static String shown(Dialog dialog, int id)
    {
        TextView view = (TextView)dialog.findViewById(id);
        // A hidden field reads as null, so tests can assert with assertNull that a tag is absent
        // instead of comparing empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // 1. open
    @Test
    public void opensWithTheSectionsTracksAndTheExpandedPlaylist() throws Exception
    {
        open();
        List<String> titles = rowTitles();
        assertEquals("Tone One", titles.get(0));
        assertEquals("Tone Two", titles.get(1));
        assertEquals("Remote Song 1", titles.get(2));
        assertEquals("Live Radio", titles.get(3));
        // list.m3u gives the live stream and the server's two files
        assertEquals(7, titles.size());
        // The description comes from the section's own item data, not from file tags.
        assertEquals("A short bundled tone", ((TextView)driver.row(0).findViewById(R.id.description)).getText().toString());

        // The item object at position 4 is kept so identity can be compared after refresh. Equal
        // titles but a different object show the playlist was expanded again rather than its old
        // entries reused.
        AudioItem before = driver.item(4);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        driver.settle();
        assertEquals(titles, rowTitles());
        assertFalse(before == driver.item(4));
    }

    // 2. play, pause, seek, next, previous, stop
    @Test
    public void playsPausesSeeksSkipsAndStops() throws Exception
    {
        open();
        // A click on row 0 starts it. The title, total time and pause button then reflect the
        // first tone.
        driver.row(0).performClick();
        driver.settle();
        assertTrue(driver.audio.isPlaying());
        assertEquals("Tone One", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true at 30000 ms, as a drag would. After
        // one second of main-looper time the label should read 0:3x; startsWith leaves room for
        // the clock passing 0:30 while playing.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(text(R.id.time_current).startsWith("0:3"));

        // Pausing swaps the pause button for play. Next and prev then move between rows 0 and 1.
        driver.tap(R.id.pause);
        assertTrue(driver.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        driver.tap(R.id.next);
        assertEquals("Tone Two", text(R.id.track_title));
        driver.tap(R.id.prev);
        assertEquals("Tone One", text(R.id.track_title));

        // Stop shows the play button again, as pause does.
        driver.tap(R.id.stop);
        assertTrue(driver.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    // 3. repeat and shuffle
    @Test
    public void repeatAndShuffleModesAreKeptInPreferences() throws Exception
    {
        open();
        // The modes live in the preferences file named after AudioActivity, the same file the
        // other section tests read.
        SharedPreferences prefs = app.getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity", Activity.MODE_PRIVATE);

        // The menu sets ONE_TRACK. Each indicator tap then advances the mode, ONE_TRACK to
        // ALL_TRACKS to OFF, and saves every step; the ALL_TRACKS step also toasts.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        driver.tap(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        driver.tap(R.id.indicator_repeat);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // The menu turns shuffle on, and one indicator tap flips it back to SEQUENTIAL.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        driver.tap(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    // 4. track info
    @Test
    public void showsAnAssetsTags() throws Exception
    {
        // the shadow retriever reads no file: it is given the ID3 tags of the section's tones
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Title and description come from the list item, while artist, album and year come from
        // the retriever, which is how the assertions below split them.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones of Audio526621");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        open();

        // Row 0's track-info entry. The dialog shows only once the lookup finishes, hence
        // waitForTrackInfo.
        chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = waitForTrackInfo();
        assertEquals("Tone One", shown(info, R.id.title_text));
        assertEquals("Tone Maker", shown(info, R.id.artist_text));
        assertEquals("Tones of Audio526621", shown(info, R.id.album_text));
        assertEquals("2026", shown(info, R.id.year_text));
        assertEquals("A short bundled tone", shown(info, R.id.description_text));
    }

    // 4. track info of a live stream
    @Test
    public void showsALiveStreamsStatus() throws Exception
    {
        open();
        // Row 3 is the live stream. Its status must start with the online text and include the
        // max-listeners text formatted with 32. Its title only starts with "Live Radio", so more
        // may follow, and no artist field is shown.
        chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        Dialog info = waitForTrackInfo();
        String status = shown(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(shown(info, R.id.title_text).startsWith("Live Radio"));
        assertNull(shown(info, R.id.artist_text));
    }

    // 4. track info with nothing pending
    @Test
    public void saysItIsUnableWhenNoTrackIsPending() throws Exception
    {
        open();
        // The dialog is asked for directly, with no track chosen first. The screen answers with a
        // toast and leaves showingTrackInfo false.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    // 5. set as notification sound, through the write-settings screen and the storage permission
    @Test
    public void setsATrackAsNotificationSound() throws Exception
    {
        // Write-settings is refused before opening, so the entry must lead through a confirmation
        // dialog to the system write-settings screen.
        allowWriteSettings(false);
        open();
        chooseFromRowMenu(1, R.string.audio_context_menu_notification_sound);

        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Other activities may have been started first. The loop drops started intents until the
        // write-settings action, and null means it was never started.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        while (settings != null && !android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()))
        {
            settings = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull(settings);
        // Both write-settings and storage are allowed before the result arrives, so the screen's
        // result handler finds everything granted and sets the notification sound.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        driver.settle();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    // 5. a refused storage permission sets nothing
    @Test
    public void aRefusedPermissionSetsNoSound() throws Exception
    {
        // Write-settings is allowed but storage is denied, so choosing the entry makes the screen
        // request the storage permission instead.
        allowWriteSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        chooseFromRowMenu(1, R.string.audio_context_menu_alarm_sound);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        // The denial is fed back with the request code the screen used. Afterwards no service may
        // have been started and no alarm sound set.
        screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          new int[]{PackageManager.PERMISSION_DENIED});
        driver.settle();

        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    // 6. share
    @Test
    public void sharesATrack() throws Exception
    {
        open();
        // Row 2 is a remote file, so the shared text carries its title followed by its address.
        chooseFromRowMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Song 1 " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // 7. download for offline and play, delete the stored copy
    @Test
    public void downloadsPlaysAndDeletesTheCachedCopy() throws Exception
    {
        open();
        // Before any download, row 2 offers no delete entry, and the live stream in row 3 offers
        // no download entry at all.
        assertNull(rowMenuItem(2, R.string.audio_context_menu_delete_download));
        assertNull(rowMenuItem(3, R.string.audio_context_menu_download));

        // the download's autoplay intent starts the track once it is stored
        chooseFromRowMenu(2, R.string.audio_context_menu_download_and_play);
        assertTrue(driver.cache.isCached(SONG));
        // The copy is found through the cache's own file name for the URL and must be non-empty.
        // Once cached, row 2 no longer offers download.
        File copy = new File(driver.cache.getItemPath(driver.cache.getItem(SONG).fileName));
        assertTrue(copy.length() > 0);
        assertNull(rowMenuItem(2, R.string.audio_context_menu_download));
        assertTrue(driver.audio.isPlaying());
        assertEquals("Remote Song 1", text(R.id.track_title));

        // Deletion finishes off the main thread, so the test waits for both the file and the cache
        // record to go. Download is then offered again.
        chooseFromRowMenu(2, R.string.audio_context_menu_delete_download);
        waitUntil(() -> !copy.exists() && !driver.cache.isCached(SONG));
        assertNotNull(rowMenuItem(2, R.string.audio_context_menu_download));
    }

    // 7. cancel a download
    @Test
    public void cancelsAQueuedDownload() throws Exception
    {
        open();
        // The download is chosen and the looper idled so that row 2's menu offers the cancel entry
        // while the download is still queued.
        screen.onContextItemSelected(rowMenuItem(2, R.string.audio_context_menu_download));
        shadowOf(Looper.getMainLooper()).idle();
        screen.onContextItemSelected(rowMenuItem(2, R.string.audio_context_menu_cancel_download));

        // the system hands both requests to the downloader in turn; its worker thread does the rest
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Started services come back in request order, download then cancel. They are delivered
        // with start ids 1 and 2 in that same order.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.Soldeno.DangdutNewPalapa.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(download, 0, 1);
        downloader.onStartCommand(cancel, 0, 2);
        // Waits on the cache entry's state. Once it is CANCELLED the song counts as not cached and
        // download returns to the menu.
        waitUntil(() -> driver.cache.getItem(SONG).state == CacheItem.CacheState.CANCELLED);

        assertFalse(driver.cache.isCached(SONG));
        assertNotNull(rowMenuItem(2, R.string.audio_context_menu_download));
    }

    // 8. current track and Up
    @Test
    public void upReturnsToTheLauncher() throws Exception
    {
        open();
        // Nothing has played yet, so go-to-current-track only toasts.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Up starts the Launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    // a screen whose playlist has not arrived yet has nothing to skip to
    @Test
    public void withNoPlaylistNextSaysSo() throws Exception
    {
        // The screen is built by hand instead of through open(). The launcher's section list is
        // clicked at position 2, and the intent it starts is reused to build the activity, so the
        // screen gets the same extras.
        SectionTestSupport.startMediaServer();
        driver = new SectionTestSupport<>();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf((ListView)launcher.findViewById(R.id.sections)).performItemClick(2);
        screen = Robolectric.buildActivity(Audio526621.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Checked after a single looper idle: no rows are laid out, and next answers with the
        // no-playlist toast.
        assertEquals(0, ((RecyclerView)screen.findViewById(R.id.recycler)).getChildCount());
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    // a failed tag lookup shows the title and description only, nothing of the track before
    @Test
    public void aFailedLookupShowsNoOldTags() throws Exception
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        // Any lookup of SONG with empty headers throws, so the tag read for row 2 fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG, new java.util.HashMap<String, String>()),
                                                  new IllegalArgumentException("unreadable"));
        // The tone's info is shown and closed first. If a failed lookup kept the old fields, row
        // 2's dialog would still show the tone's artist.
        open();
        chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        closeTrackInfo(waitForTrackInfo());
        // Android prepares a managed dialog on every show, Robolectric only when it creates it
        screen.removeDialog(2);

        chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        Dialog info = waitForTrackInfo();
        // Only the item's own title and description show, and artist stays hidden.
        assertEquals("Remote Song 1", shown(info, R.id.title_text));
        assertEquals("A song from the media server", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.artist_text));
    }
}
