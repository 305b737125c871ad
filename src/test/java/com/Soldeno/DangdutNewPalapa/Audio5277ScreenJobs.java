/*
 * A generic JUnit base that drives one audio screen of type T through SectionTestSupport. @Before
 * builds a fresh driver, grants storage permission and opens the screen; @After stops the driver.
 * Each test acts through the driver: taps, menu choices by row and group, and waitFor polling. It
 * then checks the driver's player and cache, views, dialogs and toasts. The tests expect this row
 * layout: "Tone One" at 0, "Tone Two" at 1, the remote file at 2, SERVER/stream at 3, then the
 * server's stations.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every audio section offers, run through the screen as the launcher opens it. Each
 * section's test extends this with the section's row, class and tracks, then adds the branches of
 * its own code.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Audio5277ScreenJobs<T extends Activity> {

    SectionTestSupport<T> driver;
    T screen;

    abstract Class<T> type();

    /** The section's remote file (row 2) and its title. */
    abstract String remoteFile();

    abstract String remoteTitle();

    /**
     * Status of the screen's playlist manager. Subclass tests poll it until it reaches SAVED.
     */
    abstract PlaylistStatus managerStatus();

    /**
     * Tests poll this with waitFor, because the info dialog does not open within the menu choice
     * itself.
     */
    abstract boolean showingTrackInfo();

    @Before
    public void openFromTheLauncher() {
        driver = new SectionTestSupport<>();
        // The permission is granted before the screen opens, so any check made at start-up already
        // sees it.
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = driver.open(type());
    }

    @After
    public void closeTheScreen() {
        driver.stop();
    }

    /**
     * Playback starts some time after the tap, so the test waits for isPlaying rather than
     * checking at once.
     */
    void playRow(final int position) {
        driver.tapRow(position);
        driver.waitFor(() -> driver.audio.isPlaying());
    }

    /**
     * The helper assumes the id names a TextView inside the dialog. A missing view throws a
     * NullPointerException.
     */
    String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndTheExpandedRadioPlaylist() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals("Tone One", ((AudioItem) adapter.getItem(0)).title);
        assertEquals(remoteFile(), ((AudioItem) adapter.getItem(2)).uri);
        assertEquals(SectionTestSupport.SERVER + "/stream", ((AudioItem) adapter.getItem(3)).uri);
        // the pls entry became the server's stations
        assertTrue(adapter.getItemCount() > 5);
        // The last row comes from the expanded pls, so its type is STREAM.
        assertEquals(AudioItem.TrackType.STREAM, ((AudioItem) adapter.getItem(adapter.getItemCount() - 1)).trackType);
    }

    @Test
    public void playsPausesAndStopsATrack() {
        playRow(1);
        assertEquals("Tone Two", driver.audio.getCurrentItem().title);
        // While a track plays the pause button shows; after a pause the play button takes its
        // place.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        driver.tap(R.id.pause);
        assertTrue(driver.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        driver.tap(R.id.play);
        assertTrue(driver.audio.isPlaying());

        driver.tap(R.id.stop);
        assertTrue(driver.audio.isStopped());
    }

    @Test
    public void stepsToTheNextAndPreviousTrack() {
        playRow(0);
        driver.tap(R.id.next);
        driver.waitFor(() -> driver.audio.isPlaying());
        assertEquals("Tone Two", driver.audio.getCurrentItem().title);
        driver.tap(R.id.prev);
        driver.waitFor(() -> driver.audio.isPlaying());
        assertEquals("Tone One", driver.audio.getCurrentItem().title);
    }

    @Test
    public void seeksWithTheSeekBar() {
        playRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true and 30000 ms. The label updates at
        // once (30000 ms is 30 s, shown as "0:30"), but the player reaches the new position only
        // after settle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        driver.settle();
        assertTrue(driver.audio.getPosition() >= 30000);
    }

    @Test
    public void cyclesRepeatAndTogglesShuffle() {
        playRow(0);
        // Each tap moves the repeat mode one step in the cycle ONE_TRACK, ALL_TRACKS, OFF. Three
        // taps bring it back to OFF.
        driver.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.getRepeatMode());
        driver.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());
        driver.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, driver.audio.getRepeatMode());

        // Turning shuffle on also posts the toast checked here.
        driver.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audio.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        driver.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audio.getShuffleMode());
    }

    @Test
    public void showsTheTagsOfARemoteFile() {
        String uri = remoteFile();
        // The shadow returns these tags for this URI. Because no album is given, the album line is
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        driver.choose(2, 6);
        driver.waitFor(() -> showingTrackInfo());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(remoteTitle(), text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void showsTheStatusOfTheLiveStream() {
        // Row 3 is the live stream, so the dialog shows its status line instead of file tags.
        driver.choose(3, 6);
        driver.waitFor(() -> showingTrackInfo());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.title_text).startsWith("Live Radio"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            // Groups 1 to 3 are counted from 1, so group - 1 picks the matching type. For example,
            // group 2 gives TYPE_NOTIFICATION.
            final int type = types[group - 1];
            driver.choose(0, group);
            // The default URI is set later, so the test waits until it is no longer null.
            driver.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
    }

    @Test
    public void sharesATrack() {
        driver.choose(2, 4);
        // The share activity is started within the menu choice, so it is read at once without
        // waiting.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(remoteTitle()) && text.contains(remoteFile()));
    }

    @Test
    public void goesUpToTheLauncher() {
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void downloadsPlaysTheCachedTrackAndDeletesIt() {
        final String uri = remoteFile();
        // Row 3, the stream, is not offered download-and-play group 11.
        assertEquals(Arrays.asList(11, 12), cacheGroups(2));
        assertFalse(driver.menuGroups(3).contains(11));
        driver.choose(2, 12);
        driver.waitFor(() -> driver.cache.isCached(uri));
        assertTrue(new File(driver.cache.getItemPath(driver.cache.getItem(uri).fileName)).length() > 0);
        // Once the file is cached, the download groups give way to 14 and 19.
        assertEquals(Arrays.asList(14, 19), cacheGroups(2));

        driver.choose(2, 14);
        driver.waitFor(() -> driver.audio.isPlaying());
        assertEquals(uri, driver.audio.getCurrentItem().uri);

        driver.choose(2, 19);
        driver.waitFor(() -> !driver.cache.isCached(uri));
        // Only the first two groups are compared after deletion.
        assertEquals(Arrays.asList(11, 12), cacheGroups(2).subList(0, 2));
    }

    @Test
    public void downloadsAndThenPlaysATrack() {
        final String uri = remoteFile();
        driver.choose(2, 11);
        driver.waitFor(() -> driver.audio.isPlaying());
        assertEquals(uri, driver.audio.getCurrentItem().uri);
        assertTrue(driver.cache.isCached(uri));
    }

    @Test
    public void cancelsAQueuedDownload() {
        final String uri = remoteFile();
        // Right after pick the download is still queued, so the row offers only group 13.
        driver.pick(2, 12);
        assertEquals(Arrays.asList(13), cacheGroups(2));
        driver.choose(2, 13);
        driver.waitFor(() -> driver.cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(driver.cache.isCached(uri));
    }

    @Test
    public void refreshesTheExpandablePlaylist() {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The old first item is kept by reference. The wait ends when refresh has put a new object
        // in that place.
        final Object before = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh) != null);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // the list is the newly expanded one
        driver.waitFor(() -> ((PlaylistAdapter) list.getAdapter()).getItem(0) != before);
        assertTrue(list.getAdapter().getItemCount() > 5);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Nothing has played yet in this test, so the menu item answers with a toast.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Drops the first five groups and keeps the rest. For example, seven groups give the last two.
     * A menu with fewer than five groups makes subList throw.
     */
    List<Integer> cacheGroups(int position) {
        List<Integer> groups = driver.menuGroups(position);
        return groups.subList(5, groups.size());
    }
}
