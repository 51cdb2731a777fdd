package net.syralia.roadweaver.pathfinding.impl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Keeps a background search within a duty cycle: the thread sleeps so that its busy share of the
 * time since {@link #resetThrottle()} stays at the given percentage.
 */
public final class ThrottleHelper {
    private static final ThreadLocal<long[]> STATE = new ThreadLocal<>();

    private ThrottleHelper() {
    }

    /** Starts measuring busy time on this thread. */
    public static void resetThrottle() {
        STATE.set(new long[] {System.nanoTime(), 0L});
    }

    /** Sleeps as long as the duty cycle asks for the busy time so far; 100 % never sleeps. */
    public static void throttle(int dutyPercent) {
        long[] state = STATE.get();
        if (state == null || dutyPercent >= 100) return;
        int duty = Math.max(1, dutyPercent);
        long now = System.nanoTime();
        long busy = now - state[0] - state[1];
        long owed = busy * (100 - duty) / duty - state[1];
        if (owed > 0) {
            LockSupport.parkNanos(Math.min(owed, TimeUnit.MILLISECONDS.toNanos(250)));
            state[1] += System.nanoTime() - now;
        }
    }

    public static void clearThrottle() {
        STATE.remove();
    }
}
