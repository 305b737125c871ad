/*
 * Stand-in for the remote media host that the app's remote tracks point at, for running the app
 * and its tests on this machine. It uses the JDK alone (com.sun.net.httpserver) and serves a folder:
 *   GET /files/<name>  a file of the folder, with Content-Length, Content-Type by extension and Range
 *   GET /list.m3u      an M3U playlist of /stream and the folder's audio files (absolute URLs)
 *   GET /list.pls      the same as a PLS playlist
 *   GET /stream        a live audio/mpeg stream that loops the folder's first MP3 at its bitrate
 *   GET /7.html        SHOUTcast v1 status of that stream:
 *                      <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 *   GET /html          a text/html page
 * and 404 for anything else.
 * Start: java stubs/mediaserver/MediaServer.java <folder> [port]   (default port 8765)
 * In tests: new MediaServer(8765, folder).start(); ... .stop();
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MediaServer {

    /** Listener limit of /stream, reported as MAX. */
    public static final int MAX_LISTENERS = 32;

    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};

    private final int port;
    private final File folder;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    /** Guards the listener figures below. */
    private final Object listeners = new Object();
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    public MediaServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/mediaserver/MediaServer.java <folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        MediaServer mediaServer = new MediaServer(port, new File(args[0]));
        mediaServer.start();
        System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(port), 16);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "media-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // The client went away.
            } finally {
                exchange.close();
            }
        });
        running = true;
        server.start();
    }

    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = null;
            executor = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            sendText(exchange, 405, "text/plain", "Method not allowed\n");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            File file = folderFile(path.substring("/files/".length()));
            if (file != null) {
                sendFile(exchange, file);
                return;
            }
        } else if (path.equals("/list.m3u")) {
            sendText(exchange, 200, "audio/x-mpegurl", m3u(baseUrl(exchange)));
            return;
        } else if (path.equals("/list.pls")) {
            sendText(exchange, 200, "audio/x-scpls", pls(baseUrl(exchange)));
            return;
        } else if (path.equals("/stream")) {
            File source = streamSource();
            if (source != null) {
                stream(exchange, source);
                return;
            }
        } else if (path.equals("/7.html")) {
            // The request's User-Agent is ignored here and every client gets the status line. A
            // SHOUTcast v1 server gives this page only to browser-like agents that send Mozilla,
            // and sends other clients the stream instead.
            sendText(exchange, 200, "text/html", status());
            return;
        } else if (path.equals("/html")) {
            sendText(exchange, 200, "text/html; charset=utf-8",
                    "<!DOCTYPE html>\n<html><head><title>Media server</title></head>"
                            + "<body><h1>Media server</h1><p>This is a web page, not audio.</p></body></html>\n");
            return;
        }
        sendText(exchange, 404, "text/plain", "Not found\n");
    }

    /** The named file of the folder, or null for a missing file or a name that leaves the folder. */
    private File folderFile(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        File file = new File(folder, name);
        return file.isFile() ? file : null;
    }

    private List<File> audioFiles() {
        List<File> files = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (file.isFile() && contentType(file.getName()).startsWith("audio/")
                        && !file.getName().endsWith(".m3u") && !file.getName().endsWith(".pls")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /** The file /stream loops: the folder's first MP3 by name. */
    private File streamSource() {
        for (File file : audioFiles()) {
            if (file.getName().toLowerCase(Locale.US).endsWith(".mp3")) return file;
        }
        return null;
    }

    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    private static String fileUrl(String base, File file) {
        try {
            return base + "/files/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String m3u(String base) {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        File source = streamSource();
        if (source != null) {
            text.append("#EXTINF:-1,").append(title(source)).append('\n').append(base).append("/stream\n");
        }
        for (File file : audioFiles()) {
            text.append("#EXTINF:-1,").append(title(file)).append('\n').append(fileUrl(base, file)).append('\n');
        }
        return text.toString();
    }

    private String pls(String base) {
        StringBuilder text = new StringBuilder("[playlist]\n");
        int n = 0;
        File source = streamSource();
        if (source != null) {
            n++;
            text.append("File").append(n).append('=').append(base).append("/stream\n");
            text.append("Title").append(n).append('=').append(title(source)).append('\n');
            text.append("Length").append(n).append("=-1\n");
        }
        for (File file : audioFiles()) {
            n++;
            text.append("File").append(n).append('=').append(fileUrl(base, file)).append('\n');
            text.append("Title").append(n).append('=').append(title(file)).append('\n');
            text.append("Length").append(n).append("=-1\n");
        }
        text.append("NumberOfEntries=").append(n).append("\nVersion=2\n");
        return text.toString();
    }

    private String status() {
        File source = streamSource();
        int current;
        int peak;
        int unique;
        synchronized (listeners) {
            current = currentListeners;
            peak = peakListeners;
            unique = uniqueListeners.size();
        }
        int streaming = running && source != null ? 1 : 0;
        int bitrate = source != null ? bitrateKbps(source) : 0;
        String title = source != null ? title(source) : "";
        return "<html><body>" + current + "," + streaming + "," + peak + "," + MAX_LISTENERS + "," + unique + ","
                + bitrate + "," + title + "</body></html>";
    }

    private void sendText(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(bytes.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, length - Long.parseLong(spec.substring(1)));
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                }
            } catch (NumberFormatException e) {
                start = length;
            }
            if (dash < 0 || start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[16384];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    /**
     * Sends the source file's audio frames over and over at the file's bitrate, after a short burst
     * that fills the player's buffer, until the client closes the connection or the server stops.
     */
    private void stream(HttpExchange exchange, File source) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (currentListeners >= MAX_LISTENERS) {
                sendText(exchange, 503, "text/plain", "Listener limit reached\n");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(client);
        }
        try {
            byte[] data = Files.readAllBytes(source.toPath());
            int audioStart = id3Size(data);
            int bitrate = bitrateKbps(source);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.getResponseHeaders().set("icy-name", title(source));
            exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // The Icy-MetaData request header is ignored, so no icy-metaint header is set and no
            // title blocks are mixed into the audio. A SHOUTcast server adds them when a client
            // asks for them.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int bytesPerTick = Math.max(1, bitrate * 1000 / 8 / 10);
            int burst = bitrate * 1000 / 8 * 2;
            int position = audioStart;
            long sent = 0;
            long started = System.nanoTime();
            while (running && audioStart < data.length) {
                int n = Math.min(bytesPerTick, data.length - position);
                out.write(data, position, n);
                out.flush();
                sent += n;
                position += n;
                if (position >= data.length) position = audioStart;
                long due = started + (Math.max(0, sent - burst) * 8L * 1000000L) / Math.max(1, bitrate);
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    try {
                        TimeUnit.NANOSECONDS.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        } finally {
            synchronized (listeners) {
                currentListeners--;
            }
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg") || lower.endsWith(".oga")) return "audio/ogg";
        if (lower.endsWith(".m4a") || lower.endsWith(".aac")) return "audio/mp4";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".pls")) return "audio/x-scpls";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /** The first 64 KiB of the file. */
    private static byte[] head(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[65536];
            int n = 0;
            int count;
            while (n < buffer.length && (count = in.read(buffer, n, buffer.length - n)) > 0) {
                n += count;
            }
            return Arrays.copyOf(buffer, n);
        }
    }

    /** Length of a leading ID3v2 tag, 0 if there is none. */
    private static int id3Size(byte[] data) {
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            int size = ((data[6] & 0x7F) << 21) | ((data[7] & 0x7F) << 14) | ((data[8] & 0x7F) << 7) | (data[9] & 0x7F);
            return Math.min(data.length, 10 + size);
        }
        return 0;
    }

    /** Bitrate in kbit/s of the first MPEG-1 Layer III frame after the tag; 128 if none is found. */
    private static int bitrateKbps(File file) {
        try {
            byte[] data = head(file);
            int n = data.length;
            for (int i = id3Size(data); i + 3 < n; i++) {
                if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFE) == 0xFA) {
                    int kbps = MPEG1_LAYER3_KBPS[(data[i + 2] >> 4) & 0x0F];
                    if (kbps > 0) return kbps;
                }
            }
        } catch (IOException e) {
            // Falls back to the default below.
        }
        return 128;
    }

    /** The ID3v2 title (TIT2) of the file, or its name without the extension. */
    private static String title(File file) {
        try {
            byte[] data = head(file);
            int end = id3Size(data);
            int major = data.length > 3 ? data[3] : 0;
            int i = 10;
            while (end > 0 && i + 10 <= end && (major == 3 || major == 4)) {
                String id = new String(data, i, 4, StandardCharsets.ISO_8859_1);
                int size = major == 4
                        ? ((data[i + 4] & 0x7F) << 21) | ((data[i + 5] & 0x7F) << 14) | ((data[i + 6] & 0x7F) << 7) | (data[i + 7] & 0x7F)
                        : ((data[i + 4] & 0xFF) << 24) | ((data[i + 5] & 0xFF) << 16) | ((data[i + 6] & 0xFF) << 8) | (data[i + 7] & 0xFF);
                if (size <= 0 || id.charAt(0) == 0 || i + 10 + size > end) break;
                if (id.equals("TIT2")) {
                    String text = decodeText(data, i + 11, size - 1, data[i + 10]);
                    if (!text.isEmpty()) return text;
                }
                i += 10 + size;
            }
        } catch (IOException e) {
            // Falls back to the file name below.
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String decodeText(byte[] data, int offset, int length, int encoding) {
        String text;
        switch (encoding) {
            case 1: text = new String(data, offset, length, StandardCharsets.UTF_16); break;
            case 2: text = new String(data, offset, length, StandardCharsets.UTF_16BE); break;
            case 3: text = new String(data, offset, length, StandardCharsets.UTF_8); break;
            default: text = new String(data, offset, length, StandardCharsets.ISO_8859_1); break;
        }
        int nul = text.indexOf('\0');
        return (nul >= 0 ? text.substring(0, nul) : text).trim();
    }
}
