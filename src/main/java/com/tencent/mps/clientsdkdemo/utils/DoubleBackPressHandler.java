/*
 * Runs an action only when back is pressed twice within two seconds. The first press sets a flag,
 * shows a toast and schedules a reset of that flag 2000 ms later. Owners should call onDestroy so
 * that a pending reset is dropped.
 */
package com.tencent.mps.clientsdkdemo.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.tencent.mps.clientsdkdemo.R;

public class DoubleBackPressHandler {

    private boolean mDoubleBackToExitPressedOnce = false;
    /**
     * new Handler() binds to the Looper of the creating thread, so build this object on a thread
     * that has one, such as the main thread.
     */
    private final Handler mHandler = new Handler();
    private final Context mContext;

    public DoubleBackPressHandler(Context context){
        this.mContext = context;
    }

    public void onBackPressed(Runnable runnable) {
        if (mDoubleBackToExitPressedOnce) {
            runnable.run();
            return;
        }

        mDoubleBackToExitPressedOnce = true;
        Toast.makeText(mContext, mContext.getResources().getString(R.string.press_again_toast), Toast.LENGTH_SHORT).show();

        mHandler.postDelayed(mResetDoubleBackFlag, 2000);
    }

    public void onDestroy() {
        mHandler.removeCallbacks(mResetDoubleBackFlag);
    }

    private final Runnable mResetDoubleBackFlag = () -> mDoubleBackToExitPressedOnce = false;
}
