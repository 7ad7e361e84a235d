// Stand-in for the ad SDK's entry point (com.google.android.gms.ads, not served here).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
