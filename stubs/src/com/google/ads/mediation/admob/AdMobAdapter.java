package com.google.ads.mediation.admob;

/**
 * Stand-in for the ads library's adapter class, named only as the key of its request extras.
 */
public final class AdMobAdapter {
}
