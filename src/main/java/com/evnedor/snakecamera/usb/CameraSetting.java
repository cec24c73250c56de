/*
 * Holds static camera display state and builds the preview matrix from it. The view size swaps
 * width and height for 90 and 270 degrees, or becomes a square of the shorter side when fullscreen
 * is off. Mirroring is a -1 scale followed by a shift of the view size, which moves the flipped
 * image back into positive coordinates.
 */
package com.evnedor.snakecamera.usb;

import android.graphics.Matrix;
import android.graphics.Point;

import com.evnedor.snakecamera.common.Function;

import java.util.ArrayList;
import java.util.List;

public class CameraSetting {
    public static int DEFAULT_HEIGHT = 480, DEFAULT_WIDTH = 640;
    public static boolean fullscreen = true, hMirror = false, vMirror = false;
    public static int mOrientation = 0, resoln_idx=0;
    public static List<Point> sizeList = new ArrayList<>();

    public static Matrix getMatrix(int cameraW, int cameraH){
        boolean correct = (mOrientation % 180 == 0);
        int viewW = correct ? cameraW : cameraH;
        int viewH = correct ? cameraH : cameraW;

        if (!fullscreen) {
            viewW = Math.min(cameraW,cameraH);
            viewH = viewW;
        }

        Matrix transformationMatrix = Function.getTransformationMatrix(cameraW,cameraH,viewW,viewH, mOrientation, fullscreen);
        transformationMatrix.postScale(hMirror? -1:1, vMirror? -1:1);
        transformationMatrix.postTranslate(hMirror? viewW:0 ,vMirror? viewH:0);
        // Example: a 640x480 camera at 90 degrees gives a 480x640 view, so this moves x by 80 and
        // y by -80. The minus applies before the shift, so -160>>1 is -80.
        if (fullscreen) transformationMatrix.postTranslate(Math.abs(cameraW-viewW)>>1, -Math.abs(cameraH-viewH)>>1);
        return transformationMatrix;
    }
}
