package com.mivorio.dev725318.app789114;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
 * layout empty and hidden, so the screens run without one.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(android.view.View.GONE);
        }
    }

    public static void reset() {
    }
}
