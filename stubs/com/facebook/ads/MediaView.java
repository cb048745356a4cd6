/*
 * Stand-in for the Audience Network SDK (an ad service): the view of a native ad's media or icon.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
