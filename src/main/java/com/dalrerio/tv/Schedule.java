/*
 * Finds which programme occupies an instant in two ways. `at` treats the durations as a loop
 * repeating from an origin, while `explicit` searches fixed start times. Both validate their
 * arrays first and return a `Slot` holding the index, start, end and elapsed seconds.
 */
package com.dalrerio.tv;

/** Maps an instant to the programme slot that occupies it. */
public final class Schedule {
    public static final class Slot {
        public final int index; public final long startSeconds; public final long endSeconds;
        public final long offsetSeconds;
        Slot(int index, long start, long duration, long epochSeconds) {
            this.index = index; this.startSeconds = start; this.endSeconds = start + duration;
            // Seconds already elapsed in the slot: a start of 1000 at instant 1090 gives 90.
            this.offsetSeconds = epochSeconds - start;
        }
    }

    /** Epoch-synchronous model: the same instant always yields the same slot. */
    public static Slot at(long originSeconds, long[] durations, long epochSeconds) {
        if (durations.length == 0) throw new IllegalArgumentException("Empty lineup");
        long cycle = 0; for (long duration : durations) {
            // Each duration must be 1 to 86400 seconds, and `addExact` throws if the cycle total
            // overflows.
            if (duration <= 0 || duration > 86400) throw new IllegalArgumentException("Invalid duration");
            cycle = Math.addExact(cycle, duration);
        }
        // `floorMod` keeps the position in [0, cycle) even before the origin. With durations {600,
        // 300}, origin 0 and instant 1000, the cycle is 900 and the position 100, giving slot 0
        // from 900 to 1500. At instant -100 the position is 800, giving slot 1 from -300 to 0.
        long position = Math.floorMod(epochSeconds - originSeconds, cycle);
        long start = epochSeconds - position;
        for (int index = 0; index < durations.length; index++) {
            if (position < durations[index]) return new Slot(index, start, durations[index], epochSeconds);
            position -= durations[index]; start += durations[index];
        }
        // Unreachable, because the position is always less than the cycle, which is the sum of all
        // durations.
        throw new AssertionError();
    }

    /** Exact mapping; returns null when no broadcast covers the instant. */
    public static Slot explicit(long[] starts, long[] durations, long epochSeconds) {
        if (starts.length != durations.length) throw new IllegalArgumentException("Mismatched schedule arrays");
        for (int index = 0; index < starts.length; index++) {
            if (durations[index] <= 0) throw new IllegalArgumentException("Invalid duration");
            // Starts must be ascending and non-overlapping; gaps are allowed, and one broadcast
            // may begin exactly where the previous one ends.
            if (index > 0 && starts[index] < starts[index - 1] + durations[index - 1])
                throw new IllegalArgumentException("Overlapping broadcasts");
        }
        for (int index = 0; index < starts.length; index++) {
            // Each interval is half-open, so an instant equal to a broadcast's end belongs to the
            // next broadcast or to none.
            if (starts[index] <= epochSeconds && epochSeconds < starts[index] + durations[index])
                return new Slot(index, starts[index], durations[index], epochSeconds);
        }
        return null;
    }
}
