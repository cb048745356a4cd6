/*
 * Holds the user fields that Plugin.setUser forwards to GIServices and whose userId it also stores
 * for later sessions.
 */
package com.elravo.gobandroid.plugins.gigs;

final class User {
    final String userId;
    final String country;
    final boolean organic;
    final boolean paying;
    final int daysSinceInstal;

    User(
        String userId,
        String country,
        boolean organic,
        boolean paying,
        int daysSinceInstal)
    {
        this.userId = userId;
        this.country = country;
        this.organic = organic;
        this.paying = paying;
        this.daysSinceInstal = daysSinceInstal;
    }
}
