package com.evnedor.snakecamera.floatingwindow;

import android.graphics.Matrix;
import android.view.TextureView;

import com.evnedor.snakecamera.common.Function;
import com.evnedor.snakecamera.usb.USBCam;

/**
 * The camera previewing in the floating window, turned and mirrored as the main screen was when the window
 * opened (CustomFloatingWindow.cur_Orientaion, vM, hM).
 */
public class floatingUSBCam extends USBCam {

    public floatingUSBCam(TextureView textureView) {
        super(textureView);
    }

    @Override
    protected Matrix getMatrix(int viewW, int viewH) {
        Matrix matrix = Function.getTransformationMatrix(viewW, viewH, viewW, viewH, CustomFloatingWindow.cur_Orientaion, false);
        matrix.postScale(CustomFloatingWindow.hM ? -1 : 1, CustomFloatingWindow.vM ? -1 : 1, viewW / 2f, viewH / 2f);
        return matrix;
    }
}
