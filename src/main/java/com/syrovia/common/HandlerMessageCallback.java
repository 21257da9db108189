/*
 * Routes the messages of a WorkThread's Handler to that thread's handleMessage.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

public class HandlerMessageCallback implements Handler.Callback {

    private final WorkThread thread;

    public HandlerMessageCallback(WorkThread thread) {
        this.thread = thread;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return thread.handleMessage(msg);
    }
}
