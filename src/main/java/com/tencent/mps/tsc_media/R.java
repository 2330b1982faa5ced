package com.tencent.mps.tsc_media;

public final class R {
    private R() {
    }
}
