/*
 * Stand-in for the UVC camera library (not served by any registry): the preview view. It keeps a SurfaceTexture of
 * its own for when the window gives it none, and getBitmap() gives the current frame of the camera shown in it.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.serenegiant.usb.UVCCamera;

public class UVCCameraTextureView extends TextureView implements CameraViewInterface {
    private SurfaceTexture mOwnTexture;
    private double mRequestedAspect = -1;
    private boolean mInPictureInPictureMode;
    private boolean mResumed;
    private Callback mCallback;
    private UVCCamera mCamera;

    public UVCCameraTextureView(Context context) {
        this(context, null);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onResume() {
        mResumed = true;
    }

    @Override
    public void onPause() {
        mResumed = false;
    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        SurfaceTexture texture = super.getSurfaceTexture();
        if (texture != null) return texture;
        if (mOwnTexture == null) mOwnTexture = new SurfaceTexture(0);
        return mOwnTexture;
    }

    /** The camera whose frames getBitmap() gives. */
    public void setCamera(UVCCamera camera) {
        mCamera = camera;
    }

    @Override
    public Bitmap getBitmap() {
        UVCCamera camera = mCamera;
        Bitmap frame = camera != null && camera.isOpened() ? camera.getFrame() : null;
        return frame != null ? frame : super.getBitmap();
    }

    public void setInPictureInPictureMode(boolean inPictureInPictureMode) {
        mInPictureInPictureMode = inPictureInPictureMode;
    }

    @Override
    public void setAspectRatio(double aspectRatio) {
        if (mRequestedAspect != aspectRatio) {
            mRequestedAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    public void setAspectRatio(float aspectRatio) {
        setAspectRatio((double) aspectRatio);
    }

    /** Shrinks one side so the view keeps the requested width / height; 0 or less fills the space. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRequestedAspect > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
            if (width > 0 && height > 0) {
                if (width > height * mRequestedAspect) width = (int) (height * mRequestedAspect);
                else height = (int) (width / mRequestedAspect);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
