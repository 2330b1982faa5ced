// Stand-in for the remote-config client's dependency holder; its config server can't be had here.
package com.tencent.rdelivery;

import com.tencent.rdelivery.dependencyimpl.HandlerTask;
import com.tencent.rdelivery.dependencyimpl.HttpsURLConnectionNetwork;
import com.tencent.rdelivery.dependencyimpl.MmkvStorage;
import com.tencent.rdelivery.dependencyimpl.SystemLog;

public class DependencyInjector {
    public final HttpsURLConnectionNetwork network;
    public final MmkvStorage.MmkvStorageFactory storageFactory;
    public final HandlerTask task;
    public final SystemLog log;

    public DependencyInjector(HttpsURLConnectionNetwork network, MmkvStorage.MmkvStorageFactory storageFactory,
            HandlerTask task, SystemLog log) {
        this.network = network;
        this.storageFactory = storageFactory;
        this.task = task;
        this.log = log;
    }
}
