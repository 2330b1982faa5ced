// Stand-in for the remote-config client's network layer; its config server can't be had here, so
// nothing is sent.
package com.tencent.rdelivery.dependencyimpl;

import android.content.Context;

public class HttpsURLConnectionNetwork {
    public HttpsURLConnectionNetwork(Context context) {
    }
}
