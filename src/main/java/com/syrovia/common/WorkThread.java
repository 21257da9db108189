/*
 * Runs an Android message loop on its own thread and lets other threads queue Messages and
 * Runnables to it through one Handler. start spawns the thread, whose run prepares a Looper, calls
 * init to build mThisHandler, opens mLock, then calls init2, loops, and calls fini once the loop
 * ends. Every public method reads mThisHandler under mLock and becomes a no-op, or returns null or
 * false, while it is null: before init, after quit, or after fini. Subclasses extend init, init2,
 * fini and handleMessage.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 工作线程类(Handler封装类，消息处理回调函数+消息循环等)
 */
public abstract class WorkThread implements Runnable {
    public static final Logger Log = Logger.create("DzWorkThread");

    /**
     * Non-null only between a successful init and quit or fini; it acts both as the readiness flag
     * and as the only route into the loop, and other threads read and clear it under mLock.
     */
    protected Handler mThisHandler = null;

    /**
     * Serves two roles: its monitor guards mThisHandler, and start waits on it in waitInit until
     * run calls open, which run does on both the success and failure paths.
     */
    public final InitLock mLock = new InitLock();

    public boolean start() {
        return start(Thread.NORM_PRIORITY);
    }

    /**
     * Returns only after the new thread has passed init, so the result tells whether the handler
     * exists; a thread whose init fails makes this return false.
     */
    public boolean start(int aPriority) {
        Thread aThread = new Thread(this);
        aThread.setPriority(aPriority);
        aThread.start();

        // Without this wait, isValid could run before init and report false for a thread that is
        // still starting.
        waitInit();
        return isValid();
    }

    public void waitInit() {
        mLock.await();
    }

    /**
     * True means messages can be queued right now; it turns false as soon as quit runs, even while
     * the loop may still be draining posted work.
     */
    public boolean isValid() {
        synchronized (mLock) {
            return mThisHandler != null;
        }
    }

    /********************************************************************************/
    /**
     * 创建消息
     *
     * @return 创建的消息
     */
    public Message obtainMessage() {
        synchronized (mLock) {
            return mThisHandler == null ? null : mThisHandler.obtainMessage();
        }
    }

    /**
     * 创建消息
     *
     * @return 创建的消息
     */
    public Message obtainMessage(int what) {
        synchronized (mLock) {
            return mThisHandler == null ? null : mThisHandler.obtainMessage(what);
        }
    }

    /**
     * 创建消息
     *
     * @return 创建的消息
     */
    public Message obtainMessage(int what, int arg1) {
        synchronized (mLock) {
            // These overloads always set arg2 to 0; obtainMessage(5, 7) yields what 5, arg1 7,
            // arg2 0.
            return mThisHandler == null ? null : mThisHandler.obtainMessage(what, arg1, 0);
        }
    }

    /**
     * 创建消息
     *
     * @return 创建的消息
     */
    public Message obtainMessage(int what, Object obj) {
        synchronized (mLock) {
            return mThisHandler == null ? null : mThisHandler.obtainMessage(what, obj);
        }
    }

    /**
     * 创建消息
     *
     * @return 创建的消息
     */
    public Message obtainMessage(int what, int arg1, Object obj) {
        synchronized (mLock) {
            return mThisHandler == null ? null : mThisHandler.obtainMessage(what, arg1, 0, obj);
        }
    }

    /********************************************************************************/
    /**
     * 发送即时消息
     */
    public boolean sendMessage(Message msg) {
        // Rejecting null here lets callers pass the result of obtainMessage straight in, since
        // obtainMessage returns null on a stopped thread.
        if (msg == null) {
            return false;
        }

        synchronized (mLock) {
            return mThisHandler == null ? false : mThisHandler.sendMessage(msg);
        }
    }

    public boolean sendMessageAtFrontOfQueue(Message msg) {
        if (msg == null) {
            return false;
        }

        synchronized (mLock) {
            return mThisHandler == null ? false : mThisHandler.sendMessageAtFrontOfQueue(msg);
        }
    }

    public boolean sendMessage(int what) {
        synchronized (mLock) {
            // The nested sendMessage(Message) takes mLock again; Java monitors are reentrant, so
            // this does not deadlock, and holding the lock keeps quit from clearing the handler
            // between obtain and send.
            return mThisHandler == null ? false : sendMessage(mThisHandler.obtainMessage(what));
        }
    }

    public boolean sendMessage(int what, int arg1) {
        synchronized (mLock) {
            return mThisHandler == null ? false : sendMessage(mThisHandler.obtainMessage(what, arg1, 0));
        }
    }

    public boolean sendMessage(int what, Object obj) {
        synchronized (mLock) {
            return mThisHandler == null ? false : sendMessage(mThisHandler.obtainMessage(what, obj));
        }
    }

    public boolean sendMessage(int what, int arg1, Object obj) {
        synchronized (mLock) {
            return mThisHandler == null ? false : sendMessage(mThisHandler.obtainMessage(what, arg1, 0, obj));
        }
    }

    /********************************************************************************/
    /**
     * 发送延时消息
     */
    public boolean sendMessageDelayed(Message msg, long delayMillis) {
        if (msg == null) {
            return false;
        }

        synchronized (mLock) {
            return mThisHandler == null ? false : mThisHandler.sendMessageDelayed(msg, delayMillis);
        }
    }

    public boolean sendMessageDelayed(int what, long delayMillis) {
        synchronized (mLock) {
            // Same null rules as sendMessageDelayed(Message, long); the delay counts from this
            // call.
            return mThisHandler == null ? false : sendMessageDelayed(mThisHandler.obtainMessage(what), delayMillis);
        }
    }

