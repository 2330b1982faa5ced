package com.tencent.qne;

public final class R {
    private R() {
    }
}
