/*
 * Runs as an Android service that owns the current audio cache map and drives separate downloader,
 * loader, saver and updater services through in-process local broadcasts. Clients bind or send
 * action intents to choose a cache file, to start, cancel or delete downloads, and to query items;
 * helper results update the map and are re-announced as AudioCache broadcasts. Maps live in a
 * static registry keyed by cache filename, filled before a saver starts and read when the loader
 * reports back. A count of active downloads holds a foreground notification, and when it reaches
 * zero the map is saved if it changed since the last save.
 */
package com.Soldeno.DangdutNewPalapa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheDownloadTask {

    /**
     * Returning true tells Android to call onRebind when new clients bind after every client has
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Builds a new binder around this service instance on every call.
        return new ServiceBinder<>(this);
    }

    /**
     * Each receiver field is created and registered once in onCreate, guarded by its null check,
     * and is unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Package-private and set in onCreate; every broadcast this service sends or listens for goes
     * through this in-process manager, so none of them leave the app.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the selected cache file. An empty string means none has been chosen yet, and
     * selectCache then keeps the entries added so far and merges them into the first selected
     * cache.
     */
    private String currentCacheName = "";

    /**
     * Name of the cache file a saver was started for and has not yet reported on. startSaver skips
     * a request for this same name, and the saver receiver acts only on results for it before
     * resetting it to an empty string.
     */
    private String savingFilename;
    /**
     * Stamped by each status change the attached map reports and after each load or merge;
     * compared against lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set only on a SAVED result, and set to saveStartTime rather than to the time the result
     * arrived.
     */
    private long lastSaveTime;
    /**
     * Time the latest saver was launched. It is copied into lastSaveTime when that save succeeds,
     * so changes stamped while the saver was running still count as unsaved.
     */
    private long saveStartTime;
    /**
     * Plays the same role for the loader that savingFilename plays for the saver: it blocks a
     * second loader for the same name and is reset when a matching result arrives.
     */
    private String loadingFilename;
    /**
     * A cache name whose load waits for the running save. When the saver reports any outcome, a
     * non-empty value here is passed to startLoader and reset; startLoader also resets it when it
     * starts that name itself.
     */
    private String pendingLoadName = "";
    /**
     * Incremented each time the foreground notification is shown and decremented by
     * finishDownload, which clamps it at zero. Each increment in download is matched by one
     * finishDownload, either at once or when a later broadcast reports that URI.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are in flight as far as this service knows, added by download and by
     * the DOWNLOADING broadcast. An empty set is held as null, so readers must allow for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so maps outlive a single service instance and the public static getMap can look them
     * up by filename; registerMap creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Fixed argument handed to the AudioCacheMap constructor for each fresh map made in this
     * service.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to each map this service adopts. It turns the map's delete outcome into a DELETED
     * broadcast, or into an ERROR broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built in a field initializer, which Java runs in declaration order, so deleteListener above
     * is already set here; moving this line above it would pass null. Its status listener is
     * attached only in onCreate.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    private StatusListener statusListener;

    /**
     * Attached in onCreate, switchCache and finishMerge to the map being made current. Each
     * reported change stamps lastChangeTime before broadcasting, which is what later lets
     * saveIfChanged and ONLY_IF_CHANGED saves detect unsaved work.
     */
    private StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, newState);
            if (statusListener != null)
                statusListener.onStatusChanged(fromUri, newState);
        }
    };


    /**
     * Called once per download request. Calling startForeground again with the same id only
     * replaces the notification, and PROGRESS updates post to that id too, so one notification
     * covers all downloads while the counter tracks how many are open.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry, and a null or empty filename is ignored; putting a map under
     * an existing name replaces the old one.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Persists a flag in the private AudioCacheService preferences under the key notfound_ plus
     * the filename, and apply writes it asynchronously. mergeAndDelete reads it through
     * isMarkedNotFound and skips such names.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map before launching, so the map is in the registry under that name by the
     * time the saver runs. A request for the name already being saved is dropped, not queued.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME", filename);
                savingFilename = filename;
                // Stamped before the saver starts, so any change stamped afterwards is newer.
                // Example: a change at 100, a save starting at 200 and a change at 250; SAVED sets
                // lastSaveTime to 200, and 250 > 200 keeps the map marked changed.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no map registered under the name, a fresh empty map becomes current at once, unless
     * merging keeps the current map, and the loader is started to fill it. When LOADED arrives for
     * that name, the loader receiver calls
     * this again with merge true. If a different map is then registered, entries added in the
     * meantime are merged into it.
     */
    private void switchCache(String newCacheFileName, boolean merge) {
        AudioCacheMap newMap = getMap(newCacheFileName);
        if (newMap == null) {
            // No map in memory yet, so start a loader for the cache file
            if (!merge || currentMap == null) currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentMap.statusListener = broadcastStatusListener;
            // Registered before the loader starts, so getMap finds this map even while loading. On
            // LOADED the merge call either finds this same map and adopts it as is, or finds a map
            // stored since then and merges into it.
            registerMap(newCacheFileName, currentMap);
            startLoader(newCacheFileName);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = broadcastStatusListener;
            // Entries of the outgoing map are merged in only when merge was requested and only
            // when it is a different object; merging a map into itself is skipped.
            if (merge && currentMap != null) {
                if (newMap != currentMap) {
                    newMap.mergeFrom(currentMap);
                }
            }
            currentMap = newMap;
        }
        // Set on both branches, so the loader receiver's check against currentCacheName matches
        // once LOADED arrives for this name.
        currentCacheName = newCacheFileName;
    }

    /**
     * False for a null or empty name, or when the flag was never written.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Called on a MERGE_AND_DELETE LOADED result. It returns false and changes nothing when the
     * name is empty, is the current cache or has no registered map. Otherwise the loaded map
     * absorbs the current entries and becomes current under the current name, the source file is
     * deleted if present, and its registry entry is removed.
     */
    private boolean finishMerge(String sourceCacheName) {
        if (sourceCacheName != null && sourceCacheName.length() > 0 && !sourceCacheName.equals(currentCacheName)) {
            AudioCacheMap sourceMap = getMap(sourceCacheName);
            if (sourceMap != null) {
                if (sourceMap != null) {
                    sourceMap.deleteListener = deleteListener;
                    sourceMap.statusListener = broadcastStatusListener;
                    // When the loaded map is already the current one there is nothing to merge,
                    // but it is still re-registered under the current name below.
                    if (sourceMap != currentMap) {
                        if (currentMap != null) {
                            sourceMap.mergeFrom(currentMap);
                        }
                    }
                    currentMap = sourceMap;
                    // The loaded map now serves the current cache name, so a later save of the
                    // current cache writes the merged content.
                    registerMap(currentCacheName, currentMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs as a task whose outcome is ignored.
                File cacheFile = getFileStreamPath(sourceCacheName);
                String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onFileDeleted(boolean success) {
                        }
                    }
                    ).execute(new String[]{cacheFilePath});
                }
                // Flagged as not found so that a later mergeAndDelete for this name does not
                // relaunch the loader on a file that was just deleted.
                markNotFound(AudioCacheService.this, sourceCacheName);
                if (sourceCacheName != null && sourceCacheName.length() > 0) {
                    if (cacheMaps != null) {
                        // The source map stays reachable as currentMap but is dropped from the
                        // registry under its old name.
                        cacheMaps.remove(sourceCacheName);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Every AudioCache broadcast here has the same shape: a fixed action, the default category,
     * and the item or cache name in an extra, sent through the local manager.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.Soldeno.DangdutNewPalapa.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.STATUS", status.name());
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.Soldeno.DangdutNewPalapa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.Soldeno.DangdutNewPalapa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Soldeno.DangdutNewPalapa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", fromUri);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Soldeno.DangdutNewPalapa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", fromUri);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Soldeno.DangdutNewPalapa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", fromUri);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with FILE set to an empty string and no ERROR_MESSAGE; used where no URI or text
     * is at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Soldeno.DangdutNewPalapa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but carries the message and the affected URI.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Soldeno.DangdutNewPalapa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when the last download finishes and in onDestroy. The save goes to the current cache
     * name, and startSaver ignores it when that name is empty.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            long startedTime = System.currentTimeMillis();
            startSaver(currentCacheName, currentMap);
        }
    }

    /**
     * Registers the current map under the current name and starts its save before selectCache
     * switches away, so the outgoing cache is written under its own name.
     */
    private void saveCurrent() {
        registerMap(currentCacheName, currentMap);
        saveCache(currentCacheName);
    }

    /**
     * lastSaveTime is set when the saver reports SAVED, to the time that save started. Equal
     * timestamps count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each later setContentText or setProgress call edits the same
     * builder. The channel id matches the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Drops the set to null when it empties, keeping the null-means-empty rule that isPending and
     * markPending rely on.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Balances one showForegroundNotification. Example: two downloads raise the count to 2; the
     * first result drops it to 1 and nothing else happens; the second drops it to 0, which saves
     * if changed and removes the notification. Extra calls cannot take it below zero.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Takes the part after the last forward slash, or after the last backslash only when there is
     * no forward slash. Example: "music/a/song.mp3" gives "song.mp3"; a path with no separator is
     * returned whole; null gives an empty string.
     */
    private static String baseName(String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) pos = path.lastIndexOf('\\');
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }


    /**
     * Applies each downloader result to the current map only when the download is tagged with the
     * current cache name or the current map already holds its URI. Other results are ignored,
     * except DOWNLOADED, which is also forwarded to the updater when the tag differs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.AUDIO_CACHE_FILENAME");
            // Compared against the cache name this service put in the download request, so a
            // download started before a cache switch counts as foreign after it.
            boolean activeCache = cacheName != null && cacheName.equals(currentCacheName);
            if ("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeCache || currentMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI pending even when the download was started elsewhere, so
                        // the later DOWNLOADED, CANCELLED or ERROR result calls finishDownload;
                        // the clamp in finishDownload keeps such extra calls from driving the
                        // count negative.
                        markPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.Soldeno.DangdutNewPalapa.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeCache || currentMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH");
                        currentMap.setComplete(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePending on the next line; swapping the two would make
                        // isPending false and skip finishDownload for a download this service
                        // started.
                        boolean ours = activeCache || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (ours) {
                            finishDownload();
                        }

                    }
                    if (!activeCache) {
                        // The download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH");
                        if (cacheName != null && cacheName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // Copies every extra of the downloader result, then adds the cache
                            // name, the URI as KEY and the saved path as PATH. The updater is
                            // started as a foreground service, and its broadcasts are handled by
                            // AudioCacheUpdaterReceiver. When the current map also holds the URI,
                            // both the map update above and this forward happen.
                            Intent updateIntent = new Intent("com.Soldeno.DangdutNewPalapa.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updateIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.KEY", fromUri);
                            updateIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeCache || currentMap.containsItem(fromUri)) {
                        long progress = intent.getLongExtra("com.Soldeno.DangdutNewPalapa.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.Soldeno.DangdutNewPalapa.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH");
                        String fileName = toPath != null ? baseName(toPath) : "";
                        // Progress and total arrive as byte counts in longs and are cast to int
                        // for setProgress; a missing extra leaves its value at zero. The text is
                        // just the saved file's base name.
                        Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeCache || currentMap.containsItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // The foreground count is released only for pending URIs or for downloads
                        // tagged with the current cache.
                        if (activeCache || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
            if ("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeCache || currentMap.containsItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE");
                        // With a message, the rebroadcast carries only ERROR_MESSAGE, without the
                        // URI; without one, broadcastError sends an empty FILE extra instead.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.Soldeno.DangdutNewPalapa.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (activeCache || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Whatever the name, the map saved is always currentMap, so SAVE_CACHE with an explicit
     * filename writes the current map under that name.
     */
    private void saveCache(String cacheName) {
        startSaver(cacheName, currentMap);
    }

    /**
     * Handles a null set and a null URI.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * ArraySet keeps duplicates out, so marking a URI twice needs only one removal.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * These accessors fall back to empty values when currentMap is null, which is the state after
     * onDestroy.
     */
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Joins the given name onto the current map's directory without checking that the file exists.
     */
    public final String getItemPath(String fileName) {
        if (currentMap != null) {
            return new File(currentMap.getDirectory(), fileName).getPath();
        } else {
            return "";
        }
    }

    public final String getItemFileName(String key) {
        if (currentMap != null) {
            return currentMap.getFileName(key);
        } else {
            return "";
        }
    }

    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        } else {
            return false;
        }
    }

    public final boolean containsItem(String key) {
        if (currentMap != null) {
            return currentMap.containsItem(key);
        } else {
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setStatus(key, state);
        }
    }

    public final void setItemComplete(String key, boolean complete) {
        if (currentMap != null) {
            currentMap.setComplete(key, complete);
        }
    }

    /**
     * Expects a non-null name. An empty name is ignored, and reselecting the current name does
     * nothing.
     */
    public final void selectCache(String mapFilename) {
        if (mapFilename.length() > 0) {
            if (currentMap != null) {
                if (mapFilename.equals(currentCacheName)) return;
                // First selection: entries made before any cache was chosen are kept and carried
                // into the new cache instead of being saved under a name.
                if (!(currentCacheName != null && currentCacheName.length() > 0)) {
                    switchCache(mapFilename, true);
                    return;
                }
                // The outgoing cache is saved under its own name before the switch, and a fresh
                // map is then used for the new name until its loader reports LOADED.
                saveCurrent();
            }
            switchCache(mapFilename, false);
        }
    }

    /**
     * Uses plain startService, unlike the saver and updater, which are started as foreground
     * services.
     */
    final void startLoader(String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            // Repeated requests for the name already loading are dropped until a result clears
            // loadingFilename.
            if (!cacheName.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME", cacheName);
                loadingFilename = cacheName;
                startService(intent);
                if (cacheName.equals(pendingLoadName))
                    pendingLoadName = "";
            }
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setProgressStatus(fromUri, progress, status);
        }
    }

    /**
     * Returns true when the download was started, is already pending, or its file is already in
     * the cache; returns false when there is no map, no URI or no network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before touching the counter, so a repeated request for a running download adds
        // no second foreground count.
        if (isPending(fromUri)) return true;
        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();
        // The count goes up here, before any check. Each path below either marks the URI pending,
        // so a later result balances it, or calls finishDownload itself.
        showForegroundNotification(notification);

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && currentMap.isCached(fromUri)) {
                String path = currentMap.getPath(fromUri);
                // A cached entry whose file is gone from disk falls through and is downloaded
                // again.
                if (new File(path).exists()) {
                    currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    finishDownload();
                    return true;
                }
            }
            // NetworkState.isAvailable gates only new downloads; the already-cached shortcut above
            // runs offline.
            if (NetworkState.isAvailable()) {
                currentMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory and its parents, then chooses and stores the file
                // name, so the map holds the target path before the downloader starts.
                new File(currentMap.getDirectory()).mkdirs();
                String filename = currentMap.createFileName(fromUri);
                currentMap.setFileName(fromUri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", fromUri);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH", currentMap.getPath(fromUri));
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", autoplay);
                // The downloader receiver compares this tag with currentCacheName to decide
                // whether the result belongs to the active cache.
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.Soldeno.DangdutNewPalapa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Marked only after the request is sent; from now on a second call for this URI
                // returns early at the top.
                markPending(fromUri);
                return true;
            }
        }
        // Reached when there is no map, no URI or no network; undoes the increment made above.
        finishDownload();
        return false;
    }

    public final boolean downloadItem(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The outcome comes back as a
     * downloader CANCELLED broadcast, which sets the status and releases the count.
     */
    public final void cancelDownload(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.Soldeno.DangdutNewPalapa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", fromUri);
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the request is accepted, not when the file is gone; the outcome arrives
     * later as DELETED or ERROR. It needs a cached item and available network, and a blank stored
     * path returns true with nothing done.
     */
    public final boolean deleteItem(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && NetworkState.isAvailable() && currentMap.isCached(fromUri)) {
            final String savedPath = currentMap.getPath(fromUri);
            if (savedPath != null && savedPath.length() > 0) {
                if (new File(savedPath).exists()) {
                    // Captures the map now, so a cache switch before the delete finishes still
                    // updates the map the item came from.
                    final AudioCacheMap map = currentMap;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onFileDeleted(boolean success) {
                            if (success) {
                                map.setComplete(fromUri, false);
                                map.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, savedPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, savedPath));
                            }
                        }
                    }).
                            execute(new String[]{savedPath});
                } else {
                    // The file is already missing, so the entry is reset directly, with no
                    // broadcast.
                    currentMap.setComplete(fromUri, false);
                    currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Launch the loader for the specified cache file.
     * If we find and successfully load the file, merge the loaded
     * content into the current map, remove the cache from memory, and delete the file.
     *
     * @param sourceCacheFileName Filename of cache to be merged and deleted.
     */
    public final void mergeAndDelete(final String sourceCacheFileName) {
        // Expects a non-null name. Skips names flagged as not found, and skips the current cache,
        // which finishMerge would reject anyway.
        if (sourceCacheFileName.length() > 0 && !isMarkedNotFound(this, sourceCacheFileName) && !sourceCacheFileName.equals(currentCacheName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME", sourceCacheFileName);
            intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything broadcasts, since the broadcast helpers and receivers all
        // use this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the id "audio_cache" must match the
        // builder in getNotificationBuilder. The channel has low importance, no lights, vibration
        // or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is missing or is the shared EMPTY instance is replaced by a fresh one, so
        // this service does not adopt AudioCacheMap.EMPTY as its own.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentMap.statusListener = broadcastStatusListener;
        // Listens for the five downloader broadcast actions; the three receivers below follow the
        // same pattern for saver, loader and updater results.
        if (downloaderReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.DOWNLOADED");
            filter1.addAction("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.DOWNLOADING");
            filter1.addAction("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.PROGRESS");
            filter1.addAction("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.CANCELLED");
            filter1.addAction("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter1);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.Soldeno.DangdutNewPalapa.AudioCacheSaver.broadcast.SAVED");
            filter2.addAction("com.Soldeno.DangdutNewPalapa.AudioCacheSaver.broadcast.CANCELLED");
            filter2.addAction("com.Soldeno.DangdutNewPalapa.AudioCacheSaver.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter2);
                // Starting with empty names lets the first saver or loader request go through;
                // onDestroy does the same reset when it unregisters.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.LOADED");
            filter3.addAction("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter3.addAction("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.CANCELLED");
            filter3.addAction("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter3);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter4 = new IntentFilter("com.Soldeno.DangdutNewPalapa.AudioCacheUpdater.broadcast.SAVED");
            filter4.addAction("com.Soldeno.DangdutNewPalapa.AudioCacheUpdater.broadcast.CANCELLED");
            filter4.addAction("com.Soldeno.DangdutNewPalapa.AudioCacheUpdater.broadcast.ERROR");
            filter4.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter4);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so this instance does not handle the SAVED result of
        // this save, and lastSaveTime is not updated by it.
        saveIfChanged();
        if (currentMap != null) {
            // Detaching the listeners keeps the map, which may still sit in the static registry,
            // from calling back into a destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // From here on the public accessors return their empty defaults.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects every start intent to carry an action. The service returns START_NOT_STICKY, so
        // Android does not restart it with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.Soldeno.DangdutNewPalapa.AudioCache.action.START")) {
            // No-op (intent only used to create cache service)

        } else if (action.equals("com.Soldeno.DangdutNewPalapa.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache name; with neither,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && (currentCacheName != null && currentCacheName.length() > 0)) {
                filename = currentCacheName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.Soldeno.DangdutNewPalapa.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save unless a change was stamped after the last successful
            // save began.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }

        } else if (action.equals("com.Soldeno.DangdutNewPalapa.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentCacheName != null && currentCacheName.length() > 0)) {
                filename = currentCacheName;
            }
            // startLoader ignores empty names and names already loading.
            startLoader(filename);

        } else if (action.equals("com.Soldeno.DangdutNewPalapa.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.Soldeno.DangdutNewPalapa.AudioCache.action.DOWNLOAD")) {
            // Extras are passed straight through; a missing FROM_URI makes download balance its
            // count and return false.
            download(intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI"), intent.getBooleanExtra("com.Soldeno.DangdutNewPalapa.extra.OVERWRITE", false), intent.getBooleanExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.Soldeno.DangdutNewPalapa.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI"));

        }
        // If the process is killed, the service is not recreated until a new start or bind.
        return START_NOT_STICKY;
    }

    /**
     * Two kinds of load share these broadcasts: ordinary loads of the selected cache, and merge
     * loads started by mergeAndDelete. The MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                    // A merge result stamps a change so the merged content is saved later, and
                    // LOADED is broadcast only when finishMerge actually merged. loadingFilename
                    // is left alone, since mergeAndDelete does not set it.
                    if (intent.getBooleanExtra("com.Soldeno.DangdutNewPalapa.extra.MERGE_AND_DELETE", false)) {
                        if (finishMerge(cacheName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                        }
                    } else {
                        // A load that finishes after another cache was selected is not adopted.
                        if (cacheName.equals(currentCacheName)) {
                            switchCache(cacheName, true);
                            if (cacheName.equals(pendingLoadName))
                                pendingLoadName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                            // Cleared only here, after adoption, so a repeated LOAD_CACHE for this
                            // name during the load does not start a second loader.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME");
                // Results for names other than the one loading are dropped.
                if (cacheName != null && cacheName.equals(loadingFilename)) {
                    broadcastCancelled(cacheName);
                    loadingFilename = "";
                }
            } else if ("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME");
                if (intent.getBooleanExtra("com.Soldeno.DangdutNewPalapa.extra.MERGE_AND_DELETE", false)) {
                    // Unable to find cache file, but we must remember that it doesn't exist to avoid repeatedly trying to load a file that isn't there.
                    markNotFound(AudioCacheService.this, cacheName);
                } else {
                    if (cacheName != null && cacheName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME");
                // Errors from merge loads are dropped without setting the not-found flag, so a
                // later mergeAndDelete for that name tries again.
                if (!intent.getBooleanExtra("com.Soldeno.DangdutNewPalapa.extra.MERGE_AND_DELETE", false)) {
                    if (cacheName != null && cacheName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }


    /**
     * Results count only when they name the save in progress; any counted outcome clears
     * savingFilename and starts the waiting load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.DangdutNewPalapa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME");
                // Only a SAVED for the name in savingFilename moves lastSaveTime; a result for any
                // other name is ignored.
                if (cacheName != null && cacheName.equals(savingFilename)) {
                    // This clears hasChangedSinceSave for changes stamped before the save started.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Soldeno.DangdutNewPalapa.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME", cacheName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.Soldeno.DangdutNewPalapa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME");
                // A cancelled save leaves lastSaveTime alone, so the map still counts as changed
                // and the next saveIfChanged retries it.
                if (cacheName != null && cacheName.equals(savingFilename)) {
                    broadcastCancelled(cacheName);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.Soldeno.DangdutNewPalapa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME");
                // Handled like cancellation, but reported with the generic ERROR broadcast.
                if (cacheName != null && cacheName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }

    }


    /**
     * Handles results from the updater started for downloads tagged with another cache file; the
     * URI arrives in the KEY extra and the path in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.DangdutNewPalapa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.PATH");
                    if (intent.getBooleanExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.Soldeno.DangdutNewPalapa.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URI can still be pending here, for example a download started before
                    // selectCache switched away whose URI the new map lacks; this is where its
                    // foreground count is released. DOWNLOADED is broadcast either way.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.Soldeno.DangdutNewPalapa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled or failed update only releases the count for a pending URI; the
                    // current map is not changed.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.Soldeno.DangdutNewPalapa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }

    }


}
