/* STAND-IN (Sunmi printer SDK): how a bitmap is turned into printer dots. */
package com.sunmi.printerx.enums;

public enum ImageAlgorithm {
    BINARIZATION, DITHERING
}
