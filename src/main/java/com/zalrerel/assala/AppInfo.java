/*
 * Looks up the app's label in two steps: first the label's resource id from the manifest, then the
 * string for that id.
 */
package com.zalrerel.assala;

import android.content.Context;

/** The app's name, as the share texts use it ("Listening to …" when no track is playing). */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's label in the manifest.
     */
    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
