/*
 * Tests LifecycleRegistry with an observer that records each callback together with the registry's
 * state at that moment. This shows both which callbacks fire and that the state has already
 * changed before observers are told.
 */
package com.syvonix.lib.applet.lifecycle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LifecycleRegistryTest {

    /** Records each callback it hears, with the registry's state at that moment. */
    static class RecordingObserver implements LifecycleObserver {
        final List<String> heard = new ArrayList<>();
        final Lifecycle lifecycle;

        RecordingObserver(Lifecycle lifecycle) {
            this.lifecycle = lifecycle;
        }

        private void hear(String name) {
            // Reading the state during the callback gives entries like "start:STARTED", which
            // proves the registry updates its state before it notifies.
            heard.add(name + ":" + lifecycle.getCurrentState());
        }

        @Override public void onCreate() { hear("create"); }
        @Override public void onStart() { hear("start"); }
        @Override public void onResume() { hear("resume"); }
        @Override public void onPause() { hear("pause"); }
        @Override public void onStop() { hear("stop"); }
        @Override public void onDestroy() { hear("destroy"); }
    }

    @Test
    public void stateFollowsEventsAndObserversHearEachChangeOnce() {
        LifecycleRegistry registry = new LifecycleRegistry();
        RecordingObserver observer = new RecordingObserver(registry);
        registry.addObserver(observer);
        // The observer is added twice but hears each change once, so a repeated add is ignored.
        registry.addObserver(observer);
        assertEquals(Lifecycle.State.INITIALIZED, registry.getCurrentState());

        for (Lifecycle.Event event : new Lifecycle.Event[]{Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START,
                Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY}) {
            registry.handleLifecycleEvent(event);
        }
        assertEquals(List.of("create:CREATED", "start:STARTED", "resume:RESUMED", "pause:STARTED",
                "stop:CREATED", "destroy:DESTROYED"), observer.heard);

        // After destroy, an event still moves the state, here to CREATED, but the observer list
        // has been emptied, so the count stays at 6.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        assertEquals(Lifecycle.State.CREATED, registry.getCurrentState());
        assertEquals("observers are cleared after destroy", 6, observer.heard.size());
    }

    @Test
    public void removedObserverHearsNothing() {
        LifecycleRegistry registry = new LifecycleRegistry();
        RecordingObserver kept = new RecordingObserver(registry);
        RecordingObserver removed = new RecordingObserver(registry);
        // Removing an observer that was never added does nothing and does not stop it from being
        // added later.
        registry.removeObserver(kept);
        registry.addObserver(kept);
        registry.addObserver(removed);
        registry.removeObserver(removed);
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        assertEquals(List.of("create:CREATED"), kept.heard);
        assertEquals(List.of(), removed.heard);
    }
}
