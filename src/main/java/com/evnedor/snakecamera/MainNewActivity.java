/*
 * Shows a live USB (UVC) camera preview full screen and drives still capture, video recording,
 * rotating and mirroring the preview view, camera control sliders, resolution choice and
 * picture-in-picture. USBMonitor reports device events to mOnDeviceConnectListener. onConnect
 * opens the UVCCameraHandler mHandlerL, starts the preview on a Surface over the texture view, and
 * starts a thread that polls bulk endpoint 0 of interface 0. Each read from that thread that does
 * not fail posts message 999 to the main handler, which captures a still PNG. Click listeners and
 * the handler share several fields: the flip flags and flip_lr for view transforms, isShowPhoto
 * for photo or record mode, and record_time with record_thread for the on-screen counter.
 * isAlwaysRece is the stop flag the reader thread checks; the lifecycle and disconnect paths clear
 * it, and onStart/onStop register and unregister the monitor and the clock runnable.
 */
package com.evnedor.snakecamera;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnedor.snakecamera.Utils.Entity;
import com.evnedor.snakecamera.Utils.SharedPreferencesUtils;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBMonitor.OnDeviceConnectListener;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.CameraViewInterface;
import com.serenegiant.widget.UVCCameraTextureView;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * As a CameraDialogParent this activity supplies its USBMonitor through getUSBMonitor and receives
 * the dialog's outcome in onDialogResult.
 */
public final class MainNewActivity extends BaseActivity implements CameraDialog.CameraDialogParent {
    /**
     * Aspect mode read from shared preferences in onCreate. With 0 the preview keeps the default
     * width/height ratio; with 1 it passes 0 to setAspectRatio. onActivityResult replaces it when
     * the settings screen returns a different mode.
     */
    private int videomode_first;

    /**
     * What codes for the main handler: 1 refreshes the clock, 2 clears isExit and 3 resets the
     * preview transforms. The codes 999, 1000 and HEIDALLVIEW are handled in the same switch.
     */
    private final int SHOW_NOW_TIME_MSG=1;
    private final  int ISEXIT_MSG=2;
    /**
     * Static, so the flag outlives a single instance. The first back press sets it and ISEXIT_MSG
     * clears it two seconds later; a second press inside that window finishes the activity.
     */
    private static boolean isExit=false;
    private final  int RESET_Rotation_MSG=3;
    /**
     * When true, onAttach asks for permission on a newly attached device at once, which leads to
     * onConnect opening it. It is set from the second onStart onward, by the connect button and by
     * a resolution change, and cleared in onDisconnect.
     */
    private boolean isAutoConnect=false;
    private static final String RTMP_URL="rtmp://203.0.113.10:1701/live/test8";

    private Button bt_filelist;
    private TextView tv_clean;

    /**
     * Stays false until the first onStart has run. This keeps the first start from turning on auto
     * connect, while every later restart does turn it on.
     */
    private boolean isFirstAddActivity=false;
    /**
     * true means photo mode, in which bt_function captures a still; false means record mode, in
     * which bt_function starts or stops recording.
     */
    private boolean isShowPhoto=true;
    private Button bt_setting,bt_select_type,bt_function;
    private Button bt_flipr,bt_flipl,bt_flip180,bt_flipud,bt_fliplr;
    /**
     * Mirror flags paired with scaleY (isUpDown) and scaleX (isLeftRight) of the preview view; -1
     * means mirrored. resetRotation sets both flags back to false.
     */
    private boolean isUpDown=false;
    private boolean isLeftRight=false;
    /**
     * flip_first holds the view's rotation as read in onCreate, the baseline for resets. flip_lr
     * adds up the degrees from the rotate buttons without wrapping: from 0, three right turns give
     * 270, and one more left turn gives 180.
     */
    private float flip_first=0;    private float flip_lr=0;
    /**
     * Tracks whether the 180 button's half-turn is currently added to flip_lr, so a second press
     * takes it away again.
     */
    boolean isFlip180=false;
    private View ll_item_fliplist;
    private View rl_ratation_bg;
    private TextView tv_showTime;
    private TextView tv_recordtime;
    /**
     * Seconds shown by the recording counter. record_thread raises it once per second; it goes
     * back to 0 when recording stops and in resetDefaufLayout.
     */
    private int record_time=0;
    /**
     * Self-reposting runnable that ticks the counter while recording. While a recording is running
     * it is non-null, and onDisconnect uses that to detect a recording in progress.
     */
    private  Runnable record_thread;
    private Button bt_connectdevices;
    private Button bt_flip;
    private USBMonitor mUSBMonitor;
    private UVCCameraHandler mHandlerL;
    private CameraViewInterface mUVCCameraViewL;
    private Surface mLeftPreviewSurface;
    /**
     * With false, createHandler receives encoder type 1.
     */
    private static final boolean USE_SURFACE_ENCODER = false;
    private static final String TAG = "MainActivity";
    private static final boolean DEBUG = true;
    /**
     * Preview mode value passed to every createHandler call, including the calls made after a
     * resolution change.
     */
    private static final int PREVIEW_MODE = 1;
    private static final float[] BANDWIDTH_FACTORS = {1.0f, 0.5f};

    UsbDeviceConnection mDeviceConnection;
    private boolean isReconed=false;

    private Handler handler2=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    private  byte Receiveytes[];

    /**
     * Loop condition of the bulk reader thread. onConnect sets it before starting the thread.
     * onStop, disconnect, detach, closing the camera from the connect button and both resolution
     * dialogs clear it. The thread then closes its control block after its current read and
     * returns.
     */
    private boolean isAlwaysRece=true;
 //阻塞接收数据
    private Thread alwaysRecivrThread;

    /**
     * Starts true and is set again on detach. While true, opening the colour panel first records
     * the camera's current values as the reset defaults; getDefaltList clears it, so the defaults
     * are recorded again only after the next detach.
     */
    private boolean isDettach=true;

    private byte[]Sendbytes;
    /**
     * Takes interface 0 of the device, stores endpoint 1 as the out endpoint and endpoint 0 as the
     * in endpoint, then opens a connection and claims the interface with force. It shows a toast
     * on success and closes the connection if the claim fails.
     */
    private void  initUsbData(UsbDevice device){

        if (device.getInterfaceCount() > 0) {
            mInterface = device.getInterface(0);

        }
        if (mInterface.getEndpoint(1) != null)
            mUsbEndpointOut = mInterface.getEndpoint(1);
        if (mInterface.getEndpoint(0) != null)
            mUsbEndpointIn = mInterface.getEndpoint(0);
        if (mInterface!= null) {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            mDeviceConnection = usbManager.openDevice(device);
            if (mDeviceConnection == null) {
                return;
            }
            if (mDeviceConnection.claimInterface(mInterface, true)) {

                DisplayToast("找到设备接口");

            } else {
                mDeviceConnection.close();

            }
        } else {
            DisplayToast("没有找到设备接口！");
        }
    }

