/*
 * Stand-in for the ad service the app was made with. It keeps the screens' calls working and
 * shows no ads: the content ad area stays empty, no interstitial opens.
 */
package com.mivorio.dev844351.app1016744;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /** Would fill adLayout with a content ad; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the ads on show; the stand-in has none. */
    public static void refreshAds() {
    }

    /** Would show a full-screen ad; the stand-in shows nothing. */
    static void showInterstitial(Activity activity) {
    }
}
