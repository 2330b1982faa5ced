/*
 * Logs every overridden lifecycle callback under the subclass's simple name and lets subclasses
 * close themselves through finishFragment. Closing sends a back press to the hosting activity, or
 * only logs when the fragment is detached. If the fragment's state is already saved, closing is
 * deferred: finishFragment sets a flag, and the next onResume performs the back press and then
 * clears the flag.
 */
package com.tencent.mps.clientsdkdemo.view.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mps.clientsdkdemo.view.preference.PreferenceFragmentCompat;

public class BasePreferenceFragmentCompat extends
    PreferenceFragmentCompat {
    private static final String TAG = "BaseFragmentCompat";
    /**
     * Set only when finishFragment runs after state was saved; onResume consumes it and clears it.
     */
    private boolean
        isFinishingFragment = false;

    @Override
    public void onStart() {
        super.onStart();
        logWithClassName("onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        logWithClassName("onStop()");
    }

    @Override
    public void onPause() {
        super.onPause();
        logWithClassName("onPause()");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logWithClassName("onCreate()");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        logWithClassName("onSaveInstanceState()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logWithClassName("onDestroyView()");
    }

    @Override
    public void onResume() {
        super.onResume();
        logWithClassName("onResume()");
        // Replays a close that was requested while state was saved, now that the fragment is
        // resumed again. The flag is cleared afterwards so the back press fires once per request.
        if (isFinishingFragment) {
            backPressed();
            isFinishingFragment = false;
        }
    }

    private void backPressed() {
        Activity activity = getActivity();
        if (activity == null) {
            logWithClassName("backPressed() activity == null");
            return;
        }
        logWithClassName("backPressed()");
        activity.onBackPressed();
    }

    /**
     * 关闭Fragment，若状态已保存则延迟到onResume时再执行返回
     */
    protected void finishFragment() {
        logWithClassName("finishFragment() isStateSaved:"
            + isStateSaved());
        if (isStateSaved()) {
            isFinishingFragment = true;
        } else {
            backPressed();
        }
    }

    private void logWithClassName(String msg) {
        // getClass() yields the runtime subclass, so all subclasses share one tag but each log
        // line names the concrete fragment.
        Log.d(TAG, getClass().getSimpleName()
            + ": " + msg);
    }

}
