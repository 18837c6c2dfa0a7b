/*
 * Stand-in for the remote hosts the app talks to (not part of the app; kept out of its compile).
 * Run from the project root:  java stubs/server/RemoteHosts.java [port]   (default 8080)
 * It listens on 127.0.0.1 only and answers:
 *   /files/<name>  the files under stubs/server/files/: the podcast feed feed.xml and its audio
 *   /stream        the live stream: files/live.wav played endlessly, paced at its own byte rate
 *   /7.html        a Shoutcast v1 status page for that stream:
 *                  <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,
 *                  uniquelisteners,bitrate,songtitle</body></html>
 *                  from the server's own state (open /stream connections, their peak, the
 *                  distinct client addresses, the file's bit rate, its name as the song title).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class RemoteHosts {

    static final int MAX_LISTENERS = 32;

    static Path files;
    static Path streamFile;
    static byte[] wavHeader;
    static byte[] pcm;
    static int byteRate;
    static final List<String> listeners = new CopyOnWriteArrayList<>();
    static volatile int peakListeners;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        files = Paths.get("stubs/server/files");
        if (!Files.isDirectory(files)) {
            files = Paths.get("files");
        }
        files = files.toAbsolutePath().normalize();
        streamFile = files.resolve("live.wav");
        readWav(Files.readAllBytes(streamFile));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files/", RemoteHosts::serveFile);
        server.createContext("/stream", RemoteHosts::serveStream);
        server.createContext("/7.html", RemoteHosts::serveStatus);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("RemoteHosts on http://localhost:" + port + "/ serving " + files);
    }

    /** Splits the WAV into its header (data size set to "endless") and its PCM data. */
    static void readWav(byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        byteRate = b.getInt(28);
        int at = 12;
        while (!new String(wav, at, 4, StandardCharsets.US_ASCII).equals("data")) {
            at += 8 + b.getInt(at + 4);
        }
        int size = b.getInt(at + 4);
        wavHeader = java.util.Arrays.copyOf(wav, at + 8);
        ByteBuffer h = ByteBuffer.wrap(wavHeader).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(4, -1);
        h.putInt(at + 4, -1);
        pcm = java.util.Arrays.copyOfRange(wav, at + 8, at + 8 + size);
    }

    static void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = files.resolve(name).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.toString()), Files.readAllBytes(file));
    }

    static void serveStatus(HttpExchange exchange) throws IOException {
        Set<String> unique = new HashSet<>(listeners);
        String song = streamFile.getFileName().toString().replaceFirst("\\.[^.]*$", "");
        // The stream status is always 1 here, while a Shoutcast server reports 0 when no source is
        // connected.
        String line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + unique.size() + "," + (byteRate * 8 / 1000) + "," + song;
        send(exchange, 200, "text/html",
                ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the header once, then the PCM data again and again, one copy per its play time. */
    static void serveStream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        listeners.add(client);
        synchronized (RemoteHosts.class) {
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "RemoteHosts live");
        exchange.sendResponseHeaders(200, 0);
        long playMillis = pcm.length * 1000L / byteRate;
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader);
            while (true) {
                out.write(pcm);
                out.flush();
                Thread.sleep(playMillis);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            listeners.remove(client);
            exchange.close();
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
