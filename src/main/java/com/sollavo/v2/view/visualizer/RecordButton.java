package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The recorder's round main button. Its state says what the recorder is doing, and its icon what a
 * tap does next: record, pause, resume, play or stop the trimmed part, wait for the upload, done.
 */
public class RecordButton extends View {

    public enum RecordState {
        INITIAL, RECORDING, RECORD_PAUSED, PLAYING_EDIT, PAUSED_EDIT, UPLOADING, UPLOADED
    }

    private static final float SMALL_SCALE = 0.7f;

    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private RecordState state = RecordState.INITIAL;

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle.setColor(Color.rgb(0xD8, 0x2E, 0x3F));
        icon.setColor(Color.WHITE);
        icon.setStrokeWidth(6f);
        icon.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
    }

    public RecordState getButtonState() {
        return state;
    }

    public void setButtonState(RecordState state) {
        this.state = state;
        invalidate();
    }

    /** Shrinks the button once recording has started, to make room for the waveform. */
    public void downscale() {
        animate().scaleX(SMALL_SCALE).scaleY(SMALL_SCALE).start();
    }

    /** Back to the big button of the first screen. */
    public void upscale() {
        animate().scaleX(1f).scaleY(1f).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        float s = r * 0.4f;
        canvas.drawCircle(cx, cy, r, circle);
        icon.setStyle(Paint.Style.FILL);
        path.reset();
        switch (state) {
            case INITIAL:
                // microphone: a rounded capsule on a stand
                rect.set(cx - s / 2, cy - s, cx + s / 2, cy + s / 3);
                canvas.drawRoundRect(rect, s / 2, s / 2, icon);
                canvas.drawLine(cx, cy + s / 3, cx, cy + s, icon);
                break;
            case RECORDING:
            case PLAYING_EDIT:
                // pause: two bars
                canvas.drawRect(cx - s * 0.8f, cy - s, cx - s * 0.25f, cy + s, icon);
                canvas.drawRect(cx + s * 0.25f, cy - s, cx + s * 0.8f, cy + s, icon);
                break;
            case RECORD_PAUSED:
                // record on: a dot
                canvas.drawCircle(cx, cy, s * 0.8f, icon);
                break;
            case PAUSED_EDIT:
                // play: a triangle
                path.moveTo(cx - s * 0.7f, cy - s);
                path.lineTo(cx + s, cy);
                path.lineTo(cx - s * 0.7f, cy + s);
                path.close();
                canvas.drawPath(path, icon);
                break;
            case UPLOADING:
                icon.setStyle(Paint.Style.STROKE);
                rect.set(cx - s, cy - s, cx + s, cy + s);
                canvas.drawArc(rect, 0, 270, false, icon);
                break;
            case UPLOADED:
                // a check mark
                icon.setStyle(Paint.Style.STROKE);
                path.moveTo(cx - s, cy);
                path.lineTo(cx - s / 3, cy + s * 0.7f);
                path.lineTo(cx + s, cy - s * 0.6f);
                canvas.drawPath(path, icon);
                break;
        }
    }
}
