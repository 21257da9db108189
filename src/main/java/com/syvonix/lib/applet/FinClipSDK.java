/*
 * Holds the SDK version string as a constant; the class cannot be instantiated.
 */
package com.syvonix.lib.applet;

public final class FinClipSDK {
    public static final String SDK_VERSION = "2.54.3";

    private FinClipSDK() { }
}
