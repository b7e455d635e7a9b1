/*
 * Stand-in for com.clockbyte.admobadapter.AdViewHelper of the admobadapter library, which no
 * registry serves: puts a native ad's headline, body and call to action into the views of the
 * app's ad layouts (ids ad_headline, ad_body, ad_call_to_action); no ad empties them.
 */
package com.clockbyte.admobadapter;

import android.view.View;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.nobexinc.v2.rc.R;

public class AdViewHelper {

    private AdViewHelper() {
    }

    public static void bindFacebookNativeAdView(View adView, NativeAd ad, boolean isLarge) {
        bind(adView, ad != null ? ad.getAdHeadline() : null, ad != null ? ad.getAdBodyText() : null,
                ad != null ? ad.getAdCallToAction() : null);
    }

    public static void bindUnifiedView(UnifiedNativeAdView adView, UnifiedNativeAd ad, boolean isLarge) {
        bind(adView, ad != null ? ad.getHeadline() : null, ad != null ? ad.getBody() : null,
                ad != null ? ad.getCallToAction() : null);
    }

    private static void bind(View adView, CharSequence headline, CharSequence body, CharSequence callToAction) {
        setText(adView.findViewById(R.id.ad_headline), headline);
        setText(adView.findViewById(R.id.ad_body), body);
        setText(adView.findViewById(R.id.ad_call_to_action), callToAction);
    }

    private static void setText(View view, CharSequence text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
