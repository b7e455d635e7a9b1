/*
 * Stand-in for com.facebook.ads.Ad of Facebook Audience Network (audience-network-sdk), which can't
 * load its code under Robolectric: any ad of the network.
 */
package com.facebook.ads;

public interface Ad {
}
