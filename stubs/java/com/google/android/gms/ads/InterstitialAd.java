/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd of Google Mobile Ads (play-services-ads),
 * whose loads never answer under Robolectric. A load answers on the main looper: with an empty ad
 * unit id it fails (ERROR_CODE_INVALID_REQUEST), otherwise one plain ad naming the ad unit is
 * loaded. show puts it over the whole activity with a close button; it shows once.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class InterstitialAd {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    /** The context is the activity the ad shows over. */
    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            } else {
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Dialog ad = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(context);
        close.setText("×");
        close.setContentDescription("Close ad");
        close.setOnClickListener(v -> ad.dismiss());
        TextView text = new TextView(context);
        text.setText("An ad of the ad unit " + adUnitId);
        content.addView(close);
        content.addView(text);
        ad.setContentView(content);
        ad.setOnDismissListener(d -> listener.onAdClosed());
        ad.show();
        listener.onAdOpened();
    }
}
