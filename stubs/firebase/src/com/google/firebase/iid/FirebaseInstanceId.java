// Stand-in for FirebaseInstanceId of firebase-iid before 21 (getToken() is not in served versions): it holds
// the token the push service handed over (set by the host with setToken), null until then.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Never fetches a token, unlike the library, which starts generating one when none exists.
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
