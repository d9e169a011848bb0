/*
 * Robolectric tests of playback from MainActivity's card taps and player bar, of resume,
 * completion and autoplay kept in UserPreferences, and of a MediaBrowser connected to
 * PlaybackService. Time is moved with AppHarness.advance. waitUntil polls for conditions that
 * settle asynchronously, such as the player starting or the test CMS receiving an event. cmsGot
 * scans the CMS's track_app_event records for the play and complete events that playback sends per
 * sermon.
 */
package es.ralsalio.iglesiadelpuente;

import static es.ralsalio.iglesiadelpuente.AppHarness.advance;
import static es.ralsalio.iglesiadelpuente.AppHarness.card;
import static es.ralsalio.iglesiadelpuente.AppHarness.click;
import static es.ralsalio.iglesiadelpuente.AppHarness.screen;
import static es.ralsalio.iglesiadelpuente.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 6, 7 and 17: playback from the app and from other controllers. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The harness rule gives app.launch() to start the activity, app.player() as the player under
     * test and app.cms as a recorder of requests to the test CMS.
     */
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * Taps the card, then waits until the player is playing that sermon's media id, so later
     * assertions read a settled player.
     */
    private void playFromCard(MainActivity activity, String sermonId) {
        card(activity, sermonId).performClick();
        waitUntil(() -> app.player().isPlaying() && sermonId.equals(app.player().getCurrentMediaItem().mediaId));
    }

    /**
     * Matches substrings of each recorded request body, so a record counts only when the event
     * name and the sermon id both appear in it.
     */
    private boolean cmsGot(String event, String sermonId) {
        for (String record : app.cms.records("track_app_event")) {
            if (record.contains("\"event\":\"" + event + "\"") && record.contains("\"sermon_id\":\"" + sermonId + "\"")) return true;
        }
        return false;
    }

    @Test
    public void tappingACardPlaysItsAudioAndTappingAgainPauses() {
        MainActivity activity = app.launch();
        playFromCard(activity, "s1");
        MediaItem item = app.player().getCurrentMediaItem();
        // s1's audio URL is built from ApiConfig.BASE_URL, and its 120-second length shows as a
        // 120000 ms duration; playing also adds s1 to history and makes it the active sermon shown
        // in the player bar.
        assertEquals(ApiConfig.BASE_URL + "media/gracia.wav?seconds=120", item.localConfiguration.uri.toString());
        assertEquals(120_000, app.player().getDuration());
        assertTrue(new UserPreferences(activity).history().contains("s1"));
        waitUntil(() -> cmsGot("play", "s1"));
        assertEquals("s1", activity.activeSermon().id);
        assertTrue(AppHarness.texts(screen(activity)).contains("La gracia que transforma"));
        assertTrue(AppHarness.find(screen(activity), "Pausar") != null);

        // A second tap on the playing card pauses it, and the bar's button goes back to
        // Reproducir.
        card(activity, "s1").performClick();
        AppHarness.idle();
        assertFalse(app.player().isPlaying());
        assertTrue(AppHarness.find(screen(activity), "Reproducir") != null);
    }

    @Test
    public void playerBarSkipsSeeksRepeatsSleepsAndCloses() {
        // The permission is granted so that the sleep timer's notification can be posted and found
        // later.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = app.launch();
        UserPreferences preferences = new UserPreferences(activity);
        playFromCard(activity, "s2");
        // From s2, Siguiente goes to s3, and two Anterior presses step back through s2 to s1, the
        // start of the list, where Anterior is disabled.
        click(screen(activity), "Siguiente");
        waitUntil(() -> "s3".equals(app.player().getCurrentMediaItem().mediaId) && app.player().isPlaying());
        click(screen(activity), "Anterior");
        click(screen(activity), "Anterior");
        waitUntil(() -> "s1".equals(app.player().getCurrentMediaItem().mediaId) && app.player().isPlaying());
        assertFalse(AppHarness.find(screen(activity), "Anterior").isEnabled());

        // Robolectric's animation frames move its clock on a little whenever a card's
        // equalizer starts, so positions are compared with the one before.
        long start = app.player().getCurrentPosition();
        // The +10 s jump is checked against the position just read; the -30 s jump from about 10 s
        // stops at 0 rather than going negative.
        click(screen(activity), "Avanzar 10 segundos");
        assertEquals(start + 10_000, app.player().getCurrentPosition());
        click(screen(activity), "Retroceder 30 segundos");
        assertEquals(0, app.player().getCurrentPosition());

        // With repeat on, 125 s on a 120 s sermon restarts s1 and leaves it 5 s in and still
        // playing, and s1 is not marked completed.
        click(screen(activity), "Repetir");
        assertTrue(preferences.repeatEnabled());
        advance(Duration.ofSeconds(125));
        assertEquals("s1", app.player().getCurrentMediaItem().mediaId);
        assertEquals(5_000, app.player().getCurrentPosition());
        assertTrue(app.player().isPlaying());
        assertFalse(preferences.isCompleted("s1"));

        // The first sleep-timer choice shows a countdown starting with Se apaga en 1; 15 minutes
        // later the player has stopped and a notification titled Temporizador de apagado has been
        // posted.
        click(screen(activity), "Temporizador de apagado");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHarness.idle();
        assertTrue(AppHarness.texts(screen(activity)).stream().anyMatch(text -> text.startsWith("Se apaga en 1")));
        advance(Duration.ofMinutes(15));
        assertFalse(app.player().isPlaying());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(titles.contains("Temporizador de apagado"));

        // Cerrar clears the media item, leaves the player idle, stores the paused position for s1
        // and hides the player bar, which is read through AppHarness.field.
        long paused = app.player().getCurrentPosition();
        assertTrue(paused > 5_000);
        click(screen(activity), "Cerrar");
        assertNull(app.player().getCurrentMediaItem());
        assertEquals(Player.STATE_IDLE, app.player().getPlaybackState());
        assertEquals(paused, preferences.playbackPosition("s1"));
        assertEquals(View.GONE, ((View) AppHarness.field(activity, "playerBar")).getVisibility());
    }

    @Test
    public void progressIsResumedThenCompletionPlaysTheNextUnlessAutoplayIsOff() {
        MainActivity activity = app.launch();
        UserPreferences preferences = new UserPreferences(activity);
        // s1 plays, 40 s pass, and a card tap pauses it, so the saved position is exactly start +
        // 40000.
        playFromCard(activity, "s1");
        long start = app.player().getCurrentPosition();
        advance(Duration.ofSeconds(40));
        card(activity, "s1").performClick();
        AppHarness.idle();
        assertEquals(start + 40_000, preferences.playbackPosition("s1"));
        click(screen(activity), "Cerrar");

        // Replaying resumes from the saved spot, and a toast names that time as formatted by
        // Formats.time.
        playFromCard(activity, "s1");
        assertTrue(app.player().getCurrentPosition() >= 40_000);
        assertEquals("Continúa desde " + Formats.time((int) (start + 40_000)), ShadowToast.getTextOfLatestToast());

        // Another 82 s take s1 past its end (40 + 82 = 122 s > 120 s), so it is marked completed,
        // its position resets to 0, a complete event is sent and autoplay moves on to s2.
        advance(Duration.ofSeconds(82));
        waitUntil(() -> "s2".equals(app.player().getCurrentMediaItem().mediaId) && app.player().isPlaying());
        assertTrue(preferences.isCompleted("s1"));
        assertEquals(0, preferences.playbackPosition("s1"));
        waitUntil(() -> cmsGot("complete", "s1"));

        // With autoplay turned off through saveDownloadAndPlaybackSettings(true, false), s2 runs
        // to its end and the player stays on s2 in STATE_ENDED.
        preferences.saveDownloadAndPlaybackSettings(true, false);
        advance(Duration.ofSeconds(91));
        AppHarness.idle();
        assertTrue(preferences.isCompleted("s2"));
        assertEquals(Player.STATE_ENDED, app.player().getPlaybackState());
        assertEquals("s2", app.player().getCurrentMediaItem().mediaId);
    }

    /**
     * Collects the media ids of the items in order, so folder contents can be compared as plain
     * lists.
     */
    private static List<String> ids(List<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) ids.add(item.mediaId);
        return ids;
    }

    @Test
    public void aBrowserSeesTheFoldersAndPlaysABrowsedSermon() throws Exception {
        MainActivity activity = app.launch();
        // The MediaBrowser is built against PlaybackService's session token, and buildAsync
        // connects in the background, so the future is awaited before use.
        ListenableFuture<MediaBrowser> future = new MediaBrowser.Builder(activity,
                new SessionToken(activity, new ComponentName(activity, PlaybackService.class))).buildAsync();
        waitUntil(future::isDone);
        MediaBrowser browser = future.get();
        // The root lists four folders in a fixed order, and the series folder holds one child per
        // series with an id of the form serie/ plus the series name.
        assertEquals("root", browser.getLibraryRoot(null).get().value.mediaId);
        assertEquals(Arrays.asList("sermones", "series", "favoritos", "descargadas"),
                ids(browser.getChildren("root", 0, 50, null).get().value));
        assertEquals(Arrays.asList("serie/Juan", "serie/Romanos"), ids(browser.getChildren("series", 0, 50, null).get().value));
        // Marking s3 completed before browsing serie/Juan shows in the item extras as
        // PLAYBACK_STATUS 2 (fully played) for s3 and 0 (not played) for the untouched s4.
        new UserPreferences(activity).markCompleted("s3");
        List<MediaItem> juan = browser.getChildren("serie/Juan", 0, 50, null).get().value;
        assertEquals(Arrays.asList("s3", "s4"), ids(juan));
        assertEquals(2, juan.get(0).mediaMetadata.extras.getInt("android.media.extra.PLAYBACK_STATUS"));
        assertEquals(0, juan.get(1).mediaMetadata.extras.getInt("android.media.extra.PLAYBACK_STATUS"));

        // A bare media id is enough: the service resolves s4 to its full item and URL, adds it to
        // history and makes it the activity's active sermon.
        browser.setMediaItem(new MediaItem.Builder().setMediaId("s4").build());
        browser.prepare();
        browser.play();
        waitUntil(() -> app.player().isPlaying());
        assertEquals(ApiConfig.BASE_URL + "media/pan.wav?seconds=60",
                app.player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(new UserPreferences(activity).history().contains("s4"));
        assertEquals("s4", activity.activeSermon().id);
        // An unknown id yields RESULT_ERROR_BAD_VALUE instead of an item, and release disconnects
        // the browser at the end.
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, browser.getItem("no-existe").get().resultCode);
        browser.release();
    }
}
