/*
 * Says which slot to show a rewarded video in and lists custom string parameters for the ads call.
 */
package com.elravo.gobandroid.plugins.gigs;

import java.util.List;

final class RewardedVideoContext {
    final String slot;
    final List<String> customParams;

    RewardedVideoContext(String slot, List<String> customParams) {
        this.slot = slot;
        this.customParams = customParams;
    }
}
