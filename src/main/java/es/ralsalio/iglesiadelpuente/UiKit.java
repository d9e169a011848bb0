/*
 * Builds the app's widgets and drawables in code and supplies the screen metrics used to size
 * them. The constructor reads the display metrics once, so density and the size-class flags do not
 * follow later display changes while the instance exists. All builders share dp() and the palette,
 * which keeps colours and corner radii consistent. Buttons lose their minimum sizes and state list
 * animator, so their height comes only from the layout params the caller passes.
 */
package es.ralsalio.iglesiadelpuente;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

final class UiKit {
    private final Activity activity;

    private final ColorPalette palette;
    private final float density;
    private final int widthPx;
    private final int heightPx;
    private final int widthDp;
    private final int heightDp;
    /**
     * compactScreen compares pixels with dp-converted limits, using strict < against 380×720 dp.
     * tinyScreen and shortScreen compare rounded dp values, inclusively. For example, a 360×640 dp
     * screen is compact and short, but not tiny, because 640 > 620.
     */
    private final boolean compactScreen;
    private final boolean tinyScreen;
    private final boolean shortScreen;
    /**
     * -1 means the value has not been looked up yet. A cached 0 is a real result, meaning the
     * resource was not found.
     */
    private int statusBarHeight = -1;

    UiKit(Activity activity, ColorPalette palette) {
        this.activity = activity;
        this.palette = palette;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        density = metrics.density;
        widthPx = metrics.widthPixels;
        heightPx = metrics.heightPixels;
        // Rounded to the nearest dp: 1080 px at density 2.75 is 392.7, which gives 393.
        widthDp = Math.round(widthPx / density);
        heightDp = Math.round(heightPx / density);
        compactScreen = widthPx < dp(380) || heightPx < dp(720);
        tinyScreen = widthDp <= 340 || heightDp <= 620;
        shortScreen = heightDp <= 700;
    }

    /**
     * Rounds to the nearest pixel, with halves going up: at density 2.625, dp(20) is 52.5, which
     * gives 53.
     */
    int dp(int value) {
        return Math.round(value * density);
    }

    int screenWidthDp() { return widthDp; }

    int screenHeightDp() { return heightDp; }

    boolean isCompactScreen() { return compactScreen; }

    boolean isTinyScreen() { return tinyScreen; }

    boolean isShortScreen() { return shortScreen; }

    /**
     * The limits are inclusive dp widths: 340 gives dp(10), 360 gives dp(12), 411 gives dp(16) and
     * 600 gives dp(22).
     */
    int pageSidePadding() {
        int available = screenWidthDp();
        if (available <= 340) return dp(10);
        if (available <= 380) return dp(12);
        if (available <= 480) return dp(16);
        return dp(22);
    }

    int fullPlayerSidePadding() {
        int available = screenWidthDp();
        if (available <= 340) return dp(12);
        if (available <= 420) return dp(16);
        return dp(24);
    }

    int contentMaxWidth() {
        // From 600 dp wide it returns a fixed pixel width of 560 dp. Otherwise it returns
        // MATCH_PARENT (-1). The result is therefore only meaningful as a LayoutParams width.
        return screenWidthDp() >= 600 ? dp(560) : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name on the first call and caches it.
     * A missing resource gives 0.
     */
    int getStatusBarHeight() {
        if (statusBarHeight < 0) {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
        }
        return statusBarHeight;
    }

    GradientDrawable makeRounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * The border is always 1 dp wide, whatever the radius.
     */
    GradientDrawable roundedStroke(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = makeRounded(color, radiusDp);
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Track and fill use the bar height as their corner radius, so both ends come out fully
     * rounded. ClipDrawable reveals the fill from the start edge in proportion to its level. The
     * background and progress ids let ProgressBar find which layer to clip as the progress
     * changes.
     */
    void styleProgressBar(ProgressBar progressBar, int background, int progress, int heightDp) {
        GradientDrawable track = makeRounded(background, heightDp);
        GradientDrawable fill = makeRounded(progress, heightDp);
        ClipDrawable clip = new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track, clip});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        progressBar.setProgressDrawable(layers);
    }

    Drawable iconDrawable(int drawableRes, int color, int sizeDp) {
        // mutate() lets the tint apply to this copy only, not to other drawables loaded from the
        // same resource. The bounds give a square of sizeDp on each side.
        Drawable drawable = activity.getResources().getDrawable(drawableRes).mutate();
        drawable.setTint(color);
        int pixels = dp(sizeDp);
        drawable.setBounds(0, 0, pixels, pixels);
        return drawable;
    }

