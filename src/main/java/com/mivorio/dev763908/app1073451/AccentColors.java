/*
 * Gives the app's label: getDefault returns its string resource id, and getName resolves an id
 * above zero as a string resource or else loads the label from the package manager.
 */
package com.mivorio.dev763908.app1073451;

import android.content.Context;

/** The app's name for the pages' share text. */
public class AccentColors {

    public static int getDefault(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int id) {
        return id > 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
