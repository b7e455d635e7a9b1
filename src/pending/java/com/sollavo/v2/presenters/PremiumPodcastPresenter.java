package com.sollavo.v2.presenters;

/** Compile-only shell: the real PremiumPodcastPresenter comes with a later change. */
public class PremiumPodcastPresenter {
    public static final String PREMIUM_TITLE_KEY = "com.sollavo.premium.TITLE";
    public static final String PREMIUM_DESCRIPTION_KEY = "com.sollavo.premium.DESCRIPTION";
    public static final String PREMIUM_IMAGE_KEY = "com.sollavo.premium.IMAGE";
    public static final String PREMIUM_LIST_SOURCE_KEY = "com.sollavo.premium.LIST_SOURCE";
    public static final String PREMIUM_SKU_NAME_KEY = "com.sollavo.premium.SKU_NAME";
}
