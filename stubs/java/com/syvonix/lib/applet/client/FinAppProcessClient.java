/*
 * STAND-IN for the applet host's process client: it only tells which applet screen is open.
 */
package com.syvonix.lib.applet.client;

import android.app.Activity;

public final class FinAppProcessClient {

    public static final FinAppProcessClient INSTANCE = new FinAppProcessClient();

    private Activity appletActivity;

    private FinAppProcessClient() {
    }

    /** The open applet screen, or null when none is open. */
    public synchronized Activity getAppletProcessActivity() {
        return appletActivity;
    }

    synchronized void setAppletProcessActivity(Activity activity) {
        appletActivity = activity;
    }

    synchronized void clearAppletProcessActivity(Activity activity) {
        if (appletActivity == activity) {
            appletActivity = null;
        }
    }
}
