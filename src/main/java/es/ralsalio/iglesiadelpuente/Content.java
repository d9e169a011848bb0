/*
 * Parses one JSON content reply into sermon, event and series lists, each read from the same root
 * object.
 */
package es.ralsalio.iglesiadelpuente;

import java.util.List;

import org.json.JSONObject;

final class Content {
    final List<Sermon> sermons;
    final List<Event> events;
    final List<Series> series;

    private Content(List<Sermon> sermons, List<Event> events, List<Series> series) {
        this.sermons = sermons;
        this.events = events;
        this.series = series;
    }

    /**
     * A parse error from any list parser propagates, so no partial Content is returned.
     */
    static Content parse(String jsonText) throws Exception {
        JSONObject root = new JSONObject(jsonText);
        return new Content(Sermon.parseAll(root), Event.parseAll(root), Series.parseAll(root));
    }
}
