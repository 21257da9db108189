/*
 * Posted by WorkThread.quit behind the queued work: when it runs, it ends the thread's Looper.
 */
package com.syrovia.common;

import android.os.Looper;

public class QuitLooperTask implements Runnable {

    private final WorkThread thread;
    private final Looper looper;

    public QuitLooperTask(WorkThread thread, Looper looper) {
        this.thread = thread;
        this.looper = looper;
    }

    @Override
    public void run() {
        WorkThread.Log.log("quit looper of " + thread);
        looper.quit();
    }
}
