package com.elravo.giads.banners;

import android.app.Activity;

/**
 * A network that can make banners; the settings' BANNER_PROVIDER names the one used.
 */
public interface BannerProvider {
    String GetID();

    AdsBannerDisplayer CreateDisplayer(Activity activity);
}
