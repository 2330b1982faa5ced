// Stand-in for the remote-config client's key-value storage; its config server can't be had here,
// so nothing is stored.
package com.tencent.rdelivery.dependencyimpl;

public class MmkvStorage {
    public static class MmkvStorageFactory {
    }
}
