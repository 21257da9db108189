/*
 * STAND-IN (Sunmi printer SDK): the error its calls declare.
 */
package com.sunmi.printerx;

public class SdkException extends Exception {
}
