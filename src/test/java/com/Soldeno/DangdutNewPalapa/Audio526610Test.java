/*
 * Robolectric tests that open Audio526610 through SectionTestSupport and drive it the way a user
 * would. They tap rows and buttons, pick row-menu groups by number and options items, then check
 * the player in screen.audio, on-screen labels, the latest dialog or toast, started intents and
 * the download cache in screen.cache. Each test gets a fresh screen from open() and stops it in
 * close(). Of the seven rows, the assertions treat rows 0 and 1 as bundled tones, row 2 as a
 * remote song at SONG and row 3 as a live stream.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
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
public class Audio526610Test {

    /**
     * The URL the assertions expect for row 2, both in its share text and as its key in the
     * download cache.
     */
    private static final String SONG = "http://127.0.0.1:8765/files/song_1.mp3";
    private static final String STREAM = "http://127.0.0.1:8765/stream";

    private SectionTestSupport<Audio526610> screen;
    private Audio526610 activity;

    @Before
    public void open() throws Exception {
        screen = new SectionTestSupport<>();
        activity = screen.open(Audio526610.class);
    }

    @After
    public void close() {
        screen.stop();
    }

    /**
     * Reads a TextView of the activity itself, so it sees the player bar labels and not the
     * contents of a dialog.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Looks only in the most recent dialog. A view that is not VISIBLE reads as "", so
     * assertEquals("", ...) passes whether a field is hidden or shown empty.
     */
    private String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithItsTracks() {
        assertEquals(7, screen.list().getAdapter().getItemCount());
        assertEquals("Tone One", screen.item(0).title);
        assertEquals("Remote Song 1", screen.item(2).title);
        assertEquals(AudioItem.TrackType.STREAM, screen.item(3).trackType);
        // Nothing has been played yet, so the title label is expected to show the no_track string.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        // Tapping row 0 is expected to start playback at once and to swap the play button for
        // pause.
        screen.tapRow(0);
        assertTrue(screen.audio.isPlaying());
        assertEquals("Tone One", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        screen.tap(R.id.pause);
        assertTrue(screen.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        screen.tap(R.id.play);
        assertTrue(screen.audio.isPlaying());

        // From Tone One, next is expected to reach Tone Two and prev to come back, so the two
        // tones sit next to each other in play order.
        screen.tap(R.id.next);
        assertEquals("Tone Two", screen.audio.getCurrentItem().title);
        screen.tap(R.id.prev);
        assertEquals("Tone One", screen.audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged the bar to 30000 ms (fromUser true). The
        // label is checked before settle(): 30000 / 1000 = 30 s, 30 / 60 = 0 and 30 % 60 = 30,
        // which is "0:30" in TimeFormatter's m:ss form. The player's position is only expected to
        // read 30000 after settle().
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        screen.settle();
        assertEquals(30000, screen.audio.getPosition());

        // Stop is expected to bring back the play button, just as pause did.
        screen.tap(R.id.stop);
        assertTrue(screen.audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleFollowTheIndicatorsAndTheMenu() {
        screen.tapRow(0);
        // Two taps on the repeat indicator step through ONE_TRACK and then ALL_TRACKS, and the
        // first tap shows the repeat-one toast. The off item in the menu then sets OFF directly
        // instead of cycling.
        screen.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio.getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio.getRepeatMode());
        screen.option(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, screen.audio.getRepeatMode());

        // Shuffle is also checked in storage: after it is turned off, the preferences file opened
        // with mode 0 holds "SEQUENTIAL" under PLAYLIST_MODE.
        screen.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode());
        screen.option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.audio.getShuffleMode());
        assertEquals("SEQUENTIAL", activity.getSharedPreferences("com.Soldeno.DangdutNewPalapa.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void showsTheTagsOfABundledTrack() {
        // The transform maps every file-descriptor source to the key "asset". The tags added next
        // are then what the retriever returns for whichever bundled file is opened, here row 1
        // through group 6.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        screen.choose(1, 6);
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("2020", dialogText(R.id.year_text));
        // The description is not one of the added tags, yet the dialog is expected to show it next
        // to them.
        assertEquals("Another bundled tone", dialogText(R.id.description_text));
    }

    @Test
    public void showsTheStatusOfALiveStream() {
        // Row 3 is the stream. Title and status are matched by prefix, so more text may follow
        // them, and an artist field that is hidden or blank reads "".
        screen.choose(3, 6);
        assertTrue(dialogText(R.id.title_text).startsWith("Live Radio"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertEquals("", dialogText(R.id.artist_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() {
        // The storage permission is granted first. Groups 1, 2 and 3 on row 0 are then each
        // expected to start SetRingtoneService with the ringtone, notification and alarm type in
        // that order (types[group - 1]), to name this section's folder, and to leave a default URI
        // set for that type.
        shadowOf(screen.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            screen.choose(0, group);
            Intent request = screen.lastStarted(SetRingtoneService.class);
            assertEquals(types[group - 1],
                    request.getIntExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals("Audio526610",
                    request.getStringExtra("com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_FOLDER"));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]));
        }
    }

    @Test
    public void aLiveStreamIsNoRingtone() {
        shadowOf(screen.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 1 on the stream row is the ringtone case from the test above. Here no service
        // start is expected, and the toast fills the ringtone label into the live-stream message.
        screen.choose(3, 1);
        assertNull(screen.lastStarted(SetRingtoneService.class));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        // Sharing the remote row appends its URL: "Listening to Remote Song 1 " followed by SONG.
        // Sharing what plays (row 0, a bundled tone) gives only the title.
        screen.choose(2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Song 1 " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(0);
        screen.option(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Tone One", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsForOfflineAndDeletesTheDownload() {
        // Before any download, the remote row offers groups 11 and 12. After group 12 the song is
        // expected in the cache with a non-empty file, and the menu offers 19 in place of 12.
        // Group 19 then removes both the cache entry and the file.
        assertTrue(screen.menuGroups(2).containsAll(Arrays.asList(11, 12)));
        screen.choose(2, 12);
        assertTrue(screen.cache.isCached(SONG));
        File file = new File(screen.cache.getItemPath(screen.cache.getItem(SONG).fileName));
        assertTrue(file.length() > 0);
        List<Integer> groups = screen.menuGroups(2);
        assertTrue(groups.contains(19));
        assertFalse(groups.contains(12));

        screen.choose(2, 19);
        assertFalse(screen.cache.isCached(SONG));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceCached() {
        // Group 11 is expected to leave the song both cached and playing.
        screen.choose(2, 11);
        assertTrue(screen.cache.isCached(SONG));
        assertTrue(screen.audio.isPlaying());
        assertEquals("Remote Song 1", screen.audio.getCurrentItem().title);
    }

    @Test
    public void cancelsAQueuedDownload() {
        // Unlike choose in the tests above, pick leaves the entry QUEUED. In that state the menu
        // is expected to offer 13, and choosing 13 removes both the entry and the 13 item.
        screen.pick(2, 12);
        assertEquals(CacheItem.CacheState.QUEUED, screen.cache.getItem(SONG).state);
        assertTrue(screen.menuGroups(2).contains(13));
        screen.choose(2, 13);
        assertFalse(screen.cache.isCached(SONG));
        assertFalse(screen.menuGroups(2).contains(13));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Clearing the recorded service starts first means a start from opening the screen cannot
        // meet the check. After the refresh the list still holds seven rows and the manager's
        // status reads SAVED.
        screen.startedServices.clear();
        screen.option(R.id.refresh);
        Intent expand = screen.lastStarted(Audio526610_PlaylistManager.class);
        assertNotNull(expand);
        assertEquals(7, screen.list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio526610_PlaylistManager.readStatus(activity));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        // Nothing has been played, so asking for the current track is expected only to show a
        // toast.
        screen.option(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // The up item is expected to start Launcher and finish this activity.
        screen.option(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // Branches of this section's own code

    @Test
    public void aStreamWhoseStatusFailedIsNotAskedAgain() throws Exception {
        // Binding port 0 and closing the socket yields a port with nothing listening. The first
        // status request for row 3 therefore fails, and no status is shown.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        screen.item(3).uri = "http://127.0.0.1:" + port + "/stream";
        screen.choose(3, 6);
        assertEquals("", dialogText(R.id.shoutcast_text));

        // A server now listens on that same port. After the dialog is closed and opened again, the
        // status is still expected to be blank while the title shows, so a stream whose status
        // failed is not queried again.
        MediaServer station = new MediaServer(port, new File("src/test/resources/media"));
        station.start();
        try {
            screen.closeTrackInfo();
            screen.choose(3, 6);
            assertEquals("", dialogText(R.id.shoutcast_text));
            assertEquals("Live Radio", dialogText(R.id.title_text));
        } finally {
            station.stop();
        }
    }

    @Test
    public void rowMenuOffersWhatTheRowAllows() {
        // The bundled row 0 is expected to offer 14 but neither 11 nor 12, and the stream row is
        // not expected to offer 12.
        List<Integer> asset = screen.menuGroups(0);
        assertFalse(asset.contains(11));
        assertFalse(asset.contains(12));
        assertTrue(asset.contains(14));
        assertFalse(screen.menuGroups(3).contains(12));

        // Once row 0 plays, its menu swaps 14 for 16, 17 and 18. Choosing 16 is expected to pause
        // and 17 to stop.
        screen.tapRow(0);
        List<Integer> playing = screen.menuGroups(0);
        assertTrue(playing.containsAll(Arrays.asList(16, 17, 18)));
        assertFalse(playing.contains(14));
        screen.choose(0, 16);
        assertTrue(screen.audio.isPaused());
        screen.choose(0, 17);
        assertTrue(screen.audio.isStopped());
    }

    @Test
    public void cacheSyncDropsADownloadWhoseFileIsGone() {
        // The downloaded file is deleted outside the cache. Stopping and restarting the activity
        // and letting queued work settle is expected to drop the entry.
        screen.choose(2, 12);
        File file = new File(screen.cache.getItemPath(screen.cache.getItem(SONG).fileName));
        assertTrue(file.delete());
        screen.controller.stop();
        screen.controller.restart();
        screen.settle();
        assertFalse(screen.cache.isCached(SONG));
    }

    @Test
    public void cacheSyncKeepsADownloadWhileOffline() {
        screen.choose(2, 12);
        // The active network is cleared and NetworkState.watch is called after that. A restart is
        // then expected to keep the downloaded song in the cache.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        NetworkState.watch(activity);
        screen.controller.stop();
        screen.controller.restart();
        screen.settle();
        assertTrue(screen.cache.isCached(SONG));
    }

    @Test
    public void prevAndNextOnlyMoveTheListWhileAnotherPlaylistPlays() {
        // A different one-track playlist is put on the player, so this section's list is not the
        // one playing. A tap on next is then expected to start no AudioService.
        screen.audio.setPlaylist(new Playlist.PlaylistExpander("other", "Other/playlist")
                .expand(new String[] {"tone_1.mp3"}, new String[] {"Other"}, new String[] {""},
                        new String[] {"asset"}).build());
        screen.startedServices.clear();
        screen.tap(R.id.next);
        assertNull(screen.lastStarted(AudioService.class));
    }
}
