/*
 * Shows a full-screen live preview from a USB camera and lets the user take stills, record video,
 * rotate and mirror the preview, pick a resolution and adjust eight camera controls with seekbars.
 * onCreate picks the landscape or portrait layout from a saved preference. initView then wires the
 * buttons to onClick and builds the UVCCameraHandler that owns the open camera, and the USBMonitor
 * is created last, registered in onStart and unregistered in onStop. Most actions first check
 * isActive, so they do nothing until a camera has been opened through the connect dialog. The
 * main-thread handler field runs the recording clock, the menu slide animations and the two-press
 * exit timeout, and onActivityResult applies the video mode and orientation chosen on the settings
 * screen.
 */
package com.evnedor.snakecamera

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.annotation.RequiresApi
import android.text.format.DateFormat
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.evnedor.snakecamera.Utils.Entity
import com.evnedor.snakecamera.Utils.MyApplication
import com.evnedor.snakecamera.Utils.SharedPreferencesUtils
import com.serenegiant.common.BaseActivity
import com.serenegiant.encoder.MediaMuxerWrapper
import com.serenegiant.usb.CameraDialog
import com.serenegiant.usb.DeviceFilter
import com.serenegiant.usb.IButtonCallback
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.OYIFrameRateCallbck
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import com.serenegiant.usbcameracommon.UVCCameraHandler
import com.serenegiant.widget.UVCCameraTextureView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * Implements CameraDialogParent so that CameraDialog.showDialog(this) in startConnect can reach
 * the USB monitor through getUSBMonitor, and implements OnClickListener so a single onClick
 * handles every wired button.
 */
class LiveViewActivity : BaseActivity(), View.OnClickListener, CameraDialog.CameraDialogParent {

    /**
     * Preview view; flips and rotations are applied straight to its rotation and scale properties.
     * It is set to null in onDestroy, after which the many !! uses would throw.
     */
    internal var mUVCCameraViewL: UVCCameraTextureView? = null

    /**
     * 0 gives the preview the default preview width/height aspect ratio and 1 passes 0.0 to
     * setAspectRatio; only landscape keeps 1, because portrait forces 0.
     */
    private var videomode_first: Int = 0
    /**
     * Saved orientation choice, 1 for landscape and 0 for portrait; onActivityResult compares the
     * preference with it to detect a change made in settings.
     */
    private var orientationmode_first: Int = 1
    /**
     * Re-read from preferences in each onStart and passed to captureStill with every snapshot.
     */
    private var reciveStyleSetting: String? = null
    lateinit var btn_connect: View
    lateinit var btn_snap: View
    lateinit var btn_filelist: View
    lateinit var btn_setting: View
    lateinit var btn_flip: View
    lateinit var bt_flipr: View
    lateinit var bt_flipl: View
    lateinit var bt_flip180: View
    lateinit var bt_flipud: View
    lateinit var bt_fliplr: View
    lateinit var ll_leftlist: View
    lateinit var ll_rightlist: View
    lateinit var ll_item_fliplist: View
    lateinit var tv_showdefaultconnect: View
    lateinit var rl_disconnectui: View
    lateinit var tv_resolutionset: View
    lateinit var tv_duibi: View
    lateinit var tv_clean: View
    lateinit var tv_lianxi: View
    lateinit var tv_colorset: View
    lateinit var tv_reset: Button
    lateinit var tv_closecolor: Button
    lateinit var rl_record_list: View
    lateinit var btn_record: View
    lateinit var btn_stoprecord: View
    lateinit var btn_record_snap: View
    lateinit var tv_recordtime: TextView
    lateinit var tv_hzh: TextView
    lateinit var tv_showTime: View
    lateinit var rl_showTime: View
    lateinit var ll_showcolorset: View
    lateinit var ll_colorset_item1: View
    lateinit var ll_colorset_item2: View
    lateinit var ll_colorset_item3: View
    lateinit var ll_colorset_item4: View
    lateinit var ll_colorset_item5: View
    lateinit var ll_colorset_item6: View
    lateinit var ll_colorset_item7: View
    lateinit var ll_colorset_item8: View
    lateinit var ll_colorset_item9: View
    lateinit var show_compared_photo: ImageView

    /**
     * Created in onCreate and destroyed in onDestroy; getUSBMonitor's !! throws if the dialog asks
     * for it after that.
     */
    internal var mUSBMonitor: USBMonitor? = null
    @JvmField
    var mHandlerL: UVCCameraHandler? = null

    /**
     * Decides whether the next 180 press adds or subtracts 180 degrees.
     */
    internal var isFlip180 = false
    /**
     * Self-reposting tick of the recording clock; removed and cleared in resetDefaufLayout.
     */
    internal var record_thread: Runnable? = null
    /**
     * Index i holds the seekbar for control id setKeys[i], so it must stay in the same order as
     * setKeys and defaultValues.
     */
    private var seekBarList: MutableList<SeekBar>? = null
    /**
     * The nine panel rows, hidden and shown together while a seekbar is dragged.
     */
    private var seekBarllList: MutableList<View>? = null
    // control ids read and restored through the color seekbars
    private val setKeys = arrayListOf(-2147483647, -2147483646, -2147483644, -2147483640, -2147483632, -2147483616, -2147483392, -2147483136)
    /**
     * Control values read from the camera the first time the color panel opens while isDettach is
     * true; tv_reset writes them back.
     */
    private var defaultValues: MutableList<Int>? = null
    /**
     * Progress of all eight seekbars, captured after each drag, used to redraw the panel when it
     * is reopened.
     */
    private var mTempValues: MutableList<Int>? = null
    /**
     * While true, opening the color panel reads the camera's current values as defaults;
     * showColorList sets it to false afterwards.
     */
    internal var isDettach = true
    /**
     * Row selected in the resolution dialog, preselected the next time the dialog opens.
     */
    internal var mResolutionIndex: Int = 0
    internal var mSavePhotoTime: Long = 0
    /**
     * Set true in onStart and after permission is requested for a newly chosen resolution.
     */
    var isAutoConnect = false
    /**
     * When false, onStart and onStop start and stop the clock in tv_showTime; the frame-rate
     * callback writes to the same view.
     */
    var isShowFrameRate: Boolean = false
    /**
     * Subscription of the clock; kept so stopShowSysTime can dispose it.
     */
    private var showSysTimeObservable: Disposable? = null

