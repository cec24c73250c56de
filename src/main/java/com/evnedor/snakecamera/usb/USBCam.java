/*
 * Keeps at most one UVC camera open and ties it to a texture view, with the USBMonitor callbacks
 * driving its life. Attach and detach recount matching devices. onConnect opens the first
 * permitted camera, attaches the preview surface if one exists and starts preview unless paused.
 * onDisconnect and kill close it. onFrame copies a frame only when CamControl asks for a still or
 * a recorder is running. The static helpers act on MainActivity.usbCam, so settings screens can
 * push parameters and matrix changes without holding the instance.
 */
package com.evnedor.snakecamera.usb;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.widget.ImageView;

import com.evnedor.snakecamera.Control;
import com.evnedor.snakecamera.R;
import com.evnedor.snakecamera.common.CamControl;
import com.evnedor.snakecamera.common.Function;
import com.evnedor.snakecamera.common.GlobalVariable;
import com.evnedor.snakecamera.gallery.SaveImageActivity;
import com.evnedor.snakecamera.setting.CamParameter;
import com.evnedor.snakecamera.setting.SharedPreferencesSetting;
import com.evnedor.snakecamera.ui.MainActivity;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Camera engine of the main screen: watches for a UVC camera (xml/device_filter), asks permission, opens it at
 * CameraSetting.DEFAULT_WIDTH x DEFAULT_HEIGHT, previews into the texture view with CameraSetting.getMatrix and
 * takes every frame for photos, the cover still and recording.
 */
public class USBCam implements USBMonitor.OnDeviceConnectListener, IFrameCallback, TextureView.SurfaceTextureListener {
    private static final String tag = "USBCam";

    /**
     * Subclasses use textureView and uiHandler. uiHandler runs on the main looper, where every
     * setTransform and ImageView change in this class is posted.
     */
    protected final TextureView textureView;
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final List<DeviceFilter> filters;
    private final USBMonitor monitor;
    /**
     * The open camera, or null. onConnect opens a camera only while this is null, so a second one
     * stays closed. closeCamera clears it before closing, so helpers that test it for null stop
     * using a camera being closed.
     */
    private UVCCamera camera;
    /**
     * Set in onConnect. onFrame uses it to read the NV12 buffer and startRecord uses it to size
     * the recorder.
     */
    private int camW, camH;
    /**
     * Non-null only while recording; onFrame feeds each frame to it.
     */
    private VideoRecorder recorder;
    /**
     * Set by pause and cleared by play. A camera that connects while paused opens without starting
     * preview.
     */
    private boolean paused;

    public USBCam() {
        // Takes the main screen's texture view, so GlobalVariable.activity must already be set.
        this(GlobalVariable.activity.findViewById(R.id.textureView));
    }

    protected USBCam(TextureView view) {
        textureView = view;
        filters = DeviceFilter.getDeviceFilters(GlobalVariable.context, R.xml.device_filter);
        // The listener is set on the main looper. Until then no surface callback reaches this
        // instance, so onConnect checks isAvailable itself.
        uiHandler.post(() -> textureView.setSurfaceTextureListener(this));
        monitor = new USBMonitor(GlobalVariable.context, this);
        // Registering starts the attach and connect callbacks, so filters and the handler must be
        // ready before this line.
        monitor.register();
    }

    private boolean isCamera(UsbDevice device) {
        // A device counts as a camera when any filter from device_filter matches it.
        for (DeviceFilter filter : filters) if (filter.matches(device)) return true;
        return false;
    }

    private void countCameras() {
        int cnt = 0;
        // Recounted from the monitor's full device list on every attach and detach, so cam_cnt
        // follows unplugging without separate bookkeeping.
        for (UsbDevice device : monitor.getDeviceList()) if (isCamera(device)) cnt++;
        CamControl.cam_cnt = cnt;
    }

    @Override
    public void onAttach(UsbDevice device) {
        countCameras();
        // Permission is requested only while no camera is open. A refusal ends in onCancel, which
        // only logs it.
        if (isCamera(device) && camera == null) monitor.requestPermission(device);
    }

    @Override
    public void onDettach(UsbDevice device) {
        countCameras();
    }

