package com.elravo.gobandroid.plugins.eltenix;

import com.eltenix.core.ElteNix;

public final class Plugin {
    @SuppressWarnings("unused")
    private static final String TAG = "ElteNixPlugin";

    /**
     * Returns the version reported by the eltenix SDK, unchanged.
     */
    public String getVersion() {
        return ElteNix.getSdkVersion();
    }
}
