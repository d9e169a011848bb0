/*
 * Builds every server endpoint URL from one base address and turns relative paths found in content
 * into absolute URLs, falling back to a logo image when none is given.
 */
package es.ralsalio.iglesiadelpuente;

final class ApiConfig {
    /** The system property "iglesiadelpuente.api.base" points runs at another server. */
    static final String BASE_URL = System.getProperty("iglesiadelpuente.api.base", "https://api-host.example/");
    static final String CONTENT_URL = BASE_URL + "api.php?action=content";
    static final String TRACK_APP_EVENT_URL = BASE_URL + "api.php?action=track_app_event";
    static final String REGISTER_DEVICE_URL = BASE_URL + "api.php?action=register_device";
    static final String FEEDBACK_URL = BASE_URL + "api.php?action=app_feedback";
    static final String DATA_DELETION_URL = BASE_URL + "api.php?action=data_deletion_request";

    private ApiConfig() {
    }

    /**
     * Full http or https URLs pass through trimmed. A leading slash is joined after one trailing
     * slash is stripped from the base, so "/a.png" gives no double slash. Any other text is
     * appended to the base, and null gives "".
     */
    static String absoluteUrl(String value) {
        if (value == null) {
            return "";
        }
        String clean = value.trim();
        if (clean.startsWith("http://") || clean.startsWith("https://")) {
            return clean;
        }
        if (clean.startsWith("/")) {
            return BASE_URL.replaceAll("/$", "") + clean;
        }
        return BASE_URL + clean;
    }

    static String imageUrl(String image) {
        if (image == null || image.trim().isEmpty()) {
            return BASE_URL + "assets/logo.png";
        }
        return absoluteUrl(image);
    }

    /**
     * Requests a smaller image when the URL carries a width of 1000, e.g. "...?w=1000" becomes
     * "...?w=400"; other URLs come back unchanged.
     */
    static String seriesCoverUrl(String image) {
        return imageUrl(image)
                .replace("&w=1000", "&w=400")
                .replace("?w=1000", "?w=400");
    }

    /**
     * A non-blank thumb wins over image; a null sermon, or both fields blank, falls back to the
     * logo through imageUrl.
     */
    static String sermonThumbUrl(Sermon sermon) {
        if (sermon == null) {
            return imageUrl("");
        }
        String thumb = sermon.thumb == null ? "" : sermon.thumb.trim();
        return imageUrl(thumb.isEmpty() ? sermon.image : thumb);
    }
}
