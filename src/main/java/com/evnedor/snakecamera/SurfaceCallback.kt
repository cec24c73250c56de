/*
 * Implements the camera view surface callback with empty handlers, so surface creation, size
 * changes and destruction cause no action from this class.
 */
package com.evnedor.snakecamera

import android.view.Surface

import com.serenegiant.widget.CameraViewInterface

internal class SurfaceCallback : CameraViewInterface.Callback {

    override fun onSurfaceCreated(view: CameraViewInterface, surface: Surface) {
    }

    override fun onSurfaceChanged(view: CameraViewInterface, surface: Surface, width: Int, height: Int) {
    }

    override fun onSurfaceDestroy(view: CameraViewInterface, surface: Surface) {
    }
}
