// Stand-in for the ad SDK's request (com.google.android.gms.ads, not served here): carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
