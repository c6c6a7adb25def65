/* Stand-in for Google Mobile Ads: an error of the ads service. */
package com.google.android.gms.ads;

/**
 * This class has no code, message or domain, unlike the SDK's AdError.
 */
public class AdError {
}
