/*
 * Toggles one on/off switch stored in preferences as a ten-character string under
 * Entity.NPPHOTO_MODLE. The screen reads the first two characters as a number to pick the switch's
 * background, and each tap flips that number, redraws the background and writes the whole string
 * back.
 */
package com.evnedor.snakecamera;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evnedor.snakecamera.Utils.Entity;
import com.evnedor.snakecamera.Utils.SharedPreferencesUtils;

/**
   * 设置字符串：前两位为开关，00表示关闭，01表示打开；
   * 其余位固定为 00200000
   */
  public class NpphotoSettingActivity extends BaseActivity implements View.OnClickListener
  {
      private TextView tv_swonoff;
      /**
       * 0 means off; any other number read at start is drawn as on, and the next tap turns it to
       * 0.
       */
      int sw_onoff = 0;
      private String reciveStyleSetting;
      private String  timeStyleSetting;
       @Override
      protected void onCreate (Bundle savedInstanceState)
      {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_npphotosetting);
          tv_swonoff = findViewById(R.id.tv_swonoff);
          tv_swonoff.setOnClickListener(this);
          reciveStyleSetting = (String) SharedPreferencesUtils.get(NpphotoSettingActivity.this, Entity.NPPHOTO_MODLE, "0000200000");
          Log.i("reciveStyleSetting", reciveStyleSetting);
          // For example "0100200000" gives the substring "01", parsed as 1 (on); "0000200000",
          // also the default when nothing is saved, gives 0 (off).
          sw_onoff = Integer.parseInt(reciveStyleSetting.substring(0,2));
          if (sw_onoff==0){tv_swonoff.setBackgroundResource(R.drawable.unselected_20190816);}
          else{tv_swonoff.setBackgroundResource(R.drawable.selected_20190816);}
      }
      @Override
    public void onClick(View view) {
           switch (view.getId())
           {
               case R.id.tv_swonoff:
                   if (sw_onoff==0){
                         sw_onoff=1;
                       tv_swonoff.setBackgroundResource(R.drawable.selected_20190816);
                   }else{
                       sw_onoff=0;
                       tv_swonoff.setBackgroundResource(R.drawable.unselected_20190816);
                   }
                   // The saved string is rebuilt from the switch alone, so the last eight
                   // characters written are always 00200000.
                   if (sw_onoff==0){timeStyleSetting = "0000200000";}
                   else{timeStyleSetting = "0100200000";}
                   SharedPreferencesUtils.put(NpphotoSettingActivity.this, Entity.NPPHOTO_MODLE, timeStyleSetting);
                   break;
               default:
                   break;
           }
      }

       @Override
       protected void onStop() {
           super.onStop();
       }
   }
