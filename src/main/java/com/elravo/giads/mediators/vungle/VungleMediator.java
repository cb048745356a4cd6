/*
 * Wraps the given integration in an external mediator that uses the Vungle bid URL and Vungle
 * prepare wait from the ads settings.
 */
package com.elravo.giads.mediators.vungle;

import com.elravo.giads.mediators.ExternalMediator;
import com.elravo.giservices.settings.AdsSettings;

/**
 * The Vungle bidder of rewarded auctions.
 */
public class VungleMediator extends ExternalMediator {
    public VungleMediator(VungleIntegration integration) {
        super(integration, AdsSettings.VUNGLE_BID_URL, 0, AdsSettings.PREPARE_MAX_WAIT_VUNGLE);
    }
}
