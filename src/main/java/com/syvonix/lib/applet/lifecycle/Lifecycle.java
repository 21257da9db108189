/*
 * An object with a lifecycle: observers hear its state changes, and each event names the state it
 * leads to.
 */
package com.syvonix.lib.applet.lifecycle;

public abstract class Lifecycle {

    public abstract void addObserver(LifecycleObserver observer);

    public abstract void removeObserver(LifecycleObserver observer);

    public abstract State getCurrentState();

    public enum State {
        INITIALIZED,
        CREATED,
        STARTED,
        RESUMED,
        DESTROYED
    }

    public enum Event {
        ON_CREATE(State.CREATED),
        ON_START(State.STARTED),
        ON_RESUME(State.RESUMED),
        ON_PAUSE(State.STARTED),
        ON_STOP(State.CREATED),
        ON_DESTROY(State.DESTROYED);

        private final State targetState;

        Event(State targetState) {
            this.targetState = targetState;
        }

        public State getTargetState() {
            return targetState;
        }
    }
}
