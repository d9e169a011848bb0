/*
 * Holds the app's colour set and picks a dark or light variant from the system night-mode setting.
 * resolve is the only way to build one, and screens read its fields directly when styling their
 * views.
 */
package es.ralsalio.iglesiadelpuente;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

final class ColorPalette {
    /**
     * True when resolve chose the dark variant; screens read it to choose between colours, such as
     * the event cover background.
     */
    final boolean darkMode;
    final int bg;
    final int surface;
    final int surfaceAlt;
    final int ink;
    final int muted;
    final int line;
    final int gold;
    final int goldSoft;
    final int success;
    final int hero;
    final int heroTrack;
    final int heroBorder;
    final int navBg;
    final int favorite;
    final int favoriteSoft;
    final int playerBg;    // Fondo del reproductor
    final int playerButtonBg; // Fondo de los botones
    final int goldFill;
    final int onGold;
    final int onHero;
    final int onHeroMuted;

    /**
     * Parameter order differs from field order: goldFill and onGold follow success, and hero,
     * heroBorder, onHero, onHeroMuted and heroTrack come before navBg. The positional arguments in
     * resolve must follow this list, and swapping two of these int arguments still compiles
     * without any warning.
     */
    private ColorPalette(
            boolean darkMode,
            int bg,
            int surface,
            int surfaceAlt,
            int ink,
            int muted,
            int line,
            int gold,
            int goldSoft,
            int success,
            int goldFill,
            int onGold,
            int hero,
            int heroBorder,
            int onHero,
            int onHeroMuted,
            int heroTrack,
            int navBg,
            int favorite,
            int favoriteSoft,
            int playerBg,
            int playerButtonBg) {
        this.darkMode = darkMode;
        this.bg = bg;
        this.surface = surface;
        this.surfaceAlt = surfaceAlt;
        this.ink = ink;
        this.muted = muted;
        this.line = line;
        this.gold = gold;
        this.goldSoft = goldSoft;
        this.success = success;
        this.goldFill = goldFill;
        this.onGold = onGold;
        this.hero = hero;
        this.heroBorder = heroBorder;
        this.onHero = onHero;
        this.onHeroMuted = onHeroMuted;
        this.heroTrack = heroTrack;
        this.navBg = navBg;
        this.favorite = favorite;
        this.favoriteSoft = favoriteSoft;
        this.playerBg = playerBg;
        this.playerButtonBg = playerButtonBg;
    }

    /**
     * Reads only the night bits of the current configuration's uiMode, so an undefined or "no"
     * night setting yields the light palette.
     */
    static ColorPalette resolve(Context context) {
        boolean darkMode = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        if (darkMode) {
            // Arguments are grouped by row in constructor order: bg, surface, surfaceAlt; ink,
            // muted, line; gold, goldSoft, success; goldFill, onGold; hero, heroBorder; onHero,
            // onHeroMuted, heroTrack; navBg, favorite, favoriteSoft; then the two player colours,
            // which reuse the RGB values of bg and surface.
            return new ColorPalette(
                    true,
                    Color.rgb(17, 19, 20), Color.rgb(31, 35, 36), Color.rgb(42, 47, 48),
                    Color.rgb(237, 242, 241), Color.rgb(158, 168, 166), Color.rgb(54, 59, 60),
                    Color.rgb(226, 179, 71), Color.rgb(58, 47, 20), Color.rgb(126, 200, 130),
                    Color.rgb(226, 179, 71), Color.rgb(20, 51, 58),
                    Color.rgb(24, 60, 68), Color.rgb(36, 73, 79),
                    Color.WHITE, Color.rgb(185, 204, 207), Color.rgb(44, 85, 96),
                    Color.rgb(24, 27, 28), Color.rgb(255, 92, 105), Color.rgb(58, 26, 30),
                    Color.rgb(17, 19, 20),   // playerBg oscuro
                    Color.rgb(31, 35, 36));  // playerButtonBg oscuro

        }
        // Same argument order as the dark branch; here surface, onHero, navBg and playerBg are
        // white, and playerButtonBg repeats the bg value.
        return new ColorPalette(
                false,
                Color.rgb(244, 247, 246), Color.WHITE, Color.rgb(244, 247, 246),
                Color.rgb(20, 51, 58), Color.rgb(94, 113, 118), Color.rgb(220, 228, 225),
                Color.rgb(138, 99, 14), Color.rgb(246, 231, 195), Color.rgb(46, 125, 50),
                Color.rgb(226, 179, 71), Color.rgb(20, 51, 58),
                Color.rgb(20, 51, 58), Color.rgb(20, 51, 58),
                Color.WHITE, Color.rgb(201, 214, 216), Color.rgb(46, 81, 89),
                Color.WHITE, Color.rgb(217, 58, 71), Color.rgb(251, 232, 234),
                Color.WHITE,                          // playerBg claro
                Color.rgb(244, 247, 246));            // playerButtonBg claro
    }
}
