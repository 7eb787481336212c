/*
 * Estimates UTC time from one server timestamp plus a caller-supplied monotonic clock. synchronize
 * anchors the two; nowMillis adds time elapsed since the anchor, falling back to the device wall
 * clock until synchronized.
 */
package com.dalrerio.tv;

import java.time.Instant;
import java.util.function.LongSupplier;

public final class NetworkClock {
    private final LongSupplier elapsed;
    private long anchorUtcMs;
    private long anchorElapsedMs;
    private boolean synchronizedClock;

    public NetworkClock(LongSupplier elapsed) {
        this.elapsed = elapsed;
    }

    public synchronized void synchronize(String serverTime, long sentAt, long receivedAt) {
        if (receivedAt < sentAt) throw new IllegalArgumentException("Invalid network timing");
        // Assume the server time was taken halfway through the round trip
        long latency = (receivedAt - sentAt) / 2;
        // Sent 1000, received 1200 gives latency 100, so the anchor is server time plus 100 at
        // elapsed 1200; at elapsed 1500 nowMillis returns server time plus 400. An unparsable time
        // throws before any field changes.
        anchorUtcMs = Instant.parse(serverTime).toEpochMilli() + latency;
        anchorElapsedMs = receivedAt;
        synchronizedClock = true;
    }

    public synchronized boolean isSynchronized() {
        return synchronizedClock;
    }

    public synchronized long nowMillis() {
        if (!synchronizedClock) return System.currentTimeMillis();
        return anchorUtcMs + elapsed.getAsLong() - anchorElapsedMs;
    }
}
