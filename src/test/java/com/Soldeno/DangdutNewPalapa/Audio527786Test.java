/*
 * Robolectric tests for the Audio527786 screen. It supplies the screen's class, remote file,
 * title, playlist-status reader and track-info flag to the shared jobs in Audio5277ScreenJobs. It
 * then adds its own tests: pausing, stopping and rewinding from the row menu, auto-play from the
 * launch bundle, reloading the saved playlist after a restart, forgetting a deleted cached file,
 * and the toast shown when no track is waiting for info.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio527786Test extends Audio5277ScreenJobs<Audio527786> {

    @Override
    Class<Audio527786> type() {
        return Audio527786.class;
    }

    @Override
    String remoteFile() {
        return SectionTestSupport.SERVER + "/files/song_2.mp3";
    }

    @Override
    String remoteTitle() {
        return "Remote Song 2";
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio527786_PlaylistManager.readStatus(screen);
    }

    @Override
    boolean showingTrackInfo() {
        return screen.showingTrackInfo;
    }

    @Test
    public void pausesStopsAndRewindsThePlayingRowFromItsMenu() {
        // Row 0 has to play first, since the playback groups appear only on the row that plays.
        playRow(0);
        assertEquals(Arrays.asList(16, 17, 18), cacheGroups(0));
        // The non-playing row 1 is not offered pause group 16.
        assertFalse(driver.menuGroups(1).contains(16));
        driver.choose(0, 18);
        // A position under 1000 ms after group 18 shows a rewind to the start.
        assertTrue(driver.audio.getPosition() < 1000);
        driver.choose(0, 16);
        assertTrue(driver.audio.isPaused());
        // After pausing, group 16 is gone and only 17 and 18 are left.
        assertEquals(Arrays.asList(17, 18), cacheGroups(0));
        driver.choose(0, 17);
        assertTrue(driver.audio.isStopped());
    }

    @Test
    public void playsTheTrackTheLaunchIntentAsksFor() {
        // This builds a second driver and screen in place of those from @Before; @After stops only
        // this one. Track index 1 is the "Tone Two" row.
        driver = new SectionTestSupport<>();
        screen = driver.open(type(), new Intent().putExtra("AutoPlayTrack", 1).getExtras());
        driver.waitFor(() -> driver.audio.isPlaying());
        assertEquals("Tone Two", driver.audio.getCurrentItem().title);
    }

    @Test
    public void reloadsTheSavedPlaylistOnRestart() {
        // A full stop, then restart, start and resume, mimics leaving the screen and returning.
        // The settle call lets the stop's work finish before the screen comes back.
        driver.controller.pause().stop();
        driver.settle();
        driver.controller.restart().start().resume();
        driver.waitFor(() -> managerStatus() == PlaylistStatus.SAVED);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list.getAdapter().getItemCount() > 5);
    }

    @Test
    public void forgetsACachedFileThatIsGone() {
        final String uri = remoteFile();
        driver.choose(2, 12);
        driver.waitFor(() -> driver.cache.isCached(uri));
        // Deleting the cached file directly leaves a stale index entry. The assertion makes sure
        // the file really went away.
        assertTrue(new File(driver.cache.getItemPath(driver.cache.getItem(uri).fileName)).delete());
        // coming back to the screen binds the cache again and checks its files
        driver.controller.pause().stop();
        driver.settle();
        driver.controller.restart().start().resume();
        driver.waitFor(() -> !driver.cache.isCached(uri));
    }

    @Test
    public void tellsWhenNoTrackIsPendingForInfo() {
        // With no pending track, dialog id 3 yields a toast rather than a dialog. The settle call
        // runs the posted work first.
        screen.showDialog(3);
        driver.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
