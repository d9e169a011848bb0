/*
 * Draws series tiles from the host's sermon list, either as a full two-column grid (render) or as
 * a home-screen strip of at most six (addPreview). Both build an alphabetical map of series name
 * to sermon count and a map of name to first sermon, using eligible sermons only. Each tile comes
 * from seriesTile, which prefers the host's registered cover and falls back to that sermon's
 * thumbnail. Tapping a tile asks the host to open that series.
 */
package es.ralsalio.iglesiadelpuente;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

final class SeriesScreen {
    /**
     * Number of series in the home strip, taken in alphabetical order.
     */
    private static final int HOME_PREVIEW_COUNT = 6;

    private final Activity activity;
    private final UiKit ui;
    private final ColorPalette palette;
    private final ImageLoader imageLoader;
    private final ScreenHost host;

    SeriesScreen(Activity activity, UiKit ui, ColorPalette palette, ImageLoader imageLoader, ScreenHost host) {
        this.activity = activity;
        this.ui = ui;
        this.palette = palette;
        this.imageLoader = imageLoader;
        this.host = host;
    }

    /**
     * Clears the host container and rebuilds it, or changes nothing when the host has no
     * container.
     */
    void render() {
        LinearLayout list = host.listContainer();
        if (list == null) {
            return;
        }
        host.clearListContainer();

        Map<String, Integer> counts = buildSeriesCounts();
        Map<String, Sermon> covers = buildSeriesCovers();

        list.addView(ui.sectionTitle("Todas las series"));

        if (counts.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("Las series aparecerán aquí cuando haya predicaciones publicadas.");
            empty.setTextColor(palette.muted);
            empty.setPadding(ui.dp(4), ui.dp(24), ui.dp(4), ui.dp(24));
            list.addView(empty);
            return;
        }

        int gap = ui.dp(12);
        // Two columns share the width minus one gap, e.g. 1000 px available with a 24 px gap (12dp
        // at 2x density) gives 488 px per tile.
        int columnWidth = (availableWidth() - gap) / 2;
        LinearLayout row = null;
        int column = 0;
        // column alternates between 0 and 1: a new row is added at 0, and the second tile gets a
        // start margin of one gap; with an odd count the last row holds one tile.
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (column == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.setMargins(0, 0, 0, ui.dp(16));
                list.addView(row, rowParams);
            }
            View tile = seriesTile(entry.getKey(), entry.getValue(), covers.get(entry.getKey()), columnWidth, 15);
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                    columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (column == 1) {
                tileParams.setMarginStart(gap);
            }
            row.addView(tile, tileParams);
            column = (column + 1) % 2;
        }
    }

    /**
     * Appends the strip to the end of the host's container without clearing it, so it lands at the
     * caller's current point in the page; with no series it adds nothing.
     */
    void addPreview() {
        Map<String, Integer> counts = buildSeriesCounts();
        if (counts.isEmpty()) {
            return;
        }
        Map<String, Sermon> covers = buildSeriesCovers();

        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        LinearLayout strip = new LinearLayout(activity);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        scroller.addView(strip);

        // Uses a fixed tile width instead of the grid's width-based one: 96dp on tiny screens,
        // 112dp otherwise.
        int tileWidth = ui.dp(ui.isTinyScreen() ? 96 : 112);
        int shown = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (shown >= HOME_PREVIEW_COUNT) {
                break;
            }
            View tile = seriesTile(entry.getKey(), entry.getValue(), covers.get(entry.getKey()), tileWidth, 13);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    tileWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (shown > 0) {
                params.setMarginStart(ui.dp(12));
            }
            strip.addView(tile, params);
            shown++;
        }

        LinearLayout.LayoutParams scrollerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollerParams.setMargins(0, ui.dp(2), 0, ui.dp(6));
        host.listContainer().addView(scroller, scrollerParams);
    }

    /**
     * The image is a square of sizePx on each side, titleSp sets the title size, and the sermon
     * count sits below the title.
     */
    private View seriesTile(String name, int sermonCount, Sermon fallbackCover, int sizePx, int titleSp) {
        LinearLayout tile = new LinearLayout(activity);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setContentDescription("Serie " + name);
        tile.setOnClickListener(v -> host.showSeriesDetail(name));

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(ui.makeRounded(palette.darkMode ? palette.surfaceAlt : palette.line, 16));
        image.setClipToOutline(true);
        tile.addView(image, new LinearLayout.LayoutParams(sizePx, sizePx));
        // A non-empty registered cover wins; otherwise the first eligible sermon's thumbnail is
        // used, and with neither the tile shows only its rounded placeholder background.
        String registeredCover = host.seriesCoverUrl(name);
        if (!registeredCover.isEmpty()) {
            imageLoader.load(ApiConfig.seriesCoverUrl(registeredCover), image);
        } else if (fallbackCover != null) {
            imageLoader.load(ApiConfig.sermonThumbUrl(fallbackCover), image);
        }

        TextView title = new TextView(activity);
        title.setText(name);
        title.setTextSize(titleSp);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(palette.ink);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, ui.dp(8), 0, 0);
        tile.addView(title);

        TextView count = new TextView(activity);
        count.setText(sermonCount == 1 ? "1 predicación" : sermonCount + " predicaciones");
        count.setTextSize(12);
        count.setTextColor(palette.muted);
        count.setPadding(0, ui.dp(2), 0, 0);
        tile.addView(count);
        return tile;
    }

    /**
     * Screen width, capped by contentMaxWidth when that is positive, minus the page side padding
     * on both sides.
     */
    private int availableWidth() {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int contentWidth = ui.contentMaxWidth() > 0
                ? Math.min(screenWidth, ui.contentMaxWidth())
                : screenWidth;
        return contentWidth - (ui.pageSidePadding() * 2);
    }

    /**
     * Returns the trimmed series name, or "Sin serie" when the sermon or its series is null or
     * blank.
     */
    static String seriesNameFor(Sermon sermon) {
        if (sermon == null || sermon.series == null || sermon.series.trim().isEmpty()) {
            return "Sin serie";
        }
        return sermon.series.trim();
    }

    Map<String, Integer> buildSeriesCounts() {
        // A TreeMap keeps series in String natural order, so tiles appear alphabetically and
        // case-sensitively, with uppercase before lowercase.
        Map<String, Integer> counts = new TreeMap<>();
        for (Sermon sermon : host.sermons()) {
            if (!isSeriesEligibleSermon(sermon)) continue;
            // Names are trimmed, so sermons in "Fe" and " Fe " count as one series with 2 sermons.
            String series = seriesNameFor(sermon);
            counts.put(series, counts.containsKey(series) ? counts.get(series) + 1 : 1);
        }
        return counts;
    }

    private Map<String, Sermon> buildSeriesCovers() {
        Map<String, Sermon> covers = new TreeMap<>();
        for (Sermon sermon : host.sermons()) {
            if (!isSeriesEligibleSermon(sermon)) continue;
            String series = seriesNameFor(sermon);
            // Keeps only the first eligible sermon of each series, in host.sermons() order, as the
            // fallback cover.
            if (!covers.containsKey(series)) {
                covers.put(series, sermon);
            }
        }
        return covers;
    }

    /**
     * Only visible sermons with a non-blank title and a non-blank series are counted, so every key
     * in both maps is a named series.
     */
    private static boolean isSeriesEligibleSermon(Sermon sermon) {
        return sermon != null
                && sermon.visible
                && sermon.title != null && !sermon.title.trim().isEmpty()
                && sermon.series != null && !sermon.series.trim().isEmpty();
    }

    /**
     * Returns the given series while it still has eligible sermons, otherwise "". The match is
     * exact against trimmed names, and null or empty input returns "" at once.
     */
    String ensureSelectedSeriesStillExists(String series) {
        if (series == null || series.isEmpty()) {
            return "";
        }
        return buildSeriesCounts().containsKey(series) ? series : "";
    }
}
