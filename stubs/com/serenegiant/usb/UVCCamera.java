/*
 * Stand-in for the UVC camera library (not served by any registry) together with the camera device itself.
 * It draws its own frames (a pattern that follows the parameter values it holds and moves over time), hands
 * them to the preview surface and to the frame callback, keeps parameter values by flag and lists its sizes.
 * pressButton() stands for a finger on the camera's snapshot button.
 */
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Synthesizes a moving colour-band picture from the parameter values it holds and delivers it on a
 * timer. startPreview, which needs open first, starts one handler thread. That thread's task
 * reposts itself every 100 ms and, under the object lock, redraws the ARGB pixels; it converts
 * them to NV21 or NV12 only when a frame callback is set. Outside the lock it hands those bytes to
 * the callback and paints a bitmap copy onto a valid preview surface. stopPreview quits the thread
 * and clears the handler so a pending run returns at once; close also drops the callbacks and
 * leaves the static list that pressButton walks.
 */
public class UVCCamera {
    public static final int DEFAULT_PREVIEW_WIDTH = 640;
    public static final int DEFAULT_PREVIEW_HEIGHT = 480;
    public static final int PIXEL_FORMAT_NV21 = 5;
    public static final int PIXEL_FORMAT_YUV420SP = 4; // NV12
    public static final int FRAME_INTERVAL_MS = 100;
    /** What a button press sends on the status endpoint: VideoStreaming interface 1, button 1 pressed. */
    static final byte[] BUTTON_STATUS = {2, 1, 0, 1};

    private static final List<UVCCamera> sOpened = new ArrayList<>();
    private static final List<Size> SIZES = Arrays.asList(new Size(640, 480), new Size(1280, 720), new Size(320, 240));

    private USBMonitor.UsbControlBlock mCtrlBlock;
    private int mWidth = DEFAULT_PREVIEW_WIDTH, mHeight = DEFAULT_PREVIEW_HEIGHT;
    private final Map<Integer, Integer> mValues = new HashMap<>();
    private Surface mSurface;
    private IFrameCallback mFrameCallback;
    private int mPixelFormat = PIXEL_FORMAT_NV21;
    private IButtonCallback mButtonCallback;
    private HandlerThread mThread;
    private Handler mHandler;
    private int[] mPixels;
    private int mFrameCount;

