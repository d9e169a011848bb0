/*
 * Parses a JSON payload into sermon records and sorts them newest first. Each record's fields come
 * from a list of alternative keys, so differently named feeds map onto one shape, and no field is
 * ever null. Records that are hidden or have no title are dropped.
 */
package es.ralsalio.iglesiadelpuente;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class Sermon {
    String id, title, preacher, date, series, description, audio, image, thumb;
    boolean visible;
    private String searchText;

    /**
     * The lower-cased text is built once and cached, so later edits to the fields are not
     * reflected in it. Locale.ROOT keeps case folding the same on every device language.
     */
    String searchText() {
        if (searchText == null) searchText = (title + " " + preacher + " " + series + " " + description).toLowerCase(Locale.ROOT);
        return searchText;
    }

    static List<Sermon> parseAll(String json) throws Exception {
        return parseAll(new JSONObject(json));
    }

    static List<Sermon> parseAll(JSONObject root) throws Exception {
        // A missing "content" object makes getJSONObject throw. A missing "sermons" array only
        // yields an empty list.
        JSONArray rows = root.getJSONObject("content").optJSONArray("sermons");
        List<Sermon> items = new ArrayList<>();
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                Sermon item = from(row); if (item.visible && !item.title.isEmpty()) items.add(item);
            }
        }
        // Más recientes primero.
        Collections.sort(items, (a, b) -> b.date.compareTo(a.date));
        return items;
    }

    static Sermon from(JSONObject row) {
        Sermon item = new Sermon();
        item.id = first(row, "id", "slug");
        item.title = first(row, "title", "titulo");
        item.preacher = first(row, "preacher", "predicador", "speaker");
        item.date = first(row, "date", "fecha");
        item.series = first(row, "series", "serie");
        item.description = first(row, "description", "desc", "descripcion");
        item.audio = first(row, "audio", "audioUrl", "audio_url");
        item.image = first(row, "image", "imagen", "thumbnail", "miniatura", "cover");
        item.thumb = first(row, "thumb", "thumb_url", "thumbUrl");
        // A missing key counts as visible, and so does a value that optBoolean cannot read as a
        // boolean.
        item.visible = !row.has("visible") || row.optBoolean("visible", true);
        // The fallback id is derived from title, date and audio, so the same content gets the same
        // id on every parse, and therefore the same download file name.
        if (item.id.isEmpty()) item.id = Integer.toHexString((item.title + item.date + item.audio).hashCode());
        return item;
    }

    /**
     * Tries the keys in order and returns the first trimmed non-blank value. If none matches, it
     * returns the empty string instead of null.
     */
    static String first(JSONObject row, String... fields) {
        for (String field : fields) {
            String value = row.optString(field, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }
}
