/*
 * Runs WorkThread under Robolectric through RecordingThread, which adds every message and Runnable
 * it handles to a queue. An entry gets a "(wrong thread)" suffix when it ran anywhere but the loop
 * thread. The tests compare that queue, in order, with what they sent. Delayed work is made due by
 * advancing ShadowSystemClock rather than by waiting. The finished latch shows when fini has run,
 * which means the loop has ended.
 */
package com.syrovia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WorkThreadTest {

    /** Records each message and Runnable it handles, with the thread it ran on. */
    static class RecordingThread extends WorkThread {
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        final CountDownLatch finished = new CountDownLatch(1);
        /**
         * The field is set on the loop thread in init and read by each handler and recorded
         * Runnable; volatile makes the value visible across threads.
         */
        volatile Thread loopThread;
        boolean initResult = true;

        @Override
        protected boolean init() {
            loopThread = Thread.currentThread();
            // The base init still runs first; setting initResult to false turns its success into
            // failure, as the failed-init test needs.
            return super.init() && initResult;
        }

        @Override
        protected void fini() {
            super.fini();
            finished.countDown();
        }

        @Override
        protected boolean handleMessage(Message msg) {
            String on = Thread.currentThread() == loopThread ? "" : " (wrong thread)";
            // Fields are joined as what/arg1/arg2/obj, so sendMessage(2, 7) records "2/7/0/null":
            // unset ints read as 0 and an unset obj as null.
            seen.add(msg.what + "/" + msg.arg1 + "/" + msg.arg2 + "/" + msg.obj + on);
            return true;
        }

        Runnable record(String name) {
            return () -> seen.add(name + (Thread.currentThread() == loopThread ? "" : " (wrong thread)"));
        }

        String next() throws InterruptedException {
            // The five-second bound makes a missing entry fail the assert with null instead of
            // hanging the test.
            return seen.poll(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void messagesAndRunnablesReachTheThreadInOrder() throws Exception {
        RecordingThread thread = new RecordingThread();
        assertTrue(thread.start());
        assertTrue(thread.sendMessage(1));
        assertTrue(thread.sendMessage(2, 7));
        assertTrue(thread.sendMessage(3, "x"));
        assertTrue(thread.sendMessage(4, 5, "y"));
        assertTrue(thread.postRunnable(thread.record("first")));
        assertTrue(thread.postRunnable(thread.record("second")));
        // Messages and Runnables come out in the order they were sent, so both share a single FIFO
        // queue.
        assertEquals("1/0/0/null", thread.next());
        assertEquals("2/7/0/null", thread.next());
        assertEquals("3/0/0/x", thread.next());
        assertEquals("4/5/0/y", thread.next());
        assertEquals("first", thread.next());
        assertEquals("second", thread.next());
        thread.quit();
    }

    @Test
    public void delayedMessagesWaitAndRemovedOnesNeverCome() throws Exception {
        RecordingThread thread = new RecordingThread();
        thread.start();
        thread.sendMessageDelayed(1, 300);
        thread.sendMessageDelayed(2, 300);
        thread.sendMessageDelayed(3, "gone", 300);
        // removeMessages(2) drops only the entries whose what is 2; messages 1 and 3 keep their
        // delay.
        thread.removeMessages(2);
        // Nothing arrives in 200 ms of real time, because the virtual clock, not real time,
        // decides when delayed work is due.
        assertNull(thread.seen.poll(200, TimeUnit.MILLISECONDS));
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertEquals("1/0/0/null", thread.next());
        assertEquals("3/0/0/gone", thread.next());
        thread.sendMessageDelayed(4, 300);
        thread.postRunnableDelayed(thread.record("later"), 300);
        // removeAllMessages also drops the delayed Runnable, so nothing arrives after the clock
        // moves on.
        thread.removeAllMessages();
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertNull(thread.seen.poll(300, TimeUnit.MILLISECONDS));
        thread.quit();
    }

    @Test
    public void quitFinishesQueuedWorkThenEndsTheLoop() throws Exception {
        RecordingThread thread = new RecordingThread();
        thread.start();
        // The sleeping Runnable keeps the loop busy, so message 1 is still queued when quit is
        // called.
        thread.postRunnable(() -> sleep(100));
        thread.sendMessage(1);
        thread.quit();
        // Once quit has been called, sending or posting is refused and returns false.
        assertFalse(thread.sendMessage(2));
        assertFalse(thread.postRunnable(thread.record("late")));
        assertTrue(thread.finished.await(5, TimeUnit.SECONDS));
        // Message 1 was queued before quit and is still handled, and nothing arrives after it.
        assertEquals("1/0/0/null", thread.next());
        assertNull(thread.seen.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void quitNowDropsPendingWork() throws Exception {
        RecordingThread thread = new RecordingThread();
        thread.start();
        thread.postRunnable(() -> sleep(200));
        thread.sendMessage(1);
        // quit(false) discards message 1 even though it was queued before the call.
        thread.quit(false);
        assertTrue(thread.finished.await(5, TimeUnit.SECONDS));
        assertNull(thread.seen.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void failedInitMakesStartReturnFalse() {
        RecordingThread thread = new RecordingThread();
        thread.initResult = false;
        // Because init failed, start returns false, the thread reports invalid, and sendMessage is
        // refused.
        assertFalse(thread.start());
        assertFalse(thread.isValid());
        assertFalse(thread.sendMessage(1));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
