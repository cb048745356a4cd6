package com.elravo.gitraf;

import com.elravo.giservices.GIService;
import com.elravo.giservices.GIServices;
import com.elravo.gitraf.networks.GIAppsFlyer;
import com.elravo.gitraf.networks.GIFacebook;

/**
 * The traffic service: attribution through AppsFlyer, whose conversion data it hands to
 * GIServices, and analytics events to AppsFlyer and Facebook, which also validate purchases.
 */
public class GITraf implements GIService {
    private final GIServices services;

    public GITraf(GIServices services) {
        this.services = services;
    }

    public GIServices GetServices() {
        return services;
    }

    /**
     * Purchases are validated through AppsFlyer unless the settings turn it off.
     */
    public boolean GetAppsFlyerPurchaseValidation() {
        return services.GetSettings().GetSettingInt("appsflyer_purchase_validation", 1) == 1;
    }

    public void Init(String devKey, String customerUserId) {
        GIAppsFlyer appsFlyer = new GIAppsFlyer(this, devKey, customerUserId);
        services.WithSender(appsFlyer);
        services.SetPurchaseValidator(appsFlyer);
        services.WithSender(new GIFacebook(this));
    }
}
