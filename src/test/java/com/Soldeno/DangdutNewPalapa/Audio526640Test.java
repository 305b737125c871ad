/*
 * Robolectric tests that drive the Audio526640 screen through SectionTestSupport and check the
 * results. Each test gets a freshly opened screen from open. It then acts on list rows, control
 * buttons, options items or numbered context-menu entries, and inspects the player (app.audio),
 * the download cache (app.cache), toasts, the latest dialog or the intents the screen started.
 * Where an action's effect arrives later, the test calls settle before asserting. close stops
 * whichever helper is current once the test ends.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio526640Test {

    /**
     * Remote track behind row 2; the share, cache, play and cancel checks all compare against this
     * exact string.
     */
    private static final String SONG_2 = "http://127.0.0.1:8765/files/song_2.mp3";
    /**
     * Live stream behind row 3; lastBadHtml is expected to hold this value after a failed status
     * fetch.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream";

    /**
     * Helper that owns the running screen; tests reach the player through audio, the cache through
     * cache and lifecycle steps through controller.
     */
    private SectionTestSupport<Audio526640> app;
    private Audio526640 screen;

    /**
     * A new helper and screen for every test, so no test starts with a track chosen by another.
     */
    @Before
    public void open() throws Exception {
        app = new SectionTestSupport<>();
        screen = app.open(Audio526640.class);
    }

    /**
     * The null check matters because playsTheTrackItWasLaunchedWith swaps in a second helper; stop
     * runs on the one in use at the end.
     */
    @After
    public void close() {
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Casts whatever view has the id under root, so an id that is missing or not a TextView fails
     * the test with an exception instead of an assertion.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * ShadowDialog returns the most recently created dialog, so call this right after the action
     * that opens the info dialog; an older or dismissed dialog fails isShowing.
     */
    private Dialog trackInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void opensWithItsTracksExpandedFromThePlaylistFile() {
        // Seven rows come from the playlist file, with the first tone at row 0 and the last song
        // at row 6; with nothing chosen, the header shows the no_track string.
        assertEquals(7, app.list().getAdapter().getItemCount());
        assertEquals("Tone One", text(app.row(0), R.id.title));
        assertEquals("Song Two", text(app.row(6), R.id.title));
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void playsPausesStopsSkipsAndSeeks() {
        // Playback after a row click is only checked after settle, and while playing, the pause
        // button is the visible one.
        app.row(0).performClick();
        app.settle();
        assertTrue(app.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Pause and play trade visibility: once paused, the play button shows again.
        app.tap(R.id.pause);
        assertTrue(app.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        app.tap(R.id.play);
        assertTrue(app.audio.isPlaying());

        // From row 0, next lands on "Tone Two" and prev goes back to "Tone One".
        app.tap(R.id.next);
        assertEquals("Tone Two", app.audio.getCurrentItem().title);
        app.tap(R.id.prev);
        assertEquals("Tone One", app.audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Invokes the listener directly with fromUser true; a progress of 5000 must reach the
        // player as position 5000 once settle has run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        app.settle();
        assertEquals(5000, app.audio.getPosition());

        // After stop, the play button shows again.
        app.tap(R.id.stop);
        assertTrue(app.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleAreSharedWithTheOtherSections() {
        // One tap on the repeat indicator gives ONE_TRACK and a toast; the options item then
        // switches repeat to all tracks, and the shuffle indicator is tapped.
        app.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audio.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        app.option(R.id.repeat_mode_all);
        app.tap(R.id.indicator_shuffle);

        // The modes are read from a preferences file named after AudioActivity rather than this
        // screen, stored as the enum names.
        android.content.SharedPreferences shared = screen.getSharedPreferences(
                "com.Soldeno.DangdutNewPalapa.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", shared.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", shared.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void showsTheTagsOfABundledTrack() {
        // Every asset file descriptor maps to the key "asset", so the artist and year added below
        // are what the shadow retriever returns for any bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Entry 6 on row 0 opens the track info dialog.
        app.choose(0, 6);

        Dialog dialog = trackInfoDialog();
        assertEquals("Tone One", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone Maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("2001", text(dialog.getWindow().getDecorView(), R.id.year_text));
        assertEquals("A short bundled tone", text(dialog.getWindow().getDecorView(), R.id.description_text));
        // No album tag was added, so the album heading stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
    }

    @Test
    public void showsTheStatusOfALiveStream() {
        // Entry 6 on the stream row shows a status line that starts with the online string while
        // the media server answers.
        app.choose(3, 6);

        View info = trackInfoDialog().getWindow().getDecorView();
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("The media server live stream", text(info, R.id.description_text));
    }

    @Test
    public void setsARingtoneANotificationSoundAndAnAlarm() {
        // The grant is made on the application, and the loop expects a stored default sound for
        // each type afterwards.
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Entries 1 to 3 on row 1 pair in order with types; group 2, for example, checks types[1],
        // the notification sound.
        for (int group = 1; group <= 3; group++) {
            app.choose(1, group);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
        }
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        // Entry 4 shares row 2 directly with the text "Listening to ", the title, a space and the
        // URI.
        app.choose(2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Song 2 " + SONG_2, share.getStringExtra(Intent.EXTRA_TEXT));

        // Once row 2 plays through entry 14, the share option sends the playing track, so its text
        // ends with the same URI.
        app.choose(2, 14);
        app.option(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + SONG_2));
    }

    @Test
    public void downloadsPlaysCachedAndDeletesATrack() {
        // Before caching, row 2 offers entry 12 but not 19; once entry 12 has cached the song, 12
        // disappears.
        ContextMenuBuilder menu = app.menuOf(2);
        assertTrue(SectionTestSupport.hasGroup(menu, 12));
        assertFalse(SectionTestSupport.hasGroup(menu, 19));
        app.choose(2, 12);
        assertTrue(app.cache.isCached(SONG_2));
        File file = new File(app.cache.getItemPath(app.cache.getItem(SONG_2).fileName));
        assertTrue(file.exists());

        assertFalse(SectionTestSupport.hasGroup(app.menuOf(2), 12));
        List<DataSource> played = new ArrayList<>();
        // Records each data source handed to the player; MediaInfo(60000, 0) describes a 60000 ms
        // track with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        app.choose(2, 14);
        assertTrue(app.audio.isPlaying());
        // The first source must be the cached file's path rather than the remote URI.
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(0));

        // Entry 19 removes the cached file and brings entry 12 back.
        app.choose(2, 19);
        assertFalse(file.exists());
        assertTrue(SectionTestSupport.hasGroup(app.menuOf(2), 12));
    }

    @Test
    public void downloadsAndPlaysWhenReady() {
        // Entry 11 caches the song and also makes it the current, playing item.
        app.choose(2, 11);
        assertTrue(app.cache.isCached(SONG_2));
        assertEquals(SONG_2, app.audio.getCurrentItem().uri);
        assertTrue(app.audio.isPlaying());
    }

    @Test
    public void cancelsAQueuedDownload() {
        // Selecting entry 12 this way leaves the item QUEUED, the state in which entry 13 applies.
        screen.onContextItemSelected(app.menuItem(2, 12));
        assertEquals(CacheItem.CacheState.QUEUED, app.cache.getItem(SONG_2).state);
        // Clears earlier service starts so the next started service is the one entry 13 sends.
        shadowOf(app.app).clearStartedServices();
        screen.onContextItemSelected(app.menuItem(2, 13));
        Intent cancel = shadowOf(app.app).getNextStartedService();
        // The cancel request is a FileDownloader CANCEL action carrying the song's URI in the
        // FROM_URI extra.
        assertEquals("com.Soldeno.DangdutNewPalapa.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(SONG_2, cancel.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI"));
    }

    @Test
    public void refreshesTheExpandablePlaylist() {
        // While reloading, the refresh item's action view is expanded and it collapses after
        // settle; the stored status becomes SAVED and the row count stays at 7.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        app.settle();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio526640_PlaylistManager.readStatus(screen));
        assertEquals(7, app.list().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // With nothing playing, this option only shows a toast.
        app.option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upLeadsBackToTheLauncher() {
        // Home starts the Launcher and finishes this screen.
        app.option(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pausesStopsAndRewindsTheRowThatPlays() {
        app.choose(2, 14);
        // Moves to 5000 so that entry 18 has a position to reset to 0.
        app.audio.seekTo(5000);
        // Row 1 is not the playing row, so it lacks entry 16, which pauses row 2 below.
        assertFalse(SectionTestSupport.hasGroup(app.menuOf(1), 16));
        app.choose(2, 16);
        assertTrue(app.audio.isPaused());
        // Entry 18 rewinds the paused track to 0, and entry 17 then stops it.
        app.choose(2, 18);
        assertEquals(0, app.audio.getPosition());
        app.choose(2, 17);
        assertTrue(app.audio.isStopped());
    }

    // Launched with a track, it plays it once the service is idle (isStopped).
    @Test
    public void playsTheTrackItWasLaunchedWith() throws Exception {
        // Drops the default helper and reopens with AutoPlayTrack set to 1, so "Tone Two" must
        // already be playing when open returns.
        app.stop();
        app = new SectionTestSupport<>();
        Intent extras = new Intent().putExtra("AutoPlayTrack", 1);
        app.open(Audio526640.class, extras.getExtras());
        assertTrue(app.audio.isPlaying());
        assertEquals("Tone Two", app.audio.getCurrentItem().title);
    }

    // It wrote the settings package with another prefix.
    @Test
    public void asksForTheWriteSettingsOfThisApp() {
        // Marking WRITE_SETTINGS as errored makes Settings.System.canWrite false, so entry 3 on
        // row 1 must ask before it can set the sound.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(screen));
        app.choose(1, 3);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the confirm dialog and settling opens the system write-settings screen for a
        // package URI built from this app's package.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.Soldeno.DangdutNewPalapa", settings.getDataString());
    }

    @Test
    public void doesNotFetchTheStatusOfAStreamThatFailedBefore() throws Exception {
        // With the server down, showing the stream's info records STREAM in lastBadHtml and hides
        // the status line.
        SectionTestSupport.stopMediaServer();
        app.choose(3, 6);
        assertEquals(STREAM, screen.lastBadHtml);
        assertEquals(View.GONE, trackInfoDialog().findViewById(R.id.shoutcast_text).getVisibility());

        SectionTestSupport.startMediaServer();
        // An HTTP 200 from a status page proves the server is back, so the status line that stays
        // hidden on the second open follows from the remembered failure.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(STREAM.replace("stream", "7.html")).openConnection()).getResponseCode());
        app.choose(3, 6);
        assertEquals(View.GONE, trackInfoDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void showsTitleAndDescriptionWhenABundledFileCannotBeOpened() {
        ((AudioItem) ((PlaylistAdapter) app.list().getAdapter()).getItem(1)).uri = "missing.mp3";
        // Row 1's URI now names a file that cannot be opened, yet title and description still come
        // from the item and the artist field is hidden.
        app.choose(1, 6);
        View info = trackInfoDialog().getWindow().getDecorView();
        assertEquals("Tone Two", text(info, R.id.title_text));
        assertEquals("Another bundled tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void reportsTrackInfoAsUnavailableWhenNoTrackIsPending() {
        // Asks for dialog 3 without first choosing a track; the screen answers with the
        // unable_to_get_track_info toast.
        screen.showDialog(3);
        app.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgetsACachedFileThatIsGoneWhenTheScreenComesBack() {
        // Caches the song, deletes its file behind the cache's back, then takes the screen through
        // pause, stop, restart, start and resume; afterwards the item is no longer pinned and
        // entry 12 is offered again.
        app.choose(2, 12);
        assertTrue(new File(app.cache.getItemPath(app.cache.getItem(SONG_2).fileName)).delete());
        app.controller.pause().stop();
        app.controller.restart().start().resume();
        app.settle();
        assertFalse(app.cache.getItem(SONG_2).pinned);
        assertTrue(SectionTestSupport.hasGroup(app.menuOf(2), 12));
    }
}
