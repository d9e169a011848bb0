/*
 * Holds the shared animation timing: three durations and three cubic-Bezier path interpolators for
 * standard, entering and exiting motion. The enter, exit and enterNoLayer helpers cancel any
 * running animation on the view, then return a ViewPropertyAnimator with the duration and curve
 * already set. Callers chain the target properties onto it. The two layer variants render through
 * a hardware layer while the animation runs.
 */
package es.ralsalio.iglesiadelpuente;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/** Duraciones y curvas de animación compartidas. */
final class Motion {
    static final int QUICK_MS = 130;
    static final int STANDARD_MS = 220;
    static final int EMPHASIZED_MS = 300;

    private static final Interpolator STANDARD = new PathInterpolator(0.20f, 0f, 0f, 1f);
    private static final Interpolator ENTER = new PathInterpolator(0.05f, 0.70f, 0.10f, 1f);
    private static final Interpolator EXIT = new PathInterpolator(0.30f, 0f, 0.80f, 0.15f);

    private Motion() {}

    static Interpolator standardCurve() {
        return STANDARD;
    }

    static Interpolator enterCurve() {
        return ENTER;
    }

    static Interpolator exitCurve() {
        return EXIT;
    }

    static ViewPropertyAnimator enter(View view, int durationMs) {
        // Cancelling first stops an in-flight animation where it is, so the new one starts from
        // the view's current values instead of competing with the old one.
        view.animate().cancel();
        return view.animate().setDuration(durationMs).setInterpolator(ENTER).withLayer();
    }

    static ViewPropertyAnimator exit(View view, int durationMs) {
        view.animate().cancel();
        return view.animate().setDuration(durationMs).setInterpolator(EXIT).withLayer();
    }

    /**
     * This is the same as enter but without withLayer, for views that should not be drawn through
     * a hardware layer.
     */
    static ViewPropertyAnimator enterNoLayer(View view, int durationMs) {
        view.animate().cancel();
        return view.animate().setDuration(durationMs).setInterpolator(ENTER);
    }
}
