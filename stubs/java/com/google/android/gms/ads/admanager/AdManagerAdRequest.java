/* Stand-in for Google Mobile Ads: an ad request. */
package com.google.android.gms.ads.admanager;

public class AdManagerAdRequest {
    /**
     * The builder takes no targeting or content settings here.
     */
    public static class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
