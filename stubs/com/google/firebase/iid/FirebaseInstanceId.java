// Small replacement for Firebase's instance id: the push server can't be had, so the token is
// generated here once the app is initialized, and kept.
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null && FirebaseApp.getInstance() != null) {
            token = FirebaseApp.getInstance().getOptions().getGcmSenderId() + ":" + UUID.randomUUID();
        }
        return token;
    }
}
