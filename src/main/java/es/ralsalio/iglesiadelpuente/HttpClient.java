package es.ralsalio.iglesiadelpuente;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Small HTTP requests on HttpURLConnection: text answers, posts and file downloads. */
final class HttpClient {
    interface TransferListener {
        boolean isCancelled();

        void onProgress(int percent);
    }

    static final class TextResponse {
        final int code;
        final String body;
        final String etag;

        TextResponse(int code, String body, String etag) {
            this.code = code;
            this.body = body;
            this.etag = etag;
        }

        boolean isOk() {
            return code >= 200 && code < 300;
        }
    }

    private final HttpURLConnection connection;
    private byte[] body;
    private String contentType;
    private boolean fixedLength;

    private HttpClient(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
    }

    static HttpClient request(String url) throws IOException {
        return new HttpClient(url);
    }

    HttpClient timeouts(int connectMs, int readMs) {
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        return this;
    }

    HttpClient post(byte[] body, String contentType) {
        this.body = body;
        this.contentType = contentType;
        return this;
    }

    HttpClient header(String name, String value) {
        connection.setRequestProperty(name, value);
        return this;
    }

    HttpClient userAgent() {
        return header("User-Agent", "IglesiaDelPuente/" + BuildConfig.VERSION_NAME
                + " (Android " + Build.VERSION.RELEASE + ")");
    }

    HttpClient fixedLength() {
        fixedLength = true;
        return this;
    }

    /** Sends the request; the body of an error answer is read as well. */
    TextResponse text() throws IOException {
        try {
            int code = send();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    copy(stream, out, 8192, null, -1);
                }
            }
            return new TextResponse(code, out.toString(StandardCharsets.UTF_8.name()),
                    connection.getHeaderField("ETag"));
        } finally {
            connection.disconnect();
        }
    }

    int code() throws IOException {
        return text().code;
    }

    /**
     * Writes into temporary, then renames it to file. Returns false, with the temporary file
     * removed, once the listener reports a cancellation. An HTTP error throws.
     */
    boolean download(File file, File temporary, int bufferSize, TransferListener listener) throws IOException {
        try {
            int code = send();
            if (code >= 400) throw new IOException("HTTP " + code);
            boolean completed;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temporary)) {
                completed = copy(in, out, bufferSize, listener, connection.getContentLengthLong());
            }
            if (!completed) {
                temporary.delete();
                return false;
            }
            if (file.exists()) file.delete();
            if (!temporary.renameTo(file)) throw new IOException("No se pudo guardar " + file.getName());
            return true;
        } catch (IOException error) {
            temporary.delete();
            throw error;
        } finally {
            connection.disconnect();
        }
    }

    private int send() throws IOException {
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            if (fixedLength) connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection.getResponseCode();
    }

    private static boolean copy(InputStream in, OutputStream out, int bufferSize,
                                TransferListener listener, long total) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long done = 0;
        int lastPercent = -1;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (listener != null && listener.isCancelled()) return false;
            out.write(buffer, 0, read);
            done += read;
            if (listener != null && total > 0) {
                int percent = (int) Math.min(100, done * 100 / total);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    listener.onProgress(percent);
                }
            }
        }
        return listener == null || !listener.isCancelled();
    }
}
