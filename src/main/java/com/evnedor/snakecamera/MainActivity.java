/*
 * Shows a full-screen preview from a USB UVC camera through UVCCameraHandler, and adds photo
 * capture, video recording, on-screen rotation and mirroring, image-setting sliders, a resolution
 * choice and picture-in-picture. USBMonitor callbacks drive the camera: a permission request leads
 * to onConnect, which opens the handler, starts preview on a Surface over the view's texture, and
 * starts a thread that polls the device's interface 0. Any data read by that thread posts message
 * 999, which takes a still picture. One Handler, built when the activity is constructed, carries
 * the clock refresh, the recording timer, the back-press exit window and the messages from the USB
 * threads. The lifecycle calls must stay paired: onStart registers the monitor and restarts the
 * clock, onStop closes the camera and unregisters, and onDestroy releases both.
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
 * Implements CameraDialogParent so that CameraDialog can reach the USBMonitor through
 * getUSBMonitor and report a cancel through onDialogResult.
 */
public final class MainActivity extends BaseActivity implements CameraDialog.CameraDialogParent {
	private static final boolean DEBUG = true;	// TODO set false on release
	private static final String TAG = "MainActivity";

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private static final String RTMP_URL = "rtmp://203.0.113.10:1701/live/test8";
	/**
	 * Message codes read by the handler below; a new code must not clash with these, with
	 * HEIDALLVIEW, or with the literal codes 999 and 1000 that the USB threads send.
	 */
	private final int SHOW_NOW_TIME_MSG=1;
	private final int ISEXIT_MSG=2;
	private final int RESET_Rotation_MSG=3;
	final int HEIDALLVIEW=1998;
	private static final int PREVIEW_MODE = 1;
    /**
     * Double-back exit window: set by the first back press and cleared two seconds later by
     * ISEXIT_MSG. Being static, it is shared by every instance of this activity.
     */
    private static boolean isExit=false;
	private static final float[] BANDWIDTH_FACTORS = {1.0f, 0.5f};

	private static final boolean USE_SURFACE_ENCODER = false;

	/**
	 * for accessing USB
	 */
	private USBMonitor mUSBMonitor;
	/**
	 * for camera preview display
	 */
	private CameraViewInterface mUVCCameraViewL;
	/**
	 * for open&start / stop&close camera preview
	 */
	private UVCCameraHandler mHandlerL;
	/**
	 * Created in onConnect over the view's SurfaceTexture and released, then nulled, in the task
	 * that onDisconnect queues, so each connect must be matched by a disconnect.
	 */
	private Surface mLeftPreviewSurface;
	/**
	 * When true, onAttach asks for permission as soon as a device is plugged in. It is set by the
	 * connect button, by a resolution change and by every onStart after the first, and cleared in
	 * onDisconnect.
	 */
	private boolean isAutoConnect=false;
	/**
	 * False only until the first onStart, which lets onStart tell the first start from a return to
	 * the screen.
	 */
	private boolean isFirstAddActivity=false;
	UsbInterface mInterface = null;
	private UsbEndpoint epIn, epOut;
	private Button bt_connectdevices,bt_filelist,bt_setting,bt_select_type,bt_function,bt_flip,bt_flip180,bt_bmphoto,
			bt_flipl,bt_fliplr,bt_flipr,bt_flipud;//恢复按钮布，镜像按钮布局,大拍照按钮,
	private TextView tv_showdefaultconnect;
	private TextView tv_lianxi,tv_colorset,tv_resolutionset,tv_clean,tv_hzh;//设置菜单按钮
	private View rootview;    //rootview
	private TextView tv_recordtime,tv_showTime;
	private LinearLayout ll_showcolorset;//颜色设置的布局
	private List<SeekBar> seekBarList;//颜色设置滑块
	private Button tv_reset;//重置按钮
	private List<Size> mSuppSizeList;
	private RelativeLayout rl_leftset,ll_rightset,rl_showTime;
	private TextView tv_background;//背景
    private View rl_ratation_bg,ll_item_fliplist;//旋转选择左右翻转上下翻转90度180度等选择的布局
	/**
	 * flip_first is the view's rotation captured in onCreate before any user rotation, and
	 * resetRotation goes back to it; flip_lr is the running rotation in degrees that the rotate
	 * buttons add to.
	 */
	private float flip_first=0,flip_lr=0;
	private boolean isUpDown=false;
	private boolean isLeftRight=false;
	/**
	 * Tracks whether the 180 button last added or removed 180 degrees, so that its presses
	 * alternate.
	 */
	boolean isFlip180=false;
	/**
	 * Seconds elapsed in the current recording, counted by record_thread and reset to 0 when
	 * recording stops or the layout is reset.
	 */
	private int record_time=0;
	private boolean isReconed=false;
	/**
	 * Loop condition of the receive thread started in recevieDate. onConnect sets it true; onStop,
	 * the close button, onDisconnect, onDettach and a resolution change clear it, and the thread
	 * then closes its control block and ends.
	 */
	private boolean isAlwaysRece=true;
	/**
	 * Argument for the next showMenu call: true hides the side panels and false brings them back.
	 * Each tap flips it, so taps alternate between hiding and showing.
	 */
	private boolean mShowMenu=true;
	private Thread alwaysRecivrThread;
    private int videomode_first;
	/**
	 * When true, the next opening of the color panel reads the camera's current values into
	 * defaultValues. getDefaltList clears it and onDettach sets it again, so the defaults are read
	 * once for each attach.
	 */
	private boolean isDettach=true;
	/**
	 * Camera values read by getDefaltList, in the same index order as setKeys and seekBarList; the
	 * list stays empty until the color panel is first opened.
	 */
	private List<Integer> defaultValues;//设定滑块的初始值
	/**
	 * Read from preferences in each onStart, with a fixed default, and passed unchanged as the
	 * second argument of every captureStill call.
	 */
	private String reciveStyleSetting;



