/*
 * Defines the request route names of this plugin, each built as the "gigs/" prefix plus a
 * lowercase action name, so ShowWebView is "gigs/showwebview" and HandleDeepLinkUrl is
 * "gigs/handledeeplinkurl". The constants are package-private, so only classes in this package can
 * read them even though the class is public. The values fall into general settings, interstitial
 * and rewarded video ads, event logging, and deep link routes.
 */
package com.elravo.gobandroid.plugins.gigs;

public class Endpoints {

    /**
     * Changing this prefix renames every route below at once.
     */
    private static final String Base = "gigs/";

    static final String ShowWebView = Base + "showwebview";
    static final String LaunchMediationTestSuite = Base + "launchmediationtestsuite";
    static final String SetLoadingEnabled = Base + "setloadingenabled";
    static final String SetUser = Base + "setuser";
    static final String ForceWinner = Base + "forcewinner";
    static final String SetTestMode = Base + "settestmode";

    static final String PrepareInterstitial = Base + "prepareinterstitial";
    static final String PresentInterstitial = Base + "presentinterstitial";
    static final String PrepareRewardedVideo = Base + "preparerewardedvideo";
    static final String ShowRewardedVideo = Base + "showrewardedvideo";

    static final String LogSplashShown = Base + "logeventsplashshown";
    static final String LogStartLoading = Base + "logstartloading";
    static final String LogFinishLoading = Base + "logfinishloading";
    static final String LogAssetsDownloadStart = Base + "logassetsdownloadstart";
    static final String LogAssetsDownloadFinish = Base + "logassetsdownloadfinish";
    static final String LogCustomEvent = Base + "logcustomevent";
    static final String LogPurchase = Base + "logpurchase";
    static final String LogLevelUp = Base + "loglevelup";
    static final String LogTutorialStart = Base + "logtutorialstart";
    static final String LogTutorialStep = Base + "logtutorialstep";
    static final String LogTutorialFinish = Base + "logtutorialfinish";

    static final String GetDeepLinkUrl = Base + "getdeeplinkurl";
    static final String HandleDeepLinkUrl = Base + "handledeeplinkurl";
}
