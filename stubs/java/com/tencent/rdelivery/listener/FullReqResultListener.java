// Stand-in for the remote-config client's full-request listener; its config server can't be had
// here.
package com.tencent.rdelivery.listener;

public interface FullReqResultListener {
    void onSuccess();

    void onFail(String message);
}
