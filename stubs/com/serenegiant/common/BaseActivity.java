/* Stand-in for the UVC camera library (not served by any registry): base of the camera screens, with a worker thread and permission checks. */
package com.serenegiant.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class BaseActivity extends Activity {
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    /** Runs task on the UI thread after delay ms (at once when called there with no delay). */
    public final void runOnUiThread(Runnable task, long delay) {
        if (delay <= 0 && Looper.myLooper() == Looper.getMainLooper()) task.run();
        else mUIHandler.postDelayed(task, delay);
    }

    /** Runs task on this screen's worker thread after delay ms. */
    protected final synchronized void queueEvent(Runnable task, long delay) {
        if (mWorkerHandler == null) {
            mWorkerThread = new HandlerThread("BaseActivity");
            mWorkerThread.start();
            mWorkerHandler = new Handler(mWorkerThread.getLooper());
        }
        mWorkerHandler.postDelayed(task, delay);
    }

    @Override
    protected synchronized void onDestroy() {
        if (mWorkerThread != null) mWorkerThread.quitSafely();
        mWorkerThread = null;
        mWorkerHandler = null;
        super.onDestroy();
    }

    protected boolean checkPermissionWriteExternalStorage() {
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean checkPermissionAudio() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the camera permission when it is missing; messageId names why it is needed. */
    protected boolean checkPermissionCamera(int messageId) {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) return true;
        requestPermissions(new String[]{Manifest.permission.CAMERA}, messageId & 0xffff);
        return false;
    }
}
