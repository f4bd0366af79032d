// Stand-in for the Firebase instance id, a push-token service of Google's that no machine here
// reaches: an id and token made on this install (kept in memory for the life of the process)
// until deleteInstanceId forgets them, handed back through a real completed Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String id;
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The push token, made on first use. */
    public synchronized String getToken() {
        // Never null here, while the real getToken can return null until a token is fetched.
        makeIfMissing();
        return token;
    }

    /** A completed Task whose result is the id and token, made on first use. */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        makeIfMissing();
        return Tasks.<InstanceIdResult>forResult(new Result(id, token));
    }

    /** Forgets the id and token; the next call makes new ones. */
    public synchronized void deleteInstanceId() throws IOException {
        // Returns at once, while the real method makes a blocking network call.
        id = null;
        token = null;
    }

    private void makeIfMissing() {
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            token = id + ":" + UUID.randomUUID().toString().replace("-", "");
        }
    }

    private static final class Result implements InstanceIdResult {

        private final String id;
        private final String token;

        Result(String id, String token) {
            this.id = id;
            this.token = token;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getToken() {
            return token;
        }
    }
}
