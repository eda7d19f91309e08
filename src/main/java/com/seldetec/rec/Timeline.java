/*
 * The recording's clock. Capture instants are monotonic microseconds (nowUs); the timeline turns
 * them into presentation times that leave out every paused span. Spans are kept after they end,
 * because audio reaches map() about 150 ms after it was captured.
 */
package com.seldetec.rec;

import java.util.ArrayList;
import java.util.List;

final class Timeline {
    private final long startUs;
    /** Paused spans as {from, to}; an open span ends at Long.MAX_VALUE. */
    private final List<long[]> pauses = new ArrayList<>();

    Timeline(long startUs) {
        this.startUs = startUs;
    }

    /** CLOCK_MONOTONIC in µs, the clock of AudioTimestamp.TIMEBASE_MONOTONIC and of frames. */
    static long nowUs() {
        return System.nanoTime() / 1000;
    }

    /** Opens a paused span at atUs; a second pause while paused changes nothing. */
    synchronized void pause(long atUs) {
        if (!paused()) pauses.add(new long[]{atUs, Long.MAX_VALUE});
    }

    synchronized void resume(long atUs) {
        if (paused()) pauses.get(pauses.size() - 1)[1] = atUs;
    }

    private boolean paused() {
        return !pauses.isEmpty() && pauses.get(pauses.size() - 1)[1] == Long.MAX_VALUE;
    }

    /** Recorded time up to clockUs, pauses left out. */
    synchronized long elapsedUs(long clockUs) {
        if (clockUs <= startUs) return 0;
        long out = clockUs - startUs;
        for (long[] p : pauses) {
            if (p[0] >= clockUs) break;
            out -= Math.min(p[1], clockUs) - p[0];
        }
        return out;
    }

    /** Presentation time of a capture instant, or -1 before the start or inside a pause. */
    synchronized long map(long captureUs) {
        if (captureUs < startUs) return -1;
        for (long[] p : pauses) {
            if (captureUs >= p[0] && captureUs < p[1]) return -1;
        }
        return elapsedUs(captureUs);
    }
}
