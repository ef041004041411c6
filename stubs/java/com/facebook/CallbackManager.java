/*
 * Stand-in for the Facebook SDK's CallbackManager. The stand-in share dialog reports to its
 * callback itself, so there is nothing to route.
 */
package com.facebook;

public interface CallbackManager {

    final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