    /**
     * Draws the icon as the view's centred foreground, not as text or a compound drawable. Text,
     * padding and compound drawables are cleared so nothing shifts or covers it. A null button is
     * ignored.
     */
    void setButtonIcon(Button button, int drawableRes, int color, int sizeDp) {
        if (button == null) return;
        button.setText("");
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setIncludeFontPadding(false);
        button.setCompoundDrawables(null, null, null, null);
        button.setForeground(iconDrawable(drawableRes, color, sizeDp));
        button.setForegroundGravity(Gravity.CENTER);
    }

    /**
     * Removes the foreground icon and shows "..." as text. To bring the icon back, call
     * setButtonIcon again, which also clears that text.
     */
    void setButtonLoading(Button button) {
        if (button == null) return;
        button.setForeground(null);
        button.setCompoundDrawables(null, null, null, null);
        button.setText("...");
    }

    /**
     * Primary buttons are filled gold with onGold text. Secondary ones are outlined surface
     * buttons with ink text. Both have a 16 dp radius and bold text.
     */
    Button modernButton(String text, boolean primary) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(primary ? 16 : 14);
        button.setTextColor(primary ? palette.onGold : palette.ink);
        button.setAllCaps(false);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setTypeface(null, Typeface.BOLD);
        button.setBackground(primary
                ? makeRounded(palette.goldFill, 16)
                : roundedStroke(palette.surface, 16, palette.line));
        button.setStateListAnimator(null);
        return button;
    }

    /**
     * A bare button with no text, padding or background. circleIconButton builds on it.
     */
    Button plainPlayerIcon(int textSize) {
        Button button = new Button(activity);
        button.setText("");
        button.setTextSize(textSize);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setBackground(null);
        button.setStateListAnimator(null);
        return button;
    }

    Button circleIconButton(int drawableRes, int iconColor, int background, int iconSizeDp, String description) {
        Button button = plainPlayerIcon(16);
        // The oval fills the view's bounds, so it is a circle only when the button has equal width
        // and height.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(background);
        button.setBackground(circle);
        setButtonIcon(button, drawableRes, iconColor, iconSizeDp);
        button.setContentDescription(description);
        return button;
    }

    /**
     * The non-primary style uses fixed dark colours and white text, not the palette, so it does
     * not follow palette changes.
     */
    Button playerButton(String text, int textSize, boolean primary) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(textSize);
        button.setTextColor(primary ? palette.onGold : Color.WHITE);
        button.setAllCaps(false);
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setTypeface(null, Typeface.BOLD);
        button.setBackground(primary
                ? makeRounded(palette.goldFill, 24)
                : roundedStroke(Color.rgb(23, 29, 31), 18, Color.rgb(48, 58, 61)));
        button.setStateListAnimator(null);
        return button;
    }

    TextView sectionTitle(String text) {
        TextView title = new TextView(activity);
        styleSectionLabel(title, text);
        title.setPadding(dp(2), dp(20), 0, dp(10));
        return title;
    }

    LinearLayout sectionHeaderWithAction(String text, String actionText, View.OnClickListener action) {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(2), dp(14), 0, dp(4));

        TextView title = new TextView(activity);
        styleSectionLabel(title, text);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // A width of 0 with weight 1 gives the title whatever space is left and ellipsizes it. The
        // action therefore always keeps its full width.
        header.addView(title, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f));

        TextView actionView = new TextView(activity);
        actionView.setText(actionText);
        actionView.setTextSize(13);
        actionView.setTypeface(null, Typeface.BOLD);
        actionView.setTextColor(palette.gold);
        actionView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        actionView.setPadding(dp(12), 0, dp(2), 0);
        actionView.setOnClickListener(action);
        header.addView(actionView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(44)));
        return header;
    }

    private void styleSectionLabel(TextView title, String text) {
        // Locale.ROOT keeps the upper-casing the same on every device; for example, a Turkish
        // locale would otherwise turn "i" into a dotted capital.
        title.setText(text.toUpperCase(Locale.ROOT));
        title.setTextSize(13);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(palette.muted);
        title.setLetterSpacing(0.06f);
    }

    TextView smallTimeLabel(String text, int gravity) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(12);
        label.setTextColor(palette.muted);
        label.setGravity(gravity);
        return label;
    }
}
