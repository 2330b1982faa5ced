/*
 * Immutable holder for two frame-timeout thresholds and an optional listener. The constructor
 * rejects non-positive thresholds, and the getters return the stored values unchanged. Nothing
 * here counts or times frames; the nested FallbackListener is only declared, so whatever detects
 * timeouts must read these values and call onFallback itself.
 */
package com.tencent.mps.tie.api.config;

/**
 * 帧超时降级配置类
 * 用于设置渲染超时降级的参数
 */
public class AutoFallbackConfig {
    
    private final int consecutiveTimeoutFrames;
    private final int timeoutDurationMs;
    private final FallbackListener listener;

    /**
     * 降级通知回调接口
     */
    public interface FallbackListener {
        /**
         * 降级触发时的回调
         */
        void onFallback(int timeoutFrames, int totalTimeouts);
    }

    /**
     * 构造函数
     * @param consecutiveTimeoutFrames 连续超时帧数阈值
     * @param timeoutDurationMs 单帧超时时长阈值（毫秒）
     * @param listener 降级回调监听器
     */
    public AutoFallbackConfig(int consecutiveTimeoutFrames, int timeoutDurationMs, FallbackListener listener) {
        // Zero or a negative value for either threshold throws IllegalArgumentException before any
        // field is set; the listener is not checked and may be null.
        if (consecutiveTimeoutFrames <= 0 || timeoutDurationMs <= 0) {
            throw new IllegalArgumentException("Parameters must be positive");
        }
        this.consecutiveTimeoutFrames = consecutiveTimeoutFrames;
        this.timeoutDurationMs = timeoutDurationMs;
        this.listener = listener;
    }

    /**
     * 获取连续超时帧数阈值
     */
    public int getConsecutiveTimeoutFrames() {
        return consecutiveTimeoutFrames;
    }

    /**
     * 获取降级回调监听器
     */
    public FallbackListener getListener() {
        return listener;
    }
    
    /**
     * 获取单帧超时时长阈值
     */
    public int getTimeoutDurationMs() {
        return timeoutDurationMs;
    }
}
