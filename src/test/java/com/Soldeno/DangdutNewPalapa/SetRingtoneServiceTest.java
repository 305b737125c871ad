/*
 * Tests SetRingtoneService by calling onHandleIntent directly with an asset track of folder
 * Audio526621, then checking both the local broadcast it answers with and the device's default
 * ringtone. setUp builds the service and records the action of every RINGTONE_SET or ERROR
 * broadcast. setAsRingtone sends the request and idles the main looper so that those broadcasts
 * arrive before the assertions.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final List<String> answers = new ArrayList<>();
    private SetRingtoneService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // Only the two result actions are recorded, in order of arrival.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    private void setAsRingtone(String assetName) {
        AudioItem item = new AudioItem();
        item.title = "Tone one";
        // The uri is only a file name; the success test expects it to be found under the folder
        // extra, at Audio526621/tone_1.mp3 in the assets.
        item.uri = assetName;
        item.trackType = AudioItem.TrackType.ASSET;
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio526621");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        service.onHandleIntent(intent);
        // Local broadcasts are delivered from the main looper, so answers stays empty until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTheAssetAndMakesItTheRingtone() throws Exception {
        setAsRingtone("tone_1.mp3");

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, answers.get(0));
        // The copy is read back through the content resolver from the uri now set as the default
        // ringtone.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE);
        byte[] copy = read(service.getContentResolver().openInputStream(ringtone));
        byte[] asset = read(service.getAssets().open("Audio526621/tone_1.mp3"));
        // Guards against the byte comparison passing with two empty arrays.
        assertTrue(asset.length > 0);
        assertArrayEquals(asset, copy);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads in 4096-byte chunks until read returns -1 at end of stream.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void aMissingAssetAnswersErrorAndLeavesTheRingtone() {
        setAsRingtone("no_such_tone.mp3");

        assertEquals(SetRingtoneService.ACTION_ERROR, answers.get(0));
        // A missing asset must leave no default ringtone behind, as the fresh environment had
        // none.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
    }
}
