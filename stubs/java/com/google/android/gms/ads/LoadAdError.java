/* Stand-in for Google Mobile Ads: an ad that failed to load. */
package com.google.android.gms.ads;

/**
 * This class carries no response info, unlike the SDK's class.
 */
public class LoadAdError extends AdError {
}
