/*
 * Parses the "series" array under "content" into name and image pairs, trying the listed English
 * and Spanish keys for each field through Sermon.first. A missing container yields an empty list,
 * and non-object items or entries whose name or image comes back empty are dropped, so every
 * result has both values non-empty.
 */
package es.ralsalio.iglesiadelpuente;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Series {
    final String name;
    final String image;

    private Series(String name, String image) {
        this.name = name;
        this.image = image;
    }

    static List<Series> parseAll(JSONObject data) {
        List<Series> result = new ArrayList<>();
        JSONObject content = data.optJSONObject("content");
        JSONArray series = content == null ? null : content.optJSONArray("series");
        if (series == null) return result;
        for (int i = 0; i < series.length(); i++) {
            JSONObject item = series.optJSONObject(i);
            if (item == null) continue;
            String name = Sermon.first(item, "name", "nombre", "title", "titulo");
            String image = Sermon.first(item, "image", "imagen", "cover", "portada");
            if (!name.isEmpty() && !image.isEmpty()) result.add(new Series(name, image));
        }
        return result;
    }
}
