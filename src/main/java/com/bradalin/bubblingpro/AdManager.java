/*
 * Holds one shared interstitial ad and a counter in static fields. requestNewInterstitial loads a
 * fresh ad into that shared instance and resets the counter to 1. isReadyToShow is true only once
 * the ad has loaded and the counter is above 3.
 */
package com.bradalin.bubblingpro;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {

    public static int mCounter = 0;
    public static InterstitialAd mInterstitialAd = null;

    public static InterstitialAd getAD() {
        return mInterstitialAd;
    }

    public static void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B96C6C62B8D914396196FE1E7378F151")
                .build();

        mInterstitialAd.loadAd(adRequest);
        mCounter = 1;
    }

    public static boolean isReadyToShow() {
        Log.d("interstitial isloaded",String.valueOf(mInterstitialAd.isLoaded()));
        return mInterstitialAd.isLoaded() && mCounter > 3;
    }

}
