/*
 * Stand-in for Amazon's DRM wrapper, which no registry serves. Its licence check stands for a licence
 * server that always refuses: onCreate throws, so nothing gets past the check.
 */
package com.amazon.android;

import android.app.Activity;

public final class Kiwi {
    public static void onCreate(Activity activity, boolean checkLicense) {
        throw new SecurityException("No licence for " + activity.getPackageName() + ": the licence check refused");
    }
}
