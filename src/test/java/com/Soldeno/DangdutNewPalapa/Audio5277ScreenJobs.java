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
import org.junit.BeforeClass;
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

    Audio5277Driver driver;
    T screen;

    /** The section's row in the launcher. */
    abstract int row();

    abstract Class<T> type();

    /** The section's remote file (row 2) and its title. */
    abstract String remoteFile();

    abstract String remoteTitle();

    abstract PlaylistStatus managerStatus();

    abstract boolean showingTrackInfo();

    @BeforeClass
    public static void startServer() {
        Audio5277Driver.startServer();
    }

    @Before
    public void openFromTheLauncher() {
        driver = new Audio5277Driver();
        screen = driver.open(row(), type());
    }

    @After
    public void closeTheScreen() {
        driver.close();
    }

    void tap(int id) {
        screen.findViewById(id).performClick();
        driver.pump();
    }

    void playRow(final int position) {
        Audio5277Driver.row(screen, position).performClick();
        driver.waitFor(() -> driver.audioService.isPlaying());
    }

    String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndTheExpandedRadioPlaylist() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals("Tone One", ((AudioItem) adapter.getItem(0)).title);
        assertEquals(remoteFile(), ((AudioItem) adapter.getItem(2)).uri);
        assertEquals(Audio5277Driver.SERVER + "/stream", ((AudioItem) adapter.getItem(3)).uri);
        // the pls entry became the server's stations
        assertTrue(adapter.getItemCount() > 5);
        assertEquals(AudioItem.TrackType.STREAM, ((AudioItem) adapter.getItem(adapter.getItemCount() - 1)).trackType);
    }

    @Test
    public void playsPausesAndStopsATrack() {
        playRow(1);
        assertEquals("Tone Two", driver.audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tap(R.id.pause);
        assertTrue(driver.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        tap(R.id.play);
        assertTrue(driver.audioService.isPlaying());

        tap(R.id.stop);
        assertTrue(driver.audioService.isStopped());
    }

    @Test
    public void stepsToTheNextAndPreviousTrack() {
        playRow(0);
        tap(R.id.next);
        driver.waitFor(() -> driver.audioService.isPlaying());
        assertEquals("Tone Two", driver.audioService.getCurrentItem().title);
        tap(R.id.prev);
        driver.waitFor(() -> driver.audioService.isPlaying());
        assertEquals("Tone One", driver.audioService.getCurrentItem().title);
    }

    @Test
    public void seeksWithTheSeekBar() {
        playRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        driver.pump();
        assertTrue(driver.audioService.getPosition() >= 30000);
    }

    @Test
    public void cyclesRepeatAndTogglesShuffle() {
        playRow(0);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, driver.audioService.getRepeatMode());

        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audioService.getShuffleMode());
    }

    @Test
    public void showsTheTagsOfARemoteFile() {
        String uri = remoteFile();
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        driver.choose(screen, 2, 6);
        driver.waitFor(() -> showingTrackInfo());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(remoteTitle(), text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void showsTheStatusOfTheLiveStream() {
        driver.choose(screen, 3, 6);
        driver.waitFor(() -> showingTrackInfo());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.title_text).startsWith("Live Radio"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            final int type = types[group - 1];
            driver.choose(screen, 0, group);
            driver.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
    }

    @Test
    public void sharesATrack() {
        driver.choose(screen, 2, 4);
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
        assertEquals(Arrays.asList(11, 12), cacheGroups(2));
        assertFalse(Audio5277Driver.groups(screen, 3).contains(11));
        driver.choose(screen, 2, 12);
        driver.waitFor(() -> driver.cacheService.isCached(uri));
        assertTrue(new File(driver.cacheService.getItemPath(driver.cacheService.getItem(uri).fileName)).length() > 0);
        assertEquals(Arrays.asList(14, 19), cacheGroups(2));

        driver.choose(screen, 2, 14);
        driver.waitFor(() -> driver.audioService.isPlaying());
        assertEquals(uri, driver.audioService.getCurrentItem().uri);

        driver.choose(screen, 2, 19);
        driver.waitFor(() -> !driver.cacheService.isCached(uri));
        assertEquals(Arrays.asList(11, 12), cacheGroups(2).subList(0, 2));
    }

    @Test
    public void downloadsAndThenPlaysATrack() {
        final String uri = remoteFile();
        driver.choose(screen, 2, 11);
        driver.waitFor(() -> driver.audioService.isPlaying());
        assertEquals(uri, driver.audioService.getCurrentItem().uri);
        assertTrue(driver.cacheService.isCached(uri));
    }

    @Test
    public void cancelsAQueuedDownload() {
        final String uri = remoteFile();
        Audio5277Driver.select(screen, 2, 12);
        assertEquals(Arrays.asList(13), cacheGroups(2));
        driver.choose(screen, 2, 13);
        driver.waitFor(() -> driver.cacheService.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(driver.cacheService.isCached(uri));
    }

    @Test
    public void refreshesTheExpandablePlaylist() {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        final Object before = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh) != null);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // the list is the newly expanded one
        driver.waitFor(() -> ((PlaylistAdapter) list.getAdapter()).getItem(0) != before);
        assertTrue(list.getAdapter().getItemCount() > 5);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    List<Integer> cacheGroups(int position) {
        List<Integer> groups = Audio5277Driver.groups(screen, position);
        return groups.subList(5, groups.size());
    }
}
