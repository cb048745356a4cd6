package com.elravo.gid2d;

import com.elravo.giservices.GIService;
import com.elravo.giservices.GIServices;

/**
 * The D2D service: its sender hands the game's analytics events to the ElteNix analytics SDK.
 */
public class GID2DService implements GIService {
    private final GIServices services;

    public GID2DService(GIServices services) {
        this.services = services;
    }

    public GIServices GetServices() {
        return services;
    }

    public void Init(String appKey, String secretKey) {
        services.WithSender(new GID2DSender(this, appKey, secretKey));
    }
}
