/*
 * Stand-in for the Google Mobile Ads service, which no reachable registry serves.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
