/*
 * Routes USB monitor events into the live view activity, which holds all the state this listener
 * reads and writes. Attaching a device requests permission, and the resulting connect opens the
 * activity's camera handler, starts preview on the view's surface texture and hides the
 * disconnected UI. A detach closes the handler and resets the resolution index. A disconnect
 * cancels any pending record runnable and brings back the connect controls. View changes are
 * posted through runOnUiThread.
 */
package com.evnedor.snakecamera

import android.hardware.usb.UsbDevice
import android.util.Log
import android.view.Surface
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.serenegiant.usb.IButtonCallback
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.USBMonitor.UsbControlBlock

internal class DeviceConnectListener(private val activity: LiveViewActivity) : USBMonitor.OnDeviceConnectListener {
    override fun onAttach(device: UsbDevice?) {
        //返回usb权限 授权成功，连接
        activity.mUSBMonitor?.requestPermission(device)
    }

    override fun onDettach(device: UsbDevice?) {
        if (activity.DEBUG) Log.v(activity.TAG, "onDettach:" + device!!.deviceClass)
        Toast.makeText(activity, activity.getString(R.string.main_play_toast4), Toast.LENGTH_SHORT).show()
        activity.isDettach = true //未连接
        activity.mHandlerL?.close()
        activity.mResolutionIndex = 0
        activity.showAppScoreAlert()
    }

    override fun onConnect(device: UsbDevice?, ctrlBlock: UsbControlBlock?, createNew: Boolean) {
        if (activity.DEBUG) Log.v(activity.TAG, "onConnect:" + device!!.deviceClass)
        // The handler opens only if it exists and is not already open, so a repeated connect skips
        // the open, preview start and frame rate callback setup.
        if (activity.mHandlerL != null && !activity.mHandlerL!!.isOpened()) {
            activity.mHandlerL?.open(ctrlBlock, object : IButtonCallback {
                override fun onButton(button: Int, state: Int) {
                    // The 300 ms gap debounces the camera's hardware button, so an event 200 ms
                    // after the last saved photo takes no new photo.
                    if (System.currentTimeMillis() - activity.mSavePhotoTime > 300) {
                        Log.e("UsbButtonClickLis", "拍照按钮:$button; state=$state")
                        activity.savePhotos()
                        activity.mSavePhotoTime = System.currentTimeMillis()
                    }
                }
            })
            // Preview starts only when the view already has a surface texture; otherwise the
            // handler stays open without preview.
            val st = activity.mUVCCameraViewL?.surfaceTexture
            if (st != null) activity.mHandlerL?.startPreview(Surface(st))
            if (activity.isShowFrameRate) {
                //设置帧率回调
                activity.mHandlerL?.setPreviewCallback(activity.mOYIFrameRateCallbck)
            }
        }

        activity.runOnUiThread(object : Runnable {
            override fun run() {
                // Connect controls are hidden only while either one is still visible.
                if (activity.rl_disconnectui.visibility == View.VISIBLE || activity.btn_connect.visibility == View.VISIBLE) {
                    activity.rl_disconnectui.visibility = View.GONE
                    activity.btn_connect.visibility = View.GONE
                    activity.findViewById<TextView>(R.id.btn_connect_set2).visibility = View.GONE
                }
                activity.showFpsView()
            }
        })
    }

    override fun onDisconnect(device: UsbDevice?, ctrlBlock: UsbControlBlock?) {
        // XXX you should check whether the coming device equal to camera device that currently using
        if (activity.DEBUG) Log.v(activity.TAG, "onDisconnect:" + device!!.deviceClass)
        activity.isAutoConnect = false
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                // When a record runnable exists, its pending posts are removed and the layout is
                // reset; with none, both steps are skipped.
                activity.record_thread?.let {
                    activity.handler.removeCallbacks(it)
                    activity.resetDefaufLayout()
                }
                // The disconnected overlay and connect buttons are shown only if the overlay is
                // currently hidden.
                if (activity.rl_disconnectui.visibility == View.GONE) {
                    activity.rl_disconnectui.visibility = View.VISIBLE
                    activity.btn_connect.visibility = View.VISIBLE
                    activity.findViewById<TextView>(R.id.btn_connect_set2).visibility = View.VISIBLE
                }
                activity.show_compared_photo.visibility = View.GONE
                activity.ll_showcolorset.visibility = View.GONE
                activity.findViewById<View>(R.id.bg_colorset).visibility = View.GONE
                activity.heidFpsView()
            }
        })
    }

    override fun onCancel(device: UsbDevice?) {
        if (activity.DEBUG) Log.v(activity.TAG, "onCancel:" + device!!.deviceClass)
    }
}