    public boolean sendMessageDelayed(int what, int arg1, long delayMillis) {
        synchronized (mLock) {
            return mThisHandler == null ? false : sendMessageDelayed(mThisHandler.obtainMessage(what, arg1, 0), delayMillis);
        }
    }

    public boolean sendMessageDelayed(int what, Object obj, long delayMillis) {
        synchronized (mLock) {
            return mThisHandler == null ? false : sendMessageDelayed(mThisHandler.obtainMessage(what, obj), delayMillis);
        }
    }

    public boolean sendMessageDelayed(int what, int arg1, Object obj, long delayMillis) {
        synchronized (mLock) {
            return mThisHandler == null ? false : sendMessageDelayed(mThisHandler.obtainMessage(what, arg1, 0, obj), delayMillis);
        }
    }

    /********************************************************************************/

    /**
     * 发送消息句柄
     */
    public boolean postRunnable(Runnable run) {
        synchronized (mLock) {
            // The Runnable runs on the work thread, in queue order with messages sent through the
            // sendMessage methods.
            return mThisHandler == null ? false : mThisHandler.post(run);
        }
    }

    /**
     * 发送延时消息句柄
     */
    public boolean postRunnableDelayed(Runnable run, long delayMillis) {
        synchronized (mLock) {
            return mThisHandler == null ? false : mThisHandler.postDelayed(run, delayMillis);
        }
    }

    /**
     * 返回句柄
     */
    public Handler getThisHandler() {
        // Returns null before init finishes and after quit or fini.
        synchronized (mLock) {
            return mThisHandler;
        }
    }

    /**
     * 移除指定的消息
     */
    public void removeMessages(int what) {
        synchronized (mLock) {
            if (mThisHandler == null) {
                return;
            }

            mThisHandler.removeMessages(what);
        }
    }

    /**
     * 移除指定的消息
     */
    public void removeMessages(Object obj) {
        synchronized (mLock) {
            if (mThisHandler == null) {
                return;
            }

            // With obj null, removeCallbacksAndMessages clears every pending message and Runnable,
            // which removeAllMessages relies on; otherwise only entries whose obj is that token
            // are removed.
            mThisHandler.removeCallbacksAndMessages(obj);
        }
    }

    /**
     * 移除指定的消息
     */
    public void removeMessages(int what, Object obj) {
        synchronized (mLock) {
            if (mThisHandler == null) {
                return;
            }

            mThisHandler.removeMessages(what, obj);
        }
    }

    /**
     * 移除所有消息
     */
    public void removeAllMessages() {
        // A null literal selects the Object overload, since int cannot be null, so this clears
        // everything pending.
        removeMessages(null);
    }

    /**
     * 移除消息句柄
     */
    public void removeCallbacks(Runnable h) {
        synchronized (mLock) {
            if (mThisHandler == null) {
                return;
            }

            mThisHandler.removeCallbacks(h);
        }
    }

    /**
     * 退出消息循环
     */
    public void quit() {
        quit(true);
    }

    /**
     * 退出消息循环
     *
     * @param isSafe true: 将消息都处理完，再退出
     *               false:立即退出
     */
    public void quit(boolean isSafe) {
        synchronized (mLock) {
            if (mThisHandler != null) {
                if (isSafe) {
                    Looper aLooper = mThisHandler.getLooper();
                    // Posting puts the quit task behind everything already queued, so pending
                    // messages are handled before it runs.
                    mThisHandler.post(new QuitLooperTask(this, aLooper));
                } else {
                    // Looper.quit drops pending messages, so anything still queued is never
                    // handled.
                    mThisHandler.getLooper().quit();
                }

                // Cleared at once in both modes, so new sends return false while the loop is still
                // winding down.
                mThisHandler = null;
            }
        }
    }

    /********************************************************************************/

    /**
     * WorkThread初始化，此函数一定要在子线程中被调用
     */
    protected boolean init() {
        // Runs on the new thread right after Looper.prepare; returning false makes run stop and
        // start return false.
        Log.log("WorkThread.init()");

        // A Handler built without a Looper argument binds to the calling thread's Looper, which is
        // why Looper.prepare must come first and why this must run on the work thread.
        mThisHandler = new Handler(new HandlerMessageCallback(this));
        return true;
    }

    /**
     * 线程第二次初始化
     */
    protected void init2() {
        // Runs after mLock is opened, so it may overlap the caller returning from start; messages
        // sent meanwhile wait in the queue until loop begins.
        Log.log("WorkThread.init2()");
    }

    /**
     * 析构函数
     */
    protected void fini() {
        // Runs on the work thread after loop returns; clearing the handler makes later sends from
        // other threads return false.
        synchronized (mLock) {
            mThisHandler = null;
        }

        Log.log("WorkThread.fini()");
    }


    // to let run() be invoked in new_thread
    @Override
    public void run() {
        Looper.prepare();

        if (!init()) {
            // If init created a handler before failing, this quits its Looper without handling
            // anything; the caller of start then sees isValid false.
            quit(false);

            synchronized (mLock) {
                mThisHandler = null;
            }

            // Opened on the failure path too; otherwise the thread waiting in start would never be
            // released.
            mLock.open();
            return;
        }

        mLock.open();

        init2();

        // Blocks until the Looper is quit through quit or quit(false); fini runs only after that.
        loop();

        fini();
    }


    public void loop() {
        // An override must still return only when the loop ends, because run calls fini right
        // after.
        Looper.loop();
    }

    /**
     * 处理消息
     */
    protected boolean handleMessage(Message msg) {
        return false;
    }

}
