/*
 * Exercises the Audio526627 section through SectionTestSupport, which @Before opens fresh for
 * every test and @After stops. The first group walks through the list on opening, the playback
 * controls, the seek bar, repeat and shuffle, track info for bundled, remote and live rows, sound
 * settings, sharing, download, download-and-play, cancel, delete, refresh and Up. The branch tests
 * cover a failed live-stream status, an unopenable bundled file, a cached file removed outside the
 * cache, row-only playback entries, a live stream refused as alarm sound, and a track named by the
 * launching intent. Context menu entries are addressed by number through choose, pick and
 * hasGroup.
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
public class Audio526627Test {

    /**
     * Second server file. Row 2 of this section points at it, as the tag, cache and download tests
     * show.
     */
    private static final String SONG = "http://127.0.0.1:8765/files/song_2.mp3";

    private SectionTestSupport<Audio526627> screen;
    private Audio526627 activity;

    @Before
    public void open() throws Exception {
        screen = new SectionTestSupport<>();
        // Opened before every test, so each body starts with a new helper and activity.
        activity = screen.open(Audio526627.class);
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
        assertEquals("Live Radio", screen.item(3).title);
        // readStatus must already report SAVED once open() returns.
        assertEquals(PlaylistStatus.SAVED, Audio526627_PlaylistManager.readStatus(activity));
    }

    @Test
    public void playPauseResumeAndStop() {
        screen.tapRow(0);
        assertTrue(screen.audio.isPlaying());
        assertEquals("Tone One", screen.audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        screen.tap(R.id.pause);
        assertTrue(screen.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Play after pause resumes the same track rather than moving on.
        screen.tap(R.id.play);
        assertTrue(screen.audio.isPlaying());
        assertEquals("Tone One", screen.audio.getCurrentItem().title);

        screen.tap(R.id.stop);
        assertTrue(screen.audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextChangeTheTrack() {
        // Starting at row 1, next reaches row 2, Remote Song 2. Two prev taps return to row 0
        // while playback continues.
        screen.tapRow(1);
        screen.tap(R.id.next);
        assertEquals("Remote Song 2", screen.audio.getCurrentItem().title);
        screen.tap(R.id.prev);
        screen.tap(R.id.prev);
        assertEquals("Tone One", screen.audio.getCurrentItem().title);
        assertTrue(screen.audio.isPlaying());
    }

    @Test
    public void seekBarSeeksThePlayingTrack() {
        screen.tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called as a user drag to 30000 ms. The label reads 0:30 at once, while
        // the player position is only checked after settle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        screen.settle();
        assertEquals(30000, screen.audio.getPosition());
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleTheModes() {
        // From the starting mode, the first tap gives ONE_TRACK and the second gives ALL_TRACKS
        // with its toast. One shuffle tap saves SHUFFLE and toasts.
        screen.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio.getRepeatMode());
        screen.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio.getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        screen.tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws IOException {
        long offset;
        // The asset's start offset is read so the key "asset@offset" matches only tone_1.mp3. The
        // transform maps every opened descriptor to the same form, so other tones find no tags.
        try (AssetFileDescriptor afd = activity.getAssets().openFd("Audio526627/tone_1.mp3")) {
            offset = afd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        screen.choose(0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone One", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        // No album was registered for this key, so that field stays hidden.
        assertEquals(null, text(dialog, R.id.album_text));
    }

    @Test
    public void trackInfoShowsTheTagsOfARemoteFile() {
        // A remote file is keyed by its URL string, so no descriptor transform is needed.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Second Album");

        screen.choose(2, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remote Song 2", text(dialog, R.id.title_text));
        assertEquals("Second Album", text(dialog, R.id.album_text));
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStream() {
        screen.choose(3, 6);
        String status = text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void setsATrackAsNotificationSound() {
        // Both permissions are granted up front, so setting the sound needs no write-settings
        // detour.
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.choose(0, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesWhatIsPlaying() {
        screen.tapRow(0);
        // Share from the options menu uses what is playing: listening_to formatted with the
        // player's now-playing text.
        screen.option(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, screen.audio.getNowPlayingText()),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAndDeletesARemoteTrack() {
        screen.choose(2, 12);
        assertTrue(screen.cache.isCached(SONG));
        File file = new File(screen.cache.getItemPath(screen.cache.getItem(SONG).fileName));
        assertTrue(file.exists());
        // After the download, row 2's menu has group 19 and no longer 12. Choosing 19 removes both
        // the cache record and the file.
        assertTrue(SectionTestSupport.hasGroup(screen.menuOf(2), 19));
        assertFalse(SectionTestSupport.hasGroup(screen.menuOf(2), 12));

        screen.choose(2, 19);
        assertFalse(screen.cache.isCached(SONG));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedTrack() {
        screen.choose(2, 11);
        assertTrue(screen.cache.isCached(SONG));
        assertTrue(screen.audio.isPlaying());
        assertEquals("Remote Song 2", screen.audio.getCurrentItem().title);
        File file = new File(screen.cache.getItemPath(screen.cache.getItem(SONG).fileName));
        // played holds the data source given to the player, which must be the cached file's path
        // rather than the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), screen.played);
    }

    @Test
    public void cancelsAQueuedDownload() {
        // After pick, row 2's menu has group 13. Choosing it leaves the entry CANCELLED and not
        // cached.
        screen.pick(2, 12);
        assertTrue(SectionTestSupport.hasGroup(screen.menuOf(2), 13));
        screen.choose(2, 13);
        assertFalse(screen.cache.isCached(SONG));
        assertEquals(CacheItem.CacheState.CANCELLED, screen.cache.getItem(SONG).state);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        AudioItem before = screen.item(4);
        screen.option(R.id.refresh);
        assertEquals(7, screen.list().getAdapter().getItemCount());
        // Row 4 is a new object after refresh, and its title comes from the expanded playlist.
        assertNotSame(before, screen.item(4));
        assertEquals("Song One", screen.item(4).title);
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
    public void aLiveStreamWhoseStatusFailedIsNotAskedAgain() throws Exception {
        // With the server stopped the status lookup fails and no status shows. Asking again after
        // restarting still shows none, so the failure sticks to that row.
        SectionTestSupport.stopMediaServer();
        screen.choose(3, 6);
        assertEquals(null, text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

        SectionTestSupport.startMediaServer();
        screen.choose(3, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsItsOwnInfo() {
        // Pointing row 1 at a missing asset makes it unopenable. The dialog then falls back to the
        // item's own title and description.
        screen.item(1).uri = "missing.mp3";
        screen.choose(1, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone Two", text(dialog, R.id.title_text));
        assertEquals(screen.item(1).description, text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void aCachedTrackWhoseFileIsGoneIsOfferedForDownloadAgain() {
        screen.choose(2, 12);
        // The file is deleted behind the cache. The pause-to-resume cycle brings the activity back
        // to the foreground, after which the cache no longer reports it and group 12 returns.
        assertTrue(new File(screen.cache.getItemPath(screen.cache.getItem(SONG).fileName)).delete());

        screen.controller.pause().stop().restart().start().resume();
        screen.settle();
        assertFalse(screen.cache.isCached(SONG));
        assertTrue(SectionTestSupport.hasGroup(screen.menuOf(2), 12));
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
        // Row 0 lacks group 16 until it plays. Row 1, which is not playing, still lacks 17.
        assertFalse(SectionTestSupport.hasGroup(screen.menuOf(0), 16));
        screen.tapRow(0);
        assertTrue(SectionTestSupport.hasGroup(screen.menuOf(0), 16));
        assertFalse(SectionTestSupport.hasGroup(screen.menuOf(1), 17));

        // The position is moved to 20000 ms first so that choosing 18 can be seen to return it to
        // 0.
        screen.audio.seekTo(20000);
        screen.choose(0, 18);
        assertEquals(0, screen.audio.getPosition());
        screen.choose(0, 16);
        assertTrue(screen.audio.isPaused());
        screen.choose(0, 17);
        assertTrue(screen.audio.isStopped());
    }

    @Test
    public void aLiveStreamCannotBecomeTheAlarmSound() {
        // Permissions are granted, so the refusal comes only from row 3 being live, and the toast
        // names the alarm sound.
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.choose(3, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLaunchingIntentCanNameATrackToPlay() throws Exception {
        // The screen from @Before is stopped and replaced so the extras reach a new open.
        // AutoPlayTrack 1 plays row 1.
        screen.stop();
        screen = new SectionTestSupport<>();
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 1);
        screen.open(Audio526627.class, extras);
        assertTrue(screen.audio.isPlaying());
        assertEquals("Tone Two", screen.audio.getCurrentItem().title);
    }
}
