package com.sollavo.v2.activities;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.ui.ads.AdsManager;

/**
 * Base of every screen: installs the toolbar of its layout as the action bar, with the title in
 * the toolbar's own title view, and runs onContentViewSet once the layout is set.
 */
public abstract class TrackableActivity extends AppCompatActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(!isMainScreen());
        }
        onContentViewSet();
    }

    /** The floating ad shows on the page if the page allows it. */
    @Override
    protected void onResume() {
        super.onResume();
        AdsManager.getInstance(this).showFloatingAd(this, isFloatingPage(), getScrollView());
    }

    /** Runs right after the layout is set, before the subclass's own setup. */
    protected void onContentViewSet() {
    }

    protected boolean isMainScreen() {
        return false;
    }

    public void setToolbarTitle(String title) {
        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Whether a floating ad may show on this page. */
    protected boolean isFloatingPage() {
        return false;
    }

    /** The screen's scrolling list, if it has one. */
    protected RecyclerView getScrollView() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