    /**
     * Two lowercase hex digits per byte, joined with no separator. Masking with 0xFF makes a
     * negative byte positive first: {0x0A, (byte)0xFF} gives "0a" + "ff" = "0aff" rather than a
     * sign-extended "ffffffff".
     */
    public String printHexString( byte[] b) {
        String result="";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }

            result+=hex;
        }
        return result;
    }
    /**
     * Read from preferences in each onStart (default "0000200000") and passed as the second
     * argument of every captureStill call.
     */
    private String reciveStyleSetting;

    private LinearLayout ll_showcolorset;
    private TextView tv_background;
    private TextView tv_showdefaultconnect;
    private TextView tv_lianxi;
    private RelativeLayout ll_rightset;
    private RelativeLayout rl_leftset;
    /**
     * Holds the eight sliders in the same order as setKeys, so index i of each list refers to the
     * same camera control.
     */
    private  List<SeekBar> seekBarList;
    private Button tv_reset;
    /**
     * Snapshot of the camera control values, one per setKeys entry in the same order, filled by
     * getDefaltList and written back by setDefaltList.
     */
    private  List<Integer> defaultValues;
    private Button bt_bmphoto;

private RelativeLayout rl_showTime;

    /**
     * Posts a clock refresh and schedules itself again five seconds later. showSysTime starts it
     * in onStart and onStop removes it. Because the display shows only minutes, it is at most
     * about five seconds late.
     */
    Runnable get_nowtime_thread =new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(SHOW_NOW_TIME_MSG);
            handler.postDelayed(get_nowtime_thread,5*1000);

        }
    };
    /**
     * Main-thread handler that serves as the meeting point for the clock, the exit timer,
     * reader-thread messages and the menu hide code. Background threads post here so every view
     * change happens on the UI thread.
     */
    private Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case SHOW_NOW_TIME_MSG:
                    // "hh" is the 12-hour field and the pattern has no AM/PM marker, so 14:05 is
                    // shown as "02:05".
                    tv_showTime.setText(DateFormat.format("hh:mm", System.currentTimeMillis()));
                    break;
                case ISEXIT_MSG:
                    isExit=false;
                    break;
                case RESET_Rotation_MSG:

                    resetRotation();
                    break;

                // Posted by the bulk reader for each read whose status is not negative. Storage
                // and audio permission are checked, and then a still capture is queued into DCIM
                // with a .png suffix. The message object is not read.
                case 999:
                    if(!checkPermissionWriteExternalStorage() || !checkPermissionAudio()){


                        Toast.makeText(MainNewActivity.this,R.string.main_play_toast5,Toast.LENGTH_SHORT).show();

                    }else {
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                mHandlerL.captureStill(MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_DCIM,".png").toString(),reciveStyleSetting);
                                Toast.makeText(MainNewActivity.this,R.string.main_play_toast6,Toast.LENGTH_SHORT).show();

                            }
                        },0);

                    }


                    break;
                case 1000:
                    // Posted by recevieDate2 with that thread's whole buffer, which is decoded as
                    // UTF-8 and shown in a toast.
                    byte[] data= (byte[])msg.obj;

                    try {
                        DisplayToast("收到数据："+new String(data, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    break;
                // Slides both side panels out of view and sets mShowMenu to false, so the next tap
                // on the screen brings them back.
                case HEIDALLVIEW:
                    showMenu(true);
                    mShowMenu=false;
                    break;



            }

            // Returning false lets Handler.handleMessage run after this callback as well.
            return false;
        }
    });
    /**
     * Interface selected by initUsbData from index 0 of the device.
     */
    UsbInterface mInterface = null;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title window feature has to be requested before setContentView, otherwise Android
        // throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_land);
        // activity_land also holds LiveViewActivity's controls, which this screen leaves without listeners.
        for (int id : new int[]{R.id.ll_rightlist, R.id.btn_flip, R.id.tv_duibi, R.id.tv_closecolor}) findViewById(id).setVisibility(View.GONE);

        // Keeps the display awake while this screen is showing the live preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.v(TAG, "onCreate-:");

         rl_ratation_bg=findViewById(R.id.rl_ratation_bg);
         ll_item_fliplist=findViewById(R.id.ll_item_fliplist);

         bt_flipr=findViewById(R.id.bt_flipr);
         bt_flipl=findViewById(R.id.bt_flipl);
         bt_flip180=findViewById(R.id.bt_flip180);
         bt_flipud=findViewById(R.id.bt_flipud);
         bt_fliplr=findViewById(R.id.bt_fliplr);

         // Every button here shares mOnClickListener, which branches on the view id.
         bt_flipr.setOnClickListener(mOnClickListener);
        bt_flipl.setOnClickListener(mOnClickListener);
        bt_flip180.setOnClickListener(mOnClickListener);
        bt_flipud.setOnClickListener(mOnClickListener);
        bt_fliplr.setOnClickListener(mOnClickListener);

        bt_setting=findViewById(R.id.bt_setting);
        bt_select_type=findViewById(R.id.bt_select_photo_record);

        bt_function=findViewById(R.id.bt_function);
        bt_filelist=findViewById(R.id.bt_filelist);
        bt_connectdevices=findViewById(R.id.bt_connectdevices);
        tv_recordtime=findViewById(R.id.tv_recordtime);
        tv_showTime=findViewById(R.id.tv_showTime);
        bt_flip=findViewById(R.id.bt_flip);

            bt_setting.setOnClickListener(mOnClickListener);
            bt_select_type.setOnClickListener(mOnClickListener);
            bt_function.setOnClickListener(mOnClickListener);
            bt_filelist.setOnClickListener(mOnClickListener);
            bt_connectdevices.setOnClickListener(mOnClickListener);
        tv_recordtime.setOnClickListener(mOnClickListener);
        bt_flip.setOnClickListener(mOnClickListener);

            bt_bmphoto=findViewById(R.id.bt_bmphoto);
            bt_bmphoto.setOnClickListener(mOnClickListener);

isShowPhoto=true;

    tv_background=findViewById(R.id.tv_background);
    tv_showdefaultconnect=findViewById(R.id.tv_showdefaultconnect);

            mUVCCameraViewL = (CameraViewInterface)findViewById(R.id.camera_view_L);
