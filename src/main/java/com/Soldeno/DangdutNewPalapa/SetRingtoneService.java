/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, the
 * optional asset folder and the sound type, and setSound opens the source stream. One of two save
 * paths, chosen by SDK level, writes the file and records it through saveRow. The ContentValues
 * built in setSound are extended by whichever path runs. Each intent ends in exactly one local
 * broadcast.
 */
package com.Soldeno.DangdutNewPalapa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. The track (a bundled asset, or a
 * remote file that is downloaded) is copied into the public Ringtones, Notifications or Alarms
 * folder, added to MediaStore with the matching flag and made the default sound of that type.
 * Answers with the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.Soldeno.DangdutNewPalapa.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.Soldeno.DangdutNewPalapa.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.Soldeno.DangdutNewPalapa.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Becomes true only after setSound returns, so a null intent, a missing item or any thrown
        // exception all lead to ACTION_ERROR.
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // When no type is given, the sound is set as the ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item != null) {
                try {
                    setSound(item, folder, type);
                    done = true;
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Resolved first, so an unknown type fails before any stream is opened or file written.
        String directory = directoryFor(type);
        String name = fileName(item);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For a valid type exactly one of these three flags is true; IS_MUSIC is stored as false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        InputStream in;
        // An asset's path is prefixed with a non-empty folder: folder "songs" and uri "a.mp3" open
        // "songs/a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            in = download(item.uri);
        }
        Uri soundUri;
        // The input stream is closed here even when saving fails; copy closes the output side
        // itself.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                soundUri = saveThroughMediaStore(in, directory, name, values);
            } else {
                soundUri = saveToPublicFolder(in, directory, name, values);
            }
        } finally {
            in.close();
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        // The platform ignores a sound it cannot use without telling; read the setting back.
        if (!soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            // The file is already saved at this point, but the request is still reported as an
            // error.
            throw new IOException("The default sound was not set to " + soundUri);
        }
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Only the three RingtoneManager types have a folder; any other value throws.
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
    }

    private static String fileName(AudioItem item) {
        // Uses the last segment of the item's URI; with no usable segment the title is used, so
        // title "Song" gives "Song.mp3".
        String name = item.uri != null ? Uri.parse(item.uri).getLastPathSegment() : null;
        return name != null && name.length() > 0 ? name : item.title + ".mp3";
    }

    private static String mimeType(String name) {
        // The type comes from the name's extension; a name whose extension MimeTypeMap does not
        // map gets "audio/mpeg".
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        return type != null ? type : "audio/mpeg";
    }

    private static InputStream download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each limit is 15 seconds, one for connecting and one for each read.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode sends the request; any code but 200 disconnects and throws. On success
        // the caller owns the stream and closes it.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until read returns -1; out is closed in the finally block, so
            // callers hand over ownership of it.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /** Up to Android 9: the file goes into the public folder and MediaStore is told its path. */
    private Uri saveToPublicFolder(InputStream in, String directory, String name, ContentValues values)
            throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is tried only when the folder is missing; if it cannot be created, the save fails
        // with an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, name);
        // Writes the file before SIZE is read below, so the recorded size matches the copied
        // length; an existing file of that name is overwritten.
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Matching on the absolute path lets a repeated request update the existing row instead of
        // adding another.
        return saveRow(MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, values);
    }

    /** From Android 10: MediaStore places the file in the public folder and it is written through it. */
    private Uri saveThroughMediaStore(InputStream in, String directory, String name, ContentValues values)
            throws IOException {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The trailing slash gives e.g. "Ringtones/", and the same string is used in the selection
        // below, so a lookup only matches that exact form.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        // The row is created or updated before any bytes are written; its content URI is then
        // opened for writing.
        Uri uri = saveRow(MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{directory + "/", name}, values);
        // Mode "wt" truncates, so a longer earlier copy leaves no trailing bytes.
        OutputStream out = getContentResolver().openOutputStream(uri, "wt");
        if (out == null) {
            throw new IOException("Cannot write " + uri);
        }
        copy(in, out);
        return uri;
    }

    /** Updates the row of a copy set before (so the file is not listed twice), or adds one. */
    private Uri saveRow(String selection, String[] selectionArgs, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Only _ID is read, and only the first matching row is used.
        Cursor cursor = resolver.query(table, new String[]{BaseColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                    // The update count is not checked; the row's URI is returned either way.
                    resolver.update(uri, values, null, null);
                    return uri;
                }
            } finally {
                cursor.close();
            }
        }
        // Reached when nothing matched or the query gave no cursor; an insert returning null is
        // turned into an IOException.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + values);
        }
        return uri;
    }
}
