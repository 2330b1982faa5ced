package com.tencent.mps.mpa_client;

public final class R {
    // Prevents instantiation.
    private R() {
    }
}
