package com.tencent.rdelivery.reshub;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131755048;
    }

    public static final class style {
        private style() {
        }

        public static final int Common_Dialog = 2131820829;
    }
}
