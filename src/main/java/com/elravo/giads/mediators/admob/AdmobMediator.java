/*
 * Sets up ExternalMediator for Admob: prices come from ADMOB_BID_URL, the fixed bid is 0, and the
 * video wait is capped at PREPARE_MAX_WAIT_ADMOB.
 */
package com.elravo.giads.mediators.admob;

import com.elravo.giads.mediators.ExternalMediator;
import com.elravo.giservices.settings.AdsSettings;

/**
 * The Admob bidder of rewarded auctions.
 */
public class AdmobMediator extends ExternalMediator {
    public AdmobMediator(AdmobIntegration integration) {
        super(integration, AdsSettings.ADMOB_BID_URL, 0, AdsSettings.PREPARE_MAX_WAIT_ADMOB);
    }
}
