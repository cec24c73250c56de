/*
 * Each constant ties one camera adjustment to a preference key, a string resource for its title, a
 * flag and a default value. The current value is not held here: getValue, update and reset go
 * straight to GlobalVariable.mSP under the key, so mSP must be set first, as
 * SharedPreferencesSetting.init does. setDefault changes the default only in memory, for the
 * running process.
 */
package com.evnedor.snakecamera.setting;

import com.evnedor.snakecamera.R;
import com.evnedor.snakecamera.common.GlobalVariable;

public enum CamParameter {
    BRIGHTNESS("brightness", R.string.set_brightness,     0x80000001, 50),
    CONTRAST(  "contrast",   R.string.set_contrast,       0x80000002, 70),
    TONE(      "tone",       R.string.set_tone,           0x80000004, 50),
    SATURATION("saturation", R.string.set_saturation,     0x80000008, 50),
    SHARPNESS( "sharpness",  R.string.set_sharpness,      0x80000010, 50),
    GAMMA(     "gamma",      R.string.set_gamma,          0x80000020, 70),
    BACKLIGHT( "backlight",  R.string.set_backlight,      0x80000100, 50),
    GAIN(      "gain",       R.string.set_gain,           0x80000200, 50);
    public String key;
    public int title;
    public int flag;
    public int defaultVal;
    CamParameter(String key, int title, int flag, int defaultValue) {
        this.key = key;
        this.title = title;
        this.flag = flag;
        this.defaultVal = defaultValue;
    }

    public int getValue() {
        // A key never written yet reads as defaultVal.
        return GlobalVariable.mSP.getInt(key, defaultVal);
    }
    public void update(int value) {
        GlobalVariable.mSP.edit().putInt(key, value).apply();
    }

    /**
     * Writes the default to storage and returns it, so a caller can show the value without reading
     * it back.
     */
    public int reset() {
        update(defaultVal);
        return defaultVal;
    }
    public void setDefault(int def) {
        defaultVal = def;
    }
}
