// Stand-in for the Facebook SDK's CallbackManager: the screen forwards its activity results here. The stand-in log-in
// answers at once through the callback registered with LoginManager and starts no activity, so no result is its own.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

    private CallbackManager() {
    }

    /**
     * @return whether the result belonged to a Facebook operation; never, as none starts an activity.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
