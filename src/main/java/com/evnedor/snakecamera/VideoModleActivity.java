/*
 * Lets the user pick half or full screen video and, when auto-rotate is on, landscape or portrait.
 * Both choices are read from preferences on start (VIDEO_MODLE default 0 for half,
 * ORIENTAITON_MODLE default 1 for landscape) and drawn as selected backgrounds. Each tap updates
 * the field, swaps the two backgrounds, saves the value at once and shows a toast, so nothing
 * needs saving when the screen is left.
 */
package com.evnedor.snakecamera;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnedor.snakecamera.Utils.Entity;
import com.evnedor.snakecamera.Utils.MyApplication;
import com.evnedor.snakecamera.Utils.SharedPreferencesUtils;

public class VideoModleActivity extends BaseActivity {
    private RelativeLayout tv_halfmodle;
    private RelativeLayout tv_fullmodle;
    private TextView tv_landmode;
    private TextView tv_portmode;
     /**
      * 1 means full screen; 0, or any other value, is drawn as half screen.
      */
     private int videoMode = -1;
    //默认为1 横屏
    private int videoOrientation = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videomodle);
        tv_fullmodle = findViewById(R.id.tv_fullmodle);
        tv_halfmodle = findViewById(R.id.tv_halfmodle);
        tv_portmode= findViewById(R.id.tv_portmode);
        tv_landmode= findViewById(R.id.tv_landmode);
        // The stored values are cast to Integer, so they must have been saved as ints, as the
        // click handlers here do.
        videoMode = (Integer) SharedPreferencesUtils.get(VideoModleActivity.this, Entity.VIDEO_MODLE, 0);
        videoOrientation = (Integer) SharedPreferencesUtils.get(VideoModleActivity.this, Entity.ORIENTAITON_MODLE, 1);
        //如果没有打开自动旋转
        if(!MyApplication.isOpenAutoRotate){
            // Without auto-rotate both orientation buttons are hidden, so the stored orientation
            // cannot change from this screen.
            tv_landmode.setVisibility(View.GONE);
            tv_portmode.setVisibility(View.GONE);
        }
        //设置满屏模式
        if (videoMode==1){
            // Only mode 1 draws full as selected; 0, or any other stored value, shows half as
            // selected.
            tv_fullmodle.setBackgroundResource(R.drawable.button_background_select);
            tv_halfmodle.setBackgroundResource(R.drawable.button_background);
        }else{
            tv_fullmodle.setBackgroundResource(R.drawable.button_background);
            tv_halfmodle.setBackgroundResource(R.drawable.button_background_select);
        }
        //设置满屏模式下的横竖屏
        if (videoOrientation==1) {
            // Only the chosen orientation button gets its selected drawable here; the other keeps
            // its layout background until a tap sets both.
            tv_landmode.setBackgroundResource(R.drawable.app_ui_land_select);
        }else{
            tv_portmode.setBackgroundResource(R.drawable.app_ui_port_select);
        }
        tv_fullmodle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //1:全屏；0：半屏
                videoMode = 1;
                tv_fullmodle.setBackgroundResource(R.drawable.button_background_select);
                tv_halfmodle.setBackgroundResource(R.drawable.button_background);
                // Written on every tap, so backing out of the screen needs no extra save step.
                SharedPreferencesUtils.put(VideoModleActivity.this, Entity.VIDEO_MODLE, videoMode);
                Toast.makeText(VideoModleActivity.this,R.string.ly_help_selectview_item2, Toast.LENGTH_SHORT).show();
            }
        });
        tv_halfmodle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //1:全屏；0：半屏
                videoMode = 0;
                tv_fullmodle.setBackgroundResource(R.drawable.button_background);
                tv_halfmodle.setBackgroundResource(R.drawable.button_background_select);
                SharedPreferencesUtils.put(VideoModleActivity.this, Entity.VIDEO_MODLE, videoMode);
                Toast.makeText(VideoModleActivity.this,R.string.ly_help_selectview_item1, Toast.LENGTH_SHORT).show();
            }
        });
        //竖
        tv_portmode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //1:横屏；0：竖屏
                videoOrientation = 0;
                // Portrait is 0 and landscape 1, matching the default of 1 read in onCreate; both
                // buttons are redrawn so only one looks selected.
                tv_portmode.setBackgroundResource(R.drawable.app_ui_port_select);
                tv_landmode.setBackgroundResource(R.drawable.app_ui_land_no);
                SharedPreferencesUtils.put(VideoModleActivity.this, Entity.ORIENTAITON_MODLE, videoOrientation);
                Toast.makeText(VideoModleActivity.this,R.string.video_setitem2, Toast.LENGTH_SHORT).show();
            }
        });
        //横
        tv_landmode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //1:横屏；0：竖屏
                videoOrientation = 1;
                tv_portmode.setBackgroundResource(R.drawable.app_ui_port_no);
                tv_landmode.setBackgroundResource(R.drawable.app_ui_land_select);
                SharedPreferencesUtils.put(VideoModleActivity.this, Entity.ORIENTAITON_MODLE, videoOrientation);
                Toast.makeText(VideoModleActivity.this,R.string.video_setitem1, Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
 }