// Preference read with 0 as the default, so a fresh install uses the default preview ratio.
videomode_first= (int) SharedPreferencesUtils.get(MainNewActivity.this,Entity.VIDEO_MODLE,0);

        ((UVCCameraTextureView)mUVCCameraViewL).setOnClickListener( mOnClickListener);

        // The handler is made for the library's default preview size and serves every connection
        // until a resolution choice replaces it with a new one.
        mHandlerL = UVCCameraHandler.createHandler(MainNewActivity.this, mUVCCameraViewL, USE_SURFACE_ENCODER ? 0 : 1, UVCCamera.DEFAULT_PREVIEW_WIDTH, UVCCamera.DEFAULT_PREVIEW_HEIGHT, PREVIEW_MODE);
        // The monitor is created once here; onStart registers it, onStop unregisters it and
        // onDestroy destroys it.
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);

        // Recorded before any user rotation so that resetRotation can restore it.
        flip_first = ((UVCCameraTextureView)mUVCCameraViewL).getRotation();
        if(videomode_first==0)
            mUVCCameraViewL.setAspectRatio((float)UVCCamera.DEFAULT_PREVIEW_WIDTH / UVCCamera.DEFAULT_PREVIEW_HEIGHT);
         else if(videomode_first==1)
             mUVCCameraViewL.setAspectRatio(0);

        // initSetting finds and wires the remaining controls: the side panels, sliders, dialogs
        // and the PiP button.
        initSetting();
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart-:");
        showSysTime();
        // On every start after the first, auto connect is switched on before the monitor is
        // registered, so a device that is attached afterwards is opened without pressing the
        // connect button.
        if(isFirstAddActivity)
            isAutoConnect=true;

        if(!isFirstAddActivity)
        isFirstAddActivity=true;

        mUSBMonitor.register();
        if (mUVCCameraViewL != null)
            mUVCCameraViewL.onResume();

         // Read again on each start so a change made on another screen takes effect on return.
         reciveStyleSetting= (String) SharedPreferencesUtils.get(MainNewActivity.this,Entity.NPPHOTO_MODLE,"0000200000");


    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause-:");

    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop-:");
        // Stops the five-second clock loop that onStart started.
        if(get_nowtime_thread!=null)
            handler.removeCallbacks(get_nowtime_thread);

            // The camera is closed on every stop, so after a restart the device has to be opened
            // again through onAttach with isAutoConnect set, or through the connect button.
            mHandlerL.close();
        // Tells the reader thread to close its control block and return after its current sleep
        // and read.
        isAlwaysRece=false;
            if(alwaysRecivrThread!=null){
                handler.removeCallbacks(alwaysRecivrThread);
                }

        if (mUVCCameraViewL != null)
            mUVCCameraViewL.onPause();

        // Unregistered after the view is paused; onStart registers it again.
        mUSBMonitor.unregister();
        super.onStop();
    }

    /**
     * Destroying the monitor here pairs with its creation in onCreate. The camera handler is released
     * and the references are cleared afterwards.
     */
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy-:");

        if (mHandlerL != null) {
            mHandlerL.release();
            mHandlerL= null;
        }

        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        mUVCCameraViewL=null;
        super.onDestroy();
    }
    /**
     * Writes each stored default to the camera and moves the matching slider to it. It returns
     * early when no snapshot exists yet. It assumes defaultValues is no longer than setKeys and
     * seekBarList, both eight entries long.
     */
    private void setDefaltList() {
        if(defaultValues.size()==0){
            return;
        }
        for (int i = 0; i < defaultValues.size(); i++) {
            setValue(setKeys.get(i) , defaultValues.get(i));
            seekBarList.get(i).setProgress(defaultValues.get(i));
        }

    }

    /**
     * Reads each of the eight controls into defaultValues in setKeys order, getting 0 for each
     * when there is no handler. Clearing isDettach first means this snapshot is not taken again
     * until a detach sets the flag.
     */
    private void getDefaltList() {
isDettach=false;
        defaultValues.clear();
        for (int i = 0; i <setKeys.size(); i++) {
            defaultValues.add(getValue(setKeys.get(i)));
        }

    }
    @Override
    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    @Override
    public void onDialogResult(boolean canceled) {

        // Only a cancelled dialog leads to the follow-up, which is posted to the UI thread with a
        // zero delay.
        if (canceled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCameraButton();
                }
            }, 0);
        }
    }

    private void setCameraButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        }, 0);
    }

    /**
     * Formats seconds as MM:SS below one hour and HH:MM:SS from one hour up. 75 gives minute 1,
     * second 15, "01:15". 3725 gives minute 62, which is 60 or more, so hour 1, minute 2 and
     * second 3725-3600-120 = 5, "01:02:05". Zero or negative input gives "00:00", and more than 99
     * hours gives "99:59:59".
     */
    public static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0)
            return "00:00";
        else {
            minute = time / 60;
            if (minute < 60) {
                second = time % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;
                if (hour > 99)
                    return "99:59:59";
                minute = minute % 60;
                second = time - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }
    /**
     * Pads 0 to 9 with a leading zero, so 7 becomes "07". Values of 10 or more and negative values
     * are returned as plain digits, so 123 stays "123".
     */
    public static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

//延时更新时间

    private void showSysTime() {
        // The first refresh runs as soon as the main thread gets to it; get_nowtime_thread then
        // repeats every five seconds.
        handler.post(get_nowtime_thread);

    }

    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.bt_setting:
                    Intent settingIntent=new Intent();
                    settingIntent.setClass(MainNewActivity.this,HelpActivity.class);
                    startActivityForResult(settingIntent,1);
                     break;
                     //相册
                case R.id.bt_filelist:
                    if(checkPermissionWriteExternalStorage()){
                        Intent intent=new Intent();
                        intent.setClass(MainNewActivity.this,FileListActivity.class);
                        startActivity(intent);
                    }else {
                        Toast.makeText(MainNewActivity.this,R.string.main_play_toastpremisssd,Toast.LENGTH_SHORT).show();

                    }
           break;
                case R.id.bt_flip:
                    // Toggles the rotation button list. The block background is shown only while
                    // the list is visible and cleared when it is hidden.
                    if(ll_item_fliplist.getVisibility()==View.INVISIBLE){
                        ll_item_fliplist.setVisibility(View.VISIBLE);
                        rl_ratation_bg.setBackgroundResource(R.drawable.app_ui_main_block1);
                    }else{
                        ll_item_fliplist.setVisibility(View.INVISIBLE);
                        rl_ratation_bg.setBackgroundResource(0);
                    }
                    break;
                case  R.id.bt_flipud:
                    // The rotate and mirror buttons do nothing until a camera is open.
                    if(!isActive()){return;}

                    // Mirrors the preview view top to bottom through scaleY -1; a second press
                    // restores 1.
                    if(isUpDown){
                        isUpDown=false;
                        ((UVCCameraTextureView)mUVCCameraViewL).setScaleY(1);
                    }else {
                        isUpDown=true;
                        ((UVCCameraTextureView)mUVCCameraViewL).setScaleY(-1);
                    }
                    break;
                case R.id.bt_fliplr:
                    if(!isActive()){return;}
                    // Mirrors the preview view left to right through scaleX -1; a second press
                    // restores 1.
                    if(isLeftRight){
                        isLeftRight=false;
                        ((UVCCameraTextureView)mUVCCameraViewL).setScaleX(1);
                        }else {
                        isLeftRight=true;
                        ((UVCCameraTextureView)mUVCCameraViewL).setScaleX(-1);
                    }
                    break;


                case  R.id.bt_flip180:
                    if(!isActive()){return;}
                    // Adds or removes a half-turn on top of any quarter turns. From flip_lr 90,
                    // the first press gives 270 and the second gives 90 again.
                    if(!isFlip180){
                        isFlip180=true;
                        flip_lr+=180;
                    }else {
                        isFlip180=false;
                        flip_lr-=180;
                    }
                    ((UVCCameraTextureView)mUVCCameraViewL).setRotation(flip_lr);
                    break;
                case  R.id.bt_flipr:
                    if(!isActive()){return;}
                    // Quarter turn clockwise by view rotation. The angle is not wrapped, so it can
                    // grow past 360 or below 0.
                    flip_lr+=90;
                    ((UVCCameraTextureView)mUVCCameraViewL).setRotation(flip_lr);
                    break;
                case  R.id.bt_flipl:
                    if(!isActive()){return;}
                    flip_lr-=90;
                    ((UVCCameraTextureView)mUVCCameraViewL).setRotation(flip_lr);
                    break;
                // This button is visible only during recording and captures a still while the
                // recording goes on.
                case R.id.bt_bmphoto:
                    if(!checkPermissionWriteExternalStorage() || !checkPermissionAudio()){
                        Toast.makeText(MainNewActivity.this,R.string.main_play_toast5,Toast.LENGTH_SHORT).show();
                        break;
                    }else {

                    // queueEvent runs the capture with a zero delay. The file is named by
                    // MediaMuxerWrapper.getCaptureFile under DCIM with a .png suffix.
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            mHandlerL.captureStill(MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_DCIM,".png").toString(),reciveStyleSetting);
                            Toast.makeText(MainNewActivity.this,R.string.main_play_toast6,Toast.LENGTH_SHORT).show();

                        }
                    },0);
                   }


                    break;

                case R.id.bt_select_photo_record:
                    // Switching to record mode resets every view transform and hides the rotation
                    // controls, so a recording is always shown untransformed. Switching back to
                    // photo mode shows the rotation area again.
                    if(isShowPhoto){
                        bt_function.setBackgroundResource(R.drawable.videoclick);
                        bt_select_type.setBackgroundResource(R.drawable.photochange);
                        isShowPhoto=false;
                        resetRotation();
                        rl_ratation_bg.setVisibility(View.INVISIBLE);
                        ll_item_fliplist.setVisibility(View.INVISIBLE);
                        rl_ratation_bg.setBackgroundResource(0);
                    }else {

                        bt_function.setBackgroundResource(R.drawable.photoclick);
                        bt_select_type.setBackgroundResource(R.drawable.videochange);
                        isShowPhoto=true;
                        rl_ratation_bg.setVisibility(View.VISIBLE);

                        break;
                    }
                    break;
                case R.id.bt_function:
                    // Without an open camera or without both storage and audio permission the
                    // press is ignored without a message.
                    if(mHandlerL==null||!mHandlerL.isOpened()||!checkPermissionWriteExternalStorage() || !checkPermissionAudio()){
                        break;
                    }
                    if(isShowPhoto){
                        if(!checkPermissionWriteExternalStorage() || !checkPermissionAudio()){
                            Toast.makeText(MainNewActivity.this,R.string.main_play_toast5,Toast.LENGTH_SHORT).show();
                        }else {

                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                mHandlerL.captureStill(MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_DCIM,".png").toString(),reciveStyleSetting);
                                Toast.makeText(MainNewActivity.this,R.string.main_play_toast6,Toast.LENGTH_SHORT).show();

                            }
                        },0);

                    }

                    }
                       else {
                       //录制

                        if(!mHandlerL.isRecording()){

                                            // Starting a recording hides the navigation buttons
                                            // and shows the still button and the counter.
                                            mHandlerL.startRecording();
                                            bt_setting.setVisibility(View.INVISIBLE);
                                            bt_connectdevices.setVisibility(View.INVISIBLE);
                                            bt_filelist.setVisibility(View.INVISIBLE);
                                            bt_select_type.setVisibility(View.INVISIBLE);
                                            bt_bmphoto.setVisibility(View.VISIBLE);
                                            bt_function.setBackgroundResource(R.drawable.videorecording);
                                            tv_recordtime.setVisibility(View.VISIBLE);

                                            // Runs first at once, raising record_time from 0 to 1
                                            // and showing "00:01", then repeats every 1000 ms
                                            // until the stop branch removes it.
                                            record_thread=new Runnable(){
                                                @Override
                                                public void run() {
                                                    record_time++;
                                                    tv_recordtime.setText(secToTime(record_time));
                                                    handler.postDelayed(record_thread,1000);
                                                }
                                            };
                                            handler.post(record_thread);
                                            Toast.makeText(MainNewActivity.this,getString(R.string.main_play_toast2),Toast.LENGTH_SHORT).show();

                        }else {
                                            // Stops the recording, removes and clears the counter
                                            // runnable, restores the buttons and resets the count
                                            // to zero.
                                            mHandlerL.stopRecording();
                                            if(record_thread!=null){
                                            handler.removeCallbacks(record_thread);
                                            record_thread=null;

                                            }
                                            bt_setting.setVisibility(View.VISIBLE);
                                            bt_connectdevices.setVisibility(View.VISIBLE);
                                            bt_filelist.setVisibility(View.VISIBLE);
                                            bt_select_type.setVisibility(View.VISIBLE);
                                            bt_bmphoto.setVisibility(View.INVISIBLE);
                                            bt_function.setBackgroundResource(R.drawable.videoclick);
                                            tv_recordtime.setVisibility(View.INVISIBLE);
                                            record_time=0;
                            Toast.makeText(MainNewActivity.this,R.string.main_play_toast3,Toast.LENGTH_SHORT).show();

                        }
                    }

                    break;
                case R.id.bt_connectdevices:
                    if(mHandlerL!=null) {
                        // While the camera is closed the button connects; while it is open the
                        // button closes it and stops the reader thread.
                        if (!mHandlerL.isOpened()) {

                            if( DeviceFilter.getDeviceFilters(MainNewActivity.this,R.xml.device_filter)!=null
                                    &&DeviceFilter.getDeviceFilters(MainNewActivity.this,R.xml.device_filter).size()>0
                                    ){
                                // Only the first filter in device_filter and the first device it
                                // matches are tried. Permission is requested, and onConnect then
                                // opens the device.
                                if(mUSBMonitor.getDeviceList(DeviceFilter.getDeviceFilters(MainNewActivity.this,R.xml.device_filter).get(0)).size()>0){
                                    UsbDevice usbDevice=  mUSBMonitor.getDeviceList(DeviceFilter.getDeviceFilters(MainNewActivity.this,R.xml.device_filter).get(0)).get(0);
                                    mUSBMonitor.requestPermission(usbDevice);
                                      isAutoConnect=true;
                                }

                            }else        Toast.makeText(MainNewActivity.this,"没有设备！",Toast.LENGTH_SHORT).show();

                        } else {
                            mHandlerL.close();
                            isAlwaysRece =false;
                        }
                    }

                    break;

            }

        }
    };
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Receives the device lifecycle from USBMonitor: attach, then connect once permission is
     * granted, then disconnect and detach. View changes in these callbacks go through
     * runOnUiThread, the handler or queueEvent.
     */
    private final OnDeviceConnectListener mOnDeviceConnectListener = new OnDeviceConnectListener() {

        @Override
        public void onAttach(final UsbDevice device) {
            Log.v(TAG, "onAttach:" + device);
            // A newly attached device is opened without user action only while auto connect is on.
            if(isAutoConnect)
            mUSBMonitor.requestPermission(device);
        }

        @Override
        public void onConnect( final UsbDevice device,  final UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.v(TAG, "onConnect:" + device);
            // Set before the reader thread starts so its loop runs from the first pass.
            isAlwaysRece=true;
            // Opens only if the current handler is not already open. The preview goes to a new
            // Surface wrapping the texture view's SurfaceTexture, kept for onDisconnect to release.
            if (mHandlerL != null && !mHandlerL.isOpened()) {
                mHandlerL.open(ctrlBlock, null);
                mLeftPreviewSurface = new Surface(mUVCCameraViewL.getSurfaceTexture());
                mHandlerL.startPreview(mLeftPreviewSurface);
                // The reader is started only by the call that opened the handler.
                recevieDate(device, ctrlBlock);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Hides the "not connected" overlays once a device is connected.
                    if(tv_showdefaultconnect.getVisibility()==View.VISIBLE
                            ||tv_background.getVisibility()==View.VISIBLE){
                        tv_showdefaultconnect.setVisibility(View.GONE);
                        tv_background.setVisibility(View.GONE);

                    }

                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            },2000);
        }

        @Override
        public void onDisconnect(final UsbDevice device, final UsbControlBlock ctrlBlock) {
            Log.v(TAG, "onDisconnect:" + device);

            // Disconnect switches auto connect off. The next onStart switches it on again.
            isAutoConnect=false;
            isAlwaysRece=false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-null record_thread means the counter was running. Its ticks are
                    // removed and the idle button layout and zero count are restored.
                    if (record_thread!=null){
                        handler.removeCallbacks(record_thread);
                        bt_function.setBackgroundResource(R.drawable.videoclick);
                        resetDefaufLayout();}

                    // Shows the "not connected" overlays again.
                    if(tv_showdefaultconnect.getVisibility()==View.GONE
                            ||tv_background.getVisibility()==View.GONE){
                        tv_showdefaultconnect.setVisibility(View.VISIBLE);
                        tv_background.setVisibility(View.VISIBLE);
                    }
                }
            });


            if (mHandlerL != null) {
                // The close is queued only when the handler reports this device as its own.
                if(mHandlerL.isEqual(device))
                    queueEvent(new Runnable() {
                                   @Override
                                   public void run() {
                                       // The handler is checked again because it may have been
                                       // replaced or cleared by the time the queued event runs.
                                       if (mHandlerL != null) {
                                           mHandlerL.close();
                                       }

                                       // Releases the Surface made in onConnect, so the next
                                       // connection creates a new one.
                                       if (mLeftPreviewSurface != null) {
                                           mLeftPreviewSurface.release();
                                           mLeftPreviewSurface = null;
                                       }

                                       setCameraButton();
                                   }
                               }
                    , 0);
            }




        }

        @Override
        public void onDettach(UsbDevice device) {
            // Detach stops the reader and marks the colour defaults to be recorded again on the
            // next open of the panel. The camera is closed, and the transforms are reset through
            // the main handler.
            isAlwaysRece=false;
            Log.v(TAG, "onDettach:" + device);
            Toast.makeText(MainNewActivity.this, getString(R.string.main_play_toast4), Toast.LENGTH_SHORT).show();



                isDettach=true;


            mHandlerL.close();
handler.sendEmptyMessage(RESET_Rotation_MSG);


        }

        // Polls endpoint 0 of interface 0 every 100 ms. Each pass queues a fresh UsbRequest with a
        // buffer of the endpoint's maximum packet size. When requestWait returns that request, the
        // buffer's whole backing array is posted as message 1000.
        private  void  recevieDate2(UsbDevice device,UsbControlBlock ctrlBlock){

        new Thread(new Runnable() {
            @Override
            public void run() {
                final UsbEndpoint endpoint = device.getInterface(0).getEndpoint(0);//只用到一个端点
                int bufferSize = endpoint.getMaxPacketSize();
                while (true) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);

//这个request相当于管道
                    UsbRequest request = new UsbRequest();
                    request.initialize(ctrlBlock.getConnection(), endpoint);

                    request.queue(byteBuffer, bufferSize);
                    if (ctrlBlock.getConnection().requestWait() == request) {
                        // array() returns the full backing array of bufferSize bytes, including
                        // bytes the transfer did not fill.
                        byte[] byteData = byteBuffer.array();

                        Message message=new Message();
                        message.what=1000;
                        message.obj=byteData;
                        handler.sendMessage(message);
                    }

                }
            }
        }


        ).start();


    }

        // Claims interface 0 through the control block, then every 200 ms reads up to 100 bytes
        // from endpoint 0 with a 100 ms timeout. Reads with negative status are skipped. Any other
        // result, including 0, is posted as message 999, which captures a still.
        private void recevieDate(UsbDevice device,UsbControlBlock ctrlBlock) {
alwaysRecivrThread=new Thread(new Runnable() {
    @Override
    public void run() {
        ctrlBlock.claimInterface(device.getInterface(0) );
        while (isAlwaysRece) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //接收数据
            byte[] byteData = new byte[100];
            int rStatus=-1;
            try {

                // An exception here clears the loop flag and closes the control block. The check
                // below then closes it again and ends the thread.
                rStatus = ctrlBlock.getConnection().bulkTransfer(device.getInterface(0).getEndpoint(0),byteData , byteData.length,100);

            }catch (Exception exe){
                isAlwaysRece=false;
                ctrlBlock.close();
            }


            // The flag is checked after each read, so a stop takes effect within about one sleep
            // plus one timeout, roughly 300 ms.
            if(!isAlwaysRece){
                ctrlBlock.close();
                return;
            }

            if (rStatus < 0) {
                continue;
            }

            // The hex text is attached to the message, but case 999 does not read msg.obj; only
            // the arrival of the message matters.
            String receiveString=printHexString(byteData );
            Message message=new Message();
            message.what=999;
            message.obj=receiveString;
            handler.sendMessage(message);
            Log.v(TAG,"receiveString:"+rStatus);

        }
    }
});

