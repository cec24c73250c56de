/*
 * Shows a draggable overlay window with a camera preview and moves the app out of the foreground.
 * create asks for overlay permission if it is missing and returns early in that case. Otherwise it
 * sizes the window from the screen width and camera orientation, wires dragging and two buttons,
 * pauses the main camera, adds the view and finishes the activity. One second later a timer thread
 * opens the floating camera, but only if the window is still up. The timer task and dismiss share
 * the class lock and the floatWindowOn flag, so a dismiss that comes first stops the camera from
 * opening, and one that comes later kills it.
 */
package com.evnedor.snakecamera.floatingwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.evnedor.snakecamera.R;
import com.evnedor.snakecamera.common.CamControl;
import com.evnedor.snakecamera.common.GlobalVariable;
import com.evnedor.snakecamera.ui.MainActivity;
import com.evnedor.snakecamera.usb.CameraSetting;

import java.util.Timer;
import java.util.TimerTask;

public class CustomFloatingWindow {
    private static final String tag = "CustomFloatingWindow";

    static WindowManager manager;
    static View view;
    static WindowManager.LayoutParams layoutParam;
    private static floatingUSBCam usbCam;
    static int w, h;
    public static boolean vM, hM; // vMirror, hMirror
    public static int cur_Orientaion;
    public static int cur_rotation = -1;


    /**
     * Runs once, lazily, on the first create; the manager and inflated view are then reused by
     * later calls.
     */
    private static void init(){
        manager = (WindowManager) GlobalVariable.activity.getSystemService(Context.WINDOW_SERVICE);
        view = LayoutInflater.from(GlobalVariable.context).inflate(R.layout.floatwindow, null);
    }

    public static void create(){
        if(manager == null)init();

        // Without permission it opens the system overlay settings and stops; create must be called
        // again once the user has granted it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(GlobalVariable.context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + GlobalVariable.activity.getPackageName()));
            ((Activity) GlobalVariable.context).startActivityForResult(intent, CamControl.BACKGROUND_OVERLAY);
            return;
        }

        // Width is 35% of the screen; ScreenW 1080 gives w 378, and if the defaults were 640x480
        // then h would be 283. At 90 or 270 degrees the sides swap, giving h 378 and w 283.
        w = (int) (GlobalVariable.ScreenW * 0.35f);
        if(CameraSetting.mOrientation % 180 == 0){
            h = (int) ((float) w * CameraSetting.DEFAULT_HEIGHT / CameraSetting.DEFAULT_WIDTH);
        }else{
            h = w;
            w = (int) ((float) h * CameraSetting.DEFAULT_HEIGHT / CameraSetting.DEFAULT_WIDTH);
        }
        Log.e(tag, String.format("para: %d, %d", w, h));
        // FLAG_NOT_FOCUSABLE keeps key input going to the windows behind the overlay.
        layoutParam = new WindowManager.LayoutParams(
                w, h,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        view.setOnTouchListener(new View.OnTouchListener() {
            double x;
            double y;
            double py;
            double px;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams param = layoutParam;
                // Dragging moves the window by the raw finger offset from where the touch began,
                // added to the window position saved on ACTION_DOWN.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x = param.x;
                        y = param.y;
                        px = event.getRawX();
                        py = event.getRawY();
                        manager.updateViewLayout(view, param);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        param.x = (int) (x + (event.getRawX() - px));
                        param.y = (int) (y + (event.getRawY() - py));
                        manager.updateViewLayout(view, param);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // On release or cancel the size is reset to w and h.
                        param.width = w;
                        param.height = h;
                        manager.updateViewLayout(view, param);
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // still runs.
                return false;
            }
        });

        // Resume closes the overlay and restarts the main activity.
        view.findViewById(R.id.btn_resume).setOnClickListener(v -> {
            Log.e(tag, "return by button");
            dismiss();

            // resume
            GlobalVariable.activity.restart();
        });
        // Cancel closes the overlay and finishes the activity.
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            Log.e(tag, "cancel");
            dismiss();

            // exit
            GlobalVariable.activity.finish();
        });

        // The main camera is paused and the flag is set before the view is added, so the timer's
        // check later sees the window as open.
        MainActivity.usbCam.pause();
        GlobalVariable.floatWindowOn = true;
        manager.addView(view, layoutParam);

        cur_Orientaion = CameraSetting.mOrientation;

        // show onCam
        // delay 1sec (load to confirm)
        TextureView textureView = view.findViewById(R.id.float_cameraView);
        // The camera opens on the Timer thread after 1000 ms, so usbCam stays unassigned until
        // then, and not at all if the window was dismissed first.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Holds the same lock as the static synchronized dismiss, so creation and kill
                // cannot interleave.
                synchronized (CustomFloatingWindow.class) {
                    if (GlobalVariable.floatWindowOn) usbCam = new floatingUSBCam(textureView);
                }
                timer.cancel();
            }
        }, 1_000);

        // set view mode
        vM = CameraSetting.vMirror;
        hM = CameraSetting.hMirror;

        // The window stays visible through WindowManager after the activity finishes.
        GlobalVariable.activity.finish();
    }

    public static synchronized void dismiss() {
        // The flag makes repeated calls do nothing, whichever button or path triggers them.
        if(!GlobalVariable.floatWindowOn)return;
        GlobalVariable.floatWindowOn = false;
        Log.e(tag, "dismiss");

        // usbCam is still null if dismiss comes within the first second.
        if (usbCam != null) usbCam.kill();

        manager.removeView(view);
    }
}
