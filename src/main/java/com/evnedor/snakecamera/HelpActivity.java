/*
 * Settings hub that restores the saved video mode into a spinner, remembers the latest position
 * the spinner reports, and on back saves it under Entity.VIDEO_MODLE and returns it to the caller;
 * two text rows open the photo-switch and system-info screens.
 */
package com.evnedor.snakecamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnedor.snakecamera.Utils.Entity;
import com.evnedor.snakecamera.Utils.SharedPreferencesUtils;

public class HelpActivity extends Activity implements View.OnClickListener
{

    /**
     * Holds -1 until the spinner's listener reports a position; whatever it holds when back is
     * pressed is what gets saved.
     */
    private int videoMode = -1;
    private Spinner sp_videomodle;
    private TextView tv_npphoto_setting;
    private TextView tv_sysinfo;
    
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        sp_videomodle = findViewById(R.id.sp_videomodle);
        // The stored value, default 0, is used directly as the spinner position, so it must be a
        // valid index into the spinner's entries; the cast requires it to have been stored as an
        // int.
        sp_videomodle.setSelection((Integer) SharedPreferencesUtils.get(HelpActivity.this, Entity.VIDEO_MODLE, 0));
        tv_npphoto_setting = findViewById(R.id.tv_npphoto_setting);
        tv_npphoto_setting.setOnClickListener(this);
        tv_sysinfo = findViewById(R.id.tv_sysinfo);
        tv_sysinfo.setOnClickListener(this);
        sp_videomodle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                videoMode = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed ()
    {
        // The value is saved and also sent back in the videomodle extra; the result code is
        // RESULT_CANCELED even though data is attached, so a caller must read the extra rather
        // than test for RESULT_OK.
        SharedPreferencesUtils.put(HelpActivity.this, Entity.VIDEO_MODLE, videoMode);

        Intent backIntent = new Intent();
        backIntent.putExtra("videomodle", videoMode);
        HelpActivity.this.setResult(RESULT_CANCELED, backIntent);
        finish();
    }

    @Override
    public void onClick (View view)
    {
        switch (view.getId())
        {
            case R.id.tv_npphoto_setting:
                Intent intent = new Intent();
                intent.setClass(this, NpphotoSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_sysinfo:
                Intent sysInfoIntent = new Intent();
                sysInfoIntent.setClass(this, SystemInfoActivity.class);
                startActivity(sysInfoIntent);
                break;
        }
    }
}
