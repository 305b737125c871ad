/*
 * Runs the Audio526636 section through SectionTestSupport, opened by @Before for every test and
 * stopped by @After. The first group checks the rows on opening, transport buttons, seek bar,
 * repeat and shuffle cycles, track info, ringtone, share, download and playing the cached copy,
 * cancel, refresh and Up. The branch tests cover a track named in the launching intent, the alarm
 * entry, a failed live status, an unopenable bundled file, a dialog with nothing pending, and
 * which playback entries a row offers. Entries are chosen by number through choose and pick.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio526636Test {

    /**
     * First server file. Row 2 here holds it, as opensWithItsTracks asserts.
     */
    private static final String SONG = "http://127.0.0.1:8765/files/song_1.mp3";

    private SectionTestSupport<Audio526636> screen;
    private Audio526636 activity;

    @Before
    public void open() throws Exception {
        screen = new SectionTestSupport<>();
        activity = screen.open(Audio526636.class);
    }

    @After
    public void close() {
        screen.stop();
    }

    private String text(Dialog dialog, int id) {
        // A hidden field reads as null, so absent tags can be asserted as null.
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsTracks() {
        assertEquals(7, screen.list().getAdapter().getItemCount());
        assertEquals("Tone One", ((TextView) screen.row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Remote Song 1", screen.item(2).title);
        assertEquals(SONG, screen.item(2).uri);
        // readStatus must already report SAVED once open() returns.
        assertEquals(PlaylistStatus.SAVED, Audio526636_PlaylistManager.readStatus(activity));
    }

    @Test
    public void playPauseResumeAndStop() {
        screen.tapRow(1);
        assertTrue(screen.audio.isPlaying());
        assertEquals("Tone Two", screen.audio.getCurrentItem().title);
        // The title label follows the player's current item.
        assertEquals("Tone Two", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        screen.tap(R.id.pause);
        assertTrue(screen.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        screen.tap(R.id.play);
        assertTrue(screen.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        screen.tap(R.id.stop);
        assertTrue(screen.audio.isStopped());
    }

    @Test
    public void previousAndNextChangeTheTrack() {
        // Two next taps from row 0 land on row 2, and one prev returns to row 1.
        screen.tapRow(0);
        screen.tap(R.id.next);
        screen.tap(R.id.next);
        assertEquals("Remote Song 1", screen.audio.getCurrentItem().title);
        screen.tap(R.id.prev);
        assertEquals("Tone Two", screen.audio.getCurrentItem().title);
    }

    @Test
    public void seekBarSeeksThePlayingTrack() {
        screen.tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // At 12000 ms the label reads 0:12 at once. The player position is checked only after
        // settle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        assertEquals("0:12", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        screen.settle();
        assertEquals(12000, screen.audio.getPosition());
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleTheModes() {
        // Three repeat taps bring the mode back to OFF, with the repeat-off toast. Two shuffle
        // taps end on SEQUENTIAL with the shuffle-off toast.
        screen.tap(R.id.indicator_repeat);
        screen.tap(R.id.indicator_repeat);
        screen.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, screen.audio.getRepeatMode());
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        screen.tap(R.id.indicator_shuffle);
        screen.tap(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", activity.getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws IOException {
        long offset;
        // The key "asset@offset" matches only tone_2.mp3, so only row 1 finds the album tag.
        try (AssetFileDescriptor afd = activity.getAssets().openFd("Audio526636/tone_2.mp3")) {
            offset = afd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        screen.choose(1, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone Two", text(dialog, R.id.title_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("Another bundled tone", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheTagsOfARemoteFile() {
        // A remote file is keyed by its URL string directly.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "First Artist");

        screen.choose(2, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remote Song 1", text(dialog, R.id.title_text));
        assertEquals("First Artist", text(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStream() {
        screen.choose(3, 6);
        String status = text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void setsATrackAsRingtone() {
        // With both permissions granted, row 1 is set as the ringtone without any detour.
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.choose(1, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesARemoteTrackWithItsAddress() {
        // Shared from row 2's menu, the text is listening_to with the title followed by the
        // address.
        screen.choose(2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Remote Song 1 " + SONG),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysAndDeletesARemoteTrack() {
        screen.choose(2, 12);
        assertTrue(screen.cache.isCached(SONG));
        File file = new File(screen.cache.getItemPath(screen.cache.getItem(SONG).fileName));
        assertTrue(file.exists());

        // Playing the stored copy must hand the player the cached file's path, not the URL.
        screen.choose(2, 14);
        assertTrue(screen.audio.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), screen.played);

        // Deleting removes both the cache record and the file.
        screen.choose(2, 19);
        assertFalse(screen.cache.isCached(SONG));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceCached() {
        screen.choose(2, 11);
        assertTrue(screen.cache.isCached(SONG));
        assertTrue(screen.audio.isPlaying());
        assertEquals("Remote Song 1", screen.audio.getCurrentItem().title);
    }

    @Test
    public void cancelsAQueuedDownload() {
        // After pick, row 2 offers group 13. Cancelling leaves the song uncached and nothing
        // playing, so no autoplay follows.
        screen.pick(2, 11);
        assertTrue(SectionTestSupport.hasGroup(screen.menuOf(2), 13));
        screen.choose(2, 13);
        assertFalse(screen.cache.isCached(SONG));
        assertFalse(screen.audio.isPlaying());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        AudioItem before = screen.item(5);
        screen.option(R.id.refresh);
        assertEquals(7, screen.list().getAdapter().getItemCount());
        // Row 5 is a new object after refresh but keeps the same URI.
        assertNotSame(before, screen.item(5));
        assertEquals(before.uri, screen.item(5).uri);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        screen.option(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        screen.option(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // Branches of this section

    @Test
    public void theLaunchingIntentPlaysItsTrackOnAnIdleService() throws Exception {
        screen.stop();
        screen = new SectionTestSupport<>();
        Bundle extras = new Bundle();
        // The screen from @Before is stopped and replaced so the extras reach a new open.
        // AutoPlayTrack 2 plays row 2.
        extras.putInt("AutoPlayTrack", 2);
        screen.open(Audio526636.class, extras);
        assertTrue(screen.audio.isPlaying());
        assertEquals("Remote Song 1", screen.audio.getCurrentItem().title);
    }

    @Test
    public void theAlarmEntrySetsTheAlarmSound() {
        // Both permissions are granted, so row 0 becomes the alarm sound directly.
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.choose(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamWhoseStatusFailedIsNotAskedAgain() throws Exception {
        // The first lookup fails while the server is down. The second, after restarting, still
        // shows no status.
        SectionTestSupport.stopMediaServer();
        screen.choose(3, 6);
        SectionTestSupport.startMediaServer();
        screen.choose(3, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsItsOwnInfo() {
        // An unopenable asset falls back to the item's own title and description.
        screen.item(0).uri = "missing.mp3";
        screen.choose(0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone One", text(dialog, R.id.title_text));
        assertEquals("A short bundled tone", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoWithNothingPendingSaysSo() {
        // Shown directly with no track pending, so only the unable toast appears.
        activity.showDialog(3);
        screen.settle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseStopAndRewindAreOfferedForThePlayingTrackOnly() {
        // Row 1 lacks group 16 until it plays, then offers 18. Row 0, which is not playing, lacks
        // 16.
        assertFalse(SectionTestSupport.hasGroup(screen.menuOf(1), 16));
        screen.tapRow(1);
        assertTrue(SectionTestSupport.hasGroup(screen.menuOf(1), 18));
        assertFalse(SectionTestSupport.hasGroup(screen.menuOf(0), 16));

        screen.choose(1, 16);
        assertTrue(screen.audio.isPaused());
        screen.choose(1, 17);
        assertTrue(screen.audio.isStopped());
    }
}