    /** Presses the snapshot button of every open camera. */
    public static void pressButton() {
        List<UVCCamera> cameras;
        synchronized (sOpened) {
            cameras = new ArrayList<>(sOpened);
        }
        for (UVCCamera camera : cameras) {
            USBMonitor.UsbControlBlock block = camera.mCtrlBlock;
            if (block != null) block.postStatus(BUTTON_STATUS);
            IButtonCallback callback = camera.mButtonCallback;
            if (callback != null) callback.onButton(1, 1);
        }
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.isClosed()) throw new IllegalStateException("camera is not connected");
        mCtrlBlock = ctrlBlock;
        synchronized (sOpened) {
            sOpened.add(this);
        }
    }

    public synchronized boolean isOpened() {
        return mCtrlBlock != null && !mCtrlBlock.isClosed();
    }

    public UsbDevice getDevice() {
        return mCtrlBlock != null ? mCtrlBlock.getDevice() : null;
    }

    public List<Size> getSupportedSizeList() {
        return new ArrayList<>(SIZES);
    }

    public synchronized void setPreviewSize(int width, int height) {
        // Any positive size is kept, even one missing from getSupportedSizeList. The library
        // instead throws IllegalArgumentException when the device refuses a size.
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("bad size " + width + "x" + height);
        mWidth = width;
        mHeight = height;
        mPixels = null;
    }

    public int getPreviewWidth() {
        return mWidth;
    }

    public int getPreviewHeight() {
        return mHeight;
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        mSurface = surface;
    }

    public void setPreviewTexture(SurfaceTexture texture) {
        setPreviewDisplay(texture != null ? new Surface(texture) : null);
    }

    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        mFrameCallback = callback;
        mPixelFormat = pixelFormat;
    }

    public void setButtonCallback(IButtonCallback callback) {
        mButtonCallback = callback;
    }

    /** Parameter value by flag; a flag never set reads 50. */
    public synchronized int getValue(int flag) {
        Integer value = mValues.get(flag);
        return value != null ? value : 50;
    }

    /** Keeps the value (0..100) and returns it. */
    public synchronized int setValue(int flag, int value) {
        value = Math.max(0, Math.min(100, value));
        mValues.put(flag, value);
        return value;
    }

    public synchronized void startPreview() {
        if (!isOpened()) throw new IllegalStateException("camera is not open");
        if (mThread != null) return;
        mThread = new HandlerThread("UVCCamera");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mHandler.post(mFrameTask);
    }

    public synchronized void stopPreview() {
        if (mThread != null) mThread.quitSafely();
        mThread = null;
        mHandler = null;
    }

    public void close() {
        stopPreview();
        USBMonitor.UsbControlBlock block;
        synchronized (this) {
            block = mCtrlBlock;
            mCtrlBlock = null;
            mFrameCallback = null;
            mButtonCallback = null;
        }
        synchronized (sOpened) {
            sOpened.remove(this);
        }
        if (block != null) block.close();
    }

    public void destroy() {
        close();
    }

    /** The newest frame as a bitmap, or null before the first frame. */
    public synchronized Bitmap getFrame() {
        return mPixels == null ? null : Bitmap.createBitmap(mPixels, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    private final Runnable mFrameTask = new Runnable() {
        @Override
        public void run() {
            byte[] yuv;
            IFrameCallback callback;
            Surface surface;
            Bitmap bitmap;
            synchronized (UVCCamera.this) {
                if (mHandler == null || !isOpened()) return;
                mHandler.postDelayed(this, FRAME_INTERVAL_MS);
                drawFrame();
                callback = mFrameCallback;
                yuv = callback != null ? toYuv(mPixelFormat == PIXEL_FORMAT_YUV420SP) : null;
                surface = mSurface != null && mSurface.isValid() ? mSurface : null;
                bitmap = surface != null ? Bitmap.createBitmap(mPixels, mWidth, mHeight, Bitmap.Config.ARGB_8888) : null;
            }
            if (callback != null) callback.onFrame(ByteBuffer.wrap(yuv));
            if (surface != null) {
                try {
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                    surface.unlockCanvasAndPost(canvas);
                } catch (RuntimeException ignored) {
                    // a surface that cannot be drawn on shows nothing
                }
            }
        }
    };

    /** Bands whose colour follows brightness, contrast, saturation and tone, moving one step a frame. */
    private void drawFrame() {
        if (mPixels == null) mPixels = new int[mWidth * mHeight];
        int brightness = getValue(0x80000001), contrast = getValue(0x80000002), tone = getValue(0x80000004),
                saturation = getValue(0x80000008);
        int base = brightness * 255 / 100;
        int shift = mFrameCount++ * 8;
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                int band = ((x + y + shift) / 32) % 2 == 0 ? contrast : -contrast;
                int l = clamp(base + band);
                int r = clamp(l + (saturation - 50) * 2), g = l, b = clamp(l + (tone - 50) * 2);
                mPixels[y * mWidth + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    /** The frame as NV21 (V before U) or NV12 (U before V). */
    private byte[] toYuv(boolean nv12) {
        int frameSize = mWidth * mHeight;
        byte[] out = new byte[frameSize * 3 / 2];
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                int c = mPixels[y * mWidth + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                out[y * mWidth + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = frameSize + (y >> 1) * mWidth + x;
                    int u = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    int v = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[i] = (byte) (nv12 ? u : v);
                    out[i + 1] = (byte) (nv12 ? v : u);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }
}
