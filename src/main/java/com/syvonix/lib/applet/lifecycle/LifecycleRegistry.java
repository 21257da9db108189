/*
 * Tracks one current lifecycle state and fans each state change out to a list of observers.
 * handleLifecycleEvent moves state to the event's target state, then calls the matching callback
 * on every registered observer over a snapshot of the list. After ON_DESTROY the list is emptied,
 * so observers must register again to hear later events.
 */
package com.syvonix.lib.applet.lifecycle;

import java.util.ArrayList;

/**
 * 生命周期注册类，负责观察者管理和事件处理
 */
public class LifecycleRegistry extends Lifecycle {

    /**
     * 观察者，延迟初始化
     */
    private ArrayList<LifecycleObserver> observers = null;

    /**
     * Starts as INITIALIZED and changes only through handleLifecycleEvent, even when no observer
     * is registered.
     */
    private State state = State.INITIALIZED;

    /**
     * 遍历执行器
     */
    private interface OnForEach<T> {
        void onEach(T o);
    }

    private void forEachWithCopy(OnForEach<LifecycleObserver> onForEach) {
        // Iterates a fresh copy, so an observer that adds or removes observers from its callback
        // causes no ConcurrentModificationException; observers added mid-pass are not called in
        // that pass. Callers must ensure observers is non-null first.
        for (LifecycleObserver observer : new ArrayList<>(observers)) {
            onForEach.onEach(observer);
        }
    }

    /**
     * 添加观察者(不会有重复)
     * @param observer 观察者
     */
    @Override
    public void addObserver(LifecycleObserver observer) {

        if (observers == null) {
            observers = new ArrayList<>();
        }

        // contains compares with equals, so equal observers count as one and each is notified once
        // per event.
        if (observers.contains(observer)) {
            return;
        }

        observers.add(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /**
     * 处理生命周期事件
     * @param event 事件
     */
    public void handleLifecycleEvent(final Event event) {

        State targetState = event.getTargetState();

        // A repeated event is ignored: ON_RESUME arriving twice notifies observers only the first
        // time.
        if (state == targetState) {
            return;
        }

        // State is updated before observers are called, so getCurrentState inside a callback
        // already reports the new state.
        state = targetState;

        if (observers == null) {
            return;
        }

        // Any event without a case below only updates state and notifies no one.
        switch (event) {
            case ON_CREATE:
                forEachWithCopy(new OnForEach<LifecycleObserver>() {
                    @Override
                    public void onEach(LifecycleObserver o) {
                        o.onCreate();
                    }
                });
                break;
            case ON_START:
                forEachWithCopy(new OnForEach<LifecycleObserver>() {
                    @Override
                    public void onEach(LifecycleObserver o) {
                        o.onStart();
                    }
                });
                break;
            case ON_RESUME:
                forEachWithCopy(new OnForEach<LifecycleObserver>() {
                    @Override
                    public void onEach(LifecycleObserver o) {
                        o.onResume();
                    }
                });
                break;
            case ON_PAUSE:
                forEachWithCopy(new OnForEach<LifecycleObserver>() {
                    @Override
                    public void onEach(LifecycleObserver o) {
                        o.onPause();
                    }
                });
                break;
            case ON_STOP:
                forEachWithCopy(new OnForEach<LifecycleObserver>() {
                    @Override
                    public void onEach(LifecycleObserver o) {
                        o.onStop();
                    }
                });
                break;
            case ON_DESTROY:
                forEachWithCopy(new OnForEach<LifecycleObserver>() {
                    @Override
                    public void onEach(LifecycleObserver o) {
                        o.onDestroy();
                    }
                });
                // Cleared after the callbacks, so every observer hears onDestroy once and later
                // events reach none until observers register again.
                observers.clear();
                break;
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        // Removing before any addObserver, or removing an observer never added, does nothing.
        if (observers != null) {
            observers.remove(observer);
        }
    }
}