alwaysRecivrThread.start();

        }

        @Override
        public void onCancel(final UsbDevice device) {
            Log.v(TAG, "onCancel:");
        }
    };
private  UsbDeviceConnection mUsbDeviceConnection;
    private  UsbEndpoint mUsbEndpointIn;
    private  UsbEndpoint mUsbEndpointOut;
    private  UsbInterface mUsbInterface;
    private  UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    /**
     * Runs only for the vendor and product ids tested below. It scans CDC data and communication
     * interfaces for bulk endpoints. An OUT-direction endpoint is stored in mUsbEndpointIn and any
     * other in mUsbEndpointOut. Once both are set, the device is opened and Receiveytes is sent on
     * mUsbEndpointOut with a 10 s timeout.
     */
    private void initCommunication(final UsbDevice usbDevice) {


        // 判断条件是设备VID和PID，根据具体设备填写
        if (1234 == usbDevice.getVendorId() && 5678 == usbDevice.getProductId()) {
            int interfaceCount = usbDevice.getInterfaceCount();
            for (int i = 0; i < interfaceCount; i++) {
                UsbInterface anInterface = usbDevice.getInterface(i);
                // 这里的class类型对应cdc通信
                if (UsbConstants.USB_CLASS_CDC_DATA == anInterface.getInterfaceClass() ||
                        UsbConstants.USB_CLASS_COMM == anInterface.getInterfaceClass()) {
                    for (int j = 0; j < anInterface.getEndpointCount(); j++) {
                        UsbEndpoint endPoint = anInterface.getEndpoint(j);
                        if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            // 分别找到输入端点和输出端点
                            if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                mUsbEndpointIn = endPoint;
                            } else {
                                mUsbEndpointOut = endPoint;
                            }
                        }
                    }

                    if (mUsbEndpointIn != null && mUsbEndpointOut != null) {
                        // 分别保存接口对象，连接对象，端点对象
                        mUsbInterface = anInterface;
                        mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
                        mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, Receiveytes, Receiveytes.length, 10000);
                        return;
                    } else {
                        // 没有找到输入端点
                        mUsbEndpointIn = null;
                        mUsbEndpointOut = null;
                        mUsbInterface = null;
                    }
                }
            }
        }
    }

    /**
     * Shows a short toast pinned to the top of the screen, 200 pixels down.
     */
    public void DisplayToast(CharSequence str) {
        Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 200);
        toast.show();
    }

    private UsbEndpoint epOut;
    private UsbEndpoint epIn;

    /**
     * Does nothing for a null device, for a device with no interfaces, or without USB permission.
     * Otherwise it opens the device and claims interface 0 with force, and on success getEndpoint
     * picks the endpoints. If the claim fails the connection is closed.
     */
    private void findIntfAndEpt(UsbDevice usbDevice) {

        if (usbDevice == null) {
            Log.i(TAG, "没有找到设备");
            return;
        }

        UsbInterface usbInterface = null;
        if (usbDevice.getInterfaceCount() > 0) {
            usbInterface = usbDevice.getInterface(0);
            Log.d(TAG, "0 " + usbInterface);
        }


        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbInterface != null) {
            if (usbManager.hasPermission(usbDevice)) {
                UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
                if (connection == null) {
                    return;
                }
                if (connection.claimInterface(usbInterface, true)) {
                    Log.i(TAG, "找到接口");
                    getEndpoint(connection, usbInterface);
                } else {
                    connection.close();
                }
            } else {
                Log.i(TAG, "没有权限");
            }
        } else {
            Log.i(TAG, "没有找到接口");
        }

    }

    /**
     * Index 1 becomes epOut and index 0 becomes epIn. The connection argument is not read.
     */
    private void getEndpoint(UsbDeviceConnection connection, UsbInterface usbInterface) {
        if (usbInterface.getEndpoint(1) != null) {
            epOut = usbInterface.getEndpoint(1);
        }
        if (usbInterface.getEndpoint(0) != null) {
            epIn = usbInterface.getEndpoint(0);
        }

    }

    /**
     * The common guard for controls that need an open camera.
     */
    private boolean isActive() {
        return mHandlerL != null && mHandlerL.isOpened();
    }
    /**
     * Returns 0 when there is no handler; getDefaltList would record 0 in that case.
     */
    private int getValue(final int id) {
        return (mHandlerL != null) ? mHandlerL.getValue(id) : 0;
    }

    /**
     * Returns 0 without writing when there is no handler.
     */
    private int setValue(final int id, final int value) {
        return (mHandlerL != null) ? mHandlerL.setValue(id, value) : 0;
    }

    private TextView tv_colorset;
    private TextView tv_resolutionset;
