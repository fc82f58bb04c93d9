package com.renvorio.mrp;

/**
 * In-process flags shared by the MRP screen and the hall while switching between them.
 */
public final class RenvorioHotSwap {

    public static volatile boolean returningToHall;
    public static volatile boolean shuttingDownEngine;
    public static volatile boolean enabled;
    public static volatile long lastReturnAt;
    public static volatile long lastLaunchAt;

    private RenvorioHotSwap() {
    }

    /**
     * Hard return: also sets shuttingDownEngine. Within this class only clearAll resets it, so
     * both checks below stay true until then.
     */
    public static void beginReturnToHall() {
        returningToHall = true;
        shuttingDownEngine = true;
        enabled = true;
        lastReturnAt = System.currentTimeMillis();
    }

    /**
     * Soft return: leaves shuttingDownEngine as it is.
     */
    public static void beginReturnToHallSoft() {
        returningToHall = true;
        enabled = true;
        lastReturnAt = System.currentTimeMillis();
    }

    /**
     * Keeps lastReturnAt, so the 400 ms window still applies after the return ends.
     */
    public static void endReturnToHall() {
        returningToHall = false;
        enabled = true;
    }

    public static void clearAll() {
        returningToHall = false;
        shuttingDownEngine = false;
        enabled = false;
    }

    /** Whether an MRP launch should wait until the return transition settles (400 ms). */
    public static boolean shouldDeferMrpLaunch() {
        if (returningToHall || shuttingDownEngine) {
            return true;
        }
        long now = System.currentTimeMillis();
        // A lastReturnAt of 0 means no return has been recorded, so there is no delay.
        return lastReturnAt > 0 && (now - lastReturnAt) < 400;
    }

    /** Whether a return request arriving within 400 ms of the last one should be ignored. */
    public static boolean shouldDebounceReturn() {
        if (returningToHall || shuttingDownEngine) {
            return true;
        }
        long now = System.currentTimeMillis();
        return lastReturnAt > 0 && (now - lastReturnAt) < 400;
    }
}
