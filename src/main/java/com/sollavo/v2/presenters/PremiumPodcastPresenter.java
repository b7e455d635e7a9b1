/*
 * Drives a screen of premium podcasts whose list source, title and product name arrive as extras
 * of the activity's intent. The constructor reads the source and builds a SubscriptionPresenter
 * over a SubscriptionModelV2 for that product. loadPosts and getNotificationKey both use that
 * source, so a listener registered under the key refers to the same posts loadPosts returns. On a
 * tap, onPostTapped either starts playback or shows a dialog whose subscribe button takes the same
 * path as the presenter's subscribe event.
 */
package com.sollavo.v2.presenters;

import androidx.appcompat.app.AlertDialog;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.DrawerBaseActivity;
import com.sollavo.v2.models.mvp.SubscriptionModelV2;
import com.sollavo.v2.utils.SubsciptionEventImpl;

/**
 * The premium podcasts of a private collection: its posts come from the server; a premium one
 * plays only for a subscriber of the collection's product, anyone else is asked to subscribe.
 */
public class PremiumPodcastPresenter {
    public static final String PREMIUM_TITLE_KEY = "com.sollavo.premium.TITLE";
    public static final String PREMIUM_DESCRIPTION_KEY = "com.sollavo.premium.DESCRIPTION";
    public static final String PREMIUM_IMAGE_KEY = "com.sollavo.premium.IMAGE";
    public static final String PREMIUM_LIST_SOURCE_KEY = "com.sollavo.premium.LIST_SOURCE";
    public static final String PREMIUM_SKU_NAME_KEY = "com.sollavo.premium.SKU_NAME";

    private final DrawerBaseActivity activity;
    private final String source;
    private final SubscriptionPresenter subscription;
    /**
     * Both the SubscriptionPresenter and the tap dialog's positive button use this listener, so
     * both open the subscription page the same way; the other events keep what
     * SubsciptionEventImpl does.
     */
    private final SubscriptionPresenter.OnSubscriptionEventsListener events = new SubsciptionEventImpl() {
        @Override
        public void onSubscribePressed() {
            activity.openPage(PageModel.Type.SUBSCRIPTION, true);
        }
    };

    public PremiumPodcastPresenter(DrawerBaseActivity activity) {
        this.activity = activity;
        source = activity.getIntent().getStringExtra(PREMIUM_LIST_SOURCE_KEY);
        subscription = new SubscriptionPresenter(activity, new SubscriptionModelV2(activity,
                RegistrationManager.getInstance(activity), activity.getIntent().getStringExtra(PREMIUM_SKU_NAME_KEY)), events);
    }

    public String getNotificationKey() {
        // The podcasts notification prefix followed by the source is the same key form
        // FullPlayerUtils registers under for a page's podcasts.
        return PostsModel.Type.PODCASTS.getNotification() + source;
    }

    /** The collection's posts as the store holds them (null while they are fetched). */
    public PostsModel loadPosts() {
        return SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, source, false);
    }

    public void onPostTapped(PostModel post) {
        ShowModel show = post.getShow();
        // A post without a show has nothing to play, so the tap does nothing.
        if (show == null) {
            return;
        }
        // Only a premium show needs the subscription check; a free one plays for everyone. The
        // show is recorded as played after playback is started.
        if (!show.isPremium() || subscription.isUserSubscribed()) {
            PlaybackServiceHelper.play(activity, show, source);
            PlaybackDataStore.getInstance().setPlayedShow(show);
        } else {
            // The dialog's message comes from the subscription presenter, while its title comes
            // from the intent extra.
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getIntent().getStringExtra(PREMIUM_TITLE_KEY))
                    .setMessage(subscription.fetchSubscriptionDescription())
                    .setPositiveButton(LocaleUtils.getInstance().getString(R.string.subscribe_button_title),
                            (dialog, which) -> events.onSubscribePressed())
                    .setNegativeButton(LocaleUtils.getInstance().getString(R.string.dialog_negative_button), null)
                    .show();
        }
    }

    public void release() {
        // Passed on to the subscription presenter when this presenter is done.
        subscription.abortFiringTheDialog();
    }
}
