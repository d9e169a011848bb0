package es.ralsalio.iglesiadelpuente;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import cms.CmsServer;

/**
 * Starts the CMS stand-in, creates PlaybackService as the system would and launches MainActivity
 * against them; everything is stopped after the test.
 */
class AppHarness extends ExternalResource {
    static final int PORT = Integer.parseInt(System.getProperty("cms.port", "18765"));
    CmsServer cms;
    ServiceController<PlaybackService> service;
    final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        startCms();
        service = Robolectric.buildService(PlaybackService.class).create();
    }

    @Override
    protected void after() {
        for (ActivityController<MainActivity> controller : launched) controller.pause().stop().destroy();
        service.destroy();
        if (cms != null) cms.stop();
        idle();
    }

    void startCms() throws Exception {
        cms = CmsServer.start(PORT, Paths.get("stubs/api/content.json"));
    }

    void stopCms() {
        cms.stop();
        cms = null;
    }

    MainActivity launch() {
        return launch(new Intent());
    }

    /** Launches and waits until the content fetch has answered and the player is connected. */
    MainActivity launch(Intent intent) {
        intent.setClassName("es.ralsalio.iglesiadelpuente", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        MainActivity activity = controller.get();
        waitUntil(() -> !status(activity).startsWith("Actualizando") && field(activity, "controller") != null);
        return activity;
    }

    static String status(MainActivity activity) {
        TextView status = field(activity, "statusView");
        return status.getText().toString();
    }

    ExoPlayer player() {
        return field(service.get(), "player");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper's due tasks until the condition holds, for about ten seconds of real
     * time. It parks rather than sleeps: Robolectric turns Thread.sleep into a move of its clock.
     */
    static void waitUntil(BooleanSupplier condition) {
        for (int round = 0; round < 1000; round++) {
            idle();
            if (condition.getAsBoolean()) return;
            LockSupport.parkNanos(10_000_000L);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** Moves the Android clock on, running what falls due. */
    static void advance(Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The texts of the shown text views under root, in order. */
    static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        collect(root, result);
        return result;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first shown view under root whose text, hint or description is the given one. */
    static View find(View root, String label) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && (label.equals(((TextView) root).getText().toString())
                || label.equals(String.valueOf(((TextView) root).getHint())))) return root;
        if (label.equals(root.getContentDescription())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String label) {
        View view = find(root, label);
        if (view == null) throw new AssertionError("No view shows " + label + " in " + texts(root));
        view.performClick();
        idle();
    }

    /** Opens the card menu of the listed sermon and picks an entry; the caller idles. */
    static void cardMenu(MainActivity activity, String sermonId, String entry) {
        card(activity, sermonId).findViewById(R.id.sermon_more).performClick();
        pick(entry);
    }

    /** Picks an entry of the popup menu shown last. */
    static void pick(String entry) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (entry.equals(menu.getItem(i).getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("No menu entry " + entry);
    }

    /** The ids of the listed sermon cards, in order. */
    static List<String> cardIds(MainActivity activity) {
        List<String> ids = new ArrayList<>();
        ViewGroup list = activity.listContainer();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() == R.id.sermon_card) ids.add((String) list.getChildAt(i).getTag());
        }
        return ids;
    }

    /** The child of the list that shows the text somewhere inside it. */
    static View listChildWith(MainActivity activity, String text) {
        ViewGroup list = activity.listContainer();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        throw new AssertionError("Nothing shows " + text);
    }

    static View screen(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The list card bound to the sermon, or null. */
    static View card(MainActivity activity, String sermonId) {
        ViewGroup list = activity.listContainer();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getId() == R.id.sermon_card && sermonId.equals(child.getTag())) return child;
        }
        return null;
    }
}