    @Override
    public synchronized void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
        // Only the first connected camera is opened; later ones are ignored while it stays open.
        if (camera != null) return;
        Log.e(tag, "open " + device.getDeviceName() + " at " + CameraSetting.DEFAULT_WIDTH + "x" + CameraSetting.DEFAULT_HEIGHT);
        UVCCamera cam = new UVCCamera();
        cam.open(ctrlBlock);
        camW = CameraSetting.DEFAULT_WIDTH;
        camH = CameraSetting.DEFAULT_HEIGHT;
        cam.setPreviewSize(camW, camH);
        // onFrame's conversions assume this NV12 layout at camW x camH.
        cam.setFrameCallback(this, UVCCamera.PIXEL_FORMAT_YUV420SP);
        camera = cam;
        // Saved parameters are pushed on connect only when Control.loadSettingToCam is set.
        if (Control.loadSettingToCam) for (CamParameter param : CamParameter.values()) cam.setValue(param.flag, param.getValue());
        // If the surface does not exist yet, onSurfaceTextureAvailable hands it over later.
        if (textureView.isAvailable()) cam.setPreviewTexture(textureView.getSurfaceTexture());
        if (!paused) cam.startPreview();
        // Posted because setTransform is a view call; the matrix is rebuilt now that a camera is
        // open.
        uiHandler.post(this::applyMatrix);
    }

    @Override
    public synchronized void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        // Only a disconnect of the open camera closes it; another device's disconnect leaves it
        // running.
        if (camera != null && device.equals(camera.getDevice())) closeCamera();
    }

    @Override
    public void onCancel(UsbDevice device) {
        Log.e(tag, "permission refused: " + device.getDeviceName());
    }

    private synchronized void closeCamera() {
        // Recording stops first, so isRecording is already false once the camera is gone.
        stopRecord();
        UVCCamera cam = camera;
        camera = null;
        if (cam != null) cam.close();
    }

    /** NV12 frames: a photo or cover still when asked for, and the recording's input. */
    @Override
    public void onFrame(ByteBuffer frame) {
        // The recorder is read once, so the null test and the feed below use the same object even
        // if stopRecord runs meanwhile.
        VideoRecorder rec = recorder;
        boolean stillAsked = CamControl.update_frame != null || CamControl.updateDuelScreen;
        // With no request and no recording, the frame is dropped without being copied.
        if (!stillAsked && rec == null) return;
        // The buffer is copied out: at 640x480, NV12 takes 640*480*3/2 = 460800 bytes.
        byte[] nv12 = new byte[frame.remaining()];
        frame.get(nv12);
        int w = camW, h = camH;
        if (stillAsked) {
            Bitmap still = LocalVariable.getTransformedBmp(nv12ToBitmap(nv12, w, h));
            if (CamControl.updateDuelScreen) {
                // The flag is cleared before posting, so the next frame does not fetch another
                // cover.
                CamControl.updateDuelScreen = false;
                // The ImageView gets its own copy, since still may also become CamControl.frame
                // below.
                Bitmap cover = still.copy(Bitmap.Config.ARGB_8888, false);
                uiHandler.post(() -> ((ImageView) GlobalVariable.activity.findViewById(R.id.img_cover)).setImageBitmap(cover));
            }
            if (CamControl.update_frame != null) {
                CamControl.frame = still;
                SaveImageActivity.saveImage();
                // update_frame is cleared only after saveImage returns, so one request yields one
                // saved photo.
                CamControl.update_frame = null;
            }
        }
        // The recorder receives NV21 (each chroma pair swapped), converted from the same copied
        // bytes.
        if (rec != null) rec.feedMediaCodecData(LocalVariable.nv12ToNV21(nv12, w, h));
    }

    /**
     * NV12 holds w*h luma bytes, followed by one interleaved U,V pair for each 2x2 block of
     * pixels.
     */
    private static Bitmap nv12ToBitmap(byte[] nv12, int w, int h) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Luma below 16 counts as 0. The coefficients are scaled by 256, so the +128
                // rounds before each >> 8.
                int yy = Math.max(0, (nv12[y * w + x] & 0xff) - 16) * 298;
                // Row y>>1 and column x&~1 select the block's pair. At w=4, h=2, pixel (3,1) gives
                // 8 + 0*4 + 2 = 10, so u = nv12[10] and v = nv12[11].
                int uv = w * h + (y >> 1) * w + (x & ~1);
                int u = (nv12[uv] & 0xff) - 128, v = (nv12[uv + 1] & 0xff) - 128;
                int r = clamp((yy + 409 * v + 128) >> 8), g = clamp((yy - 100 * u - 208 * v + 128) >> 8), b = clamp((yy + 516 * u + 128) >> 8);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Keeps each channel within 0..255 so it fits its 8 bits in the packed ARGB value.
     */
    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    public synchronized void play() {
        paused = false;
        // Resumes preview on an open camera. Without one, it registers the monitor again so an
        // attached camera can be found.
        if (camera != null) camera.startPreview();
        else monitor.register();
    }

    public synchronized void pause() {
        // Pausing also ends any recording; the camera stays open and only preview stops.
        paused = true;
        stopRecord();
        if (camera != null) camera.stopPreview();
    }

    public void kill() {
        closeCamera();
        // The camera closes before the monitor is destroyed.
        monitor.destroy();
    }

    public void getResolutionList() {
        UVCCamera cam = camera;
        // Without a camera, sizeList is left as it was.
        if (cam == null) return;
        CameraSetting.sizeList.clear();
        for (Size size : cam.getSupportedSizeList()) CameraSetting.sizeList.add(new Point(size.width, size.height));
    }

    public void setVMirror() {
        // Each call flips the flag, saves the settings and posts a matrix update; setHMirror does
        // the same for the other axis.
        CameraSetting.vMirror = !CameraSetting.vMirror;
        SharedPreferencesSetting.save();
        updateMatrix();
    }

    public void setHMirror() {
        CameraSetting.hMirror = !CameraSetting.hMirror;
        SharedPreferencesSetting.save();
        updateMatrix();
    }

    /** Turns the picture by deg, kept within 0..359. */
    public void rotate(int deg) {
        // Java's % keeps the sign, so the +360 lifts negatives. For 0 + (-90): -90 % 360 = -90,
        // and (270) % 360 = 270. For 270 + 180: 450 % 360 = 90.
        CameraSetting.mOrientation = ((CameraSetting.mOrientation + deg) % 360 + 360) % 360;
        SharedPreferencesSetting.save();
        updateMatrix();
    }

    public synchronized boolean isRecording() {
        return recorder != null;
    }

    public synchronized void startRecord() {
        // Does nothing without an open camera or while already recording.
        if (camera == null || recorder != null) return;
        try {
            VideoRecorder rec = new VideoRecorder(camW, camH, CameraSetting.mOrientation);
            rec.setOnEncodeListener(new VideoRecorder.OnEncodeListener() {
                @Override
                public void onEncodeResult(byte[] data, int offset, int length, long timestamp) {
                }

                @Override
                public void onFinish(GlobalVariable.FileInfo fileInfo) {
                    // Each finished clip goes to Function.CheckVideo. The tests show it deleting
                    // clips under 1000 ms or with no readable duration.
                    Function.CheckVideo(fileInfo.path);
                }
            });
            recorder = rec;
        } catch (IOException e) {
            // On failure recorder stays null, so isRecording stays false.
            Log.e(tag, "start record failed", e);
        }
    }

    public synchronized void stopRecord() {
        // With no recording, this only leaves recorder null.
        if (recorder != null) recorder.pause();
        recorder = null;
    }

    /**
     * floatingUSBCam overrides this to use the floating window's orientation and mirror flags.
     */
    protected Matrix getMatrix(int viewW, int viewH) {
        return CameraSetting.getMatrix(viewW, viewH);
    }

    /** setTransform works in the view's coordinates, so the matrix is built for the view's size (the camera's until laid out). */
    private void applyMatrix() {
        int w = textureView.getWidth(), h = textureView.getHeight();
        textureView.setTransform(w > 0 && h > 0 ? getMatrix(w, h) : getMatrix(CameraSetting.DEFAULT_WIDTH, CameraSetting.DEFAULT_HEIGHT));
    }

    public static void updateMatrix() {
        // Acts only on MainActivity.usbCam; when that is null nothing happens.
        USBCam cam = MainActivity.usbCam;
        if (cam != null) cam.uiHandler.post(cam::applyMatrix);
    }

    /** Pushes every saved CamParameter value to the camera. */
    public static void setAllPara() {
        for (CamParameter param : CamParameter.values()) setPara(param, param.getValue());
    }

    public static void setPara(CamParameter param, int value) {
        USBCam cam = MainActivity.usbCam;
        UVCCamera uvc = cam != null ? cam.camera : null;
        // With no open camera the value is not sent. It reaches the camera on a later setAllPara,
        // or in onConnect when loadSettingToCam is set.
        if (uvc != null) uvc.setValue(param.flag, value);
    }

    /** Back to the default settings, saved and sent to the camera, then callback. */
    public static void resetPara(Runnable callback) {
        // load runs after reset and before setAllPara, so the values pushed are those read back
        // after the reset.
        SharedPreferencesSetting.reset();
        SharedPreferencesSetting.load();
        setAllPara();
        updateMatrix();
        // The callback runs at once on the caller's thread, while the matrix change is only
        // posted.
        if (callback != null) callback.run();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        UVCCamera cam = camera;
        // A camera opened before the surface existed gets its preview surface here.
        if (cam != null) cam.setPreviewTexture(surface);
        applyMatrix();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        applyMatrix();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        UVCCamera cam = camera;
        // The preview display is detached first. Returning true lets the view release the texture.
        if (cam != null) cam.setPreviewDisplay(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
