/*
 * A one-way gate: await blocks until open is called, and after that it never blocks again.
 */
package com.syrovia.common;

public class InitLock {

    private boolean opened = false;

    public synchronized void await() {
        while (!opened) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized void open() {
        opened = true;
        notifyAll();
    }
}
