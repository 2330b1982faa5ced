/*
 * String keys naming four render-pass settings: maximum input width and height, algorithm type and
 * the auto fallback configuration.
 */
package com.tencent.mps.tie.api.config;

public class RenderPassConfig {
    public static final String MAX_INPUT_WIDTH = "maxInputWidth";
    public static final String MAX_INPUT_HEIGHT = "maxInputHeight";
    public static final String ALGORITHM_TYPE = "algorithmType";
    public static final String AUTO_FALLBACK_CONFIG = "autoFallbackConfig";
}
