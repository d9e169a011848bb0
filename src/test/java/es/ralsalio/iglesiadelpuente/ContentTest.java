/*
 * Checks that the home screen shows the served content and that the app keeps it across starts. A
 * second launch in the same test is expected to send the stored ETag, get 304 and keep both the
 * ETag and the list. With the server stopped, a third launch falls back to the saved copy.
 */
package es.ralsalio.iglesiadelpuente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: start and home. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void homeShowsServedContentAndKeepsItWhenUnchangedOrOffline() throws Exception {
        MainActivity first = app.launch();
        List<String> home = AppHarness.texts(first.listContainer());
        assertTrue(home.toString(), home.contains("La gracia que transforma"));
        assertTrue(home.contains("ÚLTIMA PREDICACIÓN"));
        assertTrue(home.toString(), home.contains("Romanos"));
        assertTrue(home.contains("Notas personales"));
        assertEquals("5 predicaciones", AppHarness.status(first));
        // Reading the ETag through UserPreferences shows that the first fetch stored it where
        // later starts can find it.
        UserPreferences preferences = new UserPreferences(first);
        String etag = preferences.cachedContentEtag();
        assertFalse(etag.isEmpty());

        // A second start sends the ETag, gets 304 and keeps the cached copy.
        MainActivity second = app.launch();
        assertEquals("5 predicaciones", AppHarness.status(second));
        assertEquals(etag, preferences.cachedContentEtag());
        assertTrue(AppHarness.texts(second.listContainer()).contains("El buen pastor"));

        // stopCms also clears the harness reference, so the teardown does not stop the server a
        // second time.
        app.stopCms();
        MainActivity offline = app.launch();
        assertEquals("Sin conexión · se muestra el contenido guardado", AppHarness.status(offline));
        assertTrue(AppHarness.texts(offline.listContainer()).contains("La gracia que transforma"));
    }
}
