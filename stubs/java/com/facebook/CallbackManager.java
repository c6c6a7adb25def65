/* Stand-in for Facebook's CallbackManager: the sign-in stand-in answers at once, so no result is
 * ever waiting for an activity result. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false, unlike Facebook's manager, which returns true when a
                    // registered callback handles the request code.
                    return false;
                }
            };
        }
    }
}
