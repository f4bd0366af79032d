// Stand-in for the Firebase instance id result (the real push-token service is Google's, which
// no machine here reaches): the install's id and its push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
