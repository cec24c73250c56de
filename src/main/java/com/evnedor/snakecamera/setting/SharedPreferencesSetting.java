/*
 * Moves settings between one private SharedPreferences file, kept in GlobalVariable.mSP, and
 * static fields in CameraSetting and GlobalVariable. init opens the file and loads straight away,
 * and save and load call init themselves while mSP is null, so either can run first. save writes
 * only the orientation and the two mirror flags; load also reads the watermark and display-mode
 * flags and the camera parameters.
 */
package com.evnedor.snakecamera.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnedor.snakecamera.R;

import static com.evnedor.snakecamera.common.GlobalVariable.activity;
import static com.evnedor.snakecamera.common.GlobalVariable.addWatermark;
import static com.evnedor.snakecamera.common.GlobalVariable.mSP;
import static com.evnedor.snakecamera.setting.Variable.DSP_MODE;
import static com.evnedor.snakecamera.setting.Variable.HORT_MIRROR;
import static com.evnedor.snakecamera.setting.Variable.Rotation;
import static com.evnedor.snakecamera.setting.Variable.VERT_MIRROR;
import static com.evnedor.snakecamera.setting.Variable.WATERMARK;
import static com.evnedor.snakecamera.usb.CameraSetting.fullscreen;
import static com.evnedor.snakecamera.usb.CameraSetting.hMirror;
import static com.evnedor.snakecamera.usb.CameraSetting.mOrientation;
import static com.evnedor.snakecamera.usb.CameraSetting.vMirror;

public class SharedPreferencesSetting {
    public static void init() {
        // The file name is the app name string followed by a fixed suffix.
        mSP = activity.getSharedPreferences(activity.getString(R.string.app_name)+"_SharedPreferencesSetting", Context.MODE_PRIVATE);
        load();
    }
    public static void save() {
        if (mSP == null) {
            init();
        }
        SharedPreferences.Editor e = mSP.edit();
        e.putInt(Rotation.key, mOrientation);
        e.putBoolean(HORT_MIRROR.key, hMirror);
        e.putBoolean(VERT_MIRROR.key, vMirror);
        e.apply();
    }
    public static void load() {
        if (mSP == null) {
            init();
        }
        // A missing key keeps the current mOrientation as its own default.
        mOrientation = mSP.getInt(Rotation.key, mOrientation);
        hMirror = HORT_MIRROR.boolValue(false);
        vMirror = VERT_MIRROR.boolValue(false);

        for (CamParameter param : CamParameter.values()) {
            // Each parameter's value is written back as read, or as its default when absent, so
            // after load every parameter key exists in the file.
            param.update(param.getValue());
        }
        addWatermark = WATERMARK.boolValue(false);
        // When the key is absent, fullscreen defaults to true.
        fullscreen = DSP_MODE.boolValue(true);
    }

    /**
     * reset does not call init, so mSP must already be set. Rotation and mirror values are left as
     * stored, and DSP_MODE is stored as false, so the next load sets fullscreen to false.
     */
    public static void reset() {
        for (CamParameter param : CamParameter.values()) {
            param.reset();
        }
        WATERMARK.update(false);
        DSP_MODE.update(false);
    }
}
