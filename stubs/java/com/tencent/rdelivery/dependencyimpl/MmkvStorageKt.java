// Stand-in for the remote-config client's storage set-up; its config server can't be had here. It
// makes the storage root directory and returns it.
package com.tencent.rdelivery.dependencyimpl;

import java.io.File;

public final class MmkvStorageKt {
    private MmkvStorageKt() {
    }

    public static String initMMKV(String rootDir) {
        new File(rootDir).mkdirs();
        return rootDir;
    }
}
