/*
 * Stand-in for the ads SDK's ad request (an ad service, not rebuilt here). Builder.b adds a test
 * device, Builder.a builds the request; nothing is sent anywhere.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder b(String testDevice) {
            return this;
        }

        public AdRequest a() {
            return new AdRequest();
        }
    }
}
