/* Stand-in for the UVC camera library (not served by any registry): runs one stand-in camera for a screen (preview, stills, recording, values). */
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.usb.IButtonCallback;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.OYIFrameRateCallbck;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.widget.CameraViewInterface;
import com.serenegiant.widget.UVCCameraTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Runs one camera per screen. open creates and opens it at once, on the caller's thread, at the
 * handler's size, with this handler as its NV21 frame callback, and gives it to a texture view so
 * that view's getBitmap shows its frames. onFrame runs on the camera's preview thread: it feeds
 * the recorder while one is active, counts frames for about a second, then posts the rate to the
 * main thread. Recording pushes frames into an H.264 MediaCodec encoder and drains its output into
 * a MediaMuxer, which starts on the first format change. Stopping drains, stops and releases both
 * before the media scanner indexes the file, as captureStill does for stills.
 */
public class UVCCameraHandler implements IFrameCallback {
    private static final String TAG = "UVCCameraHandler";
    private final Activity mParent;
    private final CameraViewInterface mView;
    private final int mWidth, mHeight;
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private UVCCamera mCamera;
    private OYIFrameRateCallbck mFrameRateCallback;
    private int mFrames;
    private long mFrameRateStart;
    private Recorder mRecorder;
    private boolean mReleased;

    private UVCCameraHandler(Activity parent, CameraViewInterface view, int width, int height) {
        mParent = parent;
        mView = view;
        mWidth = width;
        mHeight = height;
    }

    /** encoderType and format choose among encoders and pixel formats this stand-in does not have. */
    public static UVCCameraHandler createHandler(Activity parent, CameraViewInterface cameraView, int encoderType, int width, int height, int format) {
        return new UVCCameraHandler(parent, cameraView, width, height);
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock, IButtonCallback buttonCallback) {
        if (mReleased || isOpened()) return;
        UVCCamera camera = new UVCCamera();
        camera.open(ctrlBlock);
        camera.setPreviewSize(mWidth, mHeight);
        camera.setButtonCallback(buttonCallback);
        camera.setFrameCallback(this, UVCCamera.PIXEL_FORMAT_NV21);
        mCamera = camera;
        if (mView instanceof UVCCameraTextureView) ((UVCCameraTextureView) mView).setCamera(camera);
    }

    public synchronized boolean isOpened() {
        return mCamera != null && mCamera.isOpened();
    }

    public boolean isEqual(UsbDevice device) {
        UVCCamera camera = mCamera;
        return camera != null && device != null && device.equals(camera.getDevice());
    }

    public void close() {
        UVCCamera camera;
        synchronized (this) {
            stopRecording();
            camera = mCamera;
            mCamera = null;
        }
        if (camera != null) camera.close();
    }

    /** Closes the camera and retires this handler: a released handler opens no camera again. */
    public void release() {
        synchronized (this) {
            mReleased = true;
        }
        close();
    }

    public synchronized void startPreview(Surface surface) {
        if (!isOpened()) return;
        mCamera.setPreviewDisplay(surface);
        mCamera.startPreview();
    }

    public void setPreviewCallback(OYIFrameRateCallbck callback) {
        mFrameRateCallback = callback;
    }

    public synchronized int getValue(int flag) {
        return mCamera != null ? mCamera.getValue(flag) : 0;
    }

    public synchronized int setValue(int flag, int value) {
        return mCamera != null ? mCamera.setValue(flag, value) : 0;
    }

    public synchronized List<Size> getSuppSizeList() {
        return mCamera != null ? mCamera.getSupportedSizeList() : null;
    }

    /** Writes the newest frame to path; a style starting with "01" stamps the date on it. */
    public void captureStill(String path, String style) {
        UVCCamera camera = mCamera;
        Bitmap frame = camera != null ? camera.getFrame() : null;
        if (frame == null) return;
        if (style != null && style.startsWith("01")) {
            frame = frame.copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.YELLOW);
            paint.setTextSize(frame.getHeight() / 20f);
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            new Canvas(frame).drawText(stamp, frame.getWidth() / 40f, frame.getHeight() - frame.getHeight() / 40f, paint);
        }
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "captureStill", e);
            return;
        }
        MediaScannerConnection.scanFile(mParent, new String[]{path}, null, null);
    }

    public synchronized boolean isRecording() {
        return mRecorder != null;
    }

    /** Records the frames from now on to a new file in DCIM/SnakeCamera/video. */
    public synchronized void startRecording() {
        if (!isOpened() || mRecorder != null) return;
        try {
            mRecorder = new Recorder(MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_DCIM, ".mp4"), mWidth, mHeight);
        } catch (Exception e) {
            Log.e(TAG, "startRecording", e);
        }
    }

    public void stopRecording() {
        Recorder recorder;
        synchronized (this) {
            recorder = mRecorder;
            mRecorder = null;
        }
        if (recorder != null) recorder.stop(mParent);
    }

    @Override
    public void onFrame(ByteBuffer frame) {
        Recorder recorder;
        synchronized (this) {
            recorder = mRecorder;
        }
        if (recorder != null) recorder.encode(frame);
        OYIFrameRateCallbck callback = mFrameRateCallback;
        if (callback == null) return;
        long now = System.currentTimeMillis();
        if (mFrameRateStart == 0) mFrameRateStart = now;
        mFrames++;
        if (now - mFrameRateStart >= 1000) {
            int fps = (int) (mFrames * 1000 / (now - mFrameRateStart));
            mFrames = 0;
            mFrameRateStart = now;
            mUIHandler.post(() -> callback.resultFrameRate(fps));
        }
    }

    /** H.264 through the phone's encoder into an MP4 file. */
    private static final class Recorder {
        private final File mFile;
        private final MediaCodec mCodec;
        private final MediaMuxer mMuxer;
        private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
        private int mTrack = -1;
        private final long mStart = System.nanoTime();

        Recorder(File file, int width, int height) throws Exception {
            mFile = file;
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 1000 / UVCCamera.FRAME_INTERVAL_MS);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mCodec.start();
            mMuxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }

        synchronized void encode(ByteBuffer frame) {
            try {
                int index = mCodec.dequeueInputBuffer(10000);
                if (index >= 0) {
                    ByteBuffer input = mCodec.getInputBuffer(index);
                    input.clear();
                    input.put(frame);
                    mCodec.queueInputBuffer(index, 0, input.position(), (System.nanoTime() - mStart) / 1000, 0);
                }
                drain();
            } catch (RuntimeException e) {
                Log.e(TAG, "encode", e);
            }
        }

        private void drain() {
            for (int index; (index = mCodec.dequeueOutputBuffer(mInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    mTrack = mMuxer.addTrack(mCodec.getOutputFormat());
                    mMuxer.start();
                } else if (index >= 0) {
                    if (mTrack >= 0 && mInfo.size > 0) mMuxer.writeSampleData(mTrack, mCodec.getOutputBuffer(index), mInfo);
                    mCodec.releaseOutputBuffer(index, false);
                }
            }
        }

        synchronized void stop(Activity parent) {
            try {
                drain();
                mCodec.stop();
                if (mTrack >= 0) mMuxer.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "stop", e);
            } finally {
                mCodec.release();
                mMuxer.release();
            }
            MediaScannerConnection.scanFile(parent, new String[]{mFile.getPath()}, null, null);
        }
    }
}
