/*
 * Holds app-wide static state: the current activity and context, screen size, preferences, gallery
 * folder paths, window flags and capture time formats. It extends MainActivity but is used only
 * through its static members. getFilePath builds a capture file path from the current time and a
 * suffix, choosing the video folder when the suffix contains ".mp4" and the image folder
 * otherwise. The path fields and the activity and context must be set before other classes use
 * them.
 */
package com.evnedor.snakecamera.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.evnedor.snakecamera.ui.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GlobalVariable extends MainActivity {
    /**
     * CanvasPaint.init and CustomFloatingWindow both dereference activity and context, so these
     * must be non-null first.
     */
    public static MainActivity activity = null;
    public static Context context = null;
    public static int ScreenW;
    public static int ScreenH;
    public static boolean addWatermark;
    /**
     * Immersive-sticky full-screen flags that hide the status and navigation bars while keeping
     * the layout stable.
     */
    public static int dialog_flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    public static SharedPreferences mSP;
    public static String base_path;
    public static String gallery_img_path;
    public static String gallery_vid_path;
    public static boolean floatWindowOn = false;
    public static boolean duelPhotoReady = false;
    /**
     * Second resolution: two captures with the same suffix in the same second get the same path.
     */
    public static String timeFormat = "yyyyMMdd_HH_mm_ss";
    public static String wmFormat = "yyyy-MM-dd HH:mm:ss"; //for watermark

    // Gallery thumbnail size
    public static final int thumbnail_w = 60;
    /**
     * getMP4Thumbnail scales its frames to this 60x60 size.
     */
    public static final int thumbnail_h = 60;

    // mode
    public static final int NULL = 0;
    public static final String mode_main = "main mode";
    public static final String mode_gallery = "gallery mode";

    public static String current_page = "main";

    public static Intent scrCapIntent;
    public static class FileInfo{
        public String time;
        public String path;

        FileInfo(String t, String p){
            time = t;
            path = p;
        }
    }

    public static FileInfo getFilePath(String format){
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
        String time = sdf.format(new Date());
        String folder = format.contains(".mp4") ? gallery_vid_path : gallery_img_path;
        // Only logs whether the folder exists; it is not created here.
        Log.e("capture " + format, "dir exist: " + new File(folder).exists());
        // For example ".mp4" gives gallery_vid_path + "/" + time + ".mp4", while ".jpg" goes under
        // gallery_img_path.
        String file = folder + "/" + time + format;
        return new FileInfo(time, file);
    }
}
