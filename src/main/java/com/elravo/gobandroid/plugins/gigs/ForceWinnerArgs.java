/*
 * Immutable holder for the bidder name parsed from JSON.
 */
package com.elravo.gobandroid.plugins.gigs;

final class ForceWinnerArgs {
    final String bidder;

    ForceWinnerArgs(String bidder){
        this.bidder = bidder;
    }
}
