/*
 * Bids for Unity Ads in rewarded auctions through the bid URL from settings, with zero fixed bid
 * and Unity's own prepare wait.
 */
package com.elravo.giads.mediators.unity;

import com.elravo.giads.mediators.ExternalMediator;
import com.elravo.giservices.settings.AdsSettings;

/**
 * The Unity Ads bidder of rewarded auctions.
 */
public class UnityMediator extends ExternalMediator {
    public UnityMediator(UnityIntegration integration) {
        super(integration, AdsSettings.UNITY_BID_URL, 0, AdsSettings.PREPARE_MAX_WAIT_UNITY);
    }
}
