/*
 * Lists a source's posts, picking podcasts or videos from the page's type; every type other than
 * VIDEOS counts as podcasts. The notification key, the store call and the rows follow that choice.
 * Each row keeps its PostModel so a tap can read it back. A video tap starts the video player, and
 * a podcast tap falls to the base class, which opens the post's show.
 */
package com.sollavo.v2.fragments;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab page of posts: the podcasts or the videos of its source. A podcast opens the full player,
 * a video the video player.
 */
public class VideosFragment extends PageListFragment {

    private PostsModel.Type getPostsType() {
        return getDrawerItemType() == PageModel.Type.VIDEOS ? PostsModel.Type.VIDEOS : PostsModel.Type.PODCASTS;
    }

    @Override
    protected String getNotificationKey() {
        return getPostsType().getNotification() + getPageSourceValue();
    }

    @Override
    protected Object load(boolean request) {
        return SollavoDataStore.getInstance().getPosts(getPostsType(), getPageSourceValue(), request);
    }

    @Override
    protected List<Item> toItems(Object model) {
        List<Item> rows = new ArrayList<>();
        for (PostModel post : ((PostsModel) model).getPosts()) {
            // The post itself is the row's model, which onItemTapped casts back; the show may be
            // null.
            rows.add(new Item(post.getTitle(), post.getSubtitle(), post.getShow(), post));
        }
        return rows;
    }

    @Override
    protected void onItemTapped(Item item) {
        PostModel post = (PostModel) item.model;
        if (getPostsType() == PostsModel.Type.VIDEOS) {
            ((PlayerBaseActivity) getActivity()).startActivity(ExpandedPlayerActivity.getVideoIntent(getActivity(),
                    post.getClickURL(), post.getTitle(), post.getSummary(), false, false, false), null, true, false, false);
        } else {
            // Opens the post's show in the full player, or does nothing when the post has no show.
            super.onItemTapped(item);
        }
    }

    /** Plays the first post whose show streams from one of the requested addresses. */
    @Override
    public void searchForRequestedShow(ArrayList<String> uniqueIds) {
        // Uses only the cached posts. With none loaded, the loop runs over an empty list and
        // nothing plays.
        PostsModel posts = (PostsModel) load(false);
        for (PostModel post : posts != null ? posts.getPosts() : new ArrayList<PostModel>()) {
            // Matching is exact on the show's stream URL; the first match is played and later ones
            // are ignored.
            if (post.getShow() != null && uniqueIds.contains(post.getShow().getStreamUrl())) {
                onItemTapped(new Item(post.getTitle(), post.getSubtitle(), post.getShow(), post));
                return;
            }
        }
    }
}
