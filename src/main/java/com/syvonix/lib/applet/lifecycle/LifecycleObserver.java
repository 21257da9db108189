/*
 * Hears each lifecycle change of the Lifecycle it is added to.
 */
package com.syvonix.lib.applet.lifecycle;

public interface LifecycleObserver {

    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
