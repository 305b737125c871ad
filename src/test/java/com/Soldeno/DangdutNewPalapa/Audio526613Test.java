/*
 * Robolectric tests for Audio526613 built on SectionTestSupport, which opens the activity before
 * each test and stops it afterwards. Each test performs user actions such as row taps, numbered
 * row-menu groups, options items and seekbar drags. It then checks the player in screen.audio,
 * visible labels, the latest dialog or toast, started intents and entries in screen.cache. Of the
 * seven rows, the assertions treat rows 0 and 1 as bundled tones, row 2 as a remote song at SONG
 * and row 3 as a live stream. Some tests also read the activity fields lastBadHtml,
 * pendingTrackInfoItem and showingTrackInfo directly.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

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
public class Audio526613Test {

    /**
     * The URL of row 2. It is the key for the remote tags, the cache entry and the share text
     * below.
     */
    private static final String SONG = "http://127.0.0.1:8765/files/song_2.mp3";

    private SectionTestSupport<Audio526613> screen;
    private Audio526613 activity;

    @Before
    public void open() throws Exception {
        screen = new SectionTestSupport<>();
        activity = screen.open(Audio526613.class);
    }

    @After
    public void close() {
        screen.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only the most recent dialog is read. A hidden field counts as "", so an empty expectation
     * holds whether the field is hidden or blank.
     */
    private String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithItsTracks() {
        assertEquals(7, screen.list().getAdapter().getItemCount());
        assertEquals("Tone Two", screen.item(1).title);
        assertEquals("Remote Song 2", screen.item(2).title);
        assertEquals(AudioItem.TrackType.STREAM, screen.item(3).trackType);
        // Before anything plays, the title label is expected to show the no_track string.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        // Playback starts from row 1 here. From Tone Two, prev is expected to reach Tone One and
        // next to return to Tone Two.
        screen.tapRow(1);
        assertTrue(screen.audio.isPlaying());
        assertEquals("Tone Two", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        screen.tap(R.id.pause);
        assertTrue(screen.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        screen.tap(R.id.play);
        assertTrue(screen.audio.isPlaying());

        screen.tap(R.id.prev);
        assertEquals("Tone One", screen.audio.getCurrentItem().title);
        screen.tap(R.id.next);
        assertEquals("Tone Two", screen.audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A user drag to 45000 ms: 45000 / 1000 = 45 s, 45 / 60 = 0 and 45 % 60 = 45, giving
        // "0:45". The label is expected to change before settle(), and the player's position only
        // after it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        assertEquals("0:45", text(R.id.time_current));
        screen.settle();
        assertEquals(45000, screen.audio.getPosition());

        screen.tap(R.id.stop);
        assertTrue(screen.audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleFollowTheIndicatorsAndTheMenu() {
        screen.tapRow(0);
        // One tap gives ONE_TRACK and the menu then jumps to ALL_TRACKS. A tap from ALL_TRACKS is
        // expected to give OFF with the repeat-off toast, so the indicator wraps round to off.
        screen.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio.getRepeatMode());
        screen.option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio.getRepeatMode());
        screen.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, screen.audio.getRepeatMode());
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // Shuffle is turned on from the menu and off from the indicator. The off state is expected
        // to be saved as "SEQUENTIAL" under PLAYLIST_MODE in the preferences file opened with mode
        // 0.
        screen.option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode());
        screen.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.audio.getShuffleMode());
        assertEquals("SEQUENTIAL", activity.getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void showsTheTagsOfABundledTrack() {
        // Every file-descriptor source maps to the key "asset", so the album tag added here is
        // returned for row 0's bundled file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        screen.choose(0, 6);
        assertEquals("Tone One", dialogText(R.id.title_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("A short bundled tone", dialogText(R.id.description_text));
        // Once the dialog is up, no item is expected to be left waiting for its track info.
        assertNull(activity.pendingTrackInfoItem);
    }

    @Test
    public void showsTheTagsOfARemoteFile() {
        // These tags are keyed by the remote URL itself, so no descriptor transform is used. The
        // year tag was never added, so it reads "".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Song Singer");
        screen.choose(2, 6);
        assertEquals("Remote Song 2", dialogText(R.id.title_text));
        assertEquals("Song Singer", dialogText(R.id.artist_text));
        assertEquals("", dialogText(R.id.year_text));
    }

    @Test
    public void showsTheStatusOfALiveStream() {
        screen.choose(3, 6);
        assertTrue(dialogText(R.id.title_text).startsWith("Live Radio"));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status.startsWith(activity.getString(R.string.metadata_status_online)));
        // Besides the online prefix, the status text is expected to contain the max-listeners line
        // filled with the number the test server reports.
        assertTrue(status.contains(activity.getString(R.string.metadata_max_listeners, MediaServer.MAX_LISTENERS)));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() {
        // With the permission granted, groups 1 to 3 on row 1 are each expected to start
        // SetRingtoneService with the matching type from types[group - 1] and this section's
        // folder, and to set a default URI for that type.
        shadowOf(screen.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            screen.choose(1, group);
            Intent request = screen.lastStarted(SetRingtoneService.class);
            assertEquals(types[group - 1],
                    request.getIntExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals("Audio526613",
                    request.getStringExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_FOLDER"));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]));
        }
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        // Sharing the bundled row 1 gives only "Listening to Tone Two". Sharing what plays after
        // row 2 is tapped is expected to append SONG to the title.
        screen.choose(1, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone Two", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(2);
        screen.option(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote Song 2 " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsForOfflineAndDeletesTheDownload() {
        // The remote row first offers 11 and 12. After 12 the song is expected cached with a
        // non-empty file and 19 offered. Choosing 19 then removes both the entry and the file.
        assertTrue(screen.menuGroups(2).containsAll(Arrays.asList(11, 12)));
        screen.choose(2, 12);
        assertTrue(screen.cache.isCached(SONG));
        File file = new File(screen.cache.getItemPath(screen.cache.getItem(SONG).fileName));
        assertTrue(file.length() > 0);
        assertTrue(screen.menuGroups(2).contains(19));

        screen.choose(2, 19);
        assertFalse(screen.cache.isCached(SONG));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceCached() {
        // Group 11 is expected to end with the song cached and playing.
        screen.choose(2, 11);
        assertTrue(screen.cache.isCached(SONG));
        assertTrue(screen.audio.isPlaying());
        assertEquals("Remote Song 2", screen.audio.getCurrentItem().title);
    }

    @Test
    public void cancelsAQueuedDownload() {
        // pick leaves the entry QUEUED, the state in which 13 is offered. Choosing 13 is expected
        // to remove both the entry and the 13 item.
        screen.pick(2, 12);
        assertEquals(CacheItem.CacheState.QUEUED, screen.cache.getItem(SONG).state);
        assertTrue(screen.menuGroups(2).contains(13));
        screen.choose(2, 13);
        assertFalse(screen.cache.isCached(SONG));
        assertFalse(screen.menuGroups(2).contains(13));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Recorded service starts are cleared first, so only a start after the refresh can satisfy
        // the check. The list is expected to stay at seven rows with the manager's status SAVED.
        screen.startedServices.clear();
        screen.option(R.id.refresh);
        assertNotNull(screen.lastStarted(Audio526613_PlaylistManager.class));
        assertEquals(7, screen.list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio526613_PlaylistManager.readStatus(activity));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        // With nothing played, asking for the current track is expected only to show a toast.
        screen.option(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // The up item is expected to start Launcher and finish the activity.
        screen.option(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // Branches of this section's own code

    @Test
    public void aStreamWhoseStatusFailedIsNotAskedAgain() throws Exception {
        // Binding port 0 and closing the socket leaves a free port with nothing listening, so the
        // status fetch fails. The activity is expected to hold the stream URL in lastBadHtml, the
        // same text TrackLoader passes to onError for a failed fetch, and the status field is
        // expected to stay blank.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String station = "http://127.0.0.1:" + port + "/stream";
        screen.item(3).uri = station;
        screen.choose(3, 6);
        assertEquals(station, activity.lastBadHtml);
        assertEquals("", dialogText(R.id.shoutcast_text));

        // A server now listens on that port. After the dialog is closed and reopened, the status
        // is still expected to be blank, so the failed stream is not fetched again.
        MediaServer server = new MediaServer(port, new File("src/test/resources/media"));
        server.start();
        try {
            screen.closeTrackInfo();
            screen.choose(3, 6);
            assertEquals("", dialogText(R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsTitleAndDescription() {
        // Row 0's info is opened and closed first. Row 1 is then pointed at a file that does not
        // exist. The dialog is still expected to show the row's title and description with the
        // album blank, to set showingTrackInfo and to leave no item pending.
        screen.choose(0, 6);
        screen.closeTrackInfo();
        screen.item(1).uri = "missing.mp3";
        screen.choose(1, 6);
        assertEquals("Tone Two", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.album_text));
        assertEquals("Another bundled tone", dialogText(R.id.description_text));
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.pendingTrackInfoItem);
    }

    @Test
    public void gettingTrackInfoWithoutATrackSaysSo() {
        // Dialog id 3 is requested directly, with no row chosen first. After settle() the toast is
        // expected to say track info cannot be got.
        activity.showDialog(3);
        screen.settle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuOffersWhatTheRowAllows() {
        // The bundled row 1 is expected to offer 14 but neither 11 nor 19, and the stream row is
        // not expected to offer 11.
        List<Integer> asset = screen.menuGroups(1);
        assertFalse(asset.contains(11));
        assertFalse(asset.contains(19));
        assertTrue(asset.contains(14));
        assertFalse(screen.menuGroups(3).contains(11));

        // While row 1 plays, its menu is expected to swap 14 for 16, 17 and 18, and the idle row 0
        // is not expected to get 16. Choosing 16 pauses, 14 resumes and 17 stops.
        screen.tapRow(1);
        List<Integer> playing = screen.menuGroups(1);
        assertTrue(playing.containsAll(Arrays.asList(16, 17, 18)));
        assertFalse(playing.contains(14));
        assertFalse(screen.menuGroups(0).contains(16));
        screen.choose(1, 16);
        assertTrue(screen.audio.isPaused());
        screen.choose(1, 14);
        assertTrue(screen.audio.isPlaying());
        screen.choose(1, 17);
        assertTrue(screen.audio.isStopped());
    }

    @Test
    public void cacheSyncDropsADownloadWhoseFileIsGone() {
        // The downloaded file is deleted outside the cache. A stop, a restart and settle() are
        // expected to drop the cache entry.
        screen.choose(2, 12);
        File file = new File(screen.cache.getItemPath(screen.cache.getItem(SONG).fileName));
        assertTrue(file.delete());
        screen.controller.stop();
        screen.controller.restart();
        screen.settle();
        assertFalse(screen.cache.isCached(SONG));
    }

    @Test
    public void rewindStartsThePlayingTrackAgain() {
        // The playing track is moved to 20000 ms and allowed to settle. Group 18 is then expected
        // to put the position back under 1000 ms while playback continues.
        screen.tapRow(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        screen.settle();
        screen.choose(1, 18);
        assertTrue(screen.audio.getPosition() < 1000);
        assertTrue(screen.audio.isPlaying());
    }
}
