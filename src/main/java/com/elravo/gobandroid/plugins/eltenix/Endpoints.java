/*
 * Endpoint names under which the eltenix bootstrapper registers its two handlers.
 */
package com.elravo.gobandroid.plugins.eltenix;

public class Endpoints {
    public static final String GetVersionEndpoint = "eltenix/getversion";
    public static final String EnablePushNotificationsEndpoint = "eltenix/enablepushnotifications";
}
