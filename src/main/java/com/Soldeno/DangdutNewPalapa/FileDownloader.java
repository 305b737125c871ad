/*
 * IntentService queues every start intent and runs onHandleIntent for them one at a time on its
 * worker thread. A CANCEL intent is handled first in onStartCommand on the main thread: the cancel
 * time goes into cancelRequests, and the CancelFlag of the running download is raised if its URI
 * matches. When a request reaches the worker, its timestamp is checked against that map. The body
 * is then streamed through HttpURLConnection while the flag is polled, and exactly one final
 * broadcast is sent. currentUri and currentTask are read and written only under the service's
 * monitor, so the main thread sees them as a consistent pair.
 */
package com.Soldeno.DangdutNewPalapa;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into the file TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast. The body is written to a ".part"
 * file that is renamed when complete, so a file at TO_PATH is always whole. A CANCEL request stops
 * the running download of its URI and drops queued requests for it made before the cancel.
 */
public class FileDownloader extends IntentService {

    /**
     * Progress broadcasts are throttled to at most one per half second, plus the final one.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private LocalBroadcastManager broadcastManager;
    /**
     * Cancel time by URI, written on the main thread and consumed on the worker thread.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();
    /**
     * Set only while one download runs, and cleared in the finally block of onHandleIntent.
     */
    private String currentUri;
    private CancelableTask currentTask;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            // Raising the flag ends the read loop at its next chunk; the part file is then deleted
            // and CANCELLED is reported.
            if (currentTask != null) {
                currentTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, because onHandleIntent is busy with the download to stop.
        if (intent != null && "com.Soldeno.DangdutNewPalapa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                // Without a TIMESTAMP extra, the cancel is stamped with the current time.
                cancelRequests.put(fromUri, intent.getLongExtra("com.Soldeno.DangdutNewPalapa.extra.TIMESTAMP", System.currentTimeMillis()));
                synchronized (this) {
                    // Only the running download of the same URI is interrupted; queued requests
                    // are dropped later by the timestamp check in onHandleIntent.
                    if (currentTask != null && fromUri.equals(currentUri)) {
                        currentTask.cancel();
                    }
                }
            }
        }
        // The CANCEL intent is also queued, so onHandleIntent can report it if no request consumed
        // the entry.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI");
        if ("com.Soldeno.DangdutNewPalapa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // No request took this cancel: report it anyway, so the entry leaves its queued state.
            if (fromUri != null && cancelRequests.remove(fromUri) != null) {
                broadcastCancelled(intent);
            }
            return;
        }
        String toPath = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH");
        // A missing or empty source or target is reported as an error with no network access.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        Long cancelTime = cancelRequests.get(fromUri);
        // Example: a cancel stamped 1000 drops a request stamped 900 and removes the entry, while
        // a request stamped 1100 proceeds and leaves the entry in place. A request without a
        // timestamp reads 0 and is always dropped while an entry exists.
        if (cancelTime != null && intent.getLongExtra("com.Soldeno.DangdutNewPalapa.extra.TIMESTAMP", 0L) <= cancelTime) {
            cancelRequests.remove(fromUri);
            broadcastCancelled(intent);
            return;
        }
        CancelFlag task = new CancelFlag();
        // Published before the download starts so that a cancel arriving meanwhile reaches this
        // flag.
        synchronized (this) {
            currentUri = fromUri;
            currentTask = task;
        }
        try {
            download(intent, fromUri, toPath, task);
        } finally {
            synchronized (this) {
                currentUri = null;
                currentTask = null;
            }
        }
    }

    private void download(Intent request, String fromUri, String toPath, CancelableTask task) {
        File target = new File(toPath);
        // An existing target without OVERWRITE is reported as downloaded without any network
        // access.
        if (target.exists() && !request.getBooleanExtra("com.Soldeno.DangdutNewPalapa.extra.OVERWRITE", false)) {
            broadcastDownloaded(request);
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // Makes the system create the app's folder on external storage, which holds the cache.
            getExternalFilesDir(null);
            File directory = target.getParentFile();
            // The result of mkdirs is not checked; a missing directory surfaces as an IOException
            // when the part file is opened.
            if (directory != null) directory.mkdirs();
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Timeouts of 15 s to connect and 30 s per read; a timeout throws an IOException and
            // ends in the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, is an error carrying the code
            // and message.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            // Parameters are stripped and case folded: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing header gives an empty string.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.Soldeno.DangdutNewPalapa.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String type : unacceptable) {
                    if (type != null && type.equalsIgnoreCase(mimeType)) {
                        broadcastError(request, "Unacceptable content type " + mimeType + " from " + fromUri);
                        return;
                    }
                }
            }
            // An unknown length (-1) becomes 0, which turns off the completeness check below and
            // reports a total of 0 with each progress broadcast.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            broadcastDownloading(request);
            long bytes = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    // The loop ends at end of stream, when read returns -1.
                    while ((count = in.read(buffer)) > 0) {
                        // Checked after each read and before the write, so a cancel stops the loop
                        // without writing that chunk.
                        if (task.isCancelled()) break;
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = SystemClock.elapsedRealtime();
                        // lastProgress starts at 0 and elapsedRealtime counts from boot, so the
                        // first chunk normally broadcasts at once.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = now;
                            broadcastProgress(request, bytes, totalBytes);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (task.isCancelled()) {
                part.delete();
                // The cancel entry is consumed here, so a later request for the same URI is not
                // dropped by it.
                cancelRequests.remove(fromUri);
                broadcastCancelled(request);
                return;
            }
            // Example: a header of 1000 bytes and a stream of 800 bytes deletes the part file and
            // reports an incomplete download.
            if (totalBytes > 0 && bytes != totalBytes) {
                part.delete();
                broadcastError(request, "Incomplete download of " + fromUri);
                return;
            }
            // A final progress broadcast always precedes the rename, even if the last throttled
            // one was recent.
            broadcastProgress(request, bytes, totalBytes);
            // The old target is removed first so that renameTo does not run into an existing file.
            if (target.exists()) target.delete();
            // The rename is the single step that makes a finished body appear at TO_PATH.
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            broadcastDownloaded(request);
        } catch (IOException | RuntimeException e) {
            part.delete();
            // An exception after a cancel is reported as a cancellation rather than an error, and
            // the cancel entry is consumed.
            if (task.isCancelled()) {
                cancelRequests.remove(fromUri);
                broadcastCancelled(request);
            } else {
                broadcastError(request, e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Replies carry FROM_URI and AUDIO_CACHE_FILENAME so receivers can match them to a URI in
     * their cache index.
     */
    private Intent reply(String action, Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI", request.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FROM_URI"));
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcastDownloading(Intent request) {
        Intent intent = reply("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.DOWNLOADING", request);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH", request.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH"));
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long bytes, long totalBytes) {
        Intent intent = reply("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TOTAL_BYTES", totalBytes);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH", request.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.TO_PATH"));
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = new Intent();
        intent.setAction("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other replies, DOWNLOADED copies every extra of the request, TO_PATH
        // included.
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(Intent request) {
        broadcastManager.sendBroadcast(reply("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.CANCELLED", request));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply("com.Soldeno.DangdutNewPalapa.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.Soldeno.DangdutNewPalapa.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
