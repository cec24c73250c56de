/*
 * Runs the main camera screen. onCreate registers this instance in GlobalVariable, records the
 * screen size, inflates the layout, asks for permissions, creates the DCIM folders and initializes
 * the static helpers. The USB camera is created only in the permission callback, and the lifecycle
 * methods then play, pause and kill it. Button taps arrive in onCommandButtonClick, which
 * dispatches on view id to camera, settings, gallery and dialog actions. The two dialogs share the
 * static dialog field, and screenBusy keeps a second one from opening while one shows.
 */
package com.evnedor.snakecamera.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnedor.snakecamera.R;
import com.evnedor.snakecamera.common.CamControl;
import com.evnedor.snakecamera.common.CanvasPaint;
import com.evnedor.snakecamera.common.GlobalVariable;
import com.evnedor.snakecamera.floatingwindow.CustomFloatingWindow;
import com.evnedor.snakecamera.gallery.GalleryActivity;
import com.evnedor.snakecamera.setting.SharedPreferencesSetting;
import com.evnedor.snakecamera.usb.CameraSetting;
import com.evnedor.snakecamera.usb.USBCam;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MainActivity extends AppCompatActivity {

    /**
     * Tracks whether the right button bar is hidden. hideRightBar and showRightBar check and flip
     * it before posting their animation, so a repeated call in the same direction does nothing.
     */
    static boolean rBarHidden = false;
    private static final String tag = "MainActivity";
    /**
     * Shared camera object. It stays null until onRequestPermissionsResult runs, which is why the
     * lifecycle methods check it before use.
     */
    public static USBCam usbCam;
    public static Dialog dialog;
    /**
     * True only while a dialog is on screen. Both dialog builders return early when it is true, so
     * one dialog is tracked at a time.
     */
    public static boolean screenBusy() {return dialog != null && dialog.isShowing();}

    /**
     * Posts to the UI thread through GlobalVariable.activity, so it can be called from any thread.
     * The message is also written to the error log.
     */
    public static void showToast(String msg) {
        GlobalVariable.activity.runOnUiThread(() -> {
            Toast.makeText(GlobalVariable.context, msg, Toast.LENGTH_SHORT).show();
            Log.e("showToast", msg);
        });
    }

    /**
     * Sets or clears the given bits in the window flags and writes the params back. Example: flags
     * 0b0110 with bits 0b0100 and on false gives 0b0010.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Filled by an instance initializer when the activity object is constructed, so the version
     * checks run on the device. On API 33 and later the two media-read permissions replace
     * READ_EXTERNAL_STORAGE.
     */
    List<String> permissionList = new ArrayList<String>() {
        {
            // camera
            add(Manifest.permission.CAMERA);
            // microphone
            add(Manifest.permission.RECORD_AUDIO);
            add(Manifest.permission.CAPTURE_AUDIO_OUTPUT);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.READ_MEDIA_IMAGES);
                add(Manifest.permission.READ_MEDIA_VIDEO);
            } else
                add(Manifest.permission.READ_EXTERNAL_STORAGE);
            // write into external storage
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            add(Manifest.permission.MANAGE_DOCUMENTS);
            add(Manifest.permission.ACCESS_FINE_LOCATION);
            add(Manifest.permission.CHANGE_WIFI_STATE);
            add(Manifest.permission.INTERNET);
            // Android pie required
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                add(Manifest.permission.FOREGROUND_SERVICE);
            }
            // Android Q required
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(tag, "onCreate");
        // Set before anything else because the static helpers called below reach the activity and
        // context only through GlobalVariable.
        GlobalVariable.context = this;
        GlobalVariable.activity = this;

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        GlobalVariable.ScreenW = metrics.widthPixels;
        GlobalVariable.ScreenH = metrics.heightPixels;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hideNavigation();

        // request permission
        String permissions[] = new String[permissionList.size()];
        permissionList.toArray(permissions);
        // Request code 1. The answer comes back in onRequestPermissionsResult, which is where the
        // camera gets created.
        ActivityCompat.requestPermissions(this, permissions, 1);

        String app_name = GlobalVariable.activity.getString(R.string.app_name);
        // Gives paths such as DCIM/<app_name>/photo and DCIM/<app_name>/video. All three folders
        // are created just below if missing.
        GlobalVariable.base_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + app_name;
        GlobalVariable.gallery_img_path = GlobalVariable.base_path + "/photo";
        GlobalVariable.gallery_vid_path = GlobalVariable.base_path + "/video";

        // check path
        File file = new File(GlobalVariable.base_path);
        createDir(file);
        file = new File(GlobalVariable.gallery_img_path);
        createDir(file);
        file = new File(GlobalVariable.gallery_vid_path);
        createDir(file);

        // These calls come after setContentView because the ones shown here, SettingActivity.init
        // and initHandler, look up views in the inflated layout.
        GalleryActivity.init();
        SharedPreferencesSetting.init();
        SettingActivity.init();
        CanvasPaint.init();
        HandlerActivity.initHandler();
    }

    /**
     * mkdirs also creates missing parent folders. A failure is only logged, so later writes into
     * the folder can still meet a missing directory.
     */
    void createDir(File file) {
        if(!file.exists())
        {
            boolean b = file.mkdirs();
            Log.e("mkdir " + file.getAbsolutePath(), (b ? "Done" : "Failed"));
        } else {
            Log.i(tag, (file.getAbsolutePath() + " exists"));
        }
    }

    /**
     * Opens a list of the camera sizes. The list is read from CameraSetting.sizeList after
     * usbCam.getResolutionList runs, and each Point becomes text such as (1280, 720) to
     * "1280x720".
     */
    private static void selectCamResolution() {
        if(screenBusy()) return;
        Log.e(tag, "selectCamResolution");

        usbCam.getResolutionList();
        WeakReference<Context> mContext = new WeakReference<Context>(GlobalVariable.context);
        dialog = new Dialog(mContext.get(),R.style.Theme_Transparent);
        dialog.setCanceledOnTouchOutside(true);
        View v = dialog.getLayoutInflater().inflate(R.layout.dialog_resoln, null);
        RecyclerView resolnList = v.findViewById(R.id.list);

        List<String> strResolnList = new ArrayList<>();
        // The stream API needs API 24, so older devices build the same strings with a loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            strResolnList = CameraSetting.sizeList.stream().map(point -> point.x + "x" + point.y).collect(Collectors.toList());
        }
        else {
            for(Point p : CameraSetting.sizeList)
                strResolnList.add(p.x + "x" + p.y);
        }

        ResolnAdapter adapter = new ResolnAdapter(strResolnList);
        resolnList.setAdapter(adapter);
        resolnList.setLayoutManager(new LinearLayoutManager(GlobalVariable.context));

        // The dialog is shown only while the activity is not finishing. Its window width is then
        // set to half the screen width, so a 1920-pixel screen gives 960, and the content view is
        // set last.
        if (!((Activity) mContext.get()).isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }

        //调整dialog背景大小
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int)(GlobalVariable.ScreenW * 0.5);
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(v);
    }

    /**
     * Asks the user before opening a web page. OK sends an ACTION_VIEW intent for the address, and
     * both buttons dismiss the dialog and clear the shared field. The window width is 0.6 of the
     * screen, so 1920 gives 1152.
     */
    private static void visit_Webpage(){
        if(screenBusy()) return;
        Log.e(tag, "visit_Webpage");
        WeakReference<Context> mContext = new WeakReference<Context>(GlobalVariable.context);
        dialog = new Dialog(mContext.get(),R.style.Theme_Transparent);
        dialog.setCanceledOnTouchOutside(true);
        View view_webrdy = dialog.getLayoutInflater().inflate(R.layout.dialog_webpage, null);

        view_webrdy.findViewById(R.id.btn_ok).setOnClickListener(v1 -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // 要跳转的网址
            Uri content_url = Uri.parse("https://www.vendor.example/");
            intent.setData(content_url);
            GlobalVariable.activity.startActivity(intent);
            dialog.dismiss();
            // Once dismissed, the dialog already makes screenBusy false. Clearing the field also
            // drops the reference.
            dialog = null;
        });

        view_webrdy.findViewById(R.id.btn_cancel).setOnClickListener(v1 -> {
            dialog.dismiss();
            dialog = null;
        });

        if (!((Activity) mContext.get()).isFinishing() && !dialog.isShowing()) dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int)(GlobalVariable.ScreenW * 0.6);
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view_webrdy);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(tag, "onResume");
        // Points GlobalVariable.activity back at this instance on each resume, so static helpers
        // act on the activity in front. Any floating preview window is closed here.
        GlobalVariable.activity = this;
        CustomFloatingWindow.dismiss();
        if (usbCam != null) usbCam.play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(tag, "onPause");
        // Null check because the camera exists only after the permission callback.
        if (usbCam != null) usbCam.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(tag, "onDestroy");
        // After restart() the new instance may already own the statics; only the current one
        // releases them.
        if (GlobalVariable.activity != this) return;
        HandlerActivity.killHandler();
        if (usbCam != null) usbCam.kill();
    }

    /**
     * Guard for the imageView_play restart. Nothing here resets it, so each activity instance
     * recreates the camera at most once.
     */
    boolean restarted = false;
    /**
     * Dispatches on the tapped view's id. The rotation panel is looked up once per tap because
     * several cases hide or toggle it.
     */
    public void onCommandButtonClick(View v) {
        View rotation = findViewById(R.id.layout_rotation);

        switch (v.getId()) {
            case R.id.btn_setting:
                SettingActivity.enter();
                break;

            case R.id.btn_hidden_control_button:
                if(!rBarHidden) hideRightBar();
                else showRightBar();
               break;

            case R.id.btn_resolution:
                selectCamResolution();
               break;

            case R.id.btn_info:
                // Ignored while the settings overlay is visible.
                if(findViewById(R.id.layout_setting).getVisibility() == View.VISIBLE) {
                    return;
                }
                visit_Webpage();
                break;

            case R.id.btn_top_bottom_flip:
                usbCam.setVMirror();
                break;

            case R.id.btn_left_right_flip:
                usbCam.setHMirror();
                break;

            // Shows or hides the rotation panel; the three rotate buttons below turn the picture
            // by +90, -90 or 180.
            case R.id.btn_rotation:

                if (rotation.getVisibility() == View.VISIBLE) {
                    rotation.setVisibility(View.GONE);
                } else {
                    rotation.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.btn_rotation_R90:
                usbCam.rotate(90);
                break;

            case R.id.btn_rotation_L90:
                usbCam.rotate(-90);
                break;

            case R.id.btn_rotation_180:
                usbCam.rotate(180);
                break;

            case R.id.btn_exit:
                SettingActivity.exit();
                break;

            // Flips the cover view on or off. The first use also raises updateDuelScreen and
            // duelPhotoReady, and later taps leave them set.
            case R.id.btn_deal_monitor:
                CamControl.showCover = !CamControl.showCover;
                if(!GlobalVariable.duelPhotoReady) {
                    CamControl.updateDuelScreen = true;
                    GlobalVariable.duelPhotoReady = true;
                }
                findViewById(R.id.img_cover_container).setVisibility(CamControl.showCover ? View.VISIBLE : View.GONE);
                break;

            case R.id.btn_zoom:
                CustomFloatingWindow.create();
                break;

            case R.id.btn_take_photo2:
            // Both photo buttons share one action.
            case R.id.btn_take_photo:
                CamControl.takePhoto();
                break;


            case R.id.btn_take_movie:
                rotation.setVisibility(View.GONE);
                // Recording starts only when none is running, so a second tap does not start
                // another one.
                if (!usbCam.isRecording()) usbCam.startRecord();
                break;

            case R.id.btn_pause_movie:
                usbCam.stopRecord();
                break;

            case R.id.btn_gallery:
                GalleryActivity.enter(null);
                break;

            case R.id.btn_dsp_setting:
                SettingDisplay.setDisplay();
                break;

            // Rebuilds the camera once. An exception from kill is logged and the old object is
            // still dropped before a new USBCam is made.
            case R.id.imageView_play:
                if(restarted)
                    break;
                restarted = true;
                Log.e(tag, "on imageView_play");
                if(usbCam != null) {
                    try {
                        usbCam.kill();
                    } catch (Exception e) {
                        Log.e(tag, "finish usb cam failed: ", e);
                    }
                    usbCam = null;
                }
                usbCam = new USBCam();
                showToast("Restarting Camera");
                break;

            // Tapping the preview hides the system bars again and closes the rotation and
            // display-setting panels.
            case R.id.textureView:
                Log.e(tag, "on textureView");
                hideNavigation();
                rotation.setVisibility(View.GONE);
                GlobalVariable.activity.findViewById(R.id.layout_displaysetting).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The flag flips at once; the animation runs on the UI thread. The button container slides
     * right by its own width and the rotation button slides left by its own width over 500 ms, and
     * each is set GONE when its slide ends.
     */
    public static void hideRightBar() {
        if(rBarHidden)
            return;
        rBarHidden = true;
        GlobalVariable.activity.runOnUiThread(() -> {
            View nbc = GlobalVariable.activity.findViewById(R.id.normal_rbtn_container);
            try {nbc.clearAnimation();}catch (Exception ignore) {}
            nbc.animate().xBy(nbc.getWidth()).setDuration(500).withEndAction(() -> nbc.setVisibility(View.GONE));
            View rotation = GlobalVariable.activity.findViewById(R.id.btn_rotation);
            try {rotation.clearAnimation();}catch (Exception ignore) {}
            rotation.animate().xBy(-rotation.getWidth()).setDuration(500).withEndAction(() -> rotation.setVisibility(View.GONE));
        });
    }

    /**
     * Each view is made visible before it moves, so the slide can be seen. Moving by minus the
     * current translation returns it to 0: a translationX of 120 gives xBy(-120).
     */
    public static void showRightBar() {
        if(!rBarHidden)
            return;
        rBarHidden  = false;
        GlobalVariable.activity.runOnUiThread(() -> {
            View nbc = GlobalVariable.activity.findViewById(R.id.normal_rbtn_container);
            nbc.setVisibility(View.VISIBLE);
            try {nbc.clearAnimation();} catch (Exception ignore) {}
            nbc.animate().xBy(-nbc.getTranslationX()).setDuration(500);
            View rotation = GlobalVariable.activity.findViewById(R.id.btn_rotation);
            rotation.setVisibility(View.VISIBLE);
            try {rotation.clearAnimation();} catch (Exception ignore) {}
            rotation.animate().xBy(-rotation.getTranslationX()).setDuration(500);
        });
    }

    /**
     * On API 19–20 the bars are made translucent by window flags; on 21 and later those flags are
     * cleared and the bar colors are set. The last call replaces the visibility flags set on API
     * 19+ with a set that also hides the status and navigation bars in immersive mode.
     */
    public void hideNavigation() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            setWindowFlag(GlobalVariable.activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            GlobalVariable.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(GlobalVariable.activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false);
            GlobalVariable.activity.getWindow().setStatusBarColor(Color.BLACK);
            GlobalVariable.activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        GlobalVariable.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }
    
    /**
     * Lists the "WxH" strings, and the row at CameraSetting.resoln_idx is shown checked. Rows map
     * by position onto CameraSetting.sizeList, so both lists must keep the same order.
     */
    private static class ResolnAdapter extends RecyclerView.Adapter<ResolnAdapter.ViewHolder>{
        List<String> itemList;
        
        ResolnAdapter(List<String> c) {
            itemList = c;
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        @NonNull
        @Override
        public ResolnAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_resoln, parent, false);
            return new ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.content.setText(itemList.get(position));
            // Binds the radio state from the shared index, so notifying a row is enough to redraw
            // its check.
            holder.list_sw.setChecked(position == CameraSetting.resoln_idx);
            holder.list_item.setOnClickListener(v -> {
                // The old index is saved so both rows can be rebound. Example: index 0 and a tap
                // on row 2 redraw rows 0 and 2, leaving only row 2 checked. The chosen Point then
                // becomes the default width and height.
                final int tmp_idx = CameraSetting.resoln_idx;
                CameraSetting.resoln_idx = position;
                notifyItemChanged(tmp_idx);
                notifyItemChanged(CameraSetting.resoln_idx);
                CameraSetting.DEFAULT_WIDTH = CameraSetting.sizeList.get(position).x;
                CameraSetting.DEFAULT_HEIGHT = CameraSetting.sizeList.get(position).y;
            });
        }

        /**
         * Holds the row, its radio button and its label so binding does not search the layout
         * again.
         */
        static class ViewHolder extends RecyclerView.ViewHolder{
            View list_item;
            RadioButton list_sw;
            TextView content;
            ViewHolder(View itemView) {
                super(itemView);
                list_item = itemView.findViewById(R.id.list_item);
                list_sw = itemView.findViewById(R.id.list_sw);
                content = itemView.findViewById(R.id.content);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(tag, "get permission success");
        // The camera is created whatever the grant results or request code. One left by an earlier
        // instance is killed first.
        if (usbCam != null) usbCam.kill();
        usbCam = new USBCam();
    }

    /**
     * Any result other than RESULT_OK is logged and ignored. A successful overlay request reopens
     * the floating window, and a photo result is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            Log.e(tag, "request failed (request code: )" + requestCode);
            return;
        }
        switch (requestCode) {
            case CamControl.TAKE_PHOTO:
                Log.e(tag, "take photo success");
                break;

            case CamControl.BACKGROUND_OVERLAY:
                CustomFloatingWindow.create();
                break;

            default:
                break;

        }
    }

    /**
     * Finishes this instance and starts a new one. Code after finish still runs, so startActivity
     * is reached even when finish throws, and the exception is only logged.
     */
    public void restart() {
        try {
            finish();
            Log.e(tag, "activity kill");
        } catch (Exception e) {
            Log.e(tag, "kill activity failed ", e);
        }
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
