/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): the view of a native ad's ad-choices mark.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context) {
        super(context);
    }
}