    internal val DEBUG = true
    val TAG = "LiveViewActivity"
    private val PREVIEW_MODE = 1
    /**
     * False makes every createHandler call use encoder type 1.
     */
    private var USE_SURFACE_ENCODER = false

    var mOrientationEventListener: OrientationEventListener? = null
    /**
     * Mirror state: isUpDown means scaleY is -1 and isLeftRight means scaleX is -1.
     */
    private var isUpDown = false
    private var isLeftRight = false
    /**
     * flip_first is the view's rotation when the activity was created. flip_lr accumulates
     * rotation in degrees without wrapping, so four right presses from 0 give 360.
     */
    private var flip_first: Float = 0.toFloat()
    private var flip_lr: Float = 0.toFloat()
    /**
     * Seconds shown by the recording clock; reset to 0 by resetDefaufLayout.
     */
    private var record_time: Int = 0
    private val SHOW_NOW_TIME_MSG: Int = 1
    private val ISEXIT_MSG: Int = 2
    private val RESET_Rotation_MSG: Int = 3
    private var isFirstAddActivity: Boolean = false
    /**
     * True for the two seconds after the first back press; a second press within that time
     * finishes the activity.
     */
    private var isExit: Boolean = false
    /**
     * Value passed to showMenu on the next tv_clean press; true hides the side columns.
     */
    private var mShowMenu: Boolean = true
    var isOpenCVLib = false
    /**
     * Set only by onCreate when auto rotate is on; when it is off this stays landscape, matching
     * the landscape layout that is then always used.
     */
    private var orientationStatus: Int = Configuration.ORIENTATION_LANDSCAPE
    private var mIsInPictureInPictureMode: Boolean = false

    /**
     * Required by CameraDialogParent so the device dialog can list devices and request permission
     * through this monitor.
     */
    override fun getUSBMonitor(): USBMonitor {
        return mUSBMonitor!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Orientation preference, defaulting to 1 (landscape), read before the layout is chosen.
        orientationmode_first =
                SharedPreferencesUtils[this, Entity.ORIENTAITON_MODLE, 1] as Int

        // With auto rotate off, no orientation is requested and the landscape layout is always
        // used; with it on, a stored value other than 0 or 1 sets no layout at all.
        if (MyApplication.isOpenAutoRotate) {
            if (orientationmode_first == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                setContentView(R.layout.activity_land)
                orientationStatus = Configuration.ORIENTATION_LANDSCAPE
                Log.e(TAG, "onCreate -横屏")
            } else if (orientationmode_first == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setContentView(R.layout.activity_port)
                orientationStatus = Configuration.ORIENTATION_PORTRAIT
                Log.e(TAG, "onCreate -竖屏")
            }
        } else
            setContentView(R.layout.activity_land)

        // Created once and only refilled by getDefaltList, so stored defaults survive later
        // clicks.
        if (defaultValues == null)
            defaultValues = ArrayList()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        //check permission
        checkPermissionCamera(R.string.camera_premiss)

        mTempValues = ArrayList()

        // Must follow setContentView, because initView fills the lateinit view fields from the
        // chosen layout.
        initView()

        mUSBMonitor = USBMonitor(this, DeviceConnectListener(this))

        // Read after initView, because the view only exists then; resetRotation returns the
        // preview to this angle.
        flip_first = mUVCCameraViewL!!.rotation
    }

