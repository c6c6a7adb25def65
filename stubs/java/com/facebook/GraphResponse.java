/* Stand-in for Facebook's Graph API: the response beside a request's JSON. */
package com.facebook;

/**
 * This class has no getError or getJSONObject, unlike the SDK's class.
 */
public class GraphResponse {
}
