package com.elravo.giads.mediators;

import android.app.Activity;

import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;

/**
 * An ad network whose SDK loads and shows its rewarded video itself.
 */
public interface ExternalNetwork {
    String GetNetwork();

    String GetPlacement();

    boolean IsVideoPrepared();

    void ShowVideo(Activity activity, AdsDisplayListener listener, AdsDisplayer displayer);
}
