/*
 * Base for the tab pages: onCreateView is final and hands off to onViewCreate, keeping the
 * returned view so the error helpers can search it later. onViewCreated wires the retry button
 * before calling setupCreatedView. The page's source and type come from its arguments under
 * SOURCE_KEY and TYPE_KEY. Between onResume and onPause the page is registered with the data
 * store. The store's callbacks reach the notified* hooks only while the fragment is added.
 * Subclasses override only the empty hooks they need.
 */
package com.sollavo.v2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.activities.TrackableActivity;

import java.util.ArrayList;

/**
 * Base of the tab pages: the page's source from its arguments, the error view with its retry,
 * whether the page is the one shown, and the data store notifications of its page.
 */
public abstract class BaseFragment extends Fragment implements DataStore.ModelsListener {

    public static final String SOURCE_KEY = "source";
    public static final String TYPE_KEY = "type";

    /**
     * Set only by setMenuVisibility, and false until its first call.
     */
    protected boolean isActuallyVisible;
    protected boolean useDefault;
    protected boolean isOnDemandOnly;
    protected PlayingSongsModel mPlayingSongs;
    protected ShowModel mLiveShow;
    protected Activity parentActivity;
    private View createdView;

    public abstract View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void setupCreatedView(View view, Bundle savedInstanceState);

    /**
     * With no arguments fromKey receives null.
     */
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.fromKey(getArguments() != null ? getArguments().getString(TYPE_KEY) : null);
    }

    /**
     * Null by default, so callers must cope with a page that has no scroll view.
     */
    public RecyclerView getScrollView() {
        return null;
    }

    public void setParentSearchView(SearchView searchView) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each page takes part in the options menu, and setMenuVisibility then tells which page's
        // menu shows.
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host activity is cached each time the view is made, for subclasses to use.
        parentActivity = getActivity();
        // showErrorMessage and hideErrorContainer search this view, so a subclass must build its
        // layout through onViewCreate; onCreateView itself is final.
        createdView = onViewCreate(inflater, container, savedInstanceState);
        return createdView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Layouts without a retry button skip the wiring. A tap hides the error view first and
        // then asks the subclass to fetch again; the default retryMainModelRequest does nothing.
        View retry = view.findViewById(R.id.retry_button);
        if (retry != null) {
            retry.setOnClickListener(v -> {
                hideErrorContainer();
                retryMainModelRequest();
            });
        }
        // Runs after the retry wiring, so setupCreatedView can still replace that click listener.
        setupCreatedView(view, savedInstanceState);
    }

    public View getCreatedView() {
        return createdView;
    }

    public String getPageSourceValue() {
        // Null when no arguments were set. The value is also appended to the notification keys.
        return getArguments() != null ? getArguments().getString(SOURCE_KEY) : null;
    }

    /** The pager shows the page whose menu is visible. */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        isActuallyVisible = menuVisible;
    }

    public boolean isActuallyVisible() {
        return isActuallyVisible;
    }

    /** The page hears of the show on air, the playing songs and its podcast posts while resumed. */
    @Override
    public void onResume() {
        super.onResume();
        // Registration and unregistration use the same keys, built fresh from the source argument
        // each time, so they match as long as the arguments do not change in between.
        SollavoDataStore.getInstance().registerListeners(this, pageNotifications());
    }

    @Override
    public void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListeners(this, pageNotifications());
    }

    private String[] pageNotifications() {
        // With source "abc", the third key is the podcasts notification followed by "abc".
        return new String[]{SollavoDataStore.CURRENT_SHOW_NOTIFICATION, SollavoDataStore.PLAYING_SONGS_NOTIFICATION,
                PostsModel.Type.PODCASTS.getNotification() + getPageSourceValue()};
    }

    @Override
    public final void onModelFetched(String key, Object model) {
        // Notifications that arrive while the fragment is not added are dropped, so the subclass
        // hooks do not run while the page is detached.
        if (isAdded()) {
            notifiedModelFetched(key, model);
        }
    }

    @Override
    public final void onModelFetchFailed(String key, Throwable error) {
        if (isAdded()) {
            notifiedModelFetchFailed(key, error);
        }
    }

    /**
     * Every registered key arrives here, so an override has to check the key before using the
     * model.
     */
    public void notifiedModelFetched(String key, Object model) {
    }

    public void notifiedModelFetchFailed(String key, Throwable error) {
    }

    protected void onNewCurrentShow(ShowModel show) {
        // Only stores the show; subclasses read mLiveShow.
        mLiveShow = show;
    }

    protected void showErrorMessage(String message) {
        View view = getCreatedView();
        // Does nothing without a created view or an error container. When the container exists,
        // the layout must also hold error_message, which is cast to TextView.
        if (view != null && view.findViewById(R.id.error_container) != null) {
            ((TextView) view.findViewById(R.id.error_message)).setText(message);
            view.findViewById(R.id.error_container).setVisibility(View.VISIBLE);
        }
    }

    protected void hideErrorContainer() {
        View view = getCreatedView();
        if (view != null && view.findViewById(R.id.error_container) != null) {
            view.findViewById(R.id.error_container).setVisibility(View.GONE);
        }
    }

    protected void retryMainModelRequest() {
    }

    protected void setToolbarTitle(String title) {
        // Only a TrackableActivity host gets the title; any other host ignores it.
        if (getActivity() instanceof TrackableActivity) {
            ((TrackableActivity) getActivity()).setToolbarTitle(title);
        }
    }

    /**
     * Empty defaults: a page overrides only the ones it supports.
     */
    public void refreshPage(ShowModel show, SongModel song, boolean isLiveStream) {
    }

    public void searchProcessing(String query) {
    }

    public void generateFilterList() {
    }

    public void searchForRequestedShow(ArrayList<String> uniqueIds) {
    }

    public void refreshAdapter() {
    }
}
