package com.sollavo.v2.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Pattern;

/**
 * Text view for tweets: unless formatting is suppressed, the text it is given shows its web
 * addresses, @mentions and #hashtags as links (to the Twitter pages of the user and the hashtag).
 * The links are shown, not followed: a tap still goes to the view's parent (the tile).
 */
public class TwitterTextView extends AppCompatTextView {

    private static final Pattern MENTION = Pattern.compile("@\\w+");
    private static final Pattern HASHTAG = Pattern.compile("#\\w+");
    private static final String TWITTER_URL = "https://twitter.com/";
    private static final Linkify.TransformFilter WITHOUT_SIGN = (match, url) -> url.substring(1);

    private boolean suppressFormatting;

    public TwitterTextView(Context context) {
        super(context);
    }

    public TwitterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Applies to the text set afterwards. */
    public void setSuppressFormatting(boolean suppressFormatting) {
        this.suppressFormatting = suppressFormatting;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (suppressFormatting || TextUtils.isEmpty(text)) {
            super.setText(text, type);
            return;
        }
        SpannableString formatted = new SpannableString(text);
        Linkify.addLinks(formatted, Linkify.WEB_URLS);
        Linkify.addLinks(formatted, MENTION, TWITTER_URL, null, WITHOUT_SIGN);
        Linkify.addLinks(formatted, HASHTAG, TWITTER_URL + "hashtag/", null, WITHOUT_SIGN);
        super.setText(formatted, BufferType.SPANNABLE);
    }
}
