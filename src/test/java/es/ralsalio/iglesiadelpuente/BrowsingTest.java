/*
 * Each test launches MainActivity through the AppHarness rule, which serves stubs/api/content.json
 * and waits until the content fetch has answered and the player is connected. The tests then drive
 * the screen as a user would: typing, taps found by label, card popup menus and dialogs. Each
 * asserts on the card ids, the texts shown, the status line or the intent handed on.
 */
package es.ralsalio.iglesiadelpuente;

import static es.ralsalio.iglesiadelpuente.AppHarness.cardIds;
import static es.ralsalio.iglesiadelpuente.AppHarness.click;
import static es.ralsalio.iglesiadelpuente.AppHarness.screen;
import static es.ralsalio.iglesiadelpuente.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2, 3, 4, 12 and 18: browsing the content. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void typingFiltersTheSermonsAndSaysWhenNothingMatches() {
        MainActivity activity = app.launch();
        // The search box is reached by reflection, so renaming the searchInput field breaks this
        // test.
        EditText search = AppHarness.field(activity, "searchInput");
        // setText alone does not run the filter; the idle that follows lets the list redraw before
        // cardIds reads it.
        search.setText("PASTORA ana");
        AppHarness.idle();
        assertEquals(Arrays.asList("s2", "s4"), cardIds(activity));
        search.setText("jonás");
        AppHarness.idle();
        // When nothing matches, the list shows a message instead of cards.
        assertTrue(texts(activity.listContainer()).contains("No hay resultados para esa búsqueda."));
        assertTrue(cardIds(activity).isEmpty());
    }

    @Test
    public void seriesGridCountsVisibleSermonsAndASeriesListsOnlyItsOwn() {
        MainActivity activity = app.launch();
        click(screen(activity), "Series");
        // texts lists the visible text views in order, so the expected list fixes both the series
        // order and the count under each title.
        List<String> grid = texts(activity.listContainer());
        assertEquals(Arrays.asList("TODAS LAS SERIES", "Juan", "2 predicaciones", "Romanos", "2 predicaciones"), grid);
        // find also matches hints and content descriptions, so "Serie Juan" can reach a tile whose
        // visible text is only "Juan".
        click(screen(activity), "Serie Juan");
        assertEquals(Arrays.asList("s3", "s4"), cardIds(activity));
        assertTrue(texts(activity.listContainer()).contains("JUAN"));
    }

    @Test
    public void eventsHidePastOnesBehindTheToggleShowDetailsAndOpenRegistration() {
        MainActivity activity = app.launch();
        click(screen(activity), "Eventos");
        // The count in the status line includes the past event that stays hidden until the toggle
        // is opened.
        assertEquals("3 eventos disponibles", AppHarness.status(activity));
        List<String> shown = texts(activity.listContainer());
        assertTrue(shown.contains("Concierto de Navidad"));
        assertFalse(shown.contains("Bautismos en el río"));
        // The toggle label carries the number of hidden past events, here one.
        click(activity.listContainer(), "Ver eventos pasados (1)");
        assertTrue(texts(activity.listContainer()).contains("Bautismos en el río"));

        // Tapping the whole list child, not a text inside it, is what opens the details dialog.
        AppHarness.listChildWith(activity, "Concierto de Navidad").performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Concierto de Navidad", shadowOf(details).getTitle().toString());
        assertTrue(shadowOf(details).getMessage().toString().contains("Hora: 19:30\nUbicación: Templo"));
        details.dismiss();

        // Registration hands the link to another app, so the test checks the intent the activity
        // started rather than a new screen.
        click(activity.listContainer(), "Inscribirme");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://inscripciones.example/retiro", opened.getDataString());
    }

    @Test
    public void cardMenuShowsDetailsAndSharesTheAudioLink() {
        MainActivity activity = app.launch();
        // cardMenu does not idle, which is enough here because the dialog is read at once.
        AppHarness.cardMenu(activity, "s3", "Ver detalles");
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("El buen pastor", shadowOf(details).getTitle().toString());
        assertTrue(shadowOf(details).getMessage().toString().startsWith("Predicador: Pastor Daniel Ruiz\nFecha: 2026-11-29\nSerie: Juan"));

        AppHarness.cardMenu(activity, "s3", "Compartir");
        // Sharing goes through a chooser, so the ACTION_SEND intent is unwrapped from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("El buen pastor\nPastor Daniel Ruiz · 2026-11-29\n" + ApiConfig.BASE_URL + "media/pastor.wav?seconds=150",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSermonIdFromANotificationOpensItsDetailsOnce() {
        MainActivity activity = app.launch(new Intent().putExtra("sermon_id", "s4"));
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pan de vida", shadowOf(details).getTitle().toString());
        details.dismiss();
        activity.renderCurrentScreen();
        // If rendering again had shown the details a second time, the latest dialog would be that
        // new, showing one; a dismissed latest dialog proves it appeared once.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
