/*
 * Robolectric tests that drive a launched MainActivity through AppHarness helpers to check the
 * library features: favourites, offline downloads, listening history and per-sermon notes. Each
 * test gets a fresh app from the AppHarness rule and acts through card menus and screen clicks. It
 * then checks both the cards in the list container and what UserPreferences or SermonDownloader
 * report. Actions that rebuild a list are followed by AppHarness.idle() or waitUntil before
 * asserting, so queued work has finished before the list is read.
 */
package es.ralsalio.iglesiadelpuente;

import static es.ralsalio.iglesiadelpuente.AppHarness.advance;
import static es.ralsalio.iglesiadelpuente.AppHarness.card;
import static es.ralsalio.iglesiadelpuente.AppHarness.cardIds;
import static es.ralsalio.iglesiadelpuente.AppHarness.cardMenu;
import static es.ralsalio.iglesiadelpuente.AppHarness.click;
import static es.ralsalio.iglesiadelpuente.AppHarness.screen;
import static es.ralsalio.iglesiadelpuente.AppHarness.texts;
import static es.ralsalio.iglesiadelpuente.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 11: favourites, downloads, history and notes. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The rule supplies the harness: app.launch() starts MainActivity, and app.cms and
     * app.player() expose the test CMS and the player that the assertions read.
     */
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * Looks a sermon up by id in the activity's loaded list through SermonQueue.indexOf; callers
     * pass only ids that the loaded content contains.
     */
    private static Sermon sermon(MainActivity activity, String id) {
        return activity.sermons().get(SermonQueue.indexOf(activity.sermons(), id));
    }

    @Test
    public void favouritesAreAddedFromTheCardMenuAndListedInFavoritos() {
        MainActivity activity = app.launch();
        // Favouriting s2 from its card menu makes it the only favourite, so the Biblioteca screen
        // lists exactly [s2].
        cardMenu(activity, "s2", "Añadir a favoritos");
        click(screen(activity), "Biblioteca");
        assertEquals(Arrays.asList("s2"), cardIds(activity));
        // Removing the only favourite empties the list, and the empty-state message takes the
        // place of the cards.
        cardMenu(activity, "s2", "Quitar de favoritos");
        AppHarness.idle();
        assertTrue(cardIds(activity).isEmpty());
        assertTrue(texts(activity.listContainer()).contains("Todavía no tienes predicaciones favoritas."));
    }

    @Test
    public void downloadsNeedWifiShowProgressPlayOfflineAndCancelFromTheNotification() throws Exception {
        // Granting POST_NOTIFICATIONS up front lets the download post its progress notification,
        // which the cancel step at the end of the test looks for.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = app.launch();
        Sermon pastor = sermon(activity, "s3");
        // The first attempt runs with no Wi-Fi transport set on the shadow connectivity manager,
        // so the Wi-Fi-only rule refuses it with a toast.
        cardMenu(activity, "s3", "Descargar para escuchar sin conexión");
        assertEquals("Conéctate a una red Wi-Fi o desactiva 'solo Wi-Fi' en Ajustes.", ShadowToast.getTextOfLatestToast());

        // Marking the active network as Wi-Fi through ShadowNetworkCapabilities lets the same menu
        // action start the download on the retry.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // The audio pause is set on the test CMS before the retry, and the status text and visible
        // progress bar are then read while the download is still running.
        app.cms.audioPauseMs = 10;
        cardMenu(activity, "s3", "Descargar para escuchar sin conexión");
        TextView status = card(activity, "s3").findViewById(R.id.sermon_status);
        assertTrue(status.getText().toString().startsWith("Descargando… "));
        assertEquals(View.VISIBLE, card(activity, "s3").findViewById(R.id.sermon_download_progress).getVisibility());
        // The wait requires both the file to count as downloaded and the completion toast, so the
        // steps below start from a finished download.
        waitUntil(() -> SermonDownloader.isDownloaded(activity, pastor) && "Descarga completada".equals(ShadowToast.getTextOfLatestToast()));

        // The Descargas tab under Biblioteca lists only downloaded sermons, which here means s3
        // alone.
        click(screen(activity), "Biblioteca");
        click(activity.listContainer(), "Descargas");
        assertEquals(Arrays.asList("s3"), cardIds(activity));
        // Tapping the downloaded card must play the local copy, which shows as a file: URI on the
        // current media item.
        card(activity, "s3").performClick();
        waitUntil(() -> app.player().isPlaying());
        assertTrue(app.player().getCurrentMediaItem().localConfiguration.uri.toString().startsWith("file:"));

        click(screen(activity), "Predicaciones");
        // A second download, of s1, is started only to be cancelled; its notification is picked
        // out by title among all posted notifications.
        cardMenu(activity, "s1", "Descargar para escuchar sin conexión");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification progress = null;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("Descargando predicación".equals(notification.extras.getString(Notification.EXTRA_TITLE))) progress = notification;
        }
        // The first action on the progress notification is Cancelar, and sending its PendingIntent
        // directly stands in for a tap on it.
        assertEquals("Cancelar", progress.actions[0].title.toString());
        progress.actions[0].actionIntent.send();
        waitUntil(() -> "Descarga cancelada".equals(ShadowToast.getTextOfLatestToast()));
        // After cancelling, neither the final file nor its .part companion may remain, and the
        // card goes back to No empezado.
        File file = SermonDownloader.fileFor(activity, sermon(activity, "s1"));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(texts(card(activity, "s1")).contains("No empezado"));
    }

    @Test
    public void historySplitsInProgressFromFinishedAndForgetsOneOrAll() {
        MainActivity activity = app.launch();
        // A second UserPreferences on the same context seeds history with s1, s2 and s4 and gives
        // s1 a saved position of 30 s out of 120 s.
        UserPreferences preferences = new UserPreferences(activity);
        for (String id : new String[]{"s1", "s2", "s4"}) preferences.addToHistory(id);
        preferences.savePlaybackPosition("s1", 30_000, 120_000);
        click(screen(activity), "Biblioteca");
        click(activity.listContainer(), "Historial");
        // Marking s2 as finished moves it under TERMINADAS, so it comes after s1 and s4 in the
        // list.
        cardMenu(activity, "s2", "Marcar como terminado");
        AppHarness.idle();
        assertTrue(preferences.isCompleted("s2"));
        assertEquals(Arrays.asList("s1", "s4", "s2"), cardIds(activity));
        assertTrue(texts(activity.listContainer()).containsAll(Arrays.asList("EN PROGRESO", "TERMINADAS")));

        // Removing s4 from history and resetting s2 to not started leaves s1 and s2 with nothing
        // finished, so the finished section shows its empty message.
        cardMenu(activity, "s4", "Quitar del historial");
        AppHarness.idle();
        cardMenu(activity, "s2", "Marcar como no empezado");
        AppHarness.idle();
        assertEquals(Arrays.asList("s1", "s2"), cardIds(activity));
        assertTrue(texts(activity.listContainer()).contains("Todavía no has terminado ninguna predicación."));

        click(screen(activity), "Predicaciones");
        // Stopping the resume from the Predicaciones card menu drops s1's saved position to 0.
        cardMenu(activity, "s1", "Dejar de seguir escuchando");
        AppHarness.idle();
        assertEquals(0, preferences.playbackPosition("s1"));

        click(screen(activity), "Biblioteca");
        click(activity.listContainer(), "Historial");
        // Limpiar asks for confirmation first, and the dialog's positive button then clears the
        // whole history and shows the empty message.
        click(activity.listContainer(), "Limpiar");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertTrue(preferences.history().isEmpty());
        assertTrue(texts(activity.listContainer()).contains("Todavía no hay predicaciones en el historial."));
    }

    @Test
    public void notesSaveAfterAPauseInTypingAndCanBeDeleted() {
        MainActivity activity = app.launch();
        UserPreferences preferences = new UserPreferences(activity);
        // The list entry that carries the notes hint opens a sheet dialog for s1, whose title is
        // checked on the sheet.
        AppHarness.listChildWith(activity, "Guarda tus reflexiones de cada predicación.").performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View page = sheet.getWindow().getDecorView();
        assertTrue(texts(page).contains("La gracia que transforma"));
        EditText note = (EditText) AppHarness.find(page, "Escribe aquí tus notas personales...");
        // Typing schedules a save after a pause: nothing is stored 650 ms after the text is set,
        // and the note is stored by 750 ms.
        note.setText("Confiar en la gracia");
        advance(Duration.ofMillis(650));
        assertEquals("", preferences.note("s1"));
        advance(Duration.ofMillis(100));
        assertEquals("Confiar en la gracia", preferences.note("s1"));

        // Borrar empties the saved note at once and confirms with a toast.
        click(page, "Borrar");
        assertEquals("", preferences.note("s1"));
        assertEquals("Nota borrada", ShadowToast.getTextOfLatestToast());
    }
}
