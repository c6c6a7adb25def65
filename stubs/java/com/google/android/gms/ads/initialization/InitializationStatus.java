/* Stand-in for Google Mobile Ads: the status handed to OnInitializationCompleteListener. */
package com.google.android.gms.ads.initialization;

/**
 * This is a class with no members, where the SDK's is an interface giving an adapter status map.
 */
public class InitializationStatus {
}