private   TextView tv_hzh;

    // camera control ids passed to UVCCameraHandler.getValue/setValue
    private List<Integer> setKeys=new ArrayList<>(Arrays.asList(0x80000001,
                0x80000002,
            0x80000004, 0x80000008, 0x80000010,
            0x80000020, 0x80000100,
            0x80000200));

    /**
     * Wires the contact dialog, the screen tap that toggles the menus, the colour panel, its
     * reset, the resolution dialog, the eight sliders in setKeys order and the PiP button. It must
     * run after setContentView, because it looks up every view by id.
     */
    private void initSetting() {

        tv_lianxi=findViewById(R.id.tv_lianxi);
        tv_lianxi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                //创建对话框示例
                AlertDialog.Builder builder = new AlertDialog.Builder(MainNewActivity.this);
                //设置对话框信息
                builder.setTitle("Contact Us");
                builder.setMessage("Do you want to jump to our website?");
                //设置继续按钮和点击继续按钮的监听事件
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The target address comes from preferences, with a built-in default, and
                        // opens in whichever app handles ACTION_VIEW.
                        Uri uri= Uri.parse((String) SharedPreferencesUtils.get(MainNewActivity.this, Entity.URL_PATH,"http://www.camera-vendor.example"));
                        Intent intent=new Intent(Intent.ACTION_VIEW,uri);
                        startActivity(intent);
                    }
                });
                //设置退出按钮和点击退出按钮的监听事件
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                //创建对话框
                builder.show();
            }
        });

        rootview=findViewById(R.id.rootview);
        tv_clean=findViewById(R.id.tv_clean);
        tv_clean.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is ignored while recording (the counter is visible) or while the time
                // bar is hidden, as it is in picture-in-picture.
                if(tv_recordtime.getVisibility()==View.VISIBLE||rl_showTime.getVisibility()==View.INVISIBLE)
                    return;
                    // mShowMenu true means the panels are showing, so showMenu(true) slides them
                    // out; the flag is then flipped for the next tap.
                    showMenu(mShowMenu);
                mShowMenu=!mShowMenu;

            }
        });

        tv_reset=findViewById(R.id.tv_reset);
        tv_colorset=findViewById(R.id.tv_colorset);
        tv_colorset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The panel opens only with an open camera; with no camera a press can only close
                // it.
                if (isActive()) {
                if(ll_showcolorset.getVisibility()==View.VISIBLE){
                    ll_showcolorset.setVisibility(View.GONE);
                }else {
                    // On the first open after an attach, the current camera values are recorded
                    // and then pushed back, which moves each slider to the value the camera
                    // reports.
                    if(isDettach){
                        getDefaltList();
                        setDefaltList();
                    }
                        ll_showcolorset.setVisibility(View.VISIBLE); }
                }else {
                    if(ll_showcolorset.getVisibility()==View.VISIBLE){
                        ll_showcolorset.setVisibility(View.GONE);
                    }
                }
            }
        });
        tv_reset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the values recorded at the first panel open since the last detach. If
                // none were recorded, setDefaltList returns early.
                if (isActive()) {
                    setDefaltList();
                }
            }
        });
        tv_resolutionset=findViewById(R.id.tv_resolutionset);
        tv_resolutionset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isActive()) {
                    // The list of sizes comes from the open camera and is kept in mSuppSizeList.
                    mSuppSizeList = mHandlerL.getSuppSizeList();
                    showResolutionList(mSuppSizeList);
                }
            }
        });
        ll_showcolorset=findViewById(R.id.ll_showcolorset);

        seekBarList=new ArrayList<>();

        SeekBar seekBar1=findViewById(R.id.setting_1);
        // Each slider writes its control only when released (onStopTrackingTouch), so a drag sends
        // one value rather than one per step; onProgressChanged only logs. The key matches this
        // slider's position in setKeys.
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                      Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                setValue(0x80000001, seekBar.getProgress());
            }
        });
        seekBarList.add(seekBar1);


        SeekBar seekBar2=findViewById(R.id.setting_2);
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                setValue(0x80000002, seekBar.getProgress());
            }
        });
        seekBarList.add(seekBar2);

        SeekBar seekBar3=findViewById(R.id.setting_3);
        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                setValue(0x80000004, seekBar.getProgress());
            }
        });
        seekBarList.add(seekBar3);



        SeekBar seekBar4=findViewById(R.id.setting_4);
        seekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                setValue(0x80000008, seekBar.getProgress());
            }
        });
        seekBarList.add(seekBar4);


        SeekBar seekBar5=findViewById(R.id.setting_5);
        seekBar5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                setValue(0x80000010, seekBar.getProgress());
            }
        });
        seekBarList.add(seekBar5);

        SeekBar seekBar6=findViewById(R.id.setting_6);
        seekBar6.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                setValue(0x80000020, seekBar.getProgress());
            }
        });
        seekBarList.add(seekBar6);

        SeekBar seekBar7=findViewById(R.id.setting_7);
        seekBar7.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                setValue(0x80000100, seekBar.getProgress());
            }
        });
        seekBarList.add(seekBar7);

        SeekBar seekBar8=findViewById(R.id.setting_8);
        seekBar8.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                setValue(0x80000200, seekBar.getProgress());
            }
        });
        seekBarList.add(seekBar8);

       rl_leftset=findViewById(R.id.rl_leftset);
        ll_rightset=findViewById(R.id.ll_rightset);
              defaultValues=new ArrayList<>();

    tv_hzh=findViewById(R.id.tv_hzh);

        // The PiP button is shown only on Android 8.0 (API 26) and later, the first level with
        // PictureInPictureParams.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            tv_hzh.setVisibility(View.VISIBLE);
        }
        tv_hzh.setOnClickListener(new OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onClick(View v) {

                // The listener carries the API 26 annotation, and the button is made visible only
                // on those versions.
                enterPicInPic();
            }
        });
