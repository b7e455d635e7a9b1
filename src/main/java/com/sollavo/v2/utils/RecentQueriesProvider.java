package com.sollavo.v2.utils;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The search queries the user submitted, offered again as suggestions in the search field.
 */
public class RecentQueriesProvider extends SearchRecentSuggestionsProvider {

    /** Must equal the provider's android:authorities in the manifest. */
    public static final String AUTHORITY = "com.nobexinc.v2.rc.RecentQueriesProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public RecentQueriesProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
