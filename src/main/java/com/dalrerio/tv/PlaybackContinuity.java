/*
 * Picks the lineup entry to play: the clamped requested index if healthy, else the next healthy
 * entry with the same id, else any healthy entry, scanning forward with wraparound; -1 when none
 * is healthy.
 */
package com.dalrerio.tv;

public final class PlaybackContinuity {
    private PlaybackContinuity() {}

    public static int choose(int requested, String[] ids, boolean[] healthy) {
        if (ids.length != healthy.length) throw new IllegalArgumentException("Mismatched lineup");
        if (healthy.length == 0) return -1;
        // Clamps: requested 9 with 4 entries gives 3; negative gives 0.
        int current = Math.min(requested, healthy.length - 1);
        current = Math.max(0, current);
        if (healthy[current]) return current;
        // First pass only accepts entries with the same id, second pass any healthy entry
        for (int pass = 0; pass < 2; ++pass) {
            for (int step = 1; step < healthy.length; ++step) {
                // From current 3 of 4 this tries 0, 1, 2.
                int candidate = (current + step) % healthy.length;
                if (!healthy[candidate]) continue;
                if (pass == 1 || ids[current].equals(ids[candidate])) return candidate;
            }
        }
        return -1;
    }
}
