package com.tencent.mps.clientsdkdemo.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolling waveform: each amplitude appended at the end becomes one vertical bar centred on the
 * middle line, newest on the right; the oldest bars drop off once the view is full.
 */
public class SoundWaveView extends View {
    /**
     * The largest amplitude expected: the RMS of 8-bit samples stays below 128.
     */
    private static final float MAX_AMPLITUDE = 128f;
    private static final float BAR_STEP_DP = 4f;
    private final List<Float> mAmplitudes = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mBarStep;

    public SoundWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarStep = BAR_STEP_DP * getResources().getDisplayMetrics().density;
        mPaint.setColor(Color.rgb(0x00, 0x6E, 0xFF));
        mPaint.setStrokeWidth(mBarStep / 2);
    }

    /**
     * Can be called from any thread; the view redraws on the main thread.
     */
    public synchronized void addDataEnd(float amplitude) {
        mAmplitudes.add(Math.min(amplitude, MAX_AMPLITUDE));
        int max = Math.max(1, (int) (getWidth() / mBarStep));
        while (mAmplitudes.size() > max) {
            mAmplitudes.remove(0);
        }
        postInvalidate();
    }

    public synchronized void clear() {
        mAmplitudes.clear();
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        float x = getWidth() - mBarStep / 2;
        for (int i = mAmplitudes.size() - 1; i >= 0; i--, x -= mBarStep) {
            float half = Math.max(1f, mAmplitudes.get(i) / MAX_AMPLITUDE * middle);
            canvas.drawLine(x, middle - half, x, middle + half, mPaint);
        }
    }
}
