// Stand-in for the church's content server (CMS), which can't be had here: a small working server
// on 127.0.0.1. It serves the content file with an ETag, takes the app's four POST forms (checking
// their required fields, keeping and printing each accepted record), and generates silent WAV
// audio and plain PNG images under /media/.
// Run alone: java stubs/api/java/cms/CmsServer.java [port] [content file]
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class CmsServer {
    /** The fields each form must carry, not empty. */
    private static final Map<String, String[]> REQUIRED = Map.of(
            "track_app_event", new String[]{"event", "installation_id"},
            "register_device", new String[]{"token", "platform"},
            "app_feedback", new String[]{"type", "message"},
            "data_deletion_request", new String[]{"contact", "details"});

    private final HttpServer server;
    private final byte[] content;
    private final String etag;
    private final Map<String, List<String>> records = new HashMap<>();
    /** Milliseconds of pause after each 16 KiB of audio, as a slow network would give. */
    public volatile int audioPauseMs;

    private CmsServer(int port, Path contentFile) throws Exception {
        content = Files.readAllBytes(contentFile);
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) hex.append(String.format("%02x", b));
        etag = hex.substring(0, 17) + "\"";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api.php", this::api);
        server.createContext("/media/", this::media);
        server.start();
    }

    public static CmsServer start(int port, Path contentFile) throws Exception {
        return new CmsServer(port, contentFile);
    }

    public void stop() {
        server.stop(0);
    }

    /** The accepted bodies of one action, oldest first. */
    public synchronized List<String> records(String action) {
        return new ArrayList<>(records.getOrDefault(action, List.of()));
    }

    private void api(HttpExchange exchange) throws IOException {
        String action = query(exchange.getRequestURI(), "action");
        if ("content".equals(action)) {
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            send(exchange, 200, "application/json; charset=utf-8", content);
            return;
        }
        String[] required = REQUIRED.get(action);
        if (required == null) {
            json(exchange, 404, "{\"ok\":false,\"error\":\"Acción desconocida\"}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            json(exchange, 405, "{\"ok\":false,\"error\":\"Usa POST\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : required) {
            if (field(body, field).trim().isEmpty()) {
                json(exchange, 400, "{\"ok\":false,\"error\":\"Falta el campo " + field + "\"}");
                return;
            }
        }
        int id;
        synchronized (this) {
            List<String> list = records.computeIfAbsent(action, key -> new ArrayList<>());
            list.add(body);
            id = list.size();
        }
        System.out.println("[cms] " + action + " #" + id + ": " + body);
        json(exchange, 200, "{\"ok\":true,\"id\":" + id + "}");
    }

    private void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        if (name.endsWith(".wav")) {
            String seconds = query(exchange.getRequestURI(), "seconds");
            byte[] wav = silentWav(seconds.isEmpty() ? 60 : Integer.parseInt(seconds));
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; at < wav.length; at += 16384) {
                    out.write(wav, at, Math.min(16384, wav.length - at));
                    out.flush();
                    if (audioPauseMs > 0) LockSupport.parkNanos(audioPauseMs * 1_000_000L);
                }
            } catch (IOException closedByClient) {
                // A player that reads only the header closes the connection early.
            } finally {
                exchange.close();
            }
        } else if (name.endsWith(".png")) {
            send(exchange, 200, "image/png", plainPng(name.hashCode()));
        } else {
            json(exchange, 404, "{\"ok\":false,\"error\":\"No existe\"}");
        }
    }

    /** 8 kHz, 8-bit mono: 8000 bytes a second of the silent value 128. */
    static byte[] silentWav(int seconds) {
        int size = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + size);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, 36 + size);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, 16);
        writeLe(out, 1 | (1 << 16));  // PCM, one channel
        writeLe(out, 8000);           // sample rate
        writeLe(out, 8000);           // byte rate
        writeLe(out, 1 | (8 << 16));  // block align 1, 8 bits a sample
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, size);
        byte[] silence = new byte[size];
        java.util.Arrays.fill(silence, (byte) 128);
        out.writeBytes(silence);
        return out.toByteArray();
    }

    /** A 48×48 image of one colour, chosen from the name. */
    static byte[] plainPng(int seed) {
        int side = 48;
        byte[] rows = new byte[side * (1 + side * 3)];
        int color = 0x406070 + (seed & 0x3f3f3f);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int at = y * (1 + side * 3) + 1 + x * 3;
                rows[at] = (byte) (color >> 16);
                rows[at + 1] = (byte) (color >> 8);
                rows[at + 2] = (byte) color;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        byte[] buffer = new byte[rows.length + 64];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeBe(header, side);
        writeBe(header, side);
        header.writeBytes(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", java.util.Arrays.copyOf(buffer, length));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        writeBe(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeBe(out, (int) crc.getValue());
    }

    private static void writeLe(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) out.write(value >>> (8 * i));
    }

    private static void writeBe(ByteArrayOutputStream out, int value) {
        for (int i = 3; i >= 0; i--) out.write(value >>> (8 * i));
    }

    /** The string value of a top-level field of a JSON body, or "" when it has none. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String query(URI uri, String name) {
        String raw = uri.getRawQuery();
        if (raw == null) return "";
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return pair.substring(eq + 1);
        }
        return "";
    }

    private static void json(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/api/content.json");
        start(port, file);
        System.out.println("CMS stand-in on http://127.0.0.1:" + port + "/ serving " + file);
    }
}
