package com.tencent.mps.tie;

public final class R {
    // Prevents instantiation.
    private R() {
    }
}