rl_showTime=findViewById(R.id.rl_showTime);
    }


    /**
     * true slides the right panel off to the right and the left panel off to the left, each by its
     * width plus 50 px, and collapses the flip list; false slides both back to 0. The work is
     * posted to the handler, so getWidth is read after layout. Animations last 300 ms.
     */
    private void showMenu(final boolean isMenuVisible) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isMenuVisible) {

                    ll_rightset.animate().setDuration(300).translationX(0);

                    rl_leftset.animate().setDuration(300).translationX(0);
                }

                if (isMenuVisible) {
                    ll_item_fliplist.setVisibility(View.INVISIBLE);
                    rl_ratation_bg.setBackgroundResource(0);
                    ll_rightset.animate().setDuration(300).translationX(ll_rightset.getWidth() + 50);
                    rl_leftset.animate().setDuration(300).translationX(-rl_leftset.getWidth() - 50);


                }
            }
        });


    }

    /**
     * Gives the same toggle as tv_clean on ACTION_DOWN. Returning false leaves the touch
     * unconsumed for other listeners.
     */
    private View.OnTouchListener screenTapHandle = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (tv_recordtime.getVisibility() == View.VISIBLE || rl_showTime.getVisibility() == View.INVISIBLE)
                    return false;
                showMenu(mShowMenu);
                mShowMenu = !mShowMenu;
            }
            return false;
        }
    };




    /**
     * Starts true because the panels are on screen when the activity opens.
     */
    private boolean mShowMenu=true;


    /**
     * Message code that hides the panels through the main handler.
     */
    final int HEIDALLVIEW=1998;

