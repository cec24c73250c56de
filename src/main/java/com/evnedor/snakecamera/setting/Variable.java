/*
 * Names preference keys in GlobalVariable.mSP and reads or writes each one as an int or a boolean;
 * every constant passes 0 as its title. The getters fall back to 0, false or a given default, and
 * writes apply asynchronously.
 */
package com.evnedor.snakecamera.setting;

import static com.evnedor.snakecamera.common.GlobalVariable.mSP;

public enum Variable {
    Rotation("rotation", 0),
    HORT_MIRROR("hMirror", 0),
    VERT_MIRROR("vMirror", 0),
    DSP_MODE("dspMode", 0),
    WATERMARK("watermark", 0)
    ;

    public String key;
    public int title;
    Variable(String key, int title) {
        this.key = key;
        this.title = title;
    }

    public int intValue() { return mSP.getInt(key, 0); }
    public int intValue(int def) { return mSP.getInt(key, def); }
    public boolean boolValue() { return mSP.getBoolean(key, false); }
    public boolean boolValue(boolean def) { return mSP.getBoolean(key, def); }
    public void update(int value) {mSP.edit().putInt(key, value).apply();}
    /**
     * A key must be read with the type it was written with, since SharedPreferences throws
     * ClassCastException on a mismatch.
     */
    public void update(boolean value) {mSP.edit().putBoolean(key, value).apply();}
}
