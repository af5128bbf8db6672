// Stand-in for the app's ad service (banner ads), which is not rebuilt: it shows nothing.
package com.mivorio.dev763908.app1073451;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
