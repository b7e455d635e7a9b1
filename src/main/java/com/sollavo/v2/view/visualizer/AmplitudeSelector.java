package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shades, over the waveform, the parts that a trim cuts away: left of the left marker and right of
 * the right marker's outer edge.
 */
public class AmplitudeSelector extends View {

    private static final int LEFT_MARKER = 1;

    private final Paint shade = new Paint();
    private float left;
    private float right = -1;

    public AmplitudeSelector(Context context) {
        this(context, null);
    }

    public AmplitudeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(Color.argb(0x66, 0, 0, 0));
    }

    /** A marker moved: type 1 is the left one at x, type 2 the right one with its outer edge at x. */
    public void setDrawRect(float x, int type) {
        if (type == LEFT_MARKER) {
            left = x;
        } else {
            right = x;
        }
        invalidate();
    }

    public void clear() {
        left = 0;
        right = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (left > 0) {
            canvas.drawRect(0, 0, left, getHeight(), shade);
        }
        if (right >= 0 && right < getWidth()) {
            canvas.drawRect(right, 0, getWidth(), getHeight(), shade);
        }
    }
}
