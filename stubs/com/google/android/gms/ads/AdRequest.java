/*
 * Stand-in for the ads SDK's ad request (an ad service, not rebuilt here). Nothing is sent
 * anywhere.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String testDevice) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
