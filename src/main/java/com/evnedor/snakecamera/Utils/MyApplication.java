package com.evnedor.snakecamera.Utils;

import android.app.Application;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application. Holds the lists shared by the file list and the photo screens, and reads the
 * system auto-rotate setting once at start.
 */
public class MyApplication extends Application
{
    /** Paths of the listed photos, in the photo list's order (ShowPhotoActivity's "imindex"). */
    public static List<String> listImage = new ArrayList<>();
    /** Files selected in the file list. */
    public static List<File> listBean = new ArrayList<>();
    /** True when the system auto-rotate setting is on. */
    public static boolean isOpenAutoRotate = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        isOpenAutoRotate = Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }
}
