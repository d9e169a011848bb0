package es.ralsalio.iglesiadelpuente;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails into image views from memory, from a file in the cache directory, or from the
 * network on a background thread. A view takes an image only while it still waits for that URL.
 */
final class ImageLoader {
    private static final String DIRECTORY = "thumbnails";

    private final Context context;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    static File cacheFile(Context context, String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(new File(context.getCacheDir(), DIRECTORY), String.format("%040x", new BigInteger(1, digest)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    void load(String url, ImageView view) {
        view.setTag(url);
        Bitmap cached = url == null || url.isEmpty() ? null : memory.get(url);
        view.setImageBitmap(cached);
        if (cached != null || url == null || url.isEmpty()) return;
        executor.execute(() -> {
            Bitmap bitmap = read(url);
            if (bitmap == null) return;
            main.post(() -> {
                memory.put(url, bitmap);
                if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
            });
        });
    }

    /** Empties both caches and returns the bytes freed on disk. */
    long clearCaches() {
        memory.evictAll();
        long freed = 0;
        File[] files = new File(context.getCacheDir(), DIRECTORY).listFiles();
        if (files == null) return 0;
        for (File file : files) {
            long length = file.length();
            if (file.delete()) freed += length;
        }
        return freed;
    }

    private Bitmap read(String url) {
        File file = cacheFile(context, url);
        if (!file.exists() || file.length() == 0) {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            try {
                HttpClient.request(url).timeouts(10000, 15000).userAgent()
                        .download(file, new File(file.getPath() + ".part"), 16 * 1024, null);
            } catch (Exception error) {
                return null;
            }
        }
        return BitmapFactory.decodeFile(file.getPath());
    }
}
