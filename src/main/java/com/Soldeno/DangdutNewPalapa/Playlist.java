/*
 * Holds a section's tracks with a cursor and an optional shuffled play order, and builds and
 * stores them. PlaylistExpander turns a section's string arrays into items, fetching remote m3u
 * and pls lists on a worker thread, and build() copies its fields into a new Playlist, drawing a
 * play order when shuffling. previous and advance walk play positions and map them to item indexes
 * through order when shuffled. PlaylistLoader writes a Playlist to a private JSON file with its
 * save time and reads it back, restoring items, cursor and order. Both helpers share a state
 * machine in which CANCELLED, once set, is never overwritten.
 */
package com.Soldeno.DangdutNewPalapa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a cursor (the current index), a shuffle order and the repeat
 * mode that decides where the cursor goes at the end of a track.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the cursor moves: MANUAL (next button) always moves on and wraps at the end;
     * TRACK_ENDED (end of a track) follows the repeat mode.
     */
    public enum AdvanceReason
    {
        MANUAL, TRACK_ENDED
    }

    public enum ExpandMode
    {
        AUTOMATIC
    }

    /**
     * Used by PlaylistExpander to decode fetched lists and by PlaylistLoader to read and write its
     * files.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String id;
    public String name;
    /**
     * Empty rather than null by default; build() sets it to the part of the name before the first
     * '/'.
     */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Only stored and restored here by PlaylistLoader; no method of this class changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public String title;
    public String description;
    public String author;
    public String artwork;
    public String genre;
    public String date;
    public String language;
    public String location;
    public String metadata;
    public String attributes;
    public String settings;
    public String properties;

    /**
     * Kept as the section gave them; items can outnumber these arrays because expand replaces one
     * list entry with all the streams it names.
     */
    public String[] fileEntries;
    public String[] titleEntries;
    public String[] descriptionEntries;
    public String[] trackTypeEntries;

    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader.fromJson; the class has no add or
     * remove, so indexes do not shift once a playlist is built.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;
    // play order while shuffled: order[k] is the index of the k-th track played
    private int[] order;

    /**
     * Package-private: playlists come from PlaylistExpander.build or PlaylistLoader.
     */
    Playlist()
    {
    }

    public int size()
    {
        return items.size();
    }

    /**
     * Gives null for any out-of-range index, including -1, so getCurrentItem is null when there is
     * no cursor.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An invalid index clears the cursor (-1).
     */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Null when the index is out of range or the item has no uri.
     */
    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Compares with AudioItem.sameItem and returns the first match, so duplicates give the lowest
     * index; -1 if none matches.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.sameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact string match on uri; a null uri gives -1 without scanning.
     */
    public int indexOfUri(String uri)
    {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the track played before the current one; at the first track it wraps
     * to the last when repeating all tracks and stays otherwise.
     */
    public void previous()
    {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // Example: shuffled order [2,0,1] with the cursor on item 0 gives position 1, which steps
        // back to position 0, so the cursor moves to item 2.
        int position = positionOf(currentIndex);
        // No cursor (or an item missing from order): start at the first play position.
        if (position < 0) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = count - 1;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves the cursor to the next track. At the end of a track, ONE_TRACK keeps the cursor and
     * OFF clears it after the last track (-1: the playlist has ended); ALL_TRACKS and MANUAL wrap
     * to the first track.
     */
    public void advance(AdvanceReason reason)
    {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // ONE_TRACK repeats only when a track ends naturally and a track is current; a MANUAL
        // advance still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        // With no cursor positionOf gives -1, so this starts at play position 0. Example: 3
        // tracks, sequential, cursor on 2: position 3 reaches count, so MANUAL or ALL_TRACKS goes
        // to 0 and OFF clears the cursor.
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
                position = 0;
            } else {
                currentIndex = -1;
                return;
            }
        }
        currentIndex = indexAt(position);
    }

    /**
     * Draws a new play order; the current track, if any, comes first.
     */
    public void shuffle()
    {
        int count = items.size();
        // Starts as the identity order 0..count-1; an empty playlist gets an empty order and both
        // loops are skipped.
        int[] newOrder = new int[count];
        for (int i = 0; i < count; i++) {
            newOrder[i] = i;
        }
        Random random = new Random();
        // Fisher–Yates: each step swaps slot i with a random slot from 0 to i, so every
        // permutation is equally likely.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = t;
        }
        // Swaps the current track into slot 0, so shuffling during playback keeps the current
        // track and plays the rest after it. Example: [1,2,0] with cursor 0 becomes [0,2,1].
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < count; i++) {
                if (newOrder[i] == currentIndex) {
                    newOrder[i] = newOrder[0];
                    newOrder[0] = currentIndex;
                    break;
                }
            }
        }
        order = newOrder;
    }

    /**
     * Besides answering, this draws an order lazily when none exists or its length no longer
     * matches the items, for instance after shuffleMode is set to SHUFFLE on a built playlist; so
     * calling it can change order.
     */
    private boolean isShuffled()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Invalid indexes, including -1, and sequential playlists return the index unchanged;
     * otherwise its slot in order, or -1 if order lacks it.
     */
    private int positionOf(int index)
    {
        if (!isValidIndex(index) || !isShuffled()) {
            return index;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * The caller must pass 0 ≤ position < size(); after isShuffled, order has exactly size()
     * entries.
     */
    private int indexAt(int position)
    {
        return isShuffled() ? order[position] : position;
    }

    /**
     * The same playlist (same key and owner), whatever its content.
     */
    public boolean matches(Playlist other)
    {
        // Compares id and name null-safely; items, modes and cursor play no part.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /**
     * The same playlist with the same tracks, play order and current index.
     */
    public boolean sameAs(Object other)
    {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // repeatMode is not compared, and shuffleMode counts only through whether an order is in
        // use.
        return matches(playlist) && hasSameTracks(playlist) && currentIndex == playlist.currentIndex;
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean hasSameTracks(Playlist other)
    {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.sameItem(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        // isShuffled may draw an order for either playlist before the comparison; when neither is
        // shuffled, order is ignored.
        return isShuffled() == other.isShuffled() && (!isShuffled() || Arrays.equals(order, other.order));
    }

    /**
     * Called before comparing playlists; playlists keep no shared state, so there is nothing to
     * bring up to date.
     */
    public static void checkConsistency()
    {
    }

    /**
     * True if a track of the arrays is a remote playlist that must be expanded over the network.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Only indexes present in both arrays are checked; the file names themselves are not read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isExpandableType(AudioItem.TrackType.fromString(types[i]))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExpandableType(AudioItem.TrackType type)
    {
        return type == AudioItem.TrackType.M3U || type == AudioItem.TrackType.PLS;
    }

    private static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Null for a missing array or an index past its end, so shorter title, description or type
     * arrays leave later tracks with null fields.
     */
    private static String entry(String[] array, int index)
    {
        return array != null && index < array.length ? array[index] : null;
    }

    private static AudioItem createItem(String file, String title, String description, String type)
    {
        AudioItem item = new AudioItem();
        item.uri = file;
        item.title = title;
        item.description = description;
        item.trackType = AudioItem.TrackType.fromString(type);
        return item;
    }

    /**
     * Builds a playlist from a section's string arrays; expand() replaces the remote m3u and pls
     * entries by the streams they list.
     */
    public static class PlaylistExpander
    {
        /**
         * PENDING until expand starts, RUNNING during it, then FINISHED or FAILED; CANCELLED, set
         * by cancel at any time, is never replaced.
         */
        private enum State
        {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Ten seconds each for connecting and for each read of a fetched list.
         */
        private static final int CONNECT_TIMEOUT_MILLISECS = 10000;
        private static final int READ_TIMEOUT_MILLISECS = 10000;
        /**
         * Caps the lines kept from one fetched list, so a very long response cannot grow the list
         * without bound.
         */
        private static final int MAX_LIST_LINES = 10000;

        public String name;
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String title;
        public String description;
        public String author;
        public String artwork;
        public String genre;
        public String date;
        public String language;
        public String location;
        public String metadata;
        public String attributes;
        public String settings;
        public String properties;

        public String[] fileEntries;
        public String[] titleEntries;
        public String[] descriptionEntries;
        public String[] trackTypeEntries;

        /**
         * Both withResources and expand append here and nothing clears it, so calling both gives
         * the tracks twice.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that isCancelled, read without the lock inside the loops, sees a cancel from
         * another thread; transitions are made under synchronized(this).
         */
        private volatile State state = State.PENDING;
        /**
         * The connection fetchLines has open, published and cleared under the lock so that cancel
         * can disconnect it from another thread.
         */
        private HttpURLConnection connection;

        /**
         * An expander to fill with withResources; set name and id before building.
         */
        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the string arrays as they stand; remote playlists stay unexpanded.
         */
        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types)
        {
            Resources resources = context.getResources();
            fileEntries = resources.getStringArray(files);
            titleEntries = resources.getStringArray(titles);
            descriptionEntries = resources.getStringArray(descriptions);
            trackTypeEntries = resources.getStringArray(types);
            // The track count follows fileEntries; shorter companion arrays give null fields
            // through entry.
            for (int i = 0; i < fileEntries.length; i++) {
                items.add(createItem(fileEntries[i], entry(titleEntries, i), entry(descriptionEntries, i),
                    entry(trackTypeEntries, i)));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, fetching each remote m3u or pls list and adding its
         * entries as streams. Blocks; runs on a worker thread. A list that cannot be fetched or
         * has no entries fails the expansion (build() then gives null).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Checked and set under the lock, so an expander cancelled before it starts fetches
            // nothing and stays CANCELLED.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return this;
                }
                state = State.RUNNING;
            }
            // Kept as given; the items may outnumber these arrays once lists are expanded.
            fileEntries = files;
            titleEntries = titles;
            descriptionEntries = descriptions;
            trackTypeEntries = types;
            boolean failed = false;
            // A cancel is seen before each track, so it stops after the fetch in progress ends;
            // tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = createItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i));
                if (!isExpandableType(item.trackType)) {
                    items.add(item);
                    continue;
                }
                try {
                    List<AudioItem> streams = fetchEntries(item);
                    // An empty list marks failure, but the loop goes on collecting the remaining
                    // tracks.
                    if (streams.isEmpty()) {
                        failed = true;
                    }
                    items.addAll(streams);
                } catch (IOException e) {
                    failed = true;
                }
            }
            // A cancel during the loop wins: the state stays CANCELLED instead of becoming
            // FINISHED or FAILED.
            synchronized (this) {
                if (state != State.CANCELLED) {
                    state = failed ? State.FAILED : State.FINISHED;
                }
            }
            return this;
        }

        /**
         * Stops a running expansion; may be called from any thread.
         */
        public void cancel()
        {
            // The connection is read under the same lock fetchLines uses to publish it, then
            // disconnected outside the lock so cancel does not hold it during network work.
            HttpURLConnection running;
            synchronized (this) {
                state = State.CANCELLED;
                running = connection;
            }
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        /**
         * The playlist built so far, or null if the expansion failed. The folder is the part of
         * the name before '/'.
         */
        public Playlist build()
        {
            // Only FAILED gives null; a cancelled or never-run expander still builds a playlist
            // from whatever items were gathered.
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // Example: the name "Music/Pop" gives the folder "Music"; a name without '/' keeps the
            // empty default.
            if (name != null && name.indexOf('/') >= 0) {
                playlist.folder = name.substring(0, name.indexOf('/'));
            }
            // The mode fields are public and may have been set to null, so defaults are used then.
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.date = date;
            playlist.language = language;
            playlist.location = location;
            playlist.metadata = metadata;
            playlist.attributes = attributes;
            playlist.settings = settings;
            playlist.properties = properties;
            playlist.fileEntries = fileEntries;
            playlist.titleEntries = titleEntries;
            playlist.descriptionEntries = descriptionEntries;
            playlist.trackTypeEntries = trackTypeEntries;
            // The items are copied into the playlist's own list, so later additions to the
            // expander do not reach it; the AudioItem objects and the entry arrays are shared.
            playlist.items.addAll(items);
            // currentIndex is still -1 here, so no track is pinned to the first slot.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private List<AudioItem> fetchEntries(AudioItem list) throws IOException
        {
            // The list's own URL serves as the base for relative entries.
            URL base = new URL(list.uri);
            List<String> lines = fetchLines(base);
            List<AudioItem> streams = new ArrayList<>();
            // PLS lines are key=value pairs; keys are matched case-insensitively by prefix, and
            // the number after the prefix pairs each File with its Title.
            if (list.trackType == AudioItem.TrackType.PLS) {
                TreeMap<Integer, String> urls = new TreeMap<>();
                TreeMap<Integer, String> titles = new TreeMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    // Example: "Title2 = Morning" gives the key "title2", the number 2 and the
                    // value "Morning".
                    String key = line.substring(0, eq).trim().toLowerCase();
                    String value = line.substring(eq + 1).trim();
                    if (key.startsWith("file")) {
                        // A suffix that is empty or not an integer, as in a bare "File=" key,
                        // gives null and the line is skipped.
                        Integer n = parseNumber(key.substring(4));
                        if (n != null) {
                            // A repeated number keeps the value of the later line.
                            urls.put(n, value);
                        }
                    } else if (key.startsWith("title")) {
                        Integer n = parseNumber(key.substring(5));
                        if (n != null) {
                            titles.put(n, value);
                        }
                    }
                }
                // TreeMap iterates numbers in ascending order, so streams follow File1, File2 and
                // so on whatever the line order; a title without a matching file is dropped.
                for (Integer n : urls.keySet()) {
                    streams.add(createStream(list, base, urls.get(n), titles.get(n)));
                }
            } else {
                // M3U: an #EXTINF title applies only to the next URL line; other lines starting
                // with '#' and blank lines are skipped.
                String pendingTitle = null;
                for (String line : lines) {
                    String text = line.trim();
                    if (text.length() == 0) {
                        continue;
                    }
                    if (text.startsWith("#EXTINF:")) {
                        int comma = text.indexOf(',');
                        // Example: "#EXTINF:-1,Radio One" gives the title "Radio One"; without a
                        // comma the next stream falls back to the list's title.
                        pendingTitle = comma >= 0 ? text.substring(comma + 1).trim() : null;
                    } else if (!text.startsWith("#")) {
                        streams.add(createStream(list, base, text, pendingTitle));
                        // Cleared so a following entry without its own #EXTINF does not inherit
                        // this title.
                        pendingTitle = null;
                    }
                }
            }
            return streams;
        }

        /**
         * Trims first; null for an empty or non-numeric suffix instead of an exception.
         */
        private static Integer parseNumber(String text)
        {
            try {
                return Integer.valueOf(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static AudioItem createStream(AudioItem list, URL base, String location, String streamTitle)
            throws IOException
        {
            AudioItem item = new AudioItem();
            // Resolves relative entries against the list URL; a location that cannot form a URL
            // throws MalformedURLException, which fails the expansion.
            item.uri = new URL(base, location).toString();
            // A missing or empty stream title falls back to the title of the list entry.
            item.title = streamTitle != null && streamTitle.length() > 0 ? streamTitle : list.title;
            item.description = list.description;
            item.trackType = AudioItem.TrackType.STREAM;
            return item;
        }

        private List<String> fetchLines(URL url) throws IOException
        {
            // openConnection only creates the connection object; it is published for cancel only
            // if no cancel came first, otherwise the fetch ends with an IOException.
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            synchronized (this) {
                if (state == State.CANCELLED) {
                    throw new IOException("cancelled");
                }
                connection = c;
            }
            try {
                c.setConnectTimeout(CONNECT_TIMEOUT_MILLISECS);
                c.setReadTimeout(READ_TIMEOUT_MILLISECS);
                // getResponseCode performs the request; any status other than 200 fails this list.
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                List<String> lines = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), UTF_8));
                try {
                    String line;
                    // Reading stops at end of stream or once MAX_LIST_LINES lines are kept; lines
                    // beyond the cap are dropped without error, and a cancel is checked on each
                    // line.
                    while ((line = reader.readLine()) != null && lines.size() < MAX_LIST_LINES) {
                        if (isCancelled()) {
                            throw new IOException("cancelled");
                        }
                        lines.add(line);
                    }
                } finally {
                    reader.close();
                }
                return lines;
            } finally {
                // Cleared under the lock before disconnecting, so a later cancel finds no
                // connection to close.
                synchronized (this) {
                    connection = null;
                }
                c.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with its save time, and loads it back.
     */
    public static class PlaylistLoader
    {
        /**
         * state is public and volatile; a cancel is made by writing CANCELLED into it, which load
         * sees between read chunks and before parsing.
         */
        public enum LoaderState
        {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /** Save time of the loaded or saved playlist, epoch milliseconds. */
        public long timestamp;
        /** Written CANCELLED from other threads to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * Replaced by a successful load only; a failed or cancelled load keeps the earlier value.
         */
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException if it is missing and IOException if it is
         * unreadable or no playlist.
         */
        public void load(Context context, String file) throws IOException
        {
            // A loader cancelled before it starts returns without reading or throwing; callers
            // tell by isCancelled.
            if (!begin()) {
                return;
            }
            String text;
            try {
                // File errors mark FAILED and are rethrown as they are, so a FileNotFoundException
                // reaches the caller unchanged.
                text = readText(context, file);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            // A cancel during reading returns without parsing; the partial text is dropped and the
            // state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                // The timestamp key is required, and playlist and timestamp change only after both
                // fromJson and getLong succeed, so a failed parse leaves the previous values.
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Not a playlist: " + file, e);
            }
            finish(LoaderState.FINISHED);
        }

        public void save(Context context, String file) throws IOException
        {
            if (!begin()) {
                return;
            }
            try {
                // The same time is written into the file and into timestamp, which is set only
                // once the write has finished.
                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", now);
                // MODE_PRIVATE replaces any earlier contents of the file.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(UTF_8));
                } finally {
                    out.close();
                }
                timestamp = now;
            } catch (JSONException | IOException | RuntimeException e) {
                finish(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(LoaderState.FINISHED);
        }

        /**
         * The playlist loaded (or given to save); null before a load.
         */
        public Playlist getPlaylist(Context context)
        {
            // The context argument is not used.
            return playlist;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        /**
         * Only CANCELLED stops a start; any other state, FINISHED and FAILED included, lets the
         * loader run again.
         */
        private synchronized boolean begin()
        {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Never overwrites CANCELLED, so a cancel made during the work stays visible.
         */
        private synchronized void finish(LoaderState result)
        {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        private String readText(Context context, String file) throws IOException
        {
            InputStream in = context.openFileInput(file);
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
            try {
                char[] buffer = new char[8192];
                int n;
                // Reads in 8192-character chunks and stops early on cancel, returning partial
                // text, which load then discards.
                while ((n = reader.read(buffer)) > 0 && !isCancelled()) {
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            return text.toString();
        }

        /**
         * putOpt skips null values, so unset fields are left out of the file and fromJson reads
         * them back as null or as their defaults.
         */
        private static JSONObject toJson(Playlist p) throws JSONException
        {
            JSONObject json = new JSONObject();
            json.putOpt("id", p.id);
            json.putOpt("name", p.name);
            json.putOpt("folder", p.folder);
            json.putOpt("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.putOpt("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            json.putOpt("playbackState", p.playbackState != null ? p.playbackState.name() : null);
            json.putOpt("title", p.title);
            json.putOpt("description", p.description);
            json.putOpt("author", p.author);
            json.putOpt("artwork", p.artwork);
            json.putOpt("genre", p.genre);
            json.putOpt("date", p.date);
            json.putOpt("language", p.language);
            json.putOpt("location", p.location);
            json.putOpt("metadata", p.metadata);
            json.putOpt("attributes", p.attributes);
            json.putOpt("settings", p.settings);
            json.putOpt("properties", p.properties);
            json.putOpt("fileEntries", toJson(p.fileEntries));
            json.putOpt("titleEntries", toJson(p.titleEntries));
            json.putOpt("descriptionEntries", toJson(p.descriptionEntries));
            json.putOpt("trackTypeEntries", toJson(p.trackTypeEntries));
            // The cursor is saved as it stands; the order is written only if one has been drawn.
            json.put("currentIndex", p.currentIndex);
            if (p.order != null) {
                JSONArray order = new JSONArray();
                for (int index : p.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.putOpt("title", item.title);
                o.putOpt("album", item.album);
                o.putOpt("artist", item.artist);
                o.putOpt("year", item.year);
                o.putOpt("description", item.description);
                o.putOpt("uri", item.uri);
                o.putOpt("trackType", item.trackType != null ? item.trackType.name() : null);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        /**
         * A null array stays null, so putOpt leaves its key out.
         */
        private static JSONArray toJson(String[] array)
        {
            if (array == null) {
                return null;
            }
            JSONArray json = new JSONArray();
            for (String s : array) {
                json.put(s);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist p = new Playlist();
            // string() gives null for a key that is missing or JSON null.
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.folder = json.optString("folder", "");
            // Missing modes fall back to defaults; an unknown name makes valueOf throw
            // IllegalArgumentException, which load reports as not a playlist.
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.playbackState = AudioService.PlaybackState.valueOf(
                json.optString("playbackState", AudioService.PlaybackState.Stopped.name()));
            p.title = string(json, "title");
            p.description = string(json, "description");
            p.author = string(json, "author");
            p.artwork = string(json, "artwork");
            p.genre = string(json, "genre");
            p.date = string(json, "date");
            p.language = string(json, "language");
            p.location = string(json, "location");
            p.metadata = string(json, "metadata");
            p.attributes = string(json, "attributes");
            p.settings = string(json, "settings");
            p.properties = string(json, "properties");
            p.fileEntries = strings(json, "fileEntries");
            p.titleEntries = strings(json, "titleEntries");
            p.descriptionEntries = strings(json, "descriptionEntries");
            p.trackTypeEntries = strings(json, "trackTypeEntries");
            // The items array is required; without it getJSONArray throws and the load fails.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = string(o, "title");
                item.album = string(o, "album");
                item.artist = string(o, "artist");
                item.year = string(o, "year");
                item.description = string(o, "description");
                item.uri = string(o, "uri");
                item.trackType = AudioItem.TrackType.fromString(string(o, "trackType"));
                p.items.add(item);
            }
            // Set after the items are restored so it is checked against them; an out-of-range
            // saved index becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            JSONArray order = json.optJSONArray("order");
            // An order of the wrong length is dropped, and isShuffled draws a new one when needed;
            // any out-of-range entry fails the whole load.
            if (order != null && order.length() == p.items.size()) {
                p.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    p.order[i] = order.getInt(i);
                    if (!p.isValidIndex(p.order[i])) {
                        throw new JSONException("Bad play order");
                    }
                }
            }
            return p;
        }

        private static String string(JSONObject json, String key) throws JSONException
        {
            // Non-string values are converted to text by getString.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String[] strings(JSONObject json, String key) throws JSONException
        {
            // A missing key or a value that is not an array gives null; JSON null elements become
            // null entries.
            JSONArray array = json.optJSONArray(key);
            if (array == null) {
                return null;
            }
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.isNull(i) ? null : array.getString(i);
            }
            return result;
        }
    }
}
