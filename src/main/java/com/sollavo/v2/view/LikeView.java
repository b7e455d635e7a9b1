/*
 * Builds its two buttons in code and keeps one Rating for the model it currently shows. A tap
 * computes the next Rating from the current one. showRating turns LIKE or DISLIKE into a selected,
 * fully opaque button, while every other value leaves both buttons dimmed. setShow and setSong
 * both go through showTarget, which decides whether the stored rating survives.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.nobexinc.v2.rc.R;

/**
 * Like/dislike bar of a show or song. A tap on like or dislike rates what the bar shows, a second
 * tap on the same button takes the rating back; the rating is kept while the bar shows the same
 * show or song. With nothing to rate the buttons are hidden.
 */
public class LikeView extends LinearLayout {

    /** The screen the bar sits on. */
    public enum LikeViewState {
        HOME, CAR, FULL_PLAYER
    }

    private static final float UNRATED_ALPHA = 0.5f;

    private final ImageView likeButton;
    private final ImageView dislikeButton;
    private Model target;
    private Rating rating = Rating.IDLE;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        likeButton = addButton(context, R.drawable.like_view_like, R.string.like_view_like);
        dislikeButton = addButton(context, R.drawable.like_view_dislike, R.string.like_view_dislike);
        // Example: from IDLE a like tap gives LIKE. A second like tap gives UNLIKE, which leaves
        // both buttons dimmed. A dislike tap while LIKE gives DISLIKE directly.
        likeButton.setOnClickListener(v -> rate(rating == Rating.LIKE ? Rating.UNLIKE : Rating.LIKE));
        dislikeButton.setOnClickListener(v -> rate(rating == Rating.DISLIKE ? Rating.UNDISLIKE : Rating.DISLIKE));
        // Starts with no target, so the buttons are hidden and the rating is IDLE.
        showTarget(null);
    }

    private ImageView addButton(Context context, int drawable, int description) {
        ImageView button = new ImageView(context);
        // Both buttons get the same square size and end margin from dimension resources.
        int size = getResources().getDimensionPixelSize(R.dimen.like_view_button_size);
        LayoutParams params = new LayoutParams(size, size);
        params.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.like_view_button_margin));
        button.setImageResource(drawable);
        button.setContentDescription(context.getString(description));
        addView(button, params);
        return button;
    }

    public void setShow(ShowModel show, LikeViewState state) {
        showTarget(show);
    }

    public void setSong(SongModel song, LikeViewState state) {
        showTarget(song);
    }

    private void showTarget(Model model) {
        // The comparison uses equals, so an equal model keeps the rating, while null or a
        // different model resets it to IDLE.
        if (model == null || !model.equals(target)) {
            rating = Rating.IDLE;
        }
        target = model;
        // INVISIBLE rather than GONE keeps the bar's space when there is nothing to rate.
        int visibility = model != null ? VISIBLE : INVISIBLE;
        likeButton.setVisibility(visibility);
        dislikeButton.setVisibility(visibility);
        showRating();
    }

    private void rate(Rating newRating) {
        rating = newRating;
        showRating();
    }

    private void showRating() {
        likeButton.setSelected(rating == Rating.LIKE);
        likeButton.setAlpha(rating == Rating.LIKE ? 1f : UNRATED_ALPHA);
        dislikeButton.setSelected(rating == Rating.DISLIKE);
        dislikeButton.setAlpha(rating == Rating.DISLIKE ? 1f : UNRATED_ALPHA);
    }
}
