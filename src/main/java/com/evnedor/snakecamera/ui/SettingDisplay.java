/*
 * Opens the display-settings panel unless screenBusy() reports true. It first pushes all
 * parameters to the camera with USBCam.setAllPara and shows the cancel button. It then builds a
 * fresh SettingAdapter and links its touch callback, the reset button and the return button. On
 * the UI thread it attaches the list and sizes the panel.
 */
package com.evnedor.snakecamera.ui;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnedor.snakecamera.R;
import com.evnedor.snakecamera.common.GlobalVariable;
import com.evnedor.snakecamera.usb.USBCam;

public class SettingDisplay extends MainActivity {
    private static final String tag = "SettingDisplay";

    public static void setDisplay(){
        if (screenBusy()) return;
        Log.e(tag, "set display");
        USBCam.setAllPara();
        View cancelBt =  GlobalVariable.activity.findViewById(R.id.dsp_set_cancel);
        cancelBt.setVisibility(View.VISIBLE);
        // The cancel and return buttons only hide the cancel button.
        cancelBt.setOnClickListener(v-> GlobalVariable.activity.runOnUiThread(()-> cancelBt.setVisibility(View.GONE)));


        final View layout = GlobalVariable.activity.findViewById(R.id.layout_displaysetting);
        final RecyclerView list =layout.findViewById(R.id.list_setting);
        SettingAdapter adapter = new SettingAdapter();
        View background = layout.findViewById(R.id.dsp_background);
        // While a slider is held (downtouch true), the panel background turns transparent (0) and
        // the button bar goes INVISIBLE, which keeps its space. On release, the dark card color
        // comes back and the bar is shown again.
        adapter.callback = (pos, downtouch) -> {
            Log.e(tag, "onItemClick: "+downtouch);
            GlobalVariable.activity.runOnUiThread(()->{
                layout.setBackgroundColor(!downtouch?GlobalVariable.activity.getResources().getColor(R.color.cardview_dark_background): 0);
                layout.findViewById(R.id.btn_container).setVisibility(downtouch?View.INVISIBLE:View.VISIBLE);
            });
        };
        // After the reset completes, every row is rebound on the UI thread. The bind clears the
        // listener before setProgress, so showing the reset values sends nothing back to the
        // camera.
        layout.findViewById(R.id.txt_reset).setOnClickListener(v->USBCam.resetPara(()-> GlobalVariable.activity.runOnUiThread(adapter::notifyDataSetChanged)));
        layout.findViewById(R.id.txt_return).setOnClickListener(v-> GlobalVariable.activity.runOnUiThread(()->{cancelBt.setVisibility(View.GONE);}));
        Log.e(tag, "background: "+background);
        GlobalVariable.activity.runOnUiThread(()->{
            layout.setBackgroundColor(GlobalVariable.activity.getResources().getColor(R.color.cardview_dark_background));
            list.setAdapter(adapter);
            list.setLayoutManager(new LinearLayoutManager(GlobalVariable.context));
            layout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = layout.getLayoutParams();
            // The panel is 80% of the screen width; for example, ScreenW 1080 gives 864.
            lp.width = (int) (GlobalVariable.ScreenW*0.8);
            Log.e(tag, String.format("Screen: %d, %d", GlobalVariable.ScreenW, GlobalVariable.ScreenH));
            // The test uses the height from the panel's last measure pass. If it is at least
            // ScreenW the panel fills its parent; otherwise it wraps its content, as it also does
            // while the measured height is still 0.
            if (layout.getMeasuredHeight() >= GlobalVariable.ScreenW ){
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }else{
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            layout.setLayoutParams(lp);
        });
    }

}
