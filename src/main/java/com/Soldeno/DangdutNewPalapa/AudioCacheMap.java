package com.Soldeno.DangdutNewPalapa;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per source URI, held in memory and saved as a JSON file in
 * the app's private files. The downloaded audio files live in one directory shared by all indexes.
 * When more than capacity entries are held, the least recently used one is dropped and its file is
 * deleted; deleteListener is told the outcome. All methods may be called from any thread.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared map that holds nothing. It must not be given listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String CACHE_DIRECTORY = "Android/data/com.Soldeno.DangdutNewPalapa/files/AudioCache";

    public volatile StatusListener statusListener;
    public volatile DeleteResultListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The directory of the cached audio files, in the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY).getPath();
    }

    /**
     * A file name for the URI's download: its last path segment, made safe for the file system and
     * prefixed with the URI's hash so that equal names from different URIs do not collide.
     */
    public String createFileName(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) name = name.substring(name.length() - 64);
        return String.format("%08x", uri.hashCode()) + (name.length() > 0 ? "_" + name : "");
    }

    public synchronized boolean containsItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The entry for the key, or an empty entry when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        if (key == null || key.length() == 0) return;
        synchronized (this) {
            obtain(key).state = state;
        }
        notifyStatus(key, state);
    }

    /**
     * Marks the entry's file as complete or not. A change counts as a status change, so the index is
     * saved again.
     */
    public void setComplete(String key, boolean complete) {
        if (key == null || key.length() == 0) return;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.pinned == complete) return;
            item.pinned = complete;
            state = item.state;
        }
        notifyStatus(key, state);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.pinned && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * Sets the saved playback position of an entry the map holds.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        if (key == null || key.length() == 0) return;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    public void setFileName(String key, String fileName) {
        if (key == null || key.length() == 0) return;
        synchronized (this) {
            obtain(key).fileName = fileName != null ? fileName : "";
        }
    }

    public synchronized String getFileName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The full path of the entry's file, or "" when the entry has no file name.
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        if (fileName.length() == 0) return "";
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * Copies the other map's entries into this one. The other map's entry wins, except that an entry
     * with a complete file is not replaced by one without.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        List<CacheItem> incoming = other.snapshot();
        synchronized (this) {
            for (CacheItem item : incoming) {
                CacheItem mine = items.get(item.uri);
                if (mine != null && mine.pinned && !item.pinned) continue;
                items.put(item.uri, item);
            }
        }
        trim();
    }

    /**
     * Reads the index from the app's private file. Throws FileNotFoundException when the file does
     * not exist. Stops early, leaving the map partly filled, once the task is cancelled.
     */
    public void load(Context context, String filename, CancelableTask task) throws IOException {
        StringBuilder text = new StringBuilder();
        FileInputStream in = context.openFileInput(filename);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) > 0) {
                if (task != null && task.isCancelled()) return;
                text.append(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONObject(text.toString()).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                if (task != null && task.isCancelled()) return;
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem(entry.getString("uri"));
                item.fileName = entry.optString("fileName", "");
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", CacheItem.CacheState.NONE.name()));
                item.pinned = entry.optBoolean("pinned", false);
                item.progress = entry.optInt("progress", 0);
                synchronized (this) {
                    items.put(item.uri, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
        trim();
    }

    /**
     * Writes the index to the app's private file. The file is replaced only when the whole index
     * was written and the task was not cancelled. A download in progress is saved as queued, since
     * it cannot continue after the process ends.
     */
    public void save(Context context, String filename, CancelableTask task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : snapshot()) {
                if (task != null && task.isCancelled()) return;
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("fileName", item.fileName);
                entry.put("state", (item.state == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : item.state).name());
                entry.put("pinned", item.pinned);
                entry.put("progress", item.progress);
                array.put(entry);
            }
            String text = new JSONObject().put("items", array).toString();
            File target = context.getFileStreamPath(filename);
            File temp = new File(target.getPath() + ".tmp");
            Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
            if (task != null && task.isCancelled()) {
                temp.delete();
                return;
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("Unable to write " + target);
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write " + filename, e);
        }
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copy = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            CacheItem c = new CacheItem(item.uri);
            c.fileName = item.fileName;
            c.state = item.state;
            c.pinned = item.pinned;
            c.progress = item.progress;
            copy.add(c);
        }
        return copy;
    }

    /**
     * Returns the key's entry, creating it if needed, and drops the eldest entries over capacity.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            evictOverCapacity(key);
        }
        return item;
    }

    private void trim() {
        synchronized (this) {
            evictOverCapacity(null);
        }
    }

    private void evictOverCapacity(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > Math.max(capacity, 0) && iterator.hasNext()) {
            final CacheItem eldest = iterator.next().getValue();
            if (eldest.uri.equals(keep)) continue;
            iterator.remove();
            if (eldest.fileName != null && eldest.fileName.length() > 0) {
                final String path = new File(getDirectory(), eldest.fileName).getPath();
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            DeleteResultListener listener = deleteListener;
                            if (listener != null) {
                                listener.onDeleteResult(eldest.uri, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
