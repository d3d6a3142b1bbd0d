package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request: there is no ad network here, so a request only
 * carries the test devices it was built with.
 */
public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static class Builder {

        /**
         * Unlike the real builder, the id is dropped.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
