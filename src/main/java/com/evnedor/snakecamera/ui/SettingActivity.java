/*
 * Drives the settings overlay inside the main layout. init finds the overlay, its menu and the
 * three sub-panels, keeps those four in viewList and attaches listeners. showOnly shows one of
 * them and hides the rest. enter opens the menu, and exit first goes from a sub-panel back to the
 * menu, and only on a second call closes the overlay. The display mode and watermark choices are
 * written through Variable after each change. init must run after the layout is set.
 */
package com.evnedor.snakecamera.ui;

import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.evnedor.snakecamera.R;
import com.evnedor.snakecamera.common.GlobalVariable;
import com.evnedor.snakecamera.setting.Variable;
import com.evnedor.snakecamera.usb.CameraSetting;
import com.evnedor.snakecamera.usb.USBCam;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends MainActivity {
    private static final String tag = "SettingActivity";
    private static View setting_menu;
    private static View view;
    private static View template_dsp_mode;
    private static View template_watermark;
    private static View template_info;
    /**
     * Filled by init in menu, display mode, watermark, info order. showOnly walks it, so a panel
     * missing from the list is never shown or hidden by it.
     */
    static List<View> viewList = new ArrayList<>();


    /**
     * Acts on ACTION_DOWN and returns true for every event, so the touch is consumed and no click
     * listener fires on these buttons. The display-mode case calls toggleMode without changing the
     * flag, so it only refreshes the colors, matrix and stored value.
     */
    static View.OnTouchListener touchListener = (v, event) -> {
        Log.e(tag, "touchListener");
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int id = v.getId();
            if (id == R.id.btn_displaymode) {
                showOnly(R.id.template_dsp_mode);
                toggleMode();
            } else if (id == R.id.btn_watermark) {
                setWatermark();
            } else if (id == R.id.btn_info) {
                showDeviceInfo();
            }
        }
        return true;
    };

    /**
     * The fullscreen and window buttons set the flag first, and toggleMode then recolors, updates
     * the matrix and persists it.
     */
    static View.OnClickListener clicklistener = v -> {
        Log.e(tag, "onClickListen");
        int id = v.getId();
        switch (id) {
            case R.id.btn_fullscreen:
                CameraSetting.fullscreen = true;
                toggleMode();
                break;

            case R.id.btn_window:
                CameraSetting.fullscreen = false;
                toggleMode();
                break;

            case R.id.btn_sw_watermark:
                // Flips the flag, shows it on the switch and stores the new value, so the switch
                // follows the flag and not its own state.
                GlobalVariable.addWatermark = !GlobalVariable.addWatermark;
                Log.e(tag, "watermark check: " + GlobalVariable.addWatermark);
                Switch swCompat = template_watermark.findViewById(R.id.sw_watermark);
                swCompat.setChecked(GlobalVariable.addWatermark);
                Variable.WATERMARK.update(GlobalVariable.addWatermark);
                break;

            case R.id.btn_exit:
                SettingActivity.exit();
                break;
        }
    };

    /**
     * Needs the activity's layout already set, since every view comes from findViewById. Each call
     * appends the four panels to viewList again.
     */
    public static void init() {
        view = GlobalVariable.activity.findViewById(R.id.layout_setting);
        setting_menu = view.findViewById(R.id.setting_menu);
        template_dsp_mode = GlobalVariable.activity.findViewById(R.id.template_dsp_mode);
        template_watermark = GlobalVariable.activity.findViewById(R.id.template_watermark);
        template_info = GlobalVariable.activity.findViewById(R.id.template_info);

        viewList.add(setting_menu);
        viewList.add(template_dsp_mode);
        viewList.add(template_watermark);
        viewList.add(template_info);

        //顶部菜单
        View btn_displaymode = view.findViewById(R.id.btn_displaymode);
        View btn_watermark = view.findViewById(R.id.btn_watermark);
        View btn_info = view.findViewById(R.id.btn_info);
        View btn_exit = view.findViewById(R.id.btn_exit);
        btn_displaymode.setOnTouchListener(touchListener);
        btn_watermark.setOnTouchListener(touchListener);
        btn_info.setOnTouchListener(touchListener);
        btn_exit.setOnClickListener(clicklistener);

        //是否添加水印
        template_watermark.findViewById(R.id.btn_sw_watermark).setOnClickListener(clicklistener);

        //显示模式-全屏拉伸/本机比例
        template_dsp_mode.findViewById(R.id.btn_fullscreen).setOnClickListener(clicklistener);
        template_dsp_mode.findViewById(R.id.btn_window).setOnClickListener(clicklistener);
    }

    //进入设置界面
    public static void enter() {
        Log.e(tag, "enter");
        view.setVisibility(View.VISIBLE);
        showOnly(R.id.setting_menu);
    }

    //退出设置界面
    public static void exit() {
        // Two-step back: from a sub-panel the first call returns to the menu, and only a call made
        // while the menu shows updates the matrix and hides the overlay.
        if (setting_menu.getVisibility() != View.VISIBLE) {
            showOnly(R.id.setting_menu);
            return;
        }
        USBCam.updateMatrix();
        view.setVisibility(View.GONE);
    }

    //切换画面模式（本机/全屏）
    static void toggleMode() {
        Log.e(tag, "toggleMode: " + CameraSetting.fullscreen);
        // The chosen mode's button turns blue and the other gray: with fullscreen true,
        // btn_fullscreen is blue and btn_window gray.
        template_dsp_mode.findViewById(R.id.btn_fullscreen).setBackgroundColor(GlobalVariable.activity.getResources().getColor(CameraSetting.fullscreen ? R.color.blue : R.color.gray));
        template_dsp_mode.findViewById(R.id.btn_window).setBackgroundColor(GlobalVariable.activity.getResources().getColor(CameraSetting.fullscreen ? R.color.gray : R.color.blue));
        USBCam.updateMatrix();
        Variable.DSP_MODE.update(CameraSetting.fullscreen);
    }

    //设置水印
    private static void setWatermark() {
        // The switch is set from the stored flag each time the panel opens.
        showOnly(R.id.template_watermark);
        Switch swCompat = template_watermark.findViewById(R.id.sw_watermark);
        swCompat.setChecked(GlobalVariable.addWatermark);
    }

    //手机信息
    private static void showDeviceInfo() {
        showOnly(R.id.template_info);
        // Builds lines of the form "label:value" for model, brand and release, each label from
        // string resources, starting with an empty line.
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        builder.append(GlobalVariable.activity.getResources().getString(R.string.info_model));
        builder.append(":");
        builder.append(Build.MODEL);
        builder.append("\n");
        builder.append(GlobalVariable.activity.getResources().getString(R.string.info_brand));
        builder.append(":");
        builder.append(Build.BRAND);
        builder.append("\n");
        builder.append(GlobalVariable.activity.getResources().getString(R.string.info_version));
        builder.append(":");
        builder.append(Build.VERSION.RELEASE);
        Log.e(tag, "showDeviceInfo(): " + builder.toString());
        TextView txt_content = template_info.findViewById(R.id.txt_content);
        txt_content.setText(builder.toString());
    }

    /**
     * Compares each view's id with the one given. Opening a sub-panel therefore hides the menu,
     * and the overlay itself is left as it is.
     */
    private static void showOnly(int id) {
        for (View v : viewList) {
            v.setVisibility(v.getId() == id ? View.VISIBLE : View.GONE);
        }
    }

}
