package es.ralsalio.iglesiadelpuente;

import java.util.List;
import java.util.Random;

/**
 * Pure queue-navigation logic over an ordered sermon list: finds the active sermon and resolves
 * the previous/next entry, sequentially or — for "next" with shuffle on — at a random other
 * index. Stateless and Android-free.
 */
final class SermonQueue {

    private SermonQueue() {
    }

    /** Index of the sermon with {@code sermonId} in {@code sermons}, or -1 if absent/null. */
    static int indexOf(List<Sermon> sermons, String sermonId) {
        if (sermonId == null) return -1;
        for (int i = 0; i < sermons.size(); i++) {
            if (sermonId.equals(sermons.get(i).id)) return i;
        }
        return -1;
    }

    /**
     * Whether there is a previous (direction &lt; 0) or next (direction &gt; 0) entry available
     * relative to {@code currentId} within {@code sermons}. Shuffle keeps "next" always enabled
     * when there is more than one sermon, since the next pick is random.
     */
    static boolean hasAdjacent(List<Sermon> sermons, String currentId, int direction,
                               boolean shuffleEnabled) {
        if (sermons.isEmpty()) return false;
        // Shuffle enables "next" even when currentId is not in the list.
        if (direction > 0 && shuffleEnabled) return sermons.size() > 1;
        int index = indexOf(sermons, currentId) + direction;
        return index >= 0 && index < sermons.size();
    }

    /**
     * The sermon one step away from {@code currentId} within {@code sermons}, or null if none:
     * a random other index for "next" with shuffle on, otherwise the neighbour at
     * {@code currentIndex + direction}. When {@code currentId} is not in the list, the
     * non-shuffled lookup resolves to the first item.
     */
    static Sermon adjacent(List<Sermon> sermons, String currentId, int direction,
                           boolean shuffleEnabled) {
        if (sermons.isEmpty()) return null;
        int currentIndex = indexOf(sermons, currentId);
        int index;
        if (direction > 0 && shuffleEnabled && sermons.size() > 1) {
            Random random = new Random();
            // Terminates because there are at least two sermons, so some index differs from
            // currentIndex. When currentId is absent (-1), the first draw is always accepted.
            do {
                index = random.nextInt(sermons.size());
            } while (index == currentIndex);
        } else {
            // An absent currentId gives index 0 in either direction, so "previous" also returns
            // the first item.
            index = currentIndex < 0 ? 0 : currentIndex + direction;
        }
        // Stepping past either end returns null.
        return index >= 0 && index < sermons.size() ? sermons.get(index) : null;
    }
}