    /**
     * Looks up the views, attaches listeners, reads the video and orientation preferences, creates
     * the camera handler at the default preview size and sets the preview aspect ratio.
     */
    @SuppressLint("NewApi")
    private fun initView() {
        // activity_land also holds the root screens' column and Flip, which this screen leaves without listeners.
        for (id in intArrayOf(R.id.ll_rootlist, R.id.bt_flip)) findViewById<View?>(id)?.visibility = View.GONE
        tv_clean = findViewById(R.id.tv_clean)
        tv_clean.setOnClickListener(this)
        tv_lianxi = findViewById(R.id.tv_lianxi)
        tv_lianxi.setOnClickListener(this)
        tv_resolutionset = findViewById(R.id.tv_resolutionset)
        tv_resolutionset.setOnClickListener(this)
        tv_colorset = findViewById(R.id.tv_colorset)
        tv_colorset.setOnClickListener(this)
        btn_connect = findViewById(R.id.btn_connect)
        btn_connect.setOnClickListener(this)
        btn_flip = findViewById(R.id.btn_flip)
        btn_flip.setOnClickListener(this)
        btn_filelist = findViewById(R.id.btn_filelist)
        btn_filelist.setOnClickListener(this)
        btn_record = findViewById(R.id.btn_record)
        btn_record.setOnClickListener(this)
        btn_snap = findViewById(R.id.btn_snap)
        btn_snap.setOnClickListener(this)
        btn_setting = findViewById(R.id.btn_setting)
        btn_setting.setOnClickListener(this)

        bt_flipr = findViewById(R.id.bt_flipr)
        bt_flipl = findViewById(R.id.bt_flipl)
        bt_flip180 = findViewById(R.id.bt_flip180)
        bt_flipud = findViewById(R.id.bt_flipud)
        bt_fliplr = findViewById(R.id.bt_fliplr)
        bt_flipr.setOnClickListener(this)
        bt_flipl.setOnClickListener(this)
        bt_flip180.setOnClickListener(this)
        bt_flipud.setOnClickListener(this)
        bt_fliplr.setOnClickListener(this)

        btn_stoprecord = findViewById(R.id.btn_stoprecord)
        btn_record_snap = findViewById(R.id.btn_record_snap)
        btn_stoprecord.setOnClickListener(this)
        btn_record_snap.setOnClickListener(this)

        ll_leftlist = findViewById(R.id.ll_leftlist)
        ll_rightlist = findViewById(R.id.ll_rightlist)
        ll_item_fliplist = findViewById(R.id.ll_item_fliplist)
        tv_showdefaultconnect = findViewById(R.id.tv_showdefaultconnect)
        rl_record_list = findViewById(R.id.rl_record_list)
        mUVCCameraViewL = findViewById(R.id.camera_view_L)
        tv_recordtime = findViewById(R.id.tv_recordtime)
        // Preferences are read again here, so the values set in onCreate are overwritten by the
        // same keys.
        videomode_first = SharedPreferencesUtils[this, Entity.VIDEO_MODLE, 0] as Int
        orientationmode_first = SharedPreferencesUtils[this, Entity.ORIENTAITON_MODLE, 1] as Int
        tv_hzh = findViewById(R.id.tv_hzh)
        // The picture-in-picture button appears only in landscape and only on API 26 or higher,
        // which enterPicInPic needs; in portrait it is hidden.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tv_hzh.visibility = View.VISIBLE
            }
            tv_hzh.setOnClickListener { enterPicInPic() }
        } else {
            tv_hzh.visibility = View.GONE
        }

        tv_showTime = findViewById(R.id.tv_showTime)
        rl_showTime = findViewById(R.id.rl_showTime)
        ll_showcolorset = findViewById(R.id.ll_showcolorset)
        show_compared_photo = findViewById(R.id.show_compared_photo)
        initColorListBar()
        tv_duibi = findViewById(R.id.tv_duibi)
        tv_duibi.setOnClickListener(this)

        // The handler starts at the default preview size; showResolutionList later replaces it
        // with one built for the chosen size.
        mHandlerL = UVCCameraHandler.createHandler(this, mUVCCameraViewL, if (USE_SURFACE_ENCODER) 0 else 1,
                UVCCamera.DEFAULT_PREVIEW_WIDTH, UVCCamera.DEFAULT_PREVIEW_HEIGHT, PREVIEW_MODE)
        // In landscape mode 0 uses the default width/height ratio and mode 1 passes 0.0. Portrait
        // always uses the default ratio and forces mode 0, so onActivityResult compares against 0.
        if (orientationStatus == Configuration.ORIENTATION_LANDSCAPE) {
            if (videomode_first == 0)
                mUVCCameraViewL?.setAspectRatio(UVCCamera.DEFAULT_PREVIEW_WIDTH.toFloat() / UVCCamera.DEFAULT_PREVIEW_HEIGHT)
            else if (videomode_first == 1)
                mUVCCameraViewL?.setAspectRatio(0.0)
        } else {
            mUVCCameraViewL?.setAspectRatio(UVCCamera.DEFAULT_PREVIEW_WIDTH.toFloat() / UVCCamera.DEFAULT_PREVIEW_HEIGHT)
            videomode_first = 0
        }
        mUVCCameraViewL!!.setInPictureInPictureMode(true)
        mUVCCameraViewL?.setCallback(SurfaceCallback())
        rl_disconnectui = findViewById(R.id.rl_disconnectui)

        // Tapping the dim background behind the color panel closes both the panel and the
        // background.
        findViewById<View>(R.id.bg_colorset).setOnClickListener {
            ll_showcolorset.visibility = View.GONE
            findViewById<View>(R.id.bg_colorset).visibility = View.GONE
        }
    }

    /**
     * Shrinks the screen to a 10:5 (2:1) window. It first clears rotation and mirroring so the
     * small window shows the unturned image.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun enterPicInPic() {
        val params = PictureInPictureParams.Builder()
        params.setAspectRatio(Rational(10, 5))
        mIsInPictureInPictureMode = true
        resetRotation()
        mUVCCameraViewL!!.setInPictureInPictureMode(true)
        enterPictureInPictureMode(params.build())
    }

    /**
     * On entering, hides all controls. On leaving, if the recording clock is visible only the
     * record bar comes back, so the menus stay hidden during a recording; otherwise the full
     * controls return.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            heidAllViews()
        } else {
            mIsInPictureInPictureMode = false
            if (tv_recordtime.visibility == View.VISIBLE) {
                rl_record_list.visibility = View.VISIBLE
            } else {
                showAllViews()
            }
            mUVCCameraViewL!!.setInPictureInPictureMode(true)
        }
    }

    /**
     * Returns the preview to its starting angle with no mirroring. Both flags are cleared, so the
     * next mirror press sets a scale of -1 again.
     */
    private fun resetRotation() {
        if (mUVCCameraViewL == null) return
        flip_lr = flip_first
        mUVCCameraViewL!!.rotation = flip_first
        mUVCCameraViewL!!.scaleX = 1f
        mUVCCameraViewL!!.scaleY = 1f

        isLeftRight = false
        isUpDown = false
    }

    /**
     * True when the view is turned sideways. Examples: 90 gives 90/90 % 2 = 1 (true), 180 gives 0
     * (false), 270 gives 1 (true), -90 gives -1 (true). When it is true, the mirror buttons swap
     * axes, because the view's X axis is then vertical on screen.
     */
    private fun isRestLF(): Boolean {
        return if (mUVCCameraViewL == null) false else flip_lr.toInt() / 90 % 2 != 0
    }

    /**
     * Restores the side columns, clock and flip button; the flip list, record bar and disconnect
     * panel are left as they are.
     */
    private fun showAllViews() {
        ll_leftlist.visibility = View.VISIBLE
        ll_rightlist.visibility = View.VISIBLE
        rl_showTime.visibility = View.VISIBLE
        btn_flip.visibility = View.VISIBLE
    }

    /**
     * Hides every overlay for picture-in-picture. Columns become INVISIBLE, keeping their space,
     * while the flip button and disconnect panel become GONE.
     */
    private fun heidAllViews() {
        ll_leftlist.visibility = View.INVISIBLE
        ll_rightlist.visibility = View.INVISIBLE
        ll_item_fliplist.visibility = View.INVISIBLE
        rl_disconnectui.visibility = View.GONE
        rl_record_list.visibility = View.INVISIBLE
        rl_showTime.visibility = View.INVISIBLE
        btn_flip.visibility = View.GONE
    }

    /**
     * Toggles the color panel. The first open while isDettach is true reads the camera's current
     * values into defaultValues and writes them back to the camera and the seekbars; later opens
     * only redraw the last dragged positions. With no open camera it just makes sure the panel is
     * closed.
     */
    private fun showColorList() {
        ll_item_fliplist.visibility = View.GONE
        if (isActive) {
            if (ll_showcolorset.visibility == View.VISIBLE) {
                ll_showcolorset.visibility = View.GONE
                findViewById<View>(R.id.bg_colorset).visibility = View.GONE
            } else {
                if (isDettach) {
                    getDefaltList()
                    setDefaltList()
                    isDettach = false
                } else {
                    setDefaltList()
                }
                ll_showcolorset.visibility = View.VISIBLE
                findViewById<View>(R.id.bg_colorset).visibility = View.VISIBLE
            }
        } else {
            if (ll_showcolorset.visibility == View.VISIBLE)
                ll_showcolorset.visibility = View.GONE
            findViewById<View>(R.id.bg_colorset).visibility = View.GONE
        }
    }

    /**
     * Routes every wired button; the rotate, mirror and reset actions need an open camera, while
     * menu, dialog and navigation buttons work at any time.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // The first press passes true and slides the columns away; each press flips mShowMenu
            // for the next one.
            R.id.tv_clean -> {
                showMenu(mShowMenu)
                mShowMenu = !mShowMenu
            }
            R.id.tv_lianxi -> {
                showContactUs()
            }
            R.id.tv_resolutionset -> {
                showResolutionList()
            }
            R.id.tv_colorset -> {
                showColorList()
            }
            // The save runs queued through queueEvent, but the compare image takes the view's
            // current frame right away on the UI thread.
            R.id.btn_snap -> {
                if (isActive) {
                    savePhotos()
                    show_compared_photo.setImageBitmap(mUVCCameraViewL?.bitmap)
                }
            }
            R.id.btn_record_snap -> {
                if (isActive) {
                    savePhotos()
                }
            }
            R.id.btn_record -> {
                startRecord()
            }
            R.id.btn_connect -> {
                startConnect()
            }
            R.id.btn_flip -> {
                flipViews()
            }
            R.id.btn_filelist -> {
                toFileList()
            }
            R.id.btn_setting -> {
                toSettings()
            }
            R.id.btn_stoprecord -> {
                stopRecord()
            }
            // Rotates 90 degrees left; for example a flip_lr of 0 becomes -90, which isRestLF
            // treats as sideways.
            R.id.bt_flipl -> {
                if (isActive) {
                    flip_lr -= 90f
                    mUVCCameraViewL!!.rotation = flip_lr
                }
            }
            // Mirrors along the screen's horizontal direction. When the view is sideways (flip_lr
            // 90, say) its Y axis lies horizontal on screen, so scaleY is toggled instead of
            // scaleX.
            R.id.bt_fliplr -> {
                if (isActive) {
                    if (isRestLF()) {
                        if (isUpDown) {
                            isUpDown = false
                            mUVCCameraViewL!!.scaleY = 1f
                        } else {
                            isUpDown = true
                            mUVCCameraViewL!!.scaleY = -1f
                        }
                    } else
                        if (isLeftRight) {
                            isLeftRight = false
                            mUVCCameraViewL!!.scaleX = 1f
                        } else {
                            isLeftRight = true
                            mUVCCameraViewL!!.scaleX = -1f
                        }
                }
            }
            R.id.bt_flipr -> {
                if (isActive) {
                    flip_lr += 90f
                    mUVCCameraViewL!!.rotation = flip_lr
                }

            }
            // Alternates between +180 and -180, so repeated presses swing back and forth instead
            // of growing. This flag is independent of the left and right presses.
            R.id.bt_flip180 -> {
                if (isActive) {///rotate mUvccameraview
                    if (!isFlip180) {
                        isFlip180 = true
                        flip_lr += 180F
                        mUVCCameraViewL!!.rotation = flip_lr

                    } else {
                        isFlip180 = false
                        flip_lr -= 180F
                        mUVCCameraViewL!!.rotation = flip_lr
                    }

                }
            }
            // Mirrors along the screen's vertical direction, swapping to scaleX when the view is
            // sideways, the mirror image of the bt_fliplr case.
            R.id.bt_flipud -> {
                if (isActive) {
                    if (isRestLF()) {
                        if (isLeftRight) {
                            isLeftRight = false
                            mUVCCameraViewL!!.scaleX = 1f
                        } else {
                            isLeftRight = true
                            mUVCCameraViewL!!.scaleX = -1f
                        }

                    } else
                        if (isUpDown) {
                            isUpDown = false
                            mUVCCameraViewL!!.scaleY = 1f
                        } else {
                            isUpDown = true
                            mUVCCameraViewL!!.scaleY = -1f

                        }
                }
            }
            // Writes the stored defaults back to the camera and the seekbars, and clears the
            // dragged snapshot.
            R.id.tv_reset -> {
                if (isActive) {
                    setDefaltList2()
                }
            }
            R.id.tv_closecolor -> {
                ll_showcolorset.visibility = View.GONE
                findViewById<View>(R.id.bg_colorset).visibility = View.GONE
            }
            R.id.tv_duibi -> {
                duiBiFun()
            }
            else ->
                Log.e(TAG, "未注册点击事件或监听 ---")

        }
        // Runs after every click, including unregistered ids.
        Log.e(TAG, "flip_lr=$flip_lr")
    }

    /**
     * On Ok, opens the address stored under Entity.URL_PATH, or the built-in default when none is
     * stored, with an ACTION_VIEW intent.
     */
    private fun showContactUs() {
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Contact Us")
        builder.setMessage("Do you want to jump to our website?")
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { _, _ ->
            var path = SharedPreferencesUtils[this, Entity.URL_PATH, "http://www.camera-vendor.example"] as String
            var uri = Uri.parse(path)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        })
        builder.setNegativeButton("Cancle", DialogClickListener(ContactUsCancelClick))
        builder.show()
    }

    /**
     * Shown only while the stored flag is true. Either button stores false, so after one answer
     * the dialog does not return; setCancelable(false) makes the user pick a button.
     */
    fun showAppScoreAlert() {
        var showDia = SharedPreferencesUtils.get(this, Entity.TO_APPSCORE, true) as Boolean
        if (showDia) {
            var normalDialog: AlertDialog.Builder = AlertDialog.Builder(this)
            normalDialog.setTitle("App Evaluation")
            normalDialog.setMessage("Can you help our OTG View App under google play evaluation?")
            normalDialog.setPositiveButton("Ok",
                    DialogInterface.OnClickListener { dialog, which ->
                        // 本地信息存有好评标志
                        SharedPreferencesUtils.put(this, Entity.TO_APPSCORE, false)
                        // 返回app详细页面
                        toAppDetail()
                    })
            normalDialog.setNegativeButton("Cancle",
                    DialogInterface.OnClickListener { dialog, which ->
                        // 本地信息存有好评标志
                        SharedPreferencesUtils.put(this, Entity.TO_APPSCORE, false)
                    })
            normalDialog.setCancelable(false)
            // 显示
            normalDialog.show()
        }
    }

    /**
     * Toggles the still comparison image. When shown with an open camera it is filled with the
     * current frame, and the view's picture-in-picture flag is switched with it.
     */
    private fun duiBiFun() {
        if (show_compared_photo.visibility == View.GONE) {
            mUVCCameraViewL!!.setInPictureInPictureMode(true)
            show_compared_photo.visibility = View.VISIBLE
            if (isActive) {
                show_compared_photo.setImageBitmap(mUVCCameraViewL?.bitmap)

            }
        } else {
            mUVCCameraViewL!!.setInPictureInPictureMode(false)
            show_compared_photo.visibility = View.GONE

        }
    }

    /**
     * Stops the recording, restores the normal layout and clears the clock.
     */
    private fun stopRecord() {
        mHandlerL?.stopRecording()
        resetDefaufLayout()
        Toast.makeText(this, R.string.main_play_toast3, Toast.LENGTH_SHORT).show()
    }

    /**
     * Settings return the video mode to onActivityResult (request code 1).
     */
    private fun toSettings() {
        var intent = Intent()
        intent.setClass(this, HelpActivity::class.java)
        startActivityForResult(intent, 1)
    }

    /**
     * Launches the file list and finishes this activity, so onStop and onDestroy close and release
     * the camera; without storage permission it only shows a toast.
     */
    private fun toFileList() {
        if (checkPermissionWriteExternalStorage()) {
            var intent = Intent()
            intent.setClass(this, FileListActivity::class.java)
            startActivity(intent)
            finish()
        } else
            Toast.makeText(this, R.string.main_play_toastpremisssd, Toast.LENGTH_SHORT).show()
    }

    /**
     * Closes the color panel first so the two overlays never show together, then toggles the flip
     * list.
     */
    private fun flipViews() {
        ll_showcolorset.visibility = View.GONE
        findViewById<View>(R.id.bg_colorset).visibility = View.GONE

        if (ll_item_fliplist.visibility == View.VISIBLE)
            ll_item_fliplist.visibility = View.INVISIBLE
        else
            ll_item_fliplist.visibility = View.VISIBLE
    }

    /**
     * Works as a connect/disconnect toggle: with a closed camera it opens the device picker, and
     * with an open one it closes it. With no handler it does nothing.
     */
    private fun startConnect() {
        val handler = mHandlerL
        if (handler != null && !handler.isOpened) {
            CameraDialog.showDialog(this)
        } else {
            handler?.close()
        }
    }

    /**
     * Starts only when the camera is open, storage and audio permissions are granted and no
     * recording is running; otherwise it does nothing.
     */
    private fun startRecord() {
        Log.e(TAG, "startRecord ---")
        if (mHandlerL != null) {
            val cameraHandler = mHandlerL
            if (cameraHandler != null && cameraHandler.isOpened && checkPermissionWriteExternalStorage() && checkPermissionAudio()) {
                if (!cameraHandler.isRecording) {
                    mHandlerL?.startRecording()
                    showRecordStatus()
                    tv_recordtime.visibility = View.VISIBLE
                    // Updates the clock and reposts itself every 1000 ms until resetDefaufLayout
                    // removes it. For example, after 75 ticks the text is 01:15.
                    record_thread = object : Runnable {
                        override fun run() {
                            record_time += 1
                            tv_recordtime.text = secToTime(record_time)
                            handler.postDelayed(record_thread, 1000)
                        }
                    }
                    handler.post(record_thread)
                    // Resolution, menu-hide and compare are disabled while recording;
                    // resetDefaufLayout enables them again.
                    tv_resolutionset.isEnabled = false
                    tv_clean.isEnabled = false
                    tv_duibi.isEnabled = false
                    Toast.makeText(this, getString(R.string.main_play_toast2), Toast.LENGTH_SHORT).show()
                    // Pins the current orientation so the screen does not turn during the
                    // recording.
                    if (MyApplication.isOpenAutoRotate) {
                        // to lock orientation
                        val configuration = this.getResources().getConfiguration()
                        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs storage and audio permission. The capture runs through queueEvent with no delay and
     * writes a .png under DCIM, with the file name from MediaMuxerWrapper.getCaptureFile.
     */
    fun savePhotos() {
        if (checkPermissionWriteExternalStorage() && checkPermissionAudio()) {
            queueEvent(object : Runnable {
                override fun run() {
                    val handler = mHandlerL
                    if (handler != null) {
                        val path = MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_DCIM, ".png")
                        handler.captureStill(path!!.toString(), reciveStyleSetting)
                    }
                    Toast.makeText(this@LiveViewActivity, R.string.main_play_toast6, Toast.LENGTH_SHORT).show()
                }
            }, 0)
        } else {
            Toast.makeText(this, R.string.main_play_toast5, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Posted to the main handler. true slides the right column off by its width plus 50 px and the
     * left one by the same amount the other way; for example a 120 px column moves to 170. false
     * slides both back to 0.
     */
    private fun showMenu(menuShown: Boolean) {
        handler.post(object : Runnable {
            override fun run() {
                if (!menuShown) {
                    ll_rightlist.animate().setDuration(300).translationX(0f)
                    ll_leftlist.animate().setDuration(300).translationX(0f)
                    btn_flip.visibility = View.VISIBLE
                }
                if (menuShown) {
                    ll_item_fliplist.visibility = View.INVISIBLE
                    btn_flip.visibility = View.GONE
                    ll_rightlist.animate().setDuration(300).translationX((ll_rightlist.width + 50).toFloat())
                    ll_leftlist.animate().setDuration(300).translationX((-ll_leftlist.width - 50).toFloat())
                }
            }
        })
    }

    /**
     * True only while a handler exists and reports an open camera; this gates most actions.
     */
    private val isActive: Boolean
        get() {
            val handler = mHandlerL
            return handler != null &&  handler.isOpened
        }

    /**
     * Returns 0 when there is no handler, so getDefaltList then stores 0 for each control.
     */
    private fun getValue(id: Int): Int {
        return if (mHandlerL != null) {
            mHandlerL?.getValue(id)!!
        } else 0
    }

    /**
     * Any exception, including the one from !! when there is no handler, becomes a return value of
     * 0.
     */
    private fun setValue(id: Int, value: Int): Int {
        return try {
            mHandlerL?.setValue(id, value)!!
        } catch (e: Exception) {
           0
        }
    }

    /**
     * Runs each time the screen becomes visible: re-reads the photo style, starts the clock unless
     * the frame rate is shown, then registers the USB monitor and resumes the preview view.
     */
    override fun onStart() {
        super.onStart()
        if (DEBUG) Log.v(TAG, "onStart-:")

        reciveStyleSetting = SharedPreferencesUtils.get(this, Entity.NPPHOTO_MODLE, "0000200000") as String

        if (!isShowFrameRate)
            startShowSysTime()
        //wait to connect
        isAutoConnect = true
        if (!isFirstAddActivity) {
            isFirstAddActivity = true
        }
        mUSBMonitor?.register()
        mUVCCameraViewL?.onResume()
    }

    /**
     * Emits first after one second and then every second on the main thread, writing the 12-hour
     * "hh:mm" time into tv_showTime.
     */
    private fun startShowSysTime() {
        showSysTimeObservable = Observable.interval(1, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val millis = System.currentTimeMillis()
                    val hm = DateFormat.format("hh:mm", millis).toString()
                    (tv_showTime as TextView).text = hm
                }
    }

    /**
     * Nulling the field lets a later startShowSysTime make a fresh subscription.
     */
    private fun stopShowSysTime() {
        showSysTimeObservable?.dispose()
        showSysTimeObservable = null
    }

    fun showFpsView() {

    }

    fun heidFpsView() {

    }

    /** The not-recording layout, after stopRecord and after an unplug during a recording. */
    fun resetDefaufLayout() {
        tv_resolutionset.isEnabled = true
        tv_clean.isEnabled = true
        tv_duibi.isEnabled = true
        showAllViews()
        heidRecordStatus()
        // Removes the pending tick, or the clock would keep counting and reposting after the
        // recording ends.
        if (record_thread != null) {
            handler.removeCallbacks(record_thread)
            record_thread = null
        }
        tv_recordtime.visibility = View.INVISIBLE
        record_time = 0
    }

    /**
     * Hides the side columns and flip list and shows the record bar with its clock.
     */
    fun showRecordStatus() {
        showMenu(true)
        rl_record_list.visibility = View.VISIBLE
        tv_recordtime.visibility = View.VISIBLE
        ll_item_fliplist.visibility = View.INVISIBLE
    }

    /**
     * Brings the side columns back and hides the record bar and clock.
     */
    fun heidRecordStatus() {
        showMenu(false)
        rl_record_list.visibility = View.INVISIBLE
        tv_recordtime.visibility = View.INVISIBLE
    }

    /**
     * Formats seconds as mm:ss below one hour and as hh:mm:ss above. For example, 75 gives 01:15
     * and 3725 gives minute 62, hour 1, minute 2, second 5, that is 01:02:05. 360000 or more gives
     * 99:59:59, and 0 or less gives 00:00.
     */
    fun secToTime(time: Int): String {
        var timeStr: String = ""
        var hour: Int = 0
        var minute: Int = 0;
        var second: Int = 0;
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
     * Pads 0 to 9 to two digits; larger and negative numbers are returned unpadded, for example 7
     * gives 07 and 123 gives 123.
     */
    fun unitFormat(i: Int): String {
        var retStr: String? = null
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i)
        else
            retStr = "" + i
        return retStr;
    }

    /**
     * Closes the camera each time the screen is hidden, so a camera must be connected again after
     * returning; the USB monitor is unregistered after the preview view is paused.
     */
    override fun onStop() {
        if (DEBUG) Log.v(TAG, "onStop-:")
        if (!isShowFrameRate)
            stopShowSysTime()
        mHandlerL?.close()

        mUVCCameraViewL?.onPause()

        ll_showcolorset.visibility = View.GONE
        findViewById<View>(R.id.bg_colorset).visibility = View.GONE
        mUSBMonitor?.unregister()
        super.onStop()
    }

    /**
     * Releases the handler before the monitor is destroyed, then drops the view reference.
     */
    override fun onDestroy() {
        if (DEBUG) Log.v(TAG, "onDestroy-:")

        if (mHandlerL != null) {
            mHandlerL?.release()
            mHandlerL = null
        }
        if (mUSBMonitor != null) {
            mUSBMonitor?.destroy()
            mUSBMonitor = null
        }
        mUVCCameraViewL = null
        super.onDestroy()
    }

    /**
     * Created during construction on the thread that builds the activity, the main thread. It runs
     * posted UI work, and ISEXIT_MSG ends the two-second back-press window. Returning false lets
     * the default message handling run as well.
     */
    internal val handler: Handler = Handler(Handler.Callback { msg ->
        when (msg?.what) {
            SHOW_NOW_TIME_MSG -> {
                var millis = System.currentTimeMillis()
                var hm = DateFormat.format("hh:mm", millis).toString()
                (tv_showTime as TextView).text = hm
            }
            ISEXIT_MSG -> {
                isExit = false

            }
        }

        return@Callback false
    })

    /**
     * Logs each hardware button event with its button number and state.
     */
    class UsbButtonClickLis() : IButtonCallback {
        override fun onButton(button: Int, state: Int) {
            Log.e("UsbButtonClickLis", "拍照按钮:" + button + "; state=" + state)
        }
    }


    /**
     * fragment close handler
     * @param canceled
     */
    override fun onDialogResult(canceled: Boolean) {

    }

    /**
     * Lists the camera's supported sizes as WxH. Picking one releases the current handler and
     * builds a new one at that size, then requests permission for the first device found by the
     * first device filter that matches any device, setting isAutoConnect to true.
     */
    private fun showResolutionList() {
        ll_item_fliplist.visibility = View.GONE
        ll_showcolorset.visibility = View.GONE
        findViewById<View>(R.id.bg_colorset).visibility = View.GONE
        if (!isActive) return
        val resolutions = mHandlerL?.suppSizeList
        var builder: AlertDialog.Builder? = null
        if (resolutions != null && resolutions.size > 0) {
            val items = Array<CharSequence>(resolutions.size) { resolutions[it].width.toString() + "x" + resolutions[it].height }
            builder = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.mian_setitem10))
                    .setSingleChoiceItems(items, mResolutionIndex, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            mResolutionIndex = i

                            mHandlerL?.release()
                            mHandlerL = UVCCameraHandler.createHandler(this@LiveViewActivity, mUVCCameraViewL, if (USE_SURFACE_ENCODER) 0 else 1,
                                    resolutions[i].width, resolutions[i].height, PREVIEW_MODE)
                            //to connect
                            val filters = DeviceFilter.getDeviceFilters(this@LiveViewActivity, R.xml.device_filter)

                            var mDeviceList: MutableList<UsbDevice>? = null
                            var device: UsbDevice? = null
                            // The filters come from R.xml.device_filter. The loop stops at the
                            // first filter that returns devices, and only the first device of that
                            // list is used.
                            if (filters != null && filters.size > 0) {
                                for (filter in filters) {
                                    mDeviceList = mUSBMonitor?.getDeviceList(filter)
                                    if (mDeviceList!!.size > 0)
                                        break
                                }
                                if (mDeviceList!!.size > 0) {
                                    device = mDeviceList[0]
                                    mUSBMonitor?.requestPermission(device)
                                    isAutoConnect = true
                                }
                            } else {
                                Toast.makeText(this@LiveViewActivity, "没有设备！", Toast.LENGTH_SHORT).show()
                            }
                            di.dismiss()
                        }
                    })
            builder.create().show()
        }
    }

    /**
     * Handles only request code 1 arriving as RESULT_CANCELED with data, which is how the settings
     * screen hands back its choice. A missing "videomodle" extra reads as -1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (1 == requestCode &&
                resultCode == RESULT_CANCELED &&
                data != null) {
            val mode: Int = data.getIntExtra("videomodle", -1)
            Log.e(TAG, "mode =$mode; videomode_first=$videomode_first")
            if (MyApplication.isOpenAutoRotate) {
                if (videomode_first != mode) {
                    // In portrait any mode different from the current one falls to the else
                    // branch, which forces mode 0 again. Each change also clears rotation and
                    // mirroring.
                    if (orientationStatus == Configuration.ORIENTATION_LANDSCAPE) {
                        if (mode == 0) {
                            videomode_first = 0
                            mUVCCameraViewL?.setAspectRatio(UVCCamera.DEFAULT_PREVIEW_WIDTH.toFloat() / UVCCamera.DEFAULT_PREVIEW_HEIGHT)
                            resetRotation()
                        } else if (mode == 1) {
                            videomode_first = 1
                            mUVCCameraViewL?.setAspectRatio(0.0)
                            resetRotation()
                        }
                    } else {
                        videomode_first = 0
                        mUVCCameraViewL?.setAspectRatio(UVCCamera.DEFAULT_PREVIEW_WIDTH.toFloat() / UVCCamera.DEFAULT_PREVIEW_HEIGHT)
                        resetRotation()
                    }
                }

                // The orientation choice is read from preferences, not from the result intent, and
                // a change only requests the new orientation.
                val mOrientation = SharedPreferencesUtils[this, Entity.ORIENTAITON_MODLE, 1] as Int
                if (mOrientation != orientationmode_first) {
                    if (mOrientation == 1) {
                        orientationmode_first = 1
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    } else if (mOrientation == 0) {
                        orientationmode_first = 0
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    }
                }
            } else {
                if (videomode_first != mode) {
                    if (mode == 0) {
                        videomode_first = 0
                        mUVCCameraViewL?.setAspectRatio(UVCCamera.DEFAULT_PREVIEW_WIDTH.toFloat() / UVCCamera.DEFAULT_PREVIEW_HEIGHT)
                        resetRotation()
                    } else if (mode == 1) {
                        videomode_first = 1
                        mUVCCameraViewL?.setAspectRatio(0.0)
                        resetRotation()
                    }
                }
            }
        }
    }

    /**
     * Builds nine panel rows and eight seekbars; seekbar i controls setKeys[i]. Each drag hides
     * the other rows and the panel background, and release shows them again and snapshots every
     * position.
     */
    private fun initColorListBar() {
        tv_reset = findViewById(R.id.tv_reset)
        tv_closecolor = findViewById(R.id.tv_closecolor)
        tv_reset.setOnClickListener(this)
        tv_closecolor.setOnClickListener(this)
        ll_colorset_item1 = findViewById(R.id.ll_colorset_item1)
        ll_colorset_item2 = findViewById(R.id.ll_colorset_item2)
        ll_colorset_item3 = findViewById(R.id.ll_colorset_item3)
        ll_colorset_item4 = findViewById(R.id.ll_colorset_item4)
        ll_colorset_item5 = findViewById(R.id.ll_colorset_item5)
        ll_colorset_item6 = findViewById(R.id.ll_colorset_item6)
        ll_colorset_item7 = findViewById(R.id.ll_colorset_item7)
        ll_colorset_item8 = findViewById(R.id.ll_colorset_item8)
        ll_colorset_item9 = findViewById(R.id.ll_colorset_item9)
        seekBarllList = ArrayList()
        seekBarllList?.add(ll_colorset_item1)
        seekBarllList?.add(ll_colorset_item2)
        seekBarllList?.add(ll_colorset_item3)
        seekBarllList?.add(ll_colorset_item4)
        seekBarllList?.add(ll_colorset_item5)
        seekBarllList?.add(ll_colorset_item6)
        seekBarllList?.add(ll_colorset_item7)
        seekBarllList?.add(ll_colorset_item8)
        seekBarllList?.add(ll_colorset_item9)

        seekBarList = ArrayList()
        var seek = findViewById<SeekBar>(R.id.setting_1)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                Log.e(TAG, "onProgressChanged = $i;progress= ${seekBar.progress}")
                // Sends each new position to the camera as the thumb moves, also when the change
                // comes from code.
                setValue(-2147483647, i)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                heidOtherSeekbar(ll_colorset_item1)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                showAllSeekBar()
            }
        })
        seekBarList!!.add(seek)

        seek = findViewById(R.id.setting_2)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                setValue(-2147483646, i)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                heidOtherSeekbar(ll_colorset_item2)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                showAllSeekBar()
            }
        })
        seekBarList!!.add(seek)

        seek = findViewById(R.id.setting_3)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                setValue(-2147483644, i)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                heidOtherSeekbar(ll_colorset_item3)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                showAllSeekBar()
            }
        })
        seekBarList!!.add(seek)

        seek = findViewById(R.id.setting_4)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                setValue(-2147483640, i)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                heidOtherSeekbar(ll_colorset_item4)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                showAllSeekBar()
            }
        })
        seekBarList!!.add(seek)

        seek = findViewById(R.id.setting_5)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                setValue(-2147483632, i)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                heidOtherSeekbar(ll_colorset_item5)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                showAllSeekBar()
            }
        })
        seekBarList!!.add(seek)

        seek = findViewById(R.id.setting_6)
        // Unlike the others, this bar sends its value only when the thumb is released, not while
        // moving.
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                heidOtherSeekbar(ll_colorset_item6)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                setValue(-2147483616, seekBar.progress)

                showAllSeekBar()
            }
        })
        seekBarList!!.add(seek)

        seek = findViewById(R.id.setting_7)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                setValue(-2147483392, i)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                heidOtherSeekbar(ll_colorset_item7)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                showAllSeekBar()
            }
        })
        seekBarList!!.add(seek)

        seek = findViewById(R.id.setting_8)

        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                setValue(-2147483136, i)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                heidOtherSeekbar(ll_colorset_item8)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                showAllSeekBar()
            }
        })
        seekBarList!!.add(seek)
    }

    /**
     * Leaves only the dragged row visible and clears the panel background, so the preview shows
     * through while the value changes.
     */
    private fun heidOtherSeekbar(draggedItem: View) {
        for (item in seekBarllList!!) {
            if (item != draggedItem)
                item.visibility = View.INVISIBLE
        }
        ll_showcolorset.background = null
    }

    /**
     * With isDettach true it clears the snapshot and writes each default to both the camera and
     * its seekbar. Otherwise it only restores the snapshot to the seekbars, though a changed
     * progress still fires onProgressChanged, which sends the value for every bar except the
     * sixth.
     */
    private fun setDefaltList() {
        if (isDettach) {
            mTempValues?.clear()
            if (defaultValues == null || defaultValues!!.size == 0)
                return
            for (i in 0 until defaultValues!!.size) {
                val id_get = setKeys[i]
                val value = defaultValues!![i]
                setValue(id_get, value)
                val seekbar = seekBarList!![i]
                seekbar.progress = value
            }
        } else {
            if (mTempValues == null || mTempValues!!.size == 0) return
            for (i in 0 until mTempValues!!.size) {
                val value = mTempValues!![i]
                val seekbar = seekBarList!![i]
                seekbar.progress = value
            }
        }
    }

    /**
     * Same restore as the first branch of setDefaltList, run regardless of isDettach; used by
     * tv_reset.
     */
    private fun setDefaltList2() {
        mTempValues?.clear()
        if (defaultValues == null || defaultValues!!.size == 0)
            return
        for (i in 0 until defaultValues!!.size) {
            val id_get = setKeys[i]
            val value = defaultValues!![i]
            setValue(id_get, value)
            val seekbar = seekBarList!![i]
            seekbar.progress = value
        }
    }

    /**
     * Reads the current value of every id in setKeys order, so defaultValues[i] belongs to
     * setKeys[i].
     */
    private fun getDefaltList() {
        defaultValues?.clear()
        for (i in 0 until setKeys.size) {
            val id_get = setKeys[i]
            defaultValues?.add(getValue(id_get))
        }
    }

    /**
     * Brings every row back with the translucent #33000000 background, then records the progress
     * of all eight seekbars in setKeys order.
     */
    private fun showAllSeekBar() {
        for (item in seekBarllList!!) {
            item.visibility = View.VISIBLE
        }
        ll_showcolorset.setBackgroundColor(Color.parseColor("#33000000"))
        mTempValues?.clear()
        for (i in 0 until setKeys.size) {
            mTempValues?.add(seekBarList!![i].progress)
        }
    }

    /**
     * Back first closes an open color panel, otherwise it starts or confirms exit; the dim
     * background is hidden either way.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            findViewById<View>(R.id.bg_colorset).visibility = View.GONE
            if (ll_showcolorset.visibility == View.VISIBLE) {
                ll_showcolorset.visibility = View.GONE
            } else {
                exit();
            }
        }

        return false
    }

    /**
     * The first press shows a toast and opens a two-second window through ISEXIT_MSG; a second
     * press inside it finishes the activity.
     */
    fun exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), getString(R.string.main_play_toast7exit), Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessageDelayed(ISEXIT_MSG, 2000);
        } else {
           finish()
        }
    }

    /**
     * Opens the app-store listing for this package in a new task; any failure, such as no store to
     * handle the intent, is shown as a toast.
     */
    private fun toAppDetail() {
        try {
            var uri: Uri = Uri.parse("market://details?id=" + "com.evnedor.snakecamera")
            var intent: Intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("com.android.vending")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "erro = " + e.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes the frame rate, such as 30fps, into tv_showTime, the same view the clock uses.
     */
    internal var mOYIFrameRateCallbck: OYIFrameRateCallbck = object : OYIFrameRateCallbck() {
        override fun resultFrameRate(frameRate: Int) {
            (tv_showTime as TextView).text = frameRate.toString() + "fps"
        }
    }

    private var mIFrameCallback: IFrameCallback = FrameCallback()
}
