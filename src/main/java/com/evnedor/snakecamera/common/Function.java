package com.evnedor.snakecamera.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.evnedor.snakecamera.gallery.GalleryActivity;
import com.evnedor.snakecamera.ui.MainActivity;

import java.io.File;
import java.nio.ByteBuffer;

public class Function {
    private static final String tag = "Function";

    /**
     * The file is kept and added to the gallery only when it exists, is non-empty and lasts at
     * least 1000 ms.
     */
    public static void CheckVideo(String videoPath){
        boolean check_video_OK = false;
        File file = new File(videoPath);
        check_video_OK = (file.exists() && file.length() != 0);

        long timeInMillisec = 0;
        // A missing or unreadable duration throws, so the file is deleted and no toast is shown.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(GlobalVariable.context, Uri.fromFile(file));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            timeInMillisec = Long.parseLong(duration);
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
            try { retriever.release(); } catch (Exception ignored) {}
            Log.e(tag, "load video error: " + e.toString());
            file.delete();
            return;
        }
        String videoSize = TimeFormat.getVideoLength(timeInMillisec);

        // check
        String result = check_video_OK ? "success" : "failed";
        Log.e(tag, "video: " + file.getAbsolutePath() + "(" + videoSize + ") create: " + result);
        // Clips under 1000 ms are deleted and reported as failed, even when the file looked valid.
        if(timeInMillisec < 1000) { // video is too short
            GlobalVariable.activity.runOnUiThread(() -> MainActivity.showToast("video is too short: " + videoSize + "/ 10sec"));
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "clear empty video fail: " + e.toString());
            }
            check_video_OK = false;

        }
        if(check_video_OK) {
            Log.e(tag, "video size: " + videoSize);
            GalleryActivity.addItem(file, Function.getMP4Thumbnail(file));
        } else {
            MainActivity.showToast("Video capture failed. Try Again.");
        }
    }

    /**
     * Returns null on any failure, including a missing duration. Otherwise the frame is scaled to
     * exactly thumbnail_w x thumbnail_h without keeping its aspect ratio.
     */
    public static Bitmap getMP4Thumbnail(File videoFile){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoFile.getPath());
            long dur = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // OPTION_NEXT_SYNC takes the first sync frame at or after the requested time, given in
            // microseconds: the middle of the clip.
            Bitmap frame = retriever.getFrameAtTime(dur * 1000 / 2, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            return Bitmap.createScaledBitmap(frame, GlobalVariable.thumbnail_w, GlobalVariable.thumbnail_h, true);
        } catch (Exception e) {
            Log.e(tag, "get mp4 thumbnail error: " + e.toString());
            return null;
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns a transformation matrix from one reference frame into another. Handles cropping (if
     * maintaining aspect ratio is desired) and rotation.
     *
     * @param srcWidth Width of source frame.
     * @param srcHeight Height of source frame.
     * @param dstWidth Width of destination frame.
     * @param dstHeight Height of destination frame.
     * @param applyRotation Amount of rotation to apply from one frame to another. Must be a multiple
     *     of 90.
     * @param maintainAspectRatio If true, will ensure that scaling in x and y remains constant or
     *     that the dst is completely filled by the source. Maybe fill in by cropping a little.
     * @return The transformation fulfilling the desired requirements.
     */
    public static Matrix getTransformationMatrix(
            final int srcWidth,
            final int srcHeight,
            final int dstWidth,
            final int dstHeight,
            final int applyRotation,
            final boolean maintainAspectRatio) {
        // Steps are post-applied in order: move the source centre to the origin, rotate, scale,
        // then move to the destination centre.
        final Matrix matrix = new Matrix();

        if (applyRotation != 0) {
            // A rotation that is not a multiple of 90 is only logged; the matrix is still built
            // with it.
            if (applyRotation % 90 != 0) {
                Log.e(tag, "Rotation of " + applyRotation + " % 90 != 0");
            }
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(applyRotation);
        }

        // True for 90, 270 and their negatives, where width and height swap, e.g. 640x480 rotated
        // 90 is treated as 480x640.
        final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;

        final int inWidth = transpose ? srcHeight : srcWidth;
        final int inHeight = transpose ? srcWidth : srcHeight;

        // When the sizes already match after any swap, no scaling is added.
        if (inWidth != dstWidth || inHeight != dstHeight) {
            final float scaleFactorX = dstWidth / (float) inWidth;
            final float scaleFactorY = dstHeight / (float) inHeight;

            if (maintainAspectRatio) {
                // The larger factor fills the whole destination and crops the overflow, e.g.
                // 640x480 into 300x300 gives max(0.469, 0.625) = 0.625, so 400 px of width is
                // cropped to 300.
                final float scaleFactor = Math.max(scaleFactorX, scaleFactorY);
                matrix.postScale(scaleFactor, scaleFactor);
            } else {
                matrix.postScale(scaleFactorX, scaleFactorY);
            }
        }

        // With no rotation there was no centring, so scaling is about the top-left corner.
        if (applyRotation != 0) {
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }

        return matrix;
    }

    /**
     * Convert millisec into [hours:]minutes:seconds
     */
    public static String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Hours are not wrapped, and minutes are not zero-padded. For example, 3723000 ms gives
        // "1:2:03" and 61000 ms gives "1:01".
        int hours = (int)( milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);

        if(hours > 0){
            finalTimerString = hours + ":";
        }

        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;
        }
        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        return finalTimerString;
    }

    /**
     * The clone is always a heap buffer with the original's capacity. After flip, it holds the
     * bytes from 0 up to the original's limit.
     */
    public static ByteBuffer cloneBuffer(ByteBuffer original) {
        ByteBuffer clone = ByteBuffer.allocate(original.capacity());
        original.rewind();//copy from the beginning
        clone.put(original);
        // The original is left at position 0, not at its earlier position.
        original.rewind();
        clone.flip();
        return clone;
    }
}
