/* Stand-in for Facebook sign-in: the token of a signed-in user, naming the user's id. */
package com.facebook;

public class AccessToken {
    private final String userId;

    /**
     * Only a user id here; Facebook's AccessToken also holds the token string and the app id.
     */
    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
