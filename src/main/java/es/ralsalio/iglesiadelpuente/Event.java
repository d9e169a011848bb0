/*
 * Reads event entries from a content reply, accepting several alternative key names for each
 * field. It keeps the visible entries that have a title and sorts them by date and time.
 */
package es.ralsalio.iglesiadelpuente;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Event {
    String id;
    String title;
    String date;
    String time;
    String location;
    String image;
    String description;
    String registrationUrl;
    boolean registrationEnabled;
    boolean visible;

    static List<Event> parseAll(String jsonText) throws Exception {
        return parseAll(new JSONObject(jsonText));
    }

    static List<Event> parseAll(JSONObject root) throws Exception {
        // A missing content object throws, while a missing events array gives an empty list;
        // entries that are not objects are skipped.
        JSONArray array = root.getJSONObject("content").optJSONArray("events");
        List<Event> received = new ArrayList<>();
        if (array == null) {
            return received;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Event event = from(item);
            if (event.visible && !event.title.isEmpty()) {
                received.add(event);
            }
        }
        // Sorts on the text of date followed by time, which is chronological only when both use
        // fixed-width, zero-padded forms such as yyyy-MM-dd and HH:mm.
        Collections.sort(received, (a, b) -> (a.date + a.time).compareTo(b.date + b.time));
        return received;
    }

    static Event from(JSONObject o) {
        Event event = new Event();
        event.id = Sermon.first(o, "id", "slug");
        event.title = Sermon.first(o, "title", "titulo");
        event.date = Sermon.first(o, "date", "fecha");
        event.time = Sermon.first(o, "time", "hora");
        event.description = Sermon.first(o, "description", "desc", "descripcion");
        event.location = Sermon.first(o, "location", "place", "ubicacion", "lugar");
        event.image = Sermon.first(o, "image", "imagen", "thumbnail", "cover");
        event.registrationUrl = Sermon.first(o, "registrationUrl", "registration_url");
        // An absent visible key counts as visible.
        event.visible = !o.has("visible") || o.optBoolean("visible", true);
        // Registration needs both the flag and a registration URL that ExternalLinks.httpUri
        // returns non-null for, so the screen offers registration only with a link it can open.
        event.registrationEnabled = o.optBoolean("registrationEnabled", false)
                && ExternalLinks.httpUri(event.registrationUrl) != null;
        // Without an id, a hex hash of title, date and time is used, so entries with identical
        // values share an id; a negative hash still prints as unsigned hex.
        if (event.id.isEmpty()) {
            event.id = Integer.toHexString((event.title + event.date + event.time).hashCode());
        }
        return event;
    }
}
