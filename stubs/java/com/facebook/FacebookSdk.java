/* Stand-in for the Facebook SDK (its services can't be reached here): nothing to set up. */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    /**
     * The context is ignored here, while the SDK keeps it and reads the app's settings from it.
     */
    public static void sdkInitialize(Context context) {
    }
}
