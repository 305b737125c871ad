/*
 * Runs the shared Audio5277ScreenJobs tests against Audio527784, whose remote row is song_1.mp3
 * with the title "Remote Song 1". It adds no tests of its own.
 */
package com.Soldeno.DangdutNewPalapa;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio527784Test extends Audio5277ScreenJobs<Audio527784> {

    @Override
    Class<Audio527784> type() {
        return Audio527784.class;
    }

    @Override
    String remoteFile() {
        return SectionTestSupport.SERVER + "/files/song_1.mp3";
    }

    @Override
    String remoteTitle() {
        return "Remote Song 1";
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio527784_PlaylistManager.readStatus(screen);
    }

    @Override
    boolean showingTrackInfo() {
        return screen.showingTrackInfo;
    }
}
