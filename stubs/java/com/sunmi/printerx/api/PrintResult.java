/*
 * STAND-IN (Sunmi printer SDK): the answer of a trans-mode print.
 */
package com.sunmi.printerx.api;

public abstract class PrintResult {
    public abstract void onResult(int code, String msg);
}
