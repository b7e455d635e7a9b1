/*
 * Stand-in for the Ogury SDK's OguryThumbnailAd (not served): a small ad floating over the
 * activity. A load answers on the main looper with one plain ad naming the ad unit; show puts it
 * over the activity's content at the given dp margins with a close button, which takes it away.
 * Show without a loaded ad is an error (code 0, load failed). The black and white lists are kept
 * only: the stand-in's ad does not follow the user to other screens.
 */
package com.ogury.ed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.presage.common.AdConfig;

public class OguryThumbnailAd {

    private final AdConfig config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OguryThumbnailAdCallback callback;
    private boolean loaded;
    private int width;
    private int height;

    public OguryThumbnailAd(Context context, AdConfig config) {
        this.config = config;
    }

    public void setCallback(OguryThumbnailAdCallback callback) {
        this.callback = callback;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load(int maxWidth, int maxHeight) {
        width = maxWidth;
        height = maxHeight;
        mainHandler.post(() -> {
            loaded = true;
            callback.onAdLoaded();
        });
    }

    public void show(Activity activity, int leftMargin, int topMargin) {
        if (!loaded) {
            callback.onAdError(0);
            return;
        }
        loaded = false;
        float dp = activity.getResources().getDisplayMetrics().density;
        LinearLayout ad = new LinearLayout(activity);
        ad.setOrientation(LinearLayout.VERTICAL);
        ad.setBackgroundColor(Color.DKGRAY);
        TextView text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setText("An ad of the ad unit " + config.getAdUnitId());
        Button close = new Button(activity);
        close.setText("×");
        close.setContentDescription("Close ad");
        ad.addView(close);
        ad.addView(text);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * dp), (int) (height * dp));
        params.leftMargin = (int) (leftMargin * dp);
        params.topMargin = (int) (topMargin * dp);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(ad, params);
        close.setOnClickListener(v -> {
            content.removeView(ad);
            callback.onAdClosed();
        });
        callback.onAdDisplayed();
    }

    public void setBlackListActivities(Class<? extends Activity>... activities) {
    }

    public void setBlackListFragments(Class<? extends Fragment>... fragments) {
    }

    public void setWhiteListPackages(String... packages) {
    }
}
