package com.evnedor.snakecamera.Utils;

/**
 * Keys of the settings kept through SharedPreferencesUtils.
 */
public class Entity
{
    /** Snapshot stamp setting, a String such as "0000200000". */
    public static final String NPPHOTO_MODLE = "npphoto_modle";
    /** Video display mode, an Integer: 0 half screen, 1 full screen. */
    public static final String VIDEO_MODLE = "video_modle";
    /** Screen orientation, an Integer: 1 landscape, 0 portrait. */
    public static final String ORIENTAITON_MODLE = "orientaiton_modle";
    /** Web address opened by the contact dialog, a String. */
    public static final String URL_PATH = "url_path";
    /** Whether the app-score prompt may still be shown, a Boolean. */
    public static final String TO_APPSCORE = "to_appscore";
}
