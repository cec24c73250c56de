/*
 * Shows the device model, manufacturer and Android release version, each appended to its label
 * string, on a screen that inherits the back arrow from BaseActivity.
 */
package com.evnedor.snakecamera;

import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

public class SystemInfoActivity extends BaseActivity {
    private TextView tv_model;
    private TextView tv_pingpai;
    private TextView tv_adversion;
    private TextView tv_camera_name;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_systeminfo);
        tv_model = findViewById(R.id.tv_model);
        tv_pingpai= findViewById(R.id.tv_pingpai);
        tv_adversion= findViewById(R.id.tv_adversion);
        tv_camera_name = findViewById(R.id.tv_camera_name);

        // Values come from the android.os.Build constants, so they describe the phone the app is
        // running on.
        tv_model.setText(getString(R.string.ly_system_model)+Build.MODEL);
        tv_pingpai.setText(getString(R.string.ly_system_pingpai)+ Build.MANUFACTURER);
        tv_adversion.setText(getString(R.string.ly_system_adversion)+ Build.VERSION.RELEASE);
    }


}
