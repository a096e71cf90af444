package com.ellerel.utils;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static boolean threadAlive(Thread thread) {
        return thread != null && thread.isAlive();
    }

    /**
     * Interrupts the thread and waits up to ms for it to end.
     */
    public static void closeThread(Thread thread, long ms) {
        if (thread == null) {
            return;
        }
        thread.interrupt();
        try {
            thread.join(Math.max(ms, 1));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return false when the sleep was interrupted (the interrupt flag is set again)
     */
    public static boolean sleep(long ms) {
        try {
            Thread.sleep(Math.max(ms, 0));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
