/*
 * Holds fixed integer codes and two pixel helpers: one turns NV12 frames into NV21, and one
 * redraws a bitmap with the current orientation and mirror settings.
 */
package com.evnedor.snakecamera.usb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.evnedor.snakecamera.common.Function;

import static com.evnedor.snakecamera.usb.CameraSetting.DEFAULT_HEIGHT;
import static com.evnedor.snakecamera.usb.CameraSetting.DEFAULT_WIDTH;
import static com.evnedor.snakecamera.usb.CameraSetting.fullscreen;
import static com.evnedor.snakecamera.usb.CameraSetting.hMirror;
import static com.evnedor.snakecamera.usb.CameraSetting.mOrientation;
import static com.evnedor.snakecamera.usb.CameraSetting.vMirror;

class LocalVariable {
    public static final int TRASH_TIMER =87;
    public static final int TRASH_TIMER_END =88;
    public static final int RECORD_NEXT =99;
    public static final int INIT_CAM =305;
    public static final int REFRESH_MATRIX =306;
    public static final int CLR_CAM =307;
    public static final int GET_DEFAULT =308;

    /**
     * The input must be width*height*3/2 bytes. The Y plane is copied as is, then each interleaved
     * chroma pair is swapped. Example: for 4x2 the output is 12 bytes, Y is bytes 0-7, and the
     * pairs at 8 and 10 are swapped.
     */
    public static byte[] nv12ToNV21(byte[] nv12Bytes, int width, int height) {
        byte[] nv21Bytes = new byte[width * height * 3 / 2];

        System.arraycopy(nv12Bytes, 0, nv21Bytes, 0, width * height);

        for (int i = width * height; i < nv12Bytes.length; i += 2) {
            nv21Bytes[i] = nv12Bytes[i + 1];
            nv21Bytes[i + 1] = nv12Bytes[i];
        }
        return nv21Bytes;
    }

    public static Bitmap getTransformedBmp(Bitmap src){
        int imageW = src.getWidth();
        int imageH = src.getHeight();
        boolean correct = (mOrientation % 180 == 0);
        // Sized from the DEFAULT dimensions, not the source, so every output is 640x480, 480x640,
        // or 640x640 when fullscreen is off (with the default sizes).
        int viewW = correct ? DEFAULT_WIDTH : DEFAULT_HEIGHT;
        int viewH = correct ? DEFAULT_HEIGHT : DEFAULT_WIDTH;

        if (!fullscreen) {
            viewW = DEFAULT_WIDTH;
            viewH = DEFAULT_WIDTH;
        }

        Bitmap bitmap = Bitmap.createBitmap(viewW, viewH, src.getConfig());
        Canvas canvas = new Canvas(bitmap);

        // Paint a background color to the canvas.
        canvas.drawColor(Color.BLACK);
        // Fullscreen is always passed as true here, whatever the current setting is.
        Matrix transformationMatrix = Function.getTransformationMatrix(
                imageW, imageH, viewW, viewH, mOrientation, true);
        canvas.drawBitmap(src, transformationMatrix, null);

        // The second pass mirrors the image and always produces ARGB_8888, whatever the source
        // config is.
        Bitmap bitmapRGB888 = Bitmap.createBitmap(viewW,viewH, Bitmap.Config.ARGB_8888);
        Canvas canvasRGB888 = new Canvas(bitmapRGB888);
        Matrix tm = new Matrix();
        tm.postScale(hMirror? -1:1, vMirror? -1:1);
        tm.postTranslate(hMirror? viewW:0 ,vMirror? viewH:0);
        canvasRGB888.drawBitmap(bitmap, tm, null);
        return bitmapRGB888;
    }
}
