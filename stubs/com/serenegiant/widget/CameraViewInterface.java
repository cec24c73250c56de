/* Stand-in for the UVC camera library (not served by any registry): the view a camera previews into. */
package com.serenegiant.widget;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface CameraViewInterface {
    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);
        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);
        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }

    void onPause();
    void onResume();
    void setCallback(Callback callback);
    SurfaceTexture getSurfaceTexture();
    /** width / height of the shown picture; 0 or less fills the space given. */
    void setAspectRatio(double aspectRatio);
    void setAspectRatio(float aspectRatio);
}
