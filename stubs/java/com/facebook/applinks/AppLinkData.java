/* Stand-in for Facebook app links: there is never a deferred link here, so the handler gets null. */
package com.facebook.applinks;

import android.content.Context;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    /**
     * The handler runs before this method returns, where the SDK calls it only after asking
     * Facebook's servers.
     */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        handler.onDeferredAppLinkDataFetched(null);
    }
}
