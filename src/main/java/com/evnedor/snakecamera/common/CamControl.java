/*
 * Shared static camera state read and written across classes: a camera count, a pending-update
 * marker, the last frame bitmap, display flags and two request codes.
 */
package com.evnedor.snakecamera.common;

import android.graphics.Bitmap;
import android.util.Log;

public class CamControl{
    private static final String tag = "CamControl";

    public static int cam_cnt = -1;
    public static String update_frame = null;

    public static Bitmap frame = null;
    public static boolean showCover = false;
    public static boolean updateDuelScreen = false;

    public static final int TAKE_PHOTO = 111;
    /**
     * BACKGROUND_OVERLAY is the request code the floating window passes to startActivityForResult
     * when it asks for overlay permission.
     */
    public static final int BACKGROUND_OVERLAY = 300;

    /**
     * Only logs and sets update_frame to "1"; no capture happens in this method.
     */
    public static void takePhoto() {
        Log.e(tag, "takePhoto");
        CamControl.update_frame = "1";
    }
}
