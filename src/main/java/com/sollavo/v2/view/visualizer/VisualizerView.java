package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The recording's waveform: one bar per sampling interval, the whole clip spread over the view's
 * width, so that a point of the view stands for the same share of the clip. Bars outside the left
 * and right offsets (the trim selection) are drawn dimmed. Amplitudes may come from the recording
 * thread; the view redraws on the main thread.
 */
public class VisualizerView extends View {

    private final List<Integer> amplitudes = new ArrayList<>();
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimmed = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int leftOffset;
    private int rightOffset = -1;

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar.setColor(Color.rgb(0x2E, 0x5B, 0xD8));
        dimmed.setColor(Color.rgb(0xB0, 0xB8, 0xC8));
    }

    /** Adds the peak amplitude (0..32767) of the latest interval. Any thread. */
    public void addAmplitude(int amplitude) {
        synchronized (amplitudes) {
            amplitudes.add(amplitude);
        }
        postInvalidate();
    }

    /** Shows these amplitudes in place of the present ones. Any thread. */
    public void setAmplitudes(List<Integer> values) {
        synchronized (amplitudes) {
            amplitudes.clear();
            amplitudes.addAll(values);
        }
        postInvalidate();
    }

    /** Drops the waveform. Any thread. */
    public void clear() {
        synchronized (amplitudes) {
            amplitudes.clear();
        }
        clearOffsets();
    }

    public void clearOffsets() {
        leftOffset = 0;
        rightOffset = -1;
        postInvalidate();
    }

    public void setLeftOffset(int x) {
        leftOffset = x;
        invalidate();
    }

    public void setRightOffset(int x) {
        rightOffset = x;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float mid = getHeight() / 2f;
        synchronized (amplitudes) {
            int count = amplitudes.size();
            if (count == 0) {
                return;
            }
            float step = (float) getWidth() / count;
            int right = rightOffset < 0 ? getWidth() : rightOffset;
            for (int i = 0; i < count; i++) {
                float x = i * step;
                float half = Math.max(1f, mid * amplitudes.get(i) / 32767f);
                Paint paint = x < leftOffset || x >= right ? dimmed : bar;
                canvas.drawRect(x, mid - half, x + Math.max(1f, step * 0.7f), mid + half, paint);
            }
        }
    }
}
