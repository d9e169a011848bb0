package es.ralsalio.iglesiadelpuente;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Web links that leave the app. */
final class ExternalLinks {
    private ExternalLinks() {
    }

    /** The Uri of an http or https link with a host, else null. */
    static Uri httpUri(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
        boolean web = scheme.equals("http") || scheme.equals("https");
        return web && uri.getHost() != null && !uri.getHost().isEmpty() ? uri : null;
    }

    static void open(Activity activity, String url) {
        Uri uri = httpUri(url);
        if (uri == null) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(activity, "No hay ninguna aplicación para abrir el enlace.", Toast.LENGTH_LONG).show();
        }
    }
}
