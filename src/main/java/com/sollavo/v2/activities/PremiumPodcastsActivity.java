/*
 * Shows a premium collection's cover, title and description from the launch extras, above a list
 * of its posts. The presenter owns the posts. While the screen is resumed, it listens to the data
 * store under the presenter's notification key and refills the list from each model that arrives
 * with that key. Tapping a row hands that post back to the presenter, and onDestroy releases it.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;

/** A private collection of premium podcasts: cover, description and its posts. */
public class PremiumPodcastsActivity extends DrawerBaseActivity {

    private PremiumPodcastPresenter premiumPresenter;
    private ArrayAdapter<PostModel> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_podcasts);
        premiumPresenter = new PremiumPodcastPresenter(this);
        setToolbarTitle(getIntent().getStringExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY));
        ((TextView) findViewById(R.id.premium_description)).setText(getIntent().getStringExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY));
        ((SimpleDraweeView) findViewById(R.id.premium_cover)).setImageURI(getIntent().getStringExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY));
        // The base adapter fills text1 with the item's toString, and getView then overwrites it
        // with the title and puts the subtitle in text2.
        adapter = new ArrayAdapter<PostModel>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).getSubtitle());
                return row;
            }
        };
        ListView list = findViewById(R.id.premium_list);
        list.setAdapter(adapter);
        // The row position is used directly as the adapter index, since the list has no header
        // rows.
        list.setOnItemClickListener((parent, row, position, id) -> premiumPresenter.onPostTapped(adapter.getItem(position)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SollavoDataStore.getInstance().registerListener(this, premiumPresenter.getNotificationKey());
        // Posts the presenter already returns are shown at once; later ones come through
        // notifiedModelFetched.
        showPosts(premiumPresenter.loadPosts());
    }

    @Override
    protected void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, premiumPresenter.getNotificationKey());
    }

    @Override
    protected void onDestroy() {
        premiumPresenter.release();
        super.onDestroy();
    }

    @Override
    protected void notifiedModelFetched(String key, Object model) {
        // Calling super first keeps the base handling of the current show and playing songs.
        super.notifiedModelFetched(key, model);
        if (premiumPresenter.getNotificationKey().equals(key)) {
            showPosts((PostsModel) model);
        }
    }

    private void showPosts(PostsModel posts) {
        // A null model leaves the rows as they are; otherwise all rows are replaced, so repeated
        // notifications never duplicate posts.
        if (posts != null) {
            adapter.clear();
            adapter.addAll(posts.getPosts());
        }
    }

    /**
     * Now-playing data isn't shown on this screen.
     */
    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLiveStream) {
    }
}
