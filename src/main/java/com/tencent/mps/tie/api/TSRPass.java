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

    /**
     * The engine's init codes are the ordinals: 0 success, 1 no available license.
     */
    public enum TSRInitStatusCode {
        SUCCESS("Success"),
        SDK_LICENSE_STATUS_NOT_AVAILABLE("The SDK license is not available");

        private final String description;

        TSRInitStatusCode(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private final long mTsrPass;

    public TSRPass(TSRAlgorithmType algorithmType) {
        mTsrPass = nativeCreateTsrPass(algorithmType.ordinal());
    }

    /**
     * The output is the input size times srRatio.
     */
    public TSRInitStatusCode init(int inputWidth, int inputHeight, float srRatio) {
        return TSRInitStatusCode.values()[nativeInitTsrPass(mTsrPass, inputWidth, inputHeight, srRatio)];
    }

    /**
     * Returns the id of the output texture.
     */
    public int render(int inputTextureId) {
        return nativeRenderTsrPass(mTsrPass, inputTextureId);
    }

    public void deInit() {
        nativeDestroyTsrPass(mTsrPass);
    }

    private static native long nativeCreateTsrPass(int algorithmType);

    private static native int nativeInitTsrPass(long pass, int inputWidth, int inputHeight, float srRatio);

    private static native int nativeRenderTsrPass(long pass, int inputTextureId);

    private static native void nativeDestroyTsrPass(long pass);
}