	/**
	 * Self-reposting one-second ticker for the recording time; it is null while nothing is
	 * recording, and the handler callbacks must be removed before it is dropped.
	 */
	private Runnable record_thread;
	private Handler handler;
	{
		// Created in an instance initializer, so it binds to the looper of the thread that
		// constructs the activity, which is the main thread; the USB threads send here so their
		// results are handled on that thread. Returning false lets Handler's own handleMessage run
		// after this callback.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case SHOW_NOW_TIME_MSG:
						// "hh" is the 12-hour hour, so 14:05 shows as 02:05.
						tv_showTime.setText(DateFormat.format("hh:mm", System.currentTimeMillis()));
						break;
					case ISEXIT_MSG:
						isExit=false;
						break;
					case RESET_Rotation_MSG://重置旋转
						resetRotation();
						break;
					// Sent by the receive thread in recevieDate for every successful bulk read;
					// whatever bytes arrive, the result is one still capture into DCIM, guarded by
					// the storage and audio permission checks. The hex string in msg.obj is not
					// read here.
					case 999:
						if (checkPermissionWriteExternalStorage() && checkPermissionAudio()) {
							queueEvent(new Runnable() {
								@Override
								public void run() {
									mHandlerL.captureStill(MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_DCIM, ".png").toString(), reciveStyleSetting);
									Toast.makeText(MainActivity.this,R.string.main_play_toast6,Toast.LENGTH_SHORT).show();
								}
							}, 0);
						} else {
						    Toast.makeText(MainActivity.this, R.string.main_play_toast5, Toast.LENGTH_SHORT).show();
						}
						break;
					// Sent by recevieDate2 with the whole packet buffer; the buffer has the
					// endpoint's max packet size, so unfilled bytes are decoded as well.
					case  1000:
						byte[]data= (byte[]) msg.obj;
						try {
							DisplayToast("收到数据："+new String(data,"UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						break;
					// Hides the side panels and sets mShowMenu to false, so the next tap brings
					// them back.
					case HEIDALLVIEW://延迟隐藏
						showMenu(true);
                        mShowMenu=false;
						break;
				}
				return false;
			}
		});
	}

	//每5秒刷新一次显示的系统时间
	Runnable get_nowtime_thread = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(SHOW_NOW_TIME_MSG);
			handler.postDelayed(get_nowtime_thread, 5000);
		}
	};

	private View.OnTouchListener screenTapHandle = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (tv_recordtime.getVisibility() == View.VISIBLE || rl_showTime.getVisibility() == View.INVISIBLE) {
					return false;
				}
				showMenu(mShowMenu);
				mShowMenu=!mShowMenu;
			}
			return false;
		}
	};

	/**
	 * Order matters: the content view must be set before any findViewById, initSetting must come
	 * last because it looks up the settings controls, and the camera handler is first built at the
	 * default preview size until showResolutionList replaces it.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_land);
		// activity_land also holds LiveViewActivity's controls, which this screen leaves without listeners.
		for (int id : new int[]{R.id.ll_rightlist, R.id.btn_flip, R.id.tv_duibi, R.id.tv_closecolor}) findViewById(id).setVisibility(View.GONE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 应用运行时，保持屏幕高亮，不锁屏
        Log.v(TAG, "onCreate-:");
		rl_ratation_bg=findViewById(R.id.rl_ratation_bg);
        ll_item_fliplist=findViewById(R.id.ll_item_fliplist);
		bt_bmphoto= findViewById(R.id.bt_bmphoto);//大的拍照按钮
		bt_flipr= findViewById(R.id.bt_flipr);//向右顺时针旋转
		bt_flipl= findViewById(R.id.bt_flipl);//向左逆时针旋转
		bt_flip180= findViewById(R.id.bt_flip180);//180度旋转
		bt_flipud= findViewById(R.id.bt_flipud);//上下镜像
        bt_fliplr= findViewById(R.id.bt_fliplr);//左右镜像
		bt_flipr.setOnClickListener(mOnClickListener);
		bt_flipl.setOnClickListener(mOnClickListener);
		bt_flip180.setOnClickListener(mOnClickListener);
		bt_flipud.setOnClickListener(mOnClickListener);
        bt_fliplr.setOnClickListener(mOnClickListener);
		bt_setting= findViewById(R.id.bt_setting);
		bt_select_type= findViewById(R.id.bt_select_photo_record);
		bt_function= findViewById(R.id.bt_function);
		bt_filelist= findViewById(R.id.bt_filelist);
		bt_connectdevices= findViewById(R.id.bt_connectdevices);
		tv_recordtime= findViewById(R.id.tv_recordtime);
		tv_showTime= findViewById(R.id.tv_showTime);
		bt_flip= findViewById(R.id.bt_flip);
		bt_setting.setOnClickListener(mOnClickListener);
		bt_select_type.setOnClickListener(mOnClickListener);
		bt_function.setOnClickListener(mOnClickListener);
		bt_filelist.setOnClickListener(mOnClickListener);
		bt_connectdevices.setOnClickListener(mOnClickListener);
		tv_recordtime.setOnClickListener(mOnClickListener);
		bt_flip.setOnClickListener(mOnClickListener);
        bt_bmphoto.setOnClickListener(mOnClickListener);
		isShowPhoto=true;
		tv_background= findViewById(R.id.tv_background);
		tv_showdefaultconnect=findViewById(R.id.tv_showdefaultconnect);
		mUVCCameraViewL = (CameraViewInterface)findViewById(R.id.camera_view_L);
		// Saved display mode: 0 keeps the camera's default width-to-height ratio, 1 passes 0 to
		// setAspectRatio, and any other value leaves the view as the layout sets it.
		// onActivityResult can change it later.
		videomode_first = (int) SharedPreferencesUtils.get(this, Entity.VIDEO_MODLE, 0);
		((UVCCameraTextureView)mUVCCameraViewL).setOnClickListener(mOnClickListener);
		mHandlerL = UVCCameraHandler.createHandler(this, mUVCCameraViewL,
				1, UVCCamera.DEFAULT_PREVIEW_WIDTH, UVCCamera.DEFAULT_PREVIEW_HEIGHT, PREVIEW_MODE);
		mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
		// Captured before any user rotation, so resetRotation can always go back to the layout's
		// own rotation.
		flip_first=((UVCCameraTextureView)mUVCCameraViewL).getRotation();
		if (videomode_first == 0) {//如果相等是默认模式，原图
			mUVCCameraViewL.setAspectRatio(UVCCamera.DEFAULT_PREVIEW_WIDTH / (float) UVCCamera.DEFAULT_PREVIEW_HEIGHT);
		} else if (videomode_first == 1) {//普通模式
			mUVCCameraViewL.setAspectRatio(0);
		}
		initSetting();
	}

	private void initData() {
    }

    /**
     * The first start only records that it has happened, while later starts turn on auto-connect
     * so that a camera seen on return is opened without a tap. The capture style is reread here so
     * that changes made in HelpActivity apply after returning.
     */
    @Override
	protected void onStart() {
		super.onStart();
        Log.v(TAG, "onStart-:");
		showSysTime();
		if(isFirstAddActivity){
			isAutoConnect=true;
		}
		if(!isFirstAddActivity){
			isFirstAddActivity=true;
		}
		mUSBMonitor.register();
		if (mUVCCameraViewL != null)
			mUVCCameraViewL.onResume();
		reciveStyleSetting = (String) SharedPreferencesUtils.get(MainActivity.this,Entity.NPPHOTO_MODLE, "0000200000");
	}
	@RequiresApi(api = Build.VERSION_CODES.N)
	@Override
	protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause-:");
	}

	/**
	 * Undoes onStart in reverse order: stops the clock loop, closes the camera, ends the receive
	 * loop through isAlwaysRece, pauses the view and unregisters the monitor, all before
	 * super.onStop.
	 */
	@Override
	protected void onStop() {
        Log.v(TAG, "onStop-:");
		if(get_nowtime_thread!=null)handler.removeCallbacks(get_nowtime_thread);
		mHandlerL.close();
		isAlwaysRece=false;
		if(alwaysRecivrThread!=null) {
			handler.removeCallbacks(alwaysRecivrThread);
		}
		if (mUVCCameraViewL != null)
			mUVCCameraViewL.onPause();
		mUSBMonitor.unregister();//解绑
		super.onStop();
	}

	/**
	 * Releases the handler and destroys the monitor, nulling each so the later null checks see
	 * them as gone.
	 */
	@Override
	protected void onDestroy() {
        Log.v(TAG, "onDestroy-:");
		if (mHandlerL != null) {
			mHandlerL.release();
			mHandlerL=null;
		}
		if (mUSBMonitor != null) {
			mUSBMonitor.destroy();
			mUSBMonitor = null;
		}
		mUVCCameraViewL = null;
		super.onDestroy();
	}
	/**
	 * event handler for camera movement / button / orientation</br>
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		// One listener shared by the camera view and every button; the view id chooses the action,
		// and ids without a case do nothing.
		@Override
		public void onClick(final View view) {
			switch (view.getId()) {
				case R.id.bt_connectdevices:
					if (mHandlerL != null) {
						if (!mHandlerL.isOpened()) {//关闭状态，点击开启状态
							// The device filter comes from R.xml.device_filter. Only the first
							// filter and the first matching attached device are used; with no
							// filters a toast is shown, and with no matching device the click does
							// nothing.
							if (DeviceFilter.getDeviceFilters(MainActivity.this, R.xml.device_filter) == null ||
									DeviceFilter.getDeviceFilters(MainActivity.this, R.xml.device_filter).size() <= 0) {
								Toast.makeText(MainActivity.this,"没有设备！",Toast.LENGTH_SHORT).show();
								break;
							}
							if (mUSBMonitor.getDeviceList(DeviceFilter.getDeviceFilters(MainActivity.this, R.xml.device_filter).get(0)).size() <= 0) {
								break;
							}
							UsbDevice usbDevice = mUSBMonitor.getDeviceList(DeviceFilter.getDeviceFilters(MainActivity.this, R.xml.device_filter).get(0)).get(0);
							// The open finishes later in onConnect, after the user grants
							// permission; isAutoConnect also makes a later re-plug connect on its
							// own.
							mUSBMonitor.requestPermission(usbDevice);//请求打开设备
							isAutoConnect=true;
						} else {//处于开启状态，点击关闭摄像头
							// Closing here does not go through onDisconnect, so only the receive
							// loop is stopped by hand.
							mHandlerL.close();
							isAlwaysRece=false;
						}
					}
					break;
				case R.id.bt_flip:
					//旋转的按钮
					if (ll_item_fliplist.getVisibility() == View.INVISIBLE) {
						ll_item_fliplist.setVisibility(View.VISIBLE);
						rl_ratation_bg.setBackgroundResource(R.drawable.app_ui_main_block1);
					}else{
						ll_item_fliplist.setVisibility(View.INVISIBLE);
						rl_ratation_bg.setBackgroundResource(0);
					}
					break;
				case R.id.bt_select_photo_record://照相和摄影选择
					// Switching to video mode resets rotation and mirroring and hides the rotation
					// controls; switching back to photo mode shows them again.
					if(isShowPhoto){
						bt_function.setBackgroundResource(R.drawable.videoclick);//录像按钮
						bt_select_type.setBackgroundResource(R.drawable.photochange);//拍照按钮
						isShowPhoto=false;
						resetRotation();
						rl_ratation_bg.setVisibility(View.INVISIBLE);
						ll_item_fliplist.setVisibility(View.INVISIBLE);
						rl_ratation_bg.setBackgroundResource(0);
					}else{
						bt_function.setBackgroundResource(R.drawable.photoclick);//拍照按钮
						bt_select_type.setBackgroundResource(R.drawable.videochange);//视频按钮
						isShowPhoto=true;
						rl_ratation_bg.setVisibility(View.VISIBLE);
					}
					break;
				case R.id.bt_function://拍照和摄影点击
					// Does nothing unless the camera is open and both storage and audio
					// permissions are held. In photo mode it takes one still; in video mode each
					// press starts or stops recording.
					if (mHandlerL != null && mHandlerL.isOpened()
							&& checkPermissionWriteExternalStorage() && checkPermissionAudio()) {
						if(isShowPhoto){//是照片模式点击是拍照
							if (checkPermissionWriteExternalStorage() && checkPermissionAudio()) {
								queueEvent(new Runnable() {
									@Override
									public void run() {
										mHandlerL.captureStill(MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_DCIM, ".png").toString()
												, reciveStyleSetting);
                                        Toast.makeText(MainActivity.this,R.string.main_play_toast6,Toast.LENGTH_SHORT).show();
									}
								}, 0);
							} else {
                                Toast.makeText(MainActivity.this,R.string.main_play_toast5,Toast.LENGTH_SHORT).show();
							}
							break;
						}
						// Starting a recording hides the navigation buttons and shows the large
						// photo button and the time counter. For example, after 75 ticks the
						// counter shows secToTime(75) = "01:15".
						if (!mHandlerL.isRecording()) {
							mHandlerL.startRecording();//开始录像
							bt_setting.setVisibility(View.INVISIBLE);
							bt_connectdevices.setVisibility(View.INVISIBLE);
							bt_filelist.setVisibility(View.INVISIBLE);
							bt_select_type.setVisibility(View.INVISIBLE);
							bt_bmphoto.setVisibility(View.VISIBLE);
							bt_function.setBackgroundResource(R.drawable.videorecording);//录像中按钮
							tv_recordtime.setVisibility(View.VISIBLE);
							record_thread=new Runnable() {
								@Override
								public void run() {
									record_time++;
									tv_recordtime.setText(secToTime(record_time));
									handler.postDelayed(record_thread,1000);
								}
							};
							handler.post(record_thread);
							Toast.makeText(MainActivity.this, getString(R.string.main_play_toast2), Toast.LENGTH_SHORT).show();
						} else {
							// The pending tick is removed before the reference is cleared;
							// otherwise the timer would keep counting after recording stopped.
							mHandlerL.stopRecording();//停止录像
							if(record_thread!=null){
								handler.removeCallbacks(record_thread);
								record_thread=null;
							}
							bt_setting.setVisibility(View.VISIBLE);
							bt_connectdevices.setVisibility(View.VISIBLE);
							bt_filelist.setVisibility(View.VISIBLE);
							bt_select_type.setVisibility(View.VISIBLE);
							bt_bmphoto.setVisibility(View.INVISIBLE);
							bt_function.setBackgroundResource(R.drawable.videoclick);//录像按钮
							tv_recordtime.setVisibility(View.INVISIBLE);
							record_time=0;
							Toast.makeText(MainActivity.this,R.string.main_play_toast3, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case R.id.bt_filelist://文件显示,直接跳转到显示文件的activity,直接跳转到预览的action
					// The file list is only opened once storage permission is held.
					if(!checkPermissionWriteExternalStorage()){
						Toast.makeText(MainActivity.this,R.string.main_play_toastpremisssd,Toast.LENGTH_SHORT).show();
						break;
					}
					Intent in=new Intent();
					in.setClass(MainActivity.this,FileListActivity.class);
					startActivity(in);

					break;
				case R.id.bt_setting:
					Intent it=new Intent();
					it.setClass(MainActivity.this,HelpActivity.class);
					// Request code 1 is the one onActivityResult checks for a change of display
					// mode.
					startActivityForResult(it, 1);
					break;
				// Mirroring sets the view's scale to -1 or 1, which changes only how the view is
				// drawn; isLeftRight and isUpDown hold the current state so resetRotation can undo
				// it.
				case R.id.bt_fliplr://左右翻转
					if(isActive()){
						if(isLeftRight){
							isLeftRight=false;
							((UVCCameraTextureView)mUVCCameraViewL).setScaleX(1);
						}else{
							isLeftRight=true;
							((UVCCameraTextureView)mUVCCameraViewL).setScaleX(-1);
						}
					}
					break;
				case R.id.bt_flipud://上下翻转
					if(isActive()){
						if(isUpDown){
							isUpDown=false;
							((UVCCameraTextureView) mUVCCameraViewL).setScaleY(1);
						}else{
							isUpDown=true;
							((UVCCameraTextureView) mUVCCameraViewL).setScaleY(-1);
						}
					}
					break;
				// Each press subtracts 90 degrees from the running rotation without wrapping, so
				// three presses from 0 give -270.
				case R.id.bt_flipl://左旋转
					if(isActive()){
						flip_lr=flip_lr-90;
						((UVCCameraTextureView) mUVCCameraViewL).setRotation(flip_lr);
					}
					break;
				case R.id.bt_flipr://右旋转
					if(isActive()){
						flip_lr=flip_lr+90;
						((UVCCameraTextureView) mUVCCameraViewL).setRotation(flip_lr);
					}
					break;
				// Alternately adds and removes 180 degrees on top of any 90-degree turns: from 90,
				// the first press gives 270 and the second gives 90 again.
				case R.id.bt_flip180://180翻转
					if(isActive()){
						if(!isFlip180){
							isFlip180=true;
							flip_lr=flip_lr+180;
						}else{
							isFlip180=false;
							flip_lr=flip_lr-180;
						}
						((UVCCameraTextureView) mUVCCameraViewL).setRotation(flip_lr);
					}
					break;
				// Shown only while recording, so a still can be taken during a recording. It
				// checks only permissions, not whether the camera is open.
				case R.id.bt_bmphoto:
					if(checkPermissionWriteExternalStorage() && checkPermissionAudio()){
						queueEvent(new Runnable() {
							@Override
							public void run() {
								mHandlerL.captureStill(MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_DCIM, ".png").toString(), reciveStyleSetting);
								Toast.makeText(MainActivity.this,R.string.main_play_toast6,Toast.LENGTH_SHORT).show();
							}
						}, 0);
					}else{
						Toast.makeText(MainActivity.this,R.string.main_play_toast5,Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};

	/**
	 * True only when a handler exists and reports an open camera; the rotation, mirror and
	 * settings controls test this first.
	 */
	private boolean isActive() {
		return mHandlerL != null && mHandlerL.isOpened();
	}

	/**
	 * Returns 0 when there is no handler, so getDefaltList then records 0 for every setting.
	 */
	private int getValue(final int flag) {
		return mHandlerL != null ? mHandlerL.getValue(flag)
				: 0;
	}

	/**
	 * Passes a flag from setKeys and a value to the camera; returns 0 when there is no handler.
	 */
	private int setValue(final int flag, final int value) {
		return mHandlerL != null ? mHandlerL.setValue(flag, value)
				: 0;
	}

	//over all usb events
	/**
	 * event listener when a UVC device is connecting/connected/disconnect/disconnecting
	 */
	private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
		// Without auto-connect a plugged-in device is only logged, and the user has to tap the
		// connect button.
		@Override
		public void onAttach(final UsbDevice device) {//被插入调用
			if (DEBUG) Log.v(TAG, "onAttach:" + device);
			if(isAutoConnect){
				mUSBMonitor.requestPermission(device);
			}
		}

        // Polls interface 0, endpoint 0 every 100 ms with an asynchronous UsbRequest.
        private void recevieDate2(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UsbEndpoint usbEndpointIn=device.getInterface(0).getEndpoint(0);
                    int mUsbInMaxPacket =device.getInterface(0).getEndpoint(0).getMaxPacketSize();
                    while(true){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ByteBuffer receivePackage = ByteBuffer.allocate(mUsbInMaxPacket);
                        final UsbRequest usbRequest = new UsbRequest();
                        usbRequest.initialize(ctrlBlock.getConnection(), usbEndpointIn);
                        usbRequest.queue(receivePackage, mUsbInMaxPacket);
                        if (ctrlBlock.getConnection().requestWait() == usbRequest) {
                            byte[] data = receivePackage.array();
                            Message message = new Message();
                            message.what = 1000;
                            message.obj = data;
                            handler.sendMessage(message);
                        }
                    }
                }
            }).start();
        }

    // Claims interface 0 and, every 200 ms, reads up to 100 bytes from its endpoint 0 with a 100
    // ms timeout. Each read that does not fail posts message 999, so any data from the device
    // triggers a capture. The loop ends when isAlwaysRece becomes false or the transfer throws,
    // and the control block is then closed.
    private void recevieDate(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
    	alwaysRecivrThread=new Thread(new Runnable() {
			@Override
			public void run() {
				ctrlBlock.claimInterface(device.getInterface(0));
				while (isAlwaysRece){
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A new zeroed buffer for each read, so bytes left over from an earlier read
					// never reach the message.
					byte[] receiveBuf = new byte[100];
					int rStatus=-1;
					try {
						rStatus = ctrlBlock.getConnection().bulkTransfer(
					 		device.getInterface(0).getEndpoint(0), receiveBuf,
					 		receiveBuf.length, 100);
					} catch (Exception e) {
						isAlwaysRece=false;
						ctrlBlock.close();
					}
					// Checked after the transfer so that a flag cleared during the sleep or the
					// read stops the loop before another capture is posted.
					if(!isAlwaysRece){
						ctrlBlock.close();
						break;
					}
					// A negative status means nothing was read before the timeout, so no capture
					// is triggered.
					if(rStatus<0){
						continue;
					}
					// The hex string covers all 100 bytes, not only the rStatus bytes that were
					// read.
					String receiveString =printHexString(receiveBuf);
					Message message = new Message();
					message.what = 999;
					message.obj = receiveString;
					handler.sendMessage(message);
					Log.v(TAG,"receiveString:"+rStatus);
				}

			}
		});
    	alwaysRecivrThread.start();
    }

		// isAlwaysRece is set before recevieDate so the new loop does not exit at once. View
		// changes go through runOnUiThread, so they run on the UI thread whichever thread delivers
		// the callback.
		@Override
		public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
			if (DEBUG) Log.v(TAG, "onConnect:" + device);
			isAlwaysRece=true;
			// The camera is opened only if this handler is not already open. Preview goes onto a
			// new Surface over the texture view's SurfaceTexture, kept for onDisconnect to release.
			if (!mHandlerL.isOpened()) {
				mHandlerL.open(ctrlBlock, null);
				mLeftPreviewSurface = new Surface(mUVCCameraViewL.getSurfaceTexture());
				mHandlerL.startPreview(mLeftPreviewSurface);
				recevieDate(device, ctrlBlock);
            }
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 if(tv_showdefaultconnect.getVisibility()==View.VISIBLE||tv_background.getVisibility()==View.VISIBLE){
				   			       tv_showdefaultconnect.setVisibility(View.GONE);
					 			tv_background.setVisibility(View.GONE);
					   			  }
				}
			});
			//2秒后检查断开状态
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			},2000);
        }

        // Turns off auto-connect and stops the receive loop. On the UI thread, a recording layout
        // is put back to normal when a recording timer exists, and the "not connected" text and
        // background are shown again.
        @Override
		public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            if (DEBUG) Log.v(TAG, "onDisconnect:" + device);
            isAutoConnect=false;
            isAlwaysRece=false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(record_thread!=null){
                        handler.removeCallbacks(record_thread);
                        bt_function.setBackgroundResource(R.drawable.videoclick);
                        resetDefaufLayout();//恢复初始布局
                    }
                    if(tv_showdefaultconnect.getVisibility()==View.GONE||tv_background.getVisibility()==View.GONE){
                        tv_showdefaultconnect.setVisibility(View.VISIBLE);
                        tv_background.setVisibility(View.VISIBLE);
                    }
                }
            });
            // The camera is closed here only when mHandlerL reports it is bound to this device.
            if ((mHandlerL != null) && mHandlerL.isEqual(device)) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mHandlerL.close();
                        if (mLeftPreviewSurface != null) {
                            mLeftPreviewSurface.release();
                            mLeftPreviewSurface = null;
                        }
                        setCameraButton();
                    }
                }, 0);
            }
        }

        // isDettach makes the next opening of the color panel reread the camera's defaults, and
        // the rotation reset is sent through the handler so it runs on the handler's thread.
        @Override
		public void onDettach(final UsbDevice device) {
			isAlwaysRece=false;
			if (DEBUG) Log.v(TAG, "onDettach:" + device);
			Toast.makeText(MainActivity.this, getString(R.string.main_play_toast4), Toast.LENGTH_SHORT).show();
			isDettach=true;
			mHandlerL.close();
			handler.sendEmptyMessage(RESET_Rotation_MSG);
		}
		@Override
		public void onCancel(final UsbDevice device) {
			if (DEBUG) Log.v(TAG, "onCancel:");
		}
	};

	/**
	 * to access from CameraDialog
	 */
	@Override
	public USBMonitor getUSBMonitor() {
		return mUSBMonitor;
	}
	@Override
	public void onDialogResult(boolean canceled) {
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
	 * Gives mm:ss under an hour and hh:mm:ss from an hour on, capped at 99:59:59. For example 0 or
	 * less gives "00:00", 75 gives "01:15", and 3725 gives minute 62, hour 1, minute 2, second
	 * 3725-3600-120=5, so "01:02:05"; from 360000 seconds the cap applies.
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
	 * Pads 0 to 9 to two digits, so 7 gives "07"; 42 and negative numbers are returned as they
	 * are.
	 */
	public static String unitFormat(int i) {
		String retStr = null;
		if (i >= 0 && i < 10)
			retStr = "0" + Integer.toString(i);
		else
			retStr = "" + i;
		return retStr;
	}
	/**
	 * Posts at once, so the clock shows immediately and then refreshes every 5 seconds.
	 */
	private void showSysTime() {
     //获取系统时间进行设置
		handler.post(get_nowtime_thread);
	}

	/**
	 * Acts only on request code 1 returning RESULT_CANCELED with data. A missing "videomodle"
	 * extra reads as -1, which matches neither mode, so nothing changes; a real change sets the
	 * new ratio and resets rotation.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (1 == requestCode  && resultCode == RESULT_CANCELED && data != null) {
			int newvideomode_first = data.getIntExtra("videomodle", -1);
			if (videomode_first != newvideomode_first) {
				if (newvideomode_first==0){
					videomode_first=0;
					mUVCCameraViewL.setAspectRatio(UVCCamera.DEFAULT_PREVIEW_WIDTH / (float) UVCCamera.DEFAULT_PREVIEW_HEIGHT);
					resetRotation();
				}else if (newvideomode_first==1){
                        videomode_first = 1;
						mUVCCameraViewL.setAspectRatio(0);
						resetRotation();
				}
			}
		}
	}


	/**
	 * Puts back the rotation captured in onCreate, clears both mirrors and their flags, and
	 * resyncs flip_lr so later rotate presses start from that rotation.
	 */
	private void resetRotation() {//重新旋转
		if(mUVCCameraViewL==null){
			return;
		}
		flip_lr=flip_first;
		if (mUVCCameraViewL != null)
			((UVCCameraTextureView)mUVCCameraViewL).setRotation(flip_first);
		if (mUVCCameraViewL != null)
			((UVCCameraTextureView)mUVCCameraViewL).setScaleX(1);
		if (mUVCCameraViewL != null)
			((UVCCameraTextureView)mUVCCameraViewL).setScaleY(1);
		isLeftRight=false;
		isUpDown=false;
	}

	/**
	 * Restores the non-recording layout and zeroes the counter; onDisconnect calls it when a
	 * recording timer exists.
	 */
	private void resetDefaufLayout() {//usb关闭或者断开后发送
		bt_setting.setVisibility(View.VISIBLE);
		bt_connectdevices.setVisibility(View.VISIBLE);
		bt_filelist.setVisibility(View.VISIBLE);
		bt_select_type.setVisibility(View.VISIBLE);
		tv_recordtime.setVisibility(View.INVISIBLE);
		record_time=0;
		bt_bmphoto.setVisibility(View.INVISIBLE);
	}

	/**
	 * The first back press shows a toast and opens a two-second window, closed by a delayed
	 * ISEXIT_MSG; a second press inside the window finishes the activity.
	 */
	public void exit(){
		    if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), getString(R.string.main_play_toast7exit), Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessageDelayed(ISEXIT_MSG, 2000);
		} else {
			this.finish();
		}
	}
	/**
	 * Back goes to exit(); super.onKeyDown is never called, so the default handling of the key is
	 * not started from here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}
		return false;
	}

	/**
	 * Masks each byte with 0xFF so negative bytes are not sign-extended, and pads to two lowercase
	 * digits: {0x0A, (byte)0xFF} gives "0aff", and an empty array gives "".
	 */
	public String printHexString( byte[] b) {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			result += hex;
		}
		return result;
	}

	private UsbDeviceConnection  mUsbDeviceConnection;
	private UsbManager mUsbManager;
	private UsbInterface mUsbInterface;
	private UsbEndpoint mUsbEndpointIn;
	private UsbEndpoint mUsbEndpointOut;
	private PendingIntent mPermissionIntent;
	private byte [] Receiveytes;
	private byte [] Sendbytes;
	UsbDeviceConnection mDeviceConnection ;
	private void initCommunication(UsbDevice device) {
		if (1234 == device.getVendorId() && 5678 == device.getProductId()) {
			int InterfaceCount = device.getInterfaceCount();
			for (int i = 0; i < InterfaceCount; i++) {//根据设备或取到的接口数量
				UsbInterface intf = device.getInterface(i);
				if (UsbConstants.USB_CLASS_CDC_DATA == intf.getInterfaceClass()
						|| UsbConstants.USB_CLASS_COMM == intf.getInterfaceClass()) {//2表示通信，10表示数据
					for (int j = 0; j < intf.getEndpointCount(); j++) {
						UsbEndpoint ep = intf.getEndpoint(j);
						if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {//描述符类型:2表示该节点为批量接口（Bulk）
							if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
								mUsbEndpointIn = ep;}
							else mUsbEndpointOut = ep;
						}
					}
					if (null != mUsbEndpointIn && null != mUsbEndpointOut) {
						mUsbInterface = intf;
						mUsbDeviceConnection = mUsbManager.openDevice(device);
						mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, Receiveytes, Receiveytes.length, 10000);
						return;
					}
					mUsbEndpointIn = null;
					mUsbEndpointOut = null;
					mUsbInterface = null;
				}
			}
		}
	}

	private void findIntfAndEpt(UsbDevice device) {
		UsbInterface usbInterface = null;
		UsbDeviceConnection connection = null;
		if (device == null) {
			Log.i(TAG, "没有找到设备");
			return;
		}
		if(device.getInterfaceCount() > 0){
			usbInterface = device.getInterface(0);
			Log.d(TAG, "0 "+usbInterface);
		}
		UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		if(usbInterface != null) {
			if(usbManager.hasPermission(device)){
				connection = usbManager.openDevice(device);
				if (connection == null) {
					return;
				}
				if(connection.claimInterface(usbInterface, true)){
					Log.i(TAG,"找到接口");
					// 获取端点并赋值给下面的输出输入端点
					getEndpoint(connection, usbInterface);
				}else{
					connection.close();
				}
			}else {
				Log.i(TAG,"没有权限");
			}
		}else {
			Log.i(TAG,"没有找到接口");
		}
	}

	private void getEndpoint(UsbDeviceConnection connection, UsbInterface intf) {
		if(intf.getEndpoint(1) != null){
			epOut =intf.getEndpoint(1);
		}
		if(intf.getEndpoint(0) != null){
			epIn =intf.getEndpoint(0);
		}
	}

	/**
	 * Shows a short toast near the top of the screen, 200 px down; the handler uses it for message
	 * 1000.
	 */
	public void DisplayToast(CharSequence str) {
		Toast toast = Toast.makeText(MainActivity.this, str, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 200);
		toast.show();
	}

	/**
	 * True means photo mode, where the function button takes a still; false means video mode,
	 * where it starts and stops recording.
	 */
	private boolean isShowPhoto=true;
	private void initUsbData(UsbDevice device) {
		if(device.getInterfaceCount() > 0){
			mInterface = device.getInterface(0);
		}
		if(mInterface.getEndpoint(1) != null){
			mUsbEndpointOut =mInterface.getEndpoint(1);
		}
		if(mInterface.getEndpoint(0) != null){
			mUsbEndpointIn =mInterface.getEndpoint(0);
		}
		if(mInterface != null) {
			UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			mDeviceConnection = usbManager.openDevice(device);
			if (mDeviceConnection == null) {
				return;
			}
			if(mDeviceConnection.claimInterface(mInterface, true)){
				DisplayToast("找到设备接口");
			}else{
				mDeviceConnection.close();
			}
		}else {
			DisplayToast("没有找到设备接口！");
		}
	}

	/**
	 * Wires the settings panel: the contact dialog opens the web address stored under
	 * Entity.URL_PATH, with a built-in default; the clear button toggles the side panels, color
	 * and resolution work only on an open camera, and eight seek bars are tied to camera values.
	 */
	private void initSetting() {
		//下面是第一个界面的控件
		tv_lianxi= findViewById(R.id.tv_lianxi);
		tv_lianxi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("Contact Us");
				builder.setMessage("Do you want to jump to our website?");
				builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse((String)SharedPreferencesUtils.get(MainActivity.this,Entity.URL_PATH,"http://www.camera-vendor.example"));
						// 创建Intent意图对象，设置Action属性为Action_View.为这个Action传入包含协议的Data数据的Uri实例。
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						// 开启Activity.
						startActivity(it);
					}
				});
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
			}
		});
        rootview=findViewById(R.id.rootview);
		tv_clean= findViewById(R.id.tv_clean);
		tv_clean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guard as the screen tap: the panels are not toggled during a recording or
				// while the time bar is hidden, as it is in picture-in-picture.
				if (tv_recordtime.getVisibility() == View.VISIBLE || rl_showTime.getVisibility() == View.INVISIBLE) {
					return;
				}
				showMenu(mShowMenu);
                mShowMenu=!mShowMenu;
			}
		});
		tv_reset= findViewById(R.id.tv_reset);
		tv_colorset= findViewById(R.id.tv_colorset);
		tv_resolutionset= findViewById(R.id.tv_resolutionset);
		// While a camera is open, this toggles the panel; the first opening after an attach
		// captures the current values as defaults and writes them back, which also moves the seek
		// bars to match. Without a camera it can only close the panel.
		tv_colorset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isActive()) {
					if (ll_showcolorset.getVisibility() == View.VISIBLE) {
						ll_showcolorset.setVisibility(View.GONE);
					} else {
						if(isDettach){
							getDefaltList();
							setDefaltList();
						}
						ll_showcolorset.setVisibility(View.VISIBLE);
					}
				}else {
					if (ll_showcolorset.getVisibility() == View.VISIBLE) {
						ll_showcolorset.setVisibility(View.GONE);
					}
				}
			}
		});
		tv_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setDefaltList returns at once if no defaults have been captured yet.
				if(isActive()) {
					setDefaltList();
				}
			}
		});

		 tv_resolutionset.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 // Reads the supported sizes from the open handler each time, so the dialog lists
				 // what the current camera offers.
				 if (isActive()) {
					 mSuppSizeList = mHandlerL.getSuppSizeList();
					 showResolutionList(mSuppSizeList);
				 }
			 }
		 });
		 ll_showcolorset = findViewById(R.id.ll_showcolorset);


		// Order matters: seekBarList index i is paired with setKeys index i and defaultValues
		// index i. Each bar writes to the camera only when a drag ends, so one drag sends one
		// value, while progress changes are only logged.
		seekBarList=new ArrayList<>();
		SeekBar setting_1=this.findViewById(R.id.setting_1);
		setting_1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {//滑动停止时设置参数
				setValue(setKeys.get(0),seekBar.getProgress());
			}
		});
		seekBarList.add(setting_1);
		SeekBar setting_2  =this.findViewById(R.id.setting_2);
		setting_2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setValue(setKeys.get(1),seekBar.getProgress());
			}
		});
		seekBarList.add(setting_2);
		SeekBar setting_3 =this.findViewById(R.id.setting_3);
		setting_3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setValue(setKeys.get(2),seekBar.getProgress());
			}
		});
		seekBarList.add(setting_3);
		SeekBar setting_4 =this.findViewById(R.id.setting_4);
		setting_4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setValue(setKeys.get(3),seekBar.getProgress());
			}
		});
		seekBarList.add(setting_4);
		SeekBar setting_5 =this.findViewById(R.id.setting_5);
		setting_5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setValue(setKeys.get(4),seekBar.getProgress());
			}
		});
		seekBarList.add(setting_5);
		SeekBar setting_6 =this.findViewById(R.id.setting_6);
		setting_6.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setValue(setKeys.get(5),seekBar.getProgress());
			}
		});
		seekBarList.add(setting_6);
		SeekBar setting_7 =this.findViewById(R.id.setting_7);
		setting_7.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setValue(setKeys.get(6),seekBar.getProgress());
			}
		});
		seekBarList.add(setting_7);
		SeekBar setting_8 =this.findViewById(R.id.setting_8);
		setting_8.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				Log.i("测试","当前点击的是 ="+seekBarList.indexOf(seekBar));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setValue(setKeys.get(7),seekBar.getProgress());
			}
		});
		seekBarList.add(setting_8);
		rl_leftset= findViewById(R.id.rl_leftset);
		ll_rightset= findViewById(R.id.ll_rightset);
		defaultValues=new ArrayList<>();

		tv_hzh= findViewById(R.id.tv_hzh);
		// Picture-in-picture params need API 26, so the button is shown only from that level;
		// below it the button keeps the visibility the layout gives it.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			tv_hzh.setVisibility(View.VISIBLE);
		}
		tv_hzh.setOnClickListener(new View.OnClickListener() {
			@RequiresApi(api = Build.VERSION_CODES.O)
			@Override
			public void onClick(View v) {
			enterPicInPic();
			}
		});
		// Looked up here because the tap and clear-button guards check its visibility.
		rl_showTime= findViewById(R.id.rl_showTime);
	}

	/**
	 * true slides the right panel off-screen by its width plus 50 px and the left panel the other
	 * way over 300 ms, and also closes the rotate list; false slides both back to offset 0. Widths
	 * are read when the posted task runs.
	 */
	private void showMenu(final boolean isShow) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(!isShow){
					ll_rightset.animate().setDuration(300).translationX(0);
					rl_leftset.animate().setDuration(300).translationX(0);
				}
				if(isShow){
					ll_item_fliplist.setVisibility(View.INVISIBLE);
					rl_ratation_bg.setBackgroundResource(0);
					ll_rightset.animate().setDuration(300).translationX(ll_rightset.getWidth() + 50);
					rl_leftset.animate().setDuration(300).translationX(-rl_leftset.getWidth() - 50);
				}
			}
		});
	}
	/**
	 * The item checked in the resolution dialog; it starts at 0 whatever size the camera actually
	 * opened with.
	 */
	private int mResolutionIndex = 0;
	/**
	 * Lists sizes as "WxH", for example "640x480". Choosing one releases the current handler,
	 * stops the receive loop and builds a new handler for that size, then asks permission for the
	 * first matching device so that onConnect opens the new handler. With no matching device the
	 * new handler stays closed.
	 */
	private void showResolutionList(final List<Size> sizes) {
		final String[] items = new String[sizes.size()];
		for (int i = 0; i < sizes.size(); i++) {
			items[i] = sizes.get(i).width + "x" + sizes.get(i).height;
		}
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.mian_setitem10))
				.setSingleChoiceItems(items, mResolutionIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mResolutionIndex = which;
						mHandlerL.release();
						isAlwaysRece=false;
						mHandlerL = UVCCameraHandler.createHandler(MainActivity.this, mUVCCameraViewL,
								1, sizes.get(which).width, sizes.get(which).height, PREVIEW_MODE);
						if (DeviceFilter.getDeviceFilters(MainActivity.this, R.xml.device_filter) != null
								&& DeviceFilter.getDeviceFilters(MainActivity.this, R.xml.device_filter).size() > 0
								&& mUSBMonitor.getDeviceList(DeviceFilter.getDeviceFilters(MainActivity.this, R.xml.device_filter).get(0)).size() > 0) {
							UsbDevice usbDevice = mUSBMonitor.getDeviceList(DeviceFilter.getDeviceFilters(MainActivity.this, R.xml.device_filter).get(0)).get(0);
							mUSBMonitor.requestPermission(usbDevice);//请求打开设备
							isAutoConnect=true;
						}
						dialog.dismiss();

					}
				})
				.create()
				.show();
	}
	/**
	 * In picture-in-picture every control and panel is hidden; on leaving it the side panels, time
	 * bar and rotation block come back, while the rotate list and color panel stay closed.
	 */
	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		if (isInPictureInPictureMode) {
			ll_rightset.setVisibility(View.INVISIBLE);
			rl_leftset.setVisibility(View.INVISIBLE);
			rl_showTime.setVisibility(View.INVISIBLE);
			rl_ratation_bg.setVisibility(View.INVISIBLE);
            ll_item_fliplist.setVisibility(View.INVISIBLE);
            ll_showcolorset.setVisibility(View.GONE);
		} else {
			ll_rightset.setVisibility(View.VISIBLE);
			rl_leftset.setVisibility(View.VISIBLE);
			rl_showTime.setVisibility(View.VISIBLE);
			rl_ratation_bg.setVisibility(View.VISIBLE);
			rl_ratation_bg.setBackgroundResource(0);
			((UVCCameraTextureView)mUVCCameraViewL).setInPictureInPictureMode(false);
		}
	}

	/**
	 * Rotation and mirroring are reset before the view is switched, so the small window shows the
	 * unturned image.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void enterPicInPic() {
		PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
		// 画中画窗口宽高比为10:5
		// 10:5 gives a 2:1 window.
		builder.setAspectRatio(new Rational(10,5));
        resetRotation();
		((UVCCameraTextureView)mUVCCameraViewL).setInPictureInPictureMode(true);
		// 进入画中画模式
		enterPictureInPictureMode(builder.build());
	}

	/**
	 * Eight flags passed to getValue and setValue, one per seek bar in the same order; a new
	 * setting needs a flag here and a bar at the same index.
	 */
	private List<Integer> setKeys=new ArrayList<>(Arrays.asList(-2147483647, -2147483646, -2147483644,
			-2147483640, -2147483632, -2147483616, -2147483392, -2147483136));
	/**
	 * Writes each saved default to the camera and moves the matching bar to it; with no saved
	 * values it does nothing.
	 */
	private void setDefaltList() {//恢复默认参数
		if(defaultValues.size()==0){
			return;
		}
		for (int i=0;i<defaultValues.size();i++){
			setValue( setKeys.get(i),defaultValues.get(i));
			seekBarList.get(i).setProgress(defaultValues.get(i));
		}
	}

	/**
	 * Clears and refills defaultValues with one value per flag in setKeys, each 0 when there is no
	 * handler, and clears isDettach so later openings keep these values until the next detach.
	 */
	private void getDefaltList() {//读取默认参数
		isDettach=false;
		defaultValues.clear();
		for (int i=0;i<setKeys.size();i++){
			defaultValues.add( getValue(setKeys.get(i)));
		}


	}

}
