package com.tencent.mps.tie.api;

/**
 * Image-enhancement pass: same size in and out. The work is done by the native engine in
 * libtsrsdk, which TSRSdk loads. Create it once TSRSdk reports AVAILABLE, and init, render and
 * deInit it on the thread whose GL context owns the textures.
 */
public class TIEPass {
    public enum TIEAlgorithmType {
        STANDARD,
        PROFESSIONAL
    }

    /**
     * The engine's init codes are the ordinals: 0 success, 1 no available license.
     */
    public enum TIEInitStatusCode {
        SUCCESS("Success"),
        SDK_LICENSE_STATUS_NOT_AVAILABLE("The SDK license is not available");

        private final String description;

        TIEInitStatusCode(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private final long mTiePass;

    public TIEPass(TIEAlgorithmType algorithmType) {
        mTiePass = nativeCreateTiePass(algorithmType.ordinal());
    }

    public TIEInitStatusCode init(int inputWidth, int inputHeight) {
        return TIEInitStatusCode.values()[nativeInitTiePass(mTiePass, inputWidth, inputHeight)];
    }

    /**
     * Returns the id of the output texture.
     */
    public int render(int inputTextureId) {
        return nativeRenderTiePass(mTiePass, inputTextureId);
    }

    public void deInit() {
        nativeDestroyTiePass(mTiePass);
    }

    private static native long nativeCreateTiePass(int algorithmType);

    private static native int nativeInitTiePass(long pass, int inputWidth, int inputHeight);

    private static native int nativeRenderTiePass(long pass, int inputTextureId);

    private static native void nativeDestroyTiePass(long pass);
}
