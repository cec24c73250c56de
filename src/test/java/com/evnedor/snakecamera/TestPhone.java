/*
 * Static helpers that play the device's side in Robolectric tests. They put a USB camera into the
 * shadow UsbManager and broadcast its attach, detach and permission answer, grant runtime
 * permissions, register a copying H.264 codec and hand texture views a SurfaceTexture. They also
 * advance the main looper while real time passes, point external storage at the folder holding
 * DCIM, list the app's folders there, collect shown texts and draw a window into a PNG. The tests
 * call the camera, permission and encoder helpers before building an activity, so it finds them
 * when it starts.
 */
package com.evnedor.snakecamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.serenegiant.usb.USBMonitor;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The phone's part under Robolectric: a plugged camera, permission answers, the encoder, a texture, waiting. */
public final class TestPhone {
    private TestPhone() {
    }

    public static Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static UsbManager usb() {
        return (UsbManager) app().getSystemService(Context.USB_SERVICE);
    }

    /** A UVC camera (class 239/2) with interface 0: endpoint 0 IN (status), endpoint 1 OUT. */
    public static UsbDevice plugCamera(boolean permission) {
        UsbInterface intf = new UsbInterface(0, 0, "control", 14, 1, 0);
        intf.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 8),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "uvc", 0x80, 250);
        config.setInterfaces(new Parcelable[]{intf});
        // The serial reader answers SN1 for any package name, the same serial the builder is
        // given.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 239, 2, 1,
                "Maker", "Endoscope", "1.0", new UsbConfiguration[]{config}, "SN1",
                false, false, false, false, true).build(new android.hardware.usb.IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        // The device is recorded with its permission flag before the attach broadcast goes out, so
        // a receiver that looks it up already finds it.
        shadowOf(usb()).addOrUpdateUsbDevice(device, permission);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /**
     * Undoes plugCamera in the same order: the device leaves the manager first, then the detach
     * broadcast carries it.
     */
    public static void unplug(UsbDevice device) {
        shadowOf(usb()).removeUsbDevice(device);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The user's answer to the USB permission dialog. */
    public static void answerUsbPermission(UsbDevice device, boolean granted) {
        shadowOf(usb()).addOrUpdateUsbDevice(device, granted);
        // The manager's flag is updated before the broadcast, which is limited to this app's
        // package and carries the device and the answer as UsbManager extras.
        app().sendBroadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION).setPackage(app().getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    public static void grantRuntimePermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The phone's H.264 encoder with buffers big enough for a frame; one output buffer per input. */
    public static void registerEncoder() {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 * 1024 * 1024, 64 * 1024,
                (in, out) -> {
                    // The codec copies bytes and does not compress: each output takes at most what
                    // fits, so with the 64 KiB output buffer an input of 100000 bytes yields 65536
                    // and the rest is left unread.
                    int n = Math.min(in.remaining(), out.remaining());
                    for (int i = 0; i < n; i++) out.put(in.get());
                }));
    }

    /** The window gives the texture view its SurfaceTexture and tells its listener. */
    public static void giveSurface(TextureView view) {
        // The listener is told of a 640 by 480 size; a view with no listener just keeps the
        // texture.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        if (view.getSurfaceTextureListener() != null)
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
    }

    /** Runs the main looper until done says so or ms pass; false on timeout. */
    public static boolean waitFor(long ms, BooleanSupplier done) {
        // Each pass moves the main looper's clock on by 10 ms and then sleeps 10 ms of real time,
        // so work on other threads gets time to run between checks.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        // After the deadline the looper is idled once more and done is asked a last time, so a
        // condition met by that final step still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    public static void idle(long ms) {
        // A condition that is never true makes the wait run its whole time.
        waitFor(ms, () -> false);
    }

    /** As on a phone, DCIM lies in external storage, the root FileProvider shares from (a fresh process each run). */
    public static void externalStorageHoldsDcim() throws Exception {
        // dcim("") is the SnakeCamera folder, so two parents up is the root that holds DCIM; that
        // root becomes external storage.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(dcim("").getParentFile().getParentFile().toPath());
        // FileProvider keeps computed roots in a static cache; clearing it makes the next lookup
        // use the new storage root instead of one from an earlier test.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    public static File dcim(String sub) {
        return new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "SnakeCamera/" + sub);
    }

    public static File[] files(String sub) {
        File[] files = dcim(sub).listFiles();
        // listFiles gives null when the folder does not exist; that becomes an empty array.
        return files != null ? files : new File[0];
    }

    /** Texts of the shown TextViews (and Buttons) of a view tree, in order. */
    public static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its subtree too. Buttons are TextViews and so are
        // collected, while empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Width and height are at least 1 because Bitmap.createBitmap rejects a zero size, as a
        // window not yet laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
