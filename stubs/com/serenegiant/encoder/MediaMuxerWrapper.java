/* Stand-in for the UVC camera library (not served by any registry): names the files stills and recordings go to. */
package com.serenegiant.encoder;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaMuxerWrapper {
    public static final String DIR_NAME = "SnakeCamera";

    /** A new file in &lt;type folder&gt;/SnakeCamera/photo, or /video for ".mp4", named by the time. */
    public static File getCaptureFile(String type, String ext) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), DIR_NAME + (".mp4".equals(ext) ? "/video" : "/photo"));
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(new Date());
        return new File(dir, name + ext);
    }
}
