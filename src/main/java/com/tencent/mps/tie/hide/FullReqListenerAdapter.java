/*
 * Bridges the RDelivery full-request result callback to ShiplyHelper.InitListener and logs both
 * outcomes.
 */
package com.tencent.mps.tie.hide;

import android.util.Log;

import com.tencent.rdelivery.listener.FullReqResultListener;

public final class FullReqListenerAdapter implements FullReqResultListener {
    public final ShiplyHelper.InitListener listener;

    public FullReqListenerAdapter(ShiplyHelper.InitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        Log.i("ShiplyHelper", "FullReqResultListener onSuccess");
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onFail(String message) {
        // A failure is only logged; InitListener has no failure method and is not called here.
        Log.i("ShiplyHelper", "FullReqResultListener onFail. " + message);
    }

}
