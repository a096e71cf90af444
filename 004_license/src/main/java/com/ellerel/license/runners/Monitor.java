/*
 * Owns one background thread for an ActionRunner. start launches it under the given name when the
 * runner allows it and its period is positive, close stops it, and restart reconciles a live
 * thread with the runner's current period. The runner's firstTimeStart hook is called at most once
 * per Monitor, on the caller's thread, just before the first thread is launched.
 */
package com.ellerel.license.runners;

import com.ellerel.license.util.CommonUtils;

public class Monitor {
    private Thread runnerThread;
    private boolean firstTimeDone;
    private final ActionRunner runner;
    /**
     * Period read at the last start; restart compares the current period against it to detect a
     * changed setting.
     */
    private long repeatOld;
    private final String name;

    public Monitor(String name, ActionRunner runner) {
        this.runner = runner;
        this.name = name;
    }

    public synchronized void restart() {
        if (!isActive()) {
            start();
        } else {
            long repeat = runner.getRepeat();
            // A live thread whose period has dropped to zero is stopped. A changed period, e.g. 24
            // to 12, stops the thread and starts a new one that uses the new value, while an
            // unchanged period leaves it running.
            if (repeat == 0) {
                close();
            } else if (repeat != repeatOld) {
                close();
                start();
            }
        }
    }

    public void start() {
        if (isActive() || !runner.allowStart()) {
            return;
        }

        repeatOld = runner.getRepeat();
        // A non-positive period starts no thread but still marks firstTimeDone, so firstTimeStart is
        // then skipped for good.
        if (repeatOld <= 0) {
            firstTimeDone = true;
            return;
        }
        if (!firstTimeDone) {
            firstTimeDone = true;
            runner.firstTimeStart();
        }

        runnerThread = new Thread(runner, name);
        runnerThread.start();
    }

    public boolean isActive() {
        return CommonUtils.activeThread(runnerThread);
    }

    public void close() {
        if (isActive()) {
            CommonUtils.stopThread(runnerThread);
        }
    }
}
