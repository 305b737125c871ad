/*
 * Runs one save per intent on the IntentService worker thread: it looks up the named map, writes
 * it with a fresh CancelFlag and broadcasts the outcome locally. When onDestroy cancels the flag
 * of a save in progress, save returns early without replacing the file. That save then reports
 * CANCELLED.
 */
package com.Soldeno.DangdutNewPalapa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (AudioCacheService.getMap) to that file and
 * replies SAVED, CANCELLED or ERROR with the same FILENAME. It is started with
 * startForegroundService, so it runs in the foreground on the "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x41435331;

    private LocalBroadcastManager broadcastManager;
    /**
     * Flag of the save running now, replaced for each intent and cancelled by onDestroy.
     */
    private CancelableTask cancelSignal;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply broadcast at all.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the default, kept when no map is found under the name or when save throws.
        String action = "com.Soldeno.DangdutNewPalapa.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            cancelSignal = new CancelFlag();
            try {
                map.save(this, filename, cancelSignal);
                // Checked after save returns: a cancel during the save makes save return without
                // throwing, so CANCELLED is chosen here.
                action = cancelSignal.isCancelled()
                        ? "com.Soldeno.DangdutNewPalapa.AudioCacheSaver.broadcast.CANCELLED"
                        : "com.Soldeno.DangdutNewPalapa.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply echoes FILENAME, possibly null, so listeners can tell which map's save
        // finished.
        broadcastIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
