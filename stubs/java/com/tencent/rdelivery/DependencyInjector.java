// Stand-in for the remote-config client's dependency holder; its config server can't be had here,
// so none of the dependencies is used.
package com.tencent.rdelivery;

import com.tencent.rdelivery.dependencyimpl.HandlerTask;
import com.tencent.rdelivery.dependencyimpl.HttpsURLConnectionNetwork;
import com.tencent.rdelivery.dependencyimpl.MmkvStorage;
import com.tencent.rdelivery.dependencyimpl.SystemLog;

public class DependencyInjector {
    public DependencyInjector(HttpsURLConnectionNetwork network, MmkvStorage.MmkvStorageFactory storageFactory,
            HandlerTask task, SystemLog log) {
    }
}
