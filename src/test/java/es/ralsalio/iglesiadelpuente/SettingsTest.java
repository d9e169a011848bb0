/*
 * Robolectric tests of the settings dialog, notification-token handling, the feedback and
 * data-deletion forms, install tracking and ContactForms replies, all against the harness's test
 * CMS. Helpers open dialogs through screen clicks, either Ajustes or Más plus a menu entry. Saving
 * presses the positive button and then idles, so the saved choices are applied before anything is
 * asserted. CMS calls are checked through the records app.cms keeps per action name, such as
 * register_device or app_feedback.
 */
package es.ralsalio.iglesiadelpuente;

import static es.ralsalio.iglesiadelpuente.AppHarness.click;
import static es.ralsalio.iglesiadelpuente.AppHarness.find;
import static es.ralsalio.iglesiadelpuente.AppHarness.screen;
import static es.ralsalio.iglesiadelpuente.AppHarness.texts;
import static es.ralsalio.iglesiadelpuente.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 to 16: settings, forms, push registration and analytics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The harness rule supplies the launched activity, the player and the test CMS.
     */
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * Settings opens as an AlertDialog, so the latest one shown is the one just opened.
     */
    private static AlertDialog openSettings(MainActivity activity) {
        click(screen(activity), "Ajustes");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Toggles the notifications checkbox and saves, which sets off token registration or deletion.
     */
    private static void setNotifications(MainActivity activity, boolean on) {
        AlertDialog settings = openSettings(activity);
        ((CheckBox) find(shadowOf(settings).getView(), "Recibir notificaciones de nuevas predicaciones")).setChecked(on);
        save(settings);
    }

    private static void save(AlertDialog settings) {
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
    }

    /**
     * Opens the Más header menu, picks the named entry and returns the dialog it shows.
     */
    private static Dialog headerMenu(MainActivity activity, String entry) {
        click(screen(activity), "Más");
        AppHarness.pick(entry);
        AppHarness.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsStoreChoicesSetTheSpeedAndClearTheThumbnailCache() {
        MainActivity activity = app.launch();
        UserPreferences preferences = new UserPreferences(activity);
        // Waits until at least three thumbnails are cached, so the clearing step has files to
        // free.
        File thumbnails = new File(activity.getCacheDir(), "thumbnails");
        waitUntil(() -> thumbnails.list() != null && thumbnails.list().length >= 3);

        AlertDialog dialog = openSettings(activity);
        View settings = shadowOf(dialog).getView();
        ((CheckBox) find(settings, "Descargar solo mediante Wi-Fi")).setChecked(false);
        ((CheckBox) find(settings, "Reproducir la siguiente predicación al terminar")).setChecked(false);
        // Choosing item 3 in the speed list gives 1.5×, which reaches both the preference and the
        // running player, and appears in the settings text before saving.
        click(settings, "Cambiar velocidad");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AppHarness.idle();
        assertEquals(1.5f, preferences.playbackSpeed(), 0f);
        assertEquals(1.5f, app.player().getPlaybackSpeed(), 0f);
        assertTrue(texts(settings).contains("Velocidad predeterminada: 1.5×"));
        // Clearing the thumbnail cache reports the freed space in a toast and leaves the folder
        // empty.
        click(settings, "Limpiar caché de miniaturas");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Liberados "));
        assertEquals(0, thumbnails.list().length);
        // The deletion option opens its own dialog, which is dismissed so the settings dialog can
        // be saved; the Wi-Fi and autoplay checkboxes are read as stored only after that save.
        click(settings, "Solicitar eliminación de datos");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Eliminar mis datos"));
        ShadowDialog.getLatestDialog().dismiss();
        save(dialog);
        assertFalse(preferences.downloadsWifiOnly());
        assertFalse(preferences.autoplayNext());
    }

    @Test
    public void notificationsOffDeleteTheTokenAndOnRegisterItAtTheCms() {
        MainActivity activity = app.launch();
        SharedPreferences stored = activity.getSharedPreferences(UserPreferences.NAME, 0);
        // The launch registers one device token with the CMS, the stored fcm_token is the one that
        // was sent, and fcm_registered_with_cms turns true once registration finishes.
        waitUntil(() -> app.cms.records("register_device").size() == 1);
        String first = stored.getString("fcm_token", "");
        assertTrue(app.cms.records("register_device").get(0).contains(first));
        waitUntil(() -> stored.getBoolean("fcm_registered_with_cms", false));

        // Turning notifications off removes the token and clears both the registered and the
        // pending-deletion flags.
        setNotifications(activity, false);
        assertFalse(stored.contains("fcm_token"));
        assertFalse(stored.getBoolean("fcm_registered_with_cms", true));
        assertFalse(stored.getBoolean("fcm_token_deletion_pending", true));

        // Turning them back on obtains a new token, different from the first, and registers it as
        // a second record.
        setNotifications(activity, true);
        waitUntil(() -> app.cms.records("register_device").size() == 2);
        String second = stored.getString("fcm_token", "");
        assertNotEquals(first, second);
        assertTrue(app.cms.records("register_device").get(1).contains(second));
    }

    @Test
    public void aStartWithNotificationsOnAsksForTheirPermissionAndWithThemOffAsksNothing() {
        // A launch with notifications enabled requests POST_NOTIFICATIONS; once they are disabled
        // in preferences, a new launch requests no permission.
        MainActivity asked = app.launch();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(asked).getLastRequestedPermission().requestedPermissions[0]);
        new UserPreferences(RuntimeEnvironment.getApplication()).setNotificationsEnabled(false);
        assertNull(shadowOf(app.launch()).getLastRequestedPermission());
    }

    @Test
    public void feedbackReachesTheCmsAndRefusalsKeepTheSheetOpen() {
        MainActivity activity = app.launch();
        // Sending an empty message shows a toast and keeps the sheet open; after picking the Un
        // fallo type and typing, the app_feedback record carries the trimmed message and the sheet
        // closes.
        Dialog feedback = headerMenu(activity, "Enviar comentarios");
        View sheet = feedback.getWindow().getDecorView();
        click(sheet, "Enviar");
        assertEquals("Escribe un mensaje antes de enviar.", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isShowing());
        click(sheet, "Un fallo");
        ((EditText) find(sheet, "Cuéntanos qué te ha parecido, qué echas en falta o qué no te ha funcionado…")).setText("  El audio se corta  ");
        click(sheet, "Enviar");
        waitUntil(() -> !feedback.isShowing());
        assertEquals("Gracias. Hemos recibido tu mensaje.", ShadowToast.getTextOfLatestToast());
        List<String> records = app.cms.records("app_feedback");
        assertTrue(records.get(0).contains("\"type\":\"Un fallo\",\"message\":\"El audio se corta\""));

        // The CMS refuses the deletion request without a contact, its message appears as a toast,
        // the dialog stays open and the send button is enabled again.
        Dialog deletion = headerMenu(activity, "Solicitar eliminación de datos");
        View form = deletion.getWindow().getDecorView();
        ((EditText) find(form, "Indícanos qué información quieres que eliminemos…")).setText("Mi historial");
        click(form, "Enviar solicitud");
        waitUntil(() -> "Falta el campo contact".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(deletion.isShowing());
        assertTrue(find(form, "Enviar solicitud").isEnabled());
        ((EditText) find(form, "nombre@correo.com")).setText("ana@correo.example");
        click(form, "Enviar solicitud");
        waitUntil(() -> !deletion.isShowing());
        assertTrue(app.cms.records("data_deletion_request").get(0).contains("\"contact\":\"ana@correo.example\""));
    }

    @Test
    public void installIsReportedOnceOverTwoStarts() {
        // Two launches give two device registrations but only one install event; waiting for the
        // second registration makes sure the second start has run before the events are counted.
        app.launch();
        waitUntil(() -> app.cms.records("track_app_event").size() == 1);
        app.launch();
        waitUntil(() -> app.cms.records("register_device").size() == 2);
        assertEquals(1, app.cms.records("track_app_event").size());
        assertTrue(app.cms.records("track_app_event").get(0).contains("\"event\":\"install\""));
    }

    @Test
    public void contactFormsTakeTheCmsVerdictAndItsMessage() {
        // A one-slot array lets the callback lambda hand its result back to the test for polling.
        String[] result = new String[1];
        ContactForms.sendFeedback("Otro", "Hola", "", "5.0.19", "x", "15", (ok, message) -> result[0] = ok + " " + message);
        waitUntil(() -> result[0] != null);
        assertEquals("true Gracias. Hemos recibido tu mensaje.", result[0]);
        result[0] = null;
        // The CMS's verdict and message pass through unchanged, so a feedback without a type is
        // refused with the CMS's own wording.
        ContactForms.sendFeedback("", "Hola", "", "5.0.19", "x", "15", (ok, message) -> result[0] = ok + " " + message);
        waitUntil(() -> result[0] != null);
        assertEquals("false Falta el campo type", result[0]);
        // With the CMS stopped the request cannot connect, and ContactForms reports failure with
        // its offline message.
        app.stopCms();
        result[0] = null;
        ContactForms.sendDeletionRequest("", "a@b.example", "Todo", (ok, message) -> result[0] = ok + " " + message);
        waitUntil(() -> result[0] != null);
        assertEquals("false Sin conexión. Inténtalo de nuevo más tarde.", result[0]);
    }
}
