/*
 * Robolectric tests of the rules beneath the UI: SermonQueue's choice of neighbours,
 * UserPreferences for positions, history, completion and notes, and SermonDownloader's file
 * naming. They call these classes directly on the application context, using sermons built with
 * only their ids set.
 */
package es.ralsalio.iglesiadelpuente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that playback, history, notes and downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The application context shared by the preference and download checks.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds sermons whose only set field is the id, which is all the queue rules look at.
     */
    private static List<Sermon> sermons(String... ids) {
        List<Sermon> list = new ArrayList<>();
        for (String id : ids) {
            Sermon sermon = new Sermon();
            sermon.id = id;
            list.add(sermon);
        }
        return list;
    }

    @Test
    public void sermonQueueStopsAtBothEndsAndShuffleNeverRepeatsTheCurrent() {
        // With the flag false nothing wraps, so going back from a or forward from c gives null;
        // with it true, going back from c gives b and forward from c still counts as having a
        // neighbour.
        List<Sermon> list = sermons("a", "b", "c");
        assertNull(SermonQueue.adjacent(list, "a", -1, false));
        assertNull(SermonQueue.adjacent(list, "c", 1, false));
        assertEquals("b", SermonQueue.adjacent(list, "c", -1, true).id);
        assertFalse(SermonQueue.hasAdjacent(list, "c", 1, false));
        assertTrue(SermonQueue.hasAdjacent(list, "c", 1, true));
        // An id that is not in the list, going back, yields a.
        assertEquals("a", SermonQueue.adjacent(list, "gone", -1, false).id);
        // Forty shuffled picks from b never return b, and a one-item list has no shuffled
        // neighbour at all.
        for (int i = 0; i < 40; i++) assertNotEquals("b", SermonQueue.adjacent(list, "b", 1, true).id);
        assertFalse(SermonQueue.hasAdjacent(sermons("a"), "a", 1, true));
    }

    @Test
    public void savedPositionsKeepOnlyTheMiddleOfASermon() {
        UserPreferences preferences = new UserPreferences(context);
        // Worked cases: 120 s of 600 s is kept with its duration; a duration of 0 leaves the
        // stored values unchanged; 590 s of 600 s clears the position as near the end; 4999 ms,
        // just under 5 s, clears both position and duration.
        preferences.savePlaybackPosition("x", 120_000, 600_000);
        assertEquals(120_000, preferences.playbackPosition("x"));
        assertEquals(600_000, preferences.playbackDuration("x"));
        preferences.savePlaybackPosition("x", 300_000, 0);
        assertEquals(120_000, preferences.playbackPosition("x"));
        preferences.savePlaybackPosition("x", 590_000, 600_000);
        assertEquals(0, preferences.playbackPosition("x"));
        preferences.savePlaybackPosition("x", 120_000, 600_000);
        preferences.savePlaybackPosition("x", 4_999, 600_000);
        assertEquals(0, preferences.playbackPosition("x"));
        assertEquals(0, preferences.playbackDuration("x"));
    }

    @Test
    public void historyClearingKeepsCompletionAndNotesAndBlankNotesAreDeleted() {
        // A note written straight under the key note_old in the UserPreferences.NAME file is read
        // back by note("old").
        context.getSharedPreferences(UserPreferences.NAME, Context.MODE_PRIVATE).edit()
                .putString("note_old", "Nota antigua").commit();
        UserPreferences preferences = new UserPreferences(context);
        assertEquals("Nota antigua", preferences.note("old"));
        // clearHistory empties history and saved positions but keeps completion and notes; a note
        // is stored untrimmed, while a whitespace-only note is deleted.
        preferences.addToHistory("a");
        preferences.addToHistory("b");
        preferences.savePlaybackPosition("a", 60_000, 600_000);
        preferences.markCompleted("b");
        preferences.saveNote("a", "  Mi nota ");
        preferences.removeFromHistory("b");
        assertEquals(1, preferences.history().size());
        preferences.clearHistory();
        assertTrue(preferences.history().isEmpty());
        assertEquals(0, preferences.playbackPosition("a"));
        assertTrue(preferences.isCompleted("b"));
        assertEquals("  Mi nota ", preferences.note("a"));
        preferences.saveNote("a", " \n ");
        assertEquals("", preferences.note("a"));
        preferences.markNotStarted("b");
        assertFalse(preferences.isCompleted("b"));
    }

    @Test
    public void downloadFilesAreNamedFromTheIdAndTinyFilesDoNotCount() throws Exception {
        // The space and slash in "a b/c" become underscores, giving a_b_c.audio inside a
        // predicaciones folder.
        Sermon sermon = sermons("a b/c").get(0);
        File file = SermonDownloader.fileFor(context, sermon);
        assertEquals("a_b_c.audio", file.getName());
        assertEquals("predicaciones", file.getParentFile().getName());
        // A 1024-byte file does not count as downloaded, and one of 1025 bytes does.
        Files.write(file.toPath(), new byte[1024]);
        assertFalse(SermonDownloader.isDownloaded(context, sermon));
        Files.write(file.toPath(), new byte[1025]);
        assertTrue(SermonDownloader.isDownloaded(context, sermon));
    }
}
