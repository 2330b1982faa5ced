package com.tencent.mps.tie.api;

/**
 * Super-resolution pass. The work is done by the native engine in libtsrsdk, which TSRSdk loads.
 * Create it once TSRSdk reports AVAILABLE, and init, render and deInit it on the thread whose GL
 * context owns the textures.
 */
public class TSRPass {
    public enum TSRAlgorithmType {
        STANDARD,
        STANDARD_COLOR_RETOUCHING_EXT,
        PROFESSIONAL,
        PROFESSIONAL_COLOR_RETOUCHING_EXT
    }

    public enum TSRInitStatusCode {
        SUCCESS(0, "Success"),
        SDK_LICENSE_STATUS_NOT_AVAILABLE(1, "The SDK license is not available");

        private final int code;
        private final String description;

        TSRInitStatusCode(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        static TSRInitStatusCode findEnumByCode(int code) {
            for (TSRInitStatusCode enumItem : TSRInitStatusCode.values()) {
                if (enumItem.code == code) {
                    return enumItem;
                }
            }
            throw new IllegalArgumentException("code is not support");
        }
    }

    private long mTsrPass;

    public TSRPass(TSRAlgorithmType algorithmType) {
        mTsrPass = nativeCreateTsrPass(algorithmType.ordinal());
    }

    /**
     * The output is the input size times srRatio.
     */
    public TSRInitStatusCode init(int inputWidth, int inputHeight, float srRatio) {
        return TSRInitStatusCode.findEnumByCode(nativeInitTsrPass(mTsrPass, inputWidth, inputHeight, srRatio));
    }

    /**
     * Returns the id of the output texture.
     */
    public int render(int inputTextureId) {
        return nativeRenderTsrPass(mTsrPass, inputTextureId);
    }

    public void deInit() {
        if (mTsrPass == 0) {
            return;
        }
        nativeDestroyTsrPass(mTsrPass);
        mTsrPass = 0;
    }

    private static native long nativeCreateTsrPass(int algorithmType);

    private static native int nativeInitTsrPass(long pass, int inputWidth, int inputHeight, float srRatio);

    private static native int nativeRenderTsrPass(long pass, int inputTextureId);

    private static native void nativeDestroyTsrPass(long pass);
}
