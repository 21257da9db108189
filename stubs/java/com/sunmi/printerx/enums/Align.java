/* STAND-IN (Sunmi printer SDK): horizontal alignment of a printed element. */
package com.sunmi.printerx.enums;

public enum Align {
    LEFT, CENTER, RIGHT
}