/**
 * Item checked when the resolution dialog opens; it is set to the last choice and is not checked
 * against the size of the next list.
 */
private int mResolutionIndex=0;

    private View rootview;
private List<Size> mSuppSizeList;

    /**
     * Labels each size as width x height, for example 1280x720. Picking one releases the current
     * handler, stops the reader and builds a new handler at the chosen size. It then asks
     * permission for the first filtered device, so onConnect opens the device through the new
     * handler.
     */
    private void showResolutionList(final List<Size> list) {


        final String[] items = new String[list.size()];
        for (int t = 0; t < list.size(); t++) {
            items[t] = list.get(t).width + "x" + list.get(t).height;
        }
        AlertDialog.Builder singleChoiceDialog =
                new AlertDialog.Builder(MainNewActivity.this);
        singleChoiceDialog.setTitle(getString(R.string.mian_setitem10));
        singleChoiceDialog.setSingleChoiceItems(items, mResolutionIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mResolutionIndex = which;

                        // The old handler is released before the new one is created, because
                        // onConnect opens whichever handler mHandlerL refers to at that time.
                        mHandlerL.release();
                        isAlwaysRece = false;

                        mHandlerL = UVCCameraHandler.createHandler(
                                    MainNewActivity.this, mUVCCameraViewL, 1,
                                    list.get(which).width, list.get(which).height, PREVIEW_MODE);

                        if( DeviceFilter.getDeviceFilters(MainNewActivity.this,R.xml.device_filter)!=null
                                &&DeviceFilter.getDeviceFilters(MainNewActivity.this,R.xml.device_filter).size()>0
                                ){
                            if(mUSBMonitor.getDeviceList(DeviceFilter.getDeviceFilters(MainNewActivity.this,R.xml.device_filter).get(0)).size()>0){
                                UsbDevice usbDevice=  mUSBMonitor.getDeviceList(DeviceFilter.getDeviceFilters(MainNewActivity.this,R.xml.device_filter).get(0)).get(0);
                                mUSBMonitor.requestPermission(usbDevice);
                                // Auto connect is turned on, so the device also reconnects through
                                // onAttach if it is reattached.
                                isAutoConnect=true;
                            }


                        }

                        dialog.dismiss();
                    }
                });
        singleChoiceDialog.create().show();
    }
    /**
     * Same flow as showResolutionList, except the old handler is closed instead of released and
     * the dialog title is a literal string.
     */
    private void showSingleChoiceDialog2(final List<Size> list) {

        final String[] items = new String[list.size()];
        for (int t = 0; t < list.size(); t++) {
            items[t] = list.get(t).width + "x" + list.get(t).height;
        }
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainNewActivity.this);// 创建对话框
        alertBuilder.setTitle("分辨率"); // 设置标题

        alertBuilder.setSingleChoiceItems(items, mResolutionIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mResolutionIndex = which;

                // Closing keeps the old handler object alive, unlike release in
                // showResolutionList.
                mHandlerL.close();
                isAlwaysRece=false;

                mHandlerL = UVCCameraHandler.createHandler(
                        MainNewActivity.this, mUVCCameraViewL,1,
                        list.get(which).width, list.get(which).height, PREVIEW_MODE);
                if( DeviceFilter.getDeviceFilters(MainNewActivity.this,R.xml.device_filter)!=null
                        &&DeviceFilter.getDeviceFilters(MainNewActivity.this,R.xml.device_filter).size()>0
                        ){
                    if(mUSBMonitor.getDeviceList(DeviceFilter.getDeviceFilters(MainNewActivity.this,R.xml.device_filter).get(0)).size()>0){
                        UsbDevice usbDevice=  mUSBMonitor.getDeviceList(DeviceFilter.getDeviceFilters(MainNewActivity.this,R.xml.device_filter).get(0)).get(0);
                        mUSBMonitor.requestPermission(usbDevice);
                        isAutoConnect=true;
                    }


                }

                dialog.dismiss();
            }
        });
        alertBuilder.show();// 让弹出框显示

    }

    /**
     * Restores the idle button layout and zero count used after recording, but leaves the
     * bt_function background as it is.
     */
    private void resetDefaufLayout() {
        bt_setting.setVisibility(View.VISIBLE);
        bt_connectdevices.setVisibility(View.VISIBLE);
        bt_filelist.setVisibility(View.VISIBLE);
        bt_select_type.setVisibility(View.VISIBLE);
        tv_recordtime.setVisibility(View.INVISIBLE);
        record_time=0;
        bt_bmphoto.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns rotation to flip_first and both scales to 1, and clears the mirror flags. Called on
     * mode switch, detach, aspect change and before entering PiP.
     */
    private  void  resetRotation(){
        if(mUVCCameraViewL==null)
            return;
        flip_lr=flip_first;
        if(mUVCCameraViewL!=null)
        ((UVCCameraTextureView)mUVCCameraViewL).setRotation(flip_first);
        if(mUVCCameraViewL!=null)
            ((UVCCameraTextureView)mUVCCameraViewL).setScaleX(1);
        if(mUVCCameraViewL!=null)
            ((UVCCameraTextureView)mUVCCameraViewL).setScaleY(1);
        isLeftRight=false;
        isUpDown=false;

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The settings screen started with request code 1 returns its choice with RESULT_CANCELED.
        // A missing "videomodle" extra gives -1, which matches neither branch, and an unchanged
        // mode returns early.
        if(1==requestCode&&RESULT_CANCELED==resultCode){
            if(data==null)
            return;
            int videomode=data.getIntExtra("videomodle",-1);

            if(videomode_first==videomode)
                return;


            if(videomode==0){
                videomode_first=0;
                // Mode 0 restores the default width/height ratio; mode 1 passes 0. Either change
                // also resets the transforms.
                mUVCCameraViewL.setAspectRatio((float)UVCCamera.DEFAULT_PREVIEW_WIDTH / UVCCamera.DEFAULT_PREVIEW_HEIGHT);
                resetRotation();
            }else if(videomode==1){
                videomode_first=1;
                mUVCCameraViewL.setAspectRatio(0);
                resetRotation();
            }
        }
    }

        /**
         * Back must be pressed twice within two seconds to finish. The first press shows a toast
         * and schedules ISEXIT_MSG to clear the flag.
         */
        public void exit(){
        if(!isExit){
            isExit=true;
            Toast.makeText(this.getApplicationContext(),getString(R.string.main_play_toast7exit),Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessageDelayed(ISEXIT_MSG,2*1000);
        }else finish();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is not called and every key returns false, so the back key's only
        // handling here is exit().
        if(keyCode==KeyEvent.KEYCODE_BACK){
            exit();
        }

        return false;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {

        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        // Entering PiP hides every overlay and closes the colour panel. Leaving it shows the
        // panels, time bar and rotation area again, but the flip list and colour panel stay
        // closed.
        if(isInPictureInPictureMode){
            ll_rightset.setVisibility(View.INVISIBLE);
            rl_leftset.setVisibility(View.INVISIBLE);
            rl_showTime.setVisibility(View.INVISIBLE);
            rl_ratation_bg.setVisibility(View.INVISIBLE);
            ll_item_fliplist.setVisibility(View.INVISIBLE);

            ll_showcolorset.setVisibility(View.GONE);
        }else {

            ll_rightset.setVisibility(View.VISIBLE);
            rl_leftset.setVisibility(View.VISIBLE);
            rl_showTime.setVisibility(View.VISIBLE);
            rl_ratation_bg.setVisibility(View.VISIBLE);
            rl_ratation_bg.setBackgroundResource(0);


         ((UVCCameraTextureView) mUVCCameraViewL).setInPictureInPictureMode (false);

        }

    }
    /**
     * A 10:5 Rational gives a 2:1 window. Transforms are reset and the view is told it is in PiP
     * before the request to enter.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void enterPicInPic() {
    PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
     builder.setAspectRatio(new Rational(10,5));
     resetRotation();
     ((UVCCameraTextureView) mUVCCameraViewL).setInPictureInPictureMode (true);
    enterPictureInPictureMode(builder.build());
}


private void initData(){

}




}
