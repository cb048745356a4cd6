/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): the class that names the network of request extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
