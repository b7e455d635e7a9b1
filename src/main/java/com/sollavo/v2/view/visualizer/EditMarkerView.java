/*
 * Turns touch events on the marker into start, move and end calls on one EditMarkerListener, and
 * draws the marker from the view's own size alone.
 */
package com.sollavo.v2.view.visualizer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A trim marker over the waveform: a bar with a handle, dragged sideways. Its listener hears the
 * drag with the finger's x on the screen, which does not move with the marker.
 */
public class EditMarkerView extends View {

    public interface EditMarkerListener {
        void markerTouchStart(EditMarkerView view, float x);

        void markerTouchMove(EditMarkerView view, float x);

        void markerTouchEnd(EditMarkerView view);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EditMarkerView(Context context) {
        this(context, null);
    }

    public EditMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0xF2, 0xA5, 0x16));
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setOnTouchListener(final EditMarkerListener listener) {
        // Replaces any touch listener set before; listener must not be null.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        listener.markerTouchStart(EditMarkerView.this, event.getRawX());
                        // Consuming the down event is what makes Android deliver the following
                        // moves and the up to this listener.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        listener.markerTouchMove(EditMarkerView.this, event.getRawX());
                        return true;
                    case MotionEvent.ACTION_UP:
                    // A cancelled gesture also ends the drag, so the listener hears an end either
                    // way.
                    case MotionEvent.ACTION_CANCEL:
                        listener.markerTouchEnd(EditMarkerView.this);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 4-pixel bar runs the full height at the centre, and the handle's diameter is the
        // view's width: a 40×200 view gets a bar from x 18 to 22 and a circle of radius 20 at y
        // 100.
        float cx = getWidth() / 2f;
        canvas.drawRect(cx - 2, 0, cx + 2, getHeight(), paint);
        canvas.drawCircle(cx, getHeight() / 2f, getWidth() / 2f, paint);
    }
}
