/*
 * Shows a web page inside the app. The intent's URL and title extras are read back in onCreate:
 * the title goes into the toolbar, and the URL loads into a WebView with JavaScript on.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nobexinc.v2.rc.R;

/**
 * Shows a web page inside the app, under a toolbar with the page's title.
 */
public class WebActivity extends TrackableActivity {

    public static final String WEB_URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    public static final String WEB_TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";

    /**
     * Only the URL and title extras are read by onCreate.
     */
    public static Intent getWebActivityIntent(Context context, String url, String title, boolean allowLandscape, boolean showMenuButton, boolean showSummary) {
        return new Intent(context, WebActivity.class)
                .putExtra(WEB_URL_KEY, url)
                .putExtra(WEB_TITLE_KEY, title)
                .putExtra("com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY", allowLandscape)
                .putExtra("com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY", showMenuButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setToolbarTitle(getIntent().getStringExtra(WEB_TITLE_KEY));
        WebView webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getStringExtra(WEB_URL_KEY);
        // Without a URL extra, the page stays empty under the toolbar.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
