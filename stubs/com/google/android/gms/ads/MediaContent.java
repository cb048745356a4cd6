/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): the media of a native ad, a still image in the stand-in.
 */
package com.google.android.gms.ads;

public final class MediaContent {
    public boolean hasVideoContent() {
        return false;
    }
}
