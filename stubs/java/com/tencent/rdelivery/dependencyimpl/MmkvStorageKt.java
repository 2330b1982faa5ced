// Stand-in for the remote-config client's storage set-up; its config server can't be had here, so
// nothing is stored and there is nothing to set up.
package com.tencent.rdelivery.dependencyimpl;

public final class MmkvStorageKt {
    public static void initMMKV(String rootDir) {
    }
}
