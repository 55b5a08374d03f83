// Stand-in for the ads SDK's entry point: there is no ad service here, so initialisation
// only reports back to the listener.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void a(Context context, i1.c_2 listener) {
        if (listener != null) {
            listener.a(new i1.b_2());
        }
    }
}
