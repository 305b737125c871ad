package com.Soldeno.DangdutNewPalapa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than the current one (action SET_DOWNLOADED:
 * AUDIO_CACHE_FILENAME, KEY, PATH). The index is taken from memory if registered, else loaded from
 * its file; KEY is marked complete and DOWNLOADED with PATH's file, and the index is saved. The
 * reply is SAVED with the request's extras, or CANCELLED / ERROR with KEY. It is started with
 * startForegroundService, so it runs in the foreground on the "audio_cache" channel.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x41435532;

    private LocalBroadcastManager broadcastManager;
    private CancelableTask cancelSignal;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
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
        if (intent == null || !"com.Soldeno.DangdutNewPalapa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String cacheName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.KEY");
        String path = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.PATH");
        String action = "com.Soldeno.DangdutNewPalapa.AudioCacheUpdater.broadcast.ERROR";
        if (cacheName != null && cacheName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            cancelSignal = new CancelFlag();
            try {
                AudioCacheMap map = AudioCacheService.getMap(cacheName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        map.load(this, cacheName, cancelSignal);
                    } catch (FileNotFoundException e) {
                        // A cache file not written yet starts out empty.
                    }
                }
                if (!cancelSignal.isCancelled()) {
                    map.setFileName(key, new File(path).getName());
                    map.setComplete(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    map.save(this, cacheName, cancelSignal);
                }
                action = cancelSignal.isCancelled()
                        ? "com.Soldeno.DangdutNewPalapa.AudioCacheUpdater.broadcast.CANCELLED"
                        : "com.Soldeno.DangdutNewPalapa.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (action.endsWith(".SAVED")) {
            broadcastIntent.putExtras(intent);
        } else {
            broadcastIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.KEY", key);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
