package com.Soldeno.DangdutNewPalapa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page (http://host:port/7.html) of a live stream.
 * execute(streamUrl). The listener always gets onResult on the UI thread, with TrackResult.empty()
 * when there is no status. Before that, onError(streamUrl, ERROR_FETCH) reports a failed fetch and
 * onError(streamUrl, ERROR_ANSWER) an answer that is not a status line.
 */
public class TrackLoader extends MetadataTask<String> {

    public interface FetchListener {
        void onResult(TrackResult result);

        default void onError(String text, int code) {
        }
    }

    public static final int ERROR_FETCH = -1;
    public static final int ERROR_ANSWER = -3;

    /** SHOUTcast v1 sends the stream itself instead of the page to agents that are not browsers. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 10000;
    /** A status page is one short line; more than this is not one (for example audio data). */
    private static final int MAX_PAGE_BYTES = 16384;

    private final FetchListener listener;
    private String errorText;
    private int errorCode;

    public TrackLoader(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        String streamUrl = params[0];
        String page;
        try {
            page = fetchStatusPage(streamUrl);
        } catch (IOException | RuntimeException e) {
            errorText = streamUrl;
            errorCode = ERROR_FETCH;
            return TrackResult.empty();
        }
        TrackResult result = parse(page);
        if (result == null) {
            errorText = streamUrl;
            errorCode = ERROR_ANSWER;
            return TrackResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener == null) {
            return;
        }
        if (errorCode != 0) {
            listener.onError(errorText, errorCode);
        }
        listener.onResult((TrackResult) result);
    }

    /** The page as text, or null if it is longer than a status page can be. */
    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + page);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    if (out.size() > MAX_PAGE_BYTES) {
                        return null;
                    }
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE (inside html/body tags); the title
     * may itself contain commas. Null if the page is not such a line.
     */
    static TrackResult parse(String page) {
        if (page == null) {
            return null;
        }
        String line = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
