package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Fresco image view that takes its height from its width and an image ratio (width / height), as
 * long as its height is wrap_content; with useMeasuredDimension(true) it keeps the size its layout
 * gives it instead.
 */
public class RatioImageView extends SimpleDraweeView {

    private float imageRatio;
    private boolean useMeasuredDimension;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
        applyRatio();
    }

    public void useMeasuredDimension(boolean use) {
        useMeasuredDimension = use;
        applyRatio();
    }

    private void applyRatio() {
        // Fresco's aspect ratio of 0 leaves the measured size as it is
        setAspectRatio(useMeasuredDimension || imageRatio <= 0 ? 0 : imageRatio);
    }
}
