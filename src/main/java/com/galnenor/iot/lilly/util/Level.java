/*
 * Declares three constants with ordinals 0, 1 and 2 in the order shown.
 */
package com.galnenor.iot.lilly.util;

public enum Level {
    H,
    M,
    L;
}
