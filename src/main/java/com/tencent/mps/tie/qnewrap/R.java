package com.tencent.mps.tie.qnewrap;

public final class R {
    private R() {
    }
}
