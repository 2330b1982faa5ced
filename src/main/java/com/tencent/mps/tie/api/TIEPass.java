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

    public enum TIEInitStatusCode {
        SUCCESS(0, "Success"),
        SDK_LICENSE_STATUS_NOT_AVAILABLE(1, "The SDK license is not available");

        private final int code;
        private final String description;

        TIEInitStatusCode(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        static TIEInitStatusCode findEnumByCode(int code) {
            for (TIEInitStatusCode enumItem : TIEInitStatusCode.values()) {
                if (enumItem.code == code) {
                    return enumItem;
                }
            }
            throw new IllegalArgumentException("code is not support");
        }
    }

    private long mTiePass;

    public TIEPass(TIEAlgorithmType algorithmType) {
        mTiePass = nativeCreateTiePass(algorithmType.ordinal());
    }

    public TIEInitStatusCode init(int inputWidth, int inputHeight) {
        return TIEInitStatusCode.findEnumByCode(nativeInitTiePass(mTiePass, inputWidth, inputHeight));
    }

    /**
     * Returns the id of the output texture.
     */
    public int render(int inputTextureId) {
        return nativeRenderTiePass(mTiePass, inputTextureId);
    }

    public void deInit() {
        if (mTiePass == 0) {
            return;
        }
        nativeDestroyTiePass(mTiePass);
        mTiePass = 0;
    }

    private static native long nativeCreateTiePass(int algorithmType);

    private static native int nativeInitTiePass(long pass, int inputWidth, int inputHeight);

    private static native int nativeRenderTiePass(long pass, int inputTextureId);

    private static native void nativeDestroyTiePass(long pass);
}
