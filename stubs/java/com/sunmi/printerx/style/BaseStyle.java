/* STAND-IN (Sunmi printer SDK): the default line style. */
package com.sunmi.printerx.style;

public class BaseStyle {
    public static BaseStyle getStyle() {
        return new BaseStyle();
    }
}
