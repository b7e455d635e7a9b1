/*
 * Keeps one shared playlist for the full player. setupList picks the podcasts or videos page from
 * the store's features, builds a fresh adapter and listens to the store under that page's
 * notification key. Posts the store already holds are shown at once through onModelFetched, and
 * later fetches arrive through the same method, replacing both the cached posts and the adapter's
 * list. Each setupList call that gets past its checks first unregisters the previous key, so only
 * one key is listened to at a time.
 */
package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.MiniPlayerView;

import java.util.List;

/**
 * The full player's playlist: the posts of the station's page for the player's kind (podcasts for
 * a show, videos for a video), filled in as they arrive.
 */
public class FullPlayerUtils implements DataStore.ModelsListener {

    private static FullPlayerUtils instance;

    private GenericListAdapter.GenericListListener listener;
    private GenericListAdapter adapter;
    private String notification;
    private List<PostModel> posts;

    public static synchronized FullPlayerUtils getInstance() {
        if (instance == null) {
            instance = new FullPlayerUtils();
        }
        return instance;
    }

    public void setListener(GenericListAdapter.GenericListListener listener) {
        this.listener = listener;
    }

    public List<PostModel> getPosts() {
        return posts;
    }

    /** The playlist of the player's kind, or null when it has none (no type yet, or live). */
    public GenericListAdapter setupList(Context context, GenericListAdapter.GenericListListener listener, MiniPlayerView.PlayerType type) {
        PageFeatureModel features = SollavoDataStore.getInstance().getFeaturesModel();
        // These early returns, and the one for a missing page, leave the earlier registration and
        // adapter as they were.
        if (type == null || type == MiniPlayerView.PlayerType.LIVEPLAYER || features == null) {
            return null;
        }
        boolean video = type == MiniPlayerView.PlayerType.VIDEOPLAYER;
        PageModel page = features.getPageModel(video ? PageModel.Type.VIDEOS : PageModel.Type.PODCAST);
        if (page == null) {
            return null;
        }
        PostsModel.Type postsType = video ? PostsModel.Type.VIDEOS : PostsModel.Type.PODCASTS;
        // The old key is dropped first, so switching between podcasts and videos does not leave
        // this object receiving both lists.
        if (notification != null) {
            SollavoDataStore.getInstance().unregisterListener(this, notification);
        }
        adapter = new GenericListAdapter(listener);
        // For a show, this key is the PODCASTS notification prefix plus the podcast page's source.
        notification = postsType.getNotification() + page.getSource();
        SollavoDataStore.getInstance().registerListener(this, notification);
        PostsModel model = SollavoDataStore.getInstance().getPosts(postsType, page.getSource(), false);
        // With no model yet, the new adapter stays empty until the listener is called.
        if (model != null) {
            onModelFetched(notification, model);
        }
        return adapter;
    }

    @Override
    public void onModelFetched(String key, Object model) {
        // This relies on a PostsModel and on an adapter set by setupList. getPosts then returns
        // the same list.
        posts = ((PostsModel) model).getPosts();
        adapter.setPosts(posts);
    }

    /**
     * A failed fetch leaves the current posts and adapter unchanged.
     */
    @Override
    public void onModelFetchFailed(String key, Throwable error) {
    }
}
