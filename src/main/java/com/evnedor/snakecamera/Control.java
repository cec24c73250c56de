/*
 * Two compile-time feature switches held as public static final booleans.
 */
package com.evnedor.snakecamera;

public class Control {
    public static final boolean showSelectAll = true;
    public static final boolean loadSettingToCam = true;
}
