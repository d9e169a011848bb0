/*
 * Tests of Sermon.parseAll, Event.parseAll, Series.parseAll and Content.parse, fed inline JSON
 * under a content root. They pin down which fallback keys are read, which entries are dropped and
 * how the results are ordered.
 */
package es.ralsalio.iglesiadelpuente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the content parsers rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
    @Test
    public void sermonsReadFallbackKeysDropHiddenAndUntitledAndSortNewestFirst() throws Exception {
        // There are five entries: a Spanish-keyed sermon with no id, a hidden one, one with a
        // blank title, a bare string, and one with a slug and a non-boolean visible value; only
        // the first and the last survive.
        String json = "{\"content\":{\"sermons\":["
                + "{\"titulo\":\"Uno\",\"predicador\":\" Ana \",\"fecha\":\"2026-01-05\",\"serie\":\"Fe\",\"audio_url\":\"/a.wav\",\"miniatura\":\"/t.png\"},"
                + "{\"id\":\"x\",\"title\":\"Oculto\",\"visible\":false,\"date\":\"2026-09-01\"},"
                + "{\"id\":\"y\",\"title\":\"  \",\"date\":\"2026-09-02\"},"
                + "\"not an object\","
                + "{\"slug\":\"dos\",\"title\":\"Dos\",\"date\":\"2026-03-01\",\"visible\":\"maybe\"}]}}";
        List<Sermon> sermons = Sermon.parseAll(json);
        assertEquals(2, sermons.size());
        // Newest first puts dos, dated March, ahead of the January sermon.
        assertEquals("dos", sermons.get(0).id);
        Sermon first = sermons.get(1);
        // The preacher is trimmed, audio_url and miniatura fill audio and image, and thumb stays
        // empty when no thumbnail key is given.
        assertEquals("Ana", first.preacher);
        assertEquals("/a.wav", first.audio);
        assertEquals("/t.png", first.image);
        assertEquals("", first.thumb);
        // Without id or slug the id comes from title, date and audio: the same on every parse.
        assertEquals(first.id, Sermon.parseAll(json).get(1).id);
        assertFalse(first.id.isEmpty());
    }

    @Test
    public void eventsSortByDateAndTimeAndRegisterOnlyWithAWebLink() throws Exception {
        // B and A share a date, so time decides and A at 09:00 comes first, while C is hidden;
        // only A's https link keeps registration on, and B's ftp link turns it off despite
        // registrationEnabled being true.
        List<Event> events = Event.parseAll("{\"content\":{\"events\":["
                + "{\"title\":\"B\",\"date\":\"2030-05-01\",\"time\":\"18:00\",\"registrationEnabled\":true,\"registration_url\":\"ftp://x\"},"
                + "{\"title\":\"A\",\"fecha\":\"2030-05-01\",\"hora\":\"09:00\",\"registrationEnabled\":true,\"registrationUrl\":\"https://x.example/a\"},"
                + "{\"title\":\"C\",\"date\":\"2030-01-01\",\"visible\":false}]}}");
        assertEquals(2, events.size());
        assertEquals("A", events.get(0).title);
        assertTrue(events.get(0).registrationEnabled);
        assertFalse(events.get(1).registrationEnabled);
    }

    @Test
    public void seriesNeedANameAndAnImageAndContentNeedsItsRoot() throws Exception {
        // Only the entry that has both a name (nombre) and an image (portada) is kept.
        List<Series> series = Series.parseAll(new org.json.JSONObject("{\"content\":{\"series\":["
                + "{\"nombre\":\"Fe\",\"portada\":\"/fe.png\"},{\"name\":\"Sin imagen\"},{\"image\":\"/x.png\"}]}}"));
        assertEquals(1, series.size());
        assertEquals("/fe.png", series.get(0).image);
        // JSON without the content root must make Content.parse throw JSONException.
        try {
            Content.parse("{\"sermons\":[]}");
            throw new AssertionError("content without its root was accepted");
        } catch (org.json.JSONException expected) {
        }
    }
}
