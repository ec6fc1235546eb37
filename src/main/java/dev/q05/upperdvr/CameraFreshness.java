/*
 * Checks camera frame timestamps: a frame is fresh when it is set, not ahead of now and under 1500
 * ms old, and all() needs every feed fresh.
 */
package dev.q05.upperdvr;

final class CameraFreshness {
    static boolean fresh(long nowMs, long lastFrameMs) {
        return lastFrameMs > 0 && nowMs >= lastFrameMs
                && nowMs - lastFrameMs < 1500L;
    }

    static boolean all(long nowMs, long front, long rear, long handling) {
        return fresh(nowMs, front) && fresh(nowMs, rear)
                && fresh(nowMs, handling);
    }
}
