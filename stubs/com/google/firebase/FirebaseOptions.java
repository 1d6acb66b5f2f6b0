// Small replacement for Firebase's app options (the client needs Google Play services).
package com.google.firebase;

public final class FirebaseOptions {
    final String applicationId;
    final String apiKey;
    final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
        gcmSenderId = builder.gcmSenderId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String gcmSenderId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * Builds without checks, even with no application id, unlike Firebase, which refuses
         * options whose application id is not set.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
