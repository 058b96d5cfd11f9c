// Stand-in: the ad network the activity loads ads from is not rebuilt in this project.
// These calls keep the activity's call sites and do nothing.
package com.solnelio.ayatquraniya;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    static void onActivityRestart() {
    }
}
