/* Stand-in for Facebook app events (analytics; the service can't be reached here): no-op. */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    /**
     * The context is ignored here, while the SDK's method logs an app activation.
     */
    public static void activateApp(Context context) {
    }
}
