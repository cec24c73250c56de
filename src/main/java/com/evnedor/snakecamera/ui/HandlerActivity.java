/*
 * Keeps an on-screen clock refreshed about once a second. initHandler finds the timer view in the
 * current activity and posts a first message after 300 ms. Each handled message formats the time
 * into startTime, writes it to the view on the UI thread and posts the next message 1000 ms later.
 * The handler, view and string are static, so all instances share one loop, which killHandler
 * stops.
 */
package com.evnedor.snakecamera.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.evnedor.snakecamera.R;
import com.evnedor.snakecamera.common.GlobalVariable;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HandlerActivity extends MainActivity {
    private static class HandlerUpdateView extends Handler {
        private final WeakReference<MainActivity> mActivity;

        HandlerUpdateView(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if(message.what == 888) {
                GlobalVariable.activity.runOnUiThread(() -> {
                    // The "hh" pattern gives a 12-hour hour with no AM/PM marker, so 14:05 shows
                    // as 02:05.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
                    startTime = dateFormat.format(new Date());
                    timer.setText(startTime);
                });
                // Each tick posts its successor, so dropping the one pending message with
                // removeMessages ends the loop.
                handlerUpdateView.sendEmptyMessageDelayed(888, 1000);
            }
        }
    }

    public static HandlerUpdateView handlerUpdateView;
    private static TextView timer;
    public static String startTime;

    static void initHandler() {
        // An earlier instance's loop ends here, since its onDestroy leaves the statics to this one.
        killHandler();
        handlerUpdateView = new HandlerUpdateView(GlobalVariable.activity);
        timer = GlobalVariable.activity.findViewById(R.id.timer);
        handlerUpdateView.sendEmptyMessageDelayed(888, 300);
    }

    static void killHandler() {
        if(handlerUpdateView != null)
            handlerUpdateView.removeMessages(888);
    }
}
