package com.elravo.giads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravo.giads.GIAds;
import com.elravo.giads.RequestCallback;

/**
 * A rewarded video won in an auction: it is prepared, then shown, and reports its finish to GIAds.
 */
public interface AdsDisplayer {
    void RequestVideo(Context context, RequestCallback callback);

    void ShowVideo(GIAds ads, Activity activity, AdsDisplayListener listener);

    boolean IsVideoPrepared();

    boolean IsOutofTime();

    String GetAdID();

    String GetFID();

    String GetPlacement();

    AdsSlot GetSlot();

    RewardedBidder GetBidder();

    void OnActivityResult(int requestCode, int resultCode, Intent data);
}
