// Stand-in for the ad service, which is not part of this build: no ads are loaded or shown.
package com.fenvivo.edotarisnafullmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Ad stand-in: the ad container stays hidden. */
final class AdManager {

    private AdManager() {
    }

    /** Hides the ad container. */
    static void setup(Activity activity, LinearLayout adLayout) {
        adLayout.setVisibility(View.GONE);
    }

    /** Nothing to refresh without ads. */
    static void refresh() {
    }
}
