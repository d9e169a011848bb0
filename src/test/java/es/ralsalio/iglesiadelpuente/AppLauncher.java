package es.ralsalio.iglesiadelpuente;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would (README): the CMS stand-in, PlaybackService, then MainActivity.
 * Once the content shows, it writes the screen to target/screen.png and its text to
 * target/screen.txt. Not a test: run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppLauncher {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void start() throws Exception {
        MainActivity activity = app.launch();
        for (int round = 0; round < 150; round++) {  // lets the thumbnails arrive
            AppHarness.idle();
            java.util.concurrent.locks.LockSupport.parkNanos(10_000_000L);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        Files.createDirectories(Paths.get("target"));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String text = String.join("\n", AppHarness.texts(screen));
        Files.write(Paths.get("target/screen.txt"), text.getBytes(StandardCharsets.UTF_8));
        System.out.println(text);
    }
}
