/*
 * Stand-in for Helpshift's core (a support service): it checks the install credentials as
 * Helpshift does (non-empty key and app id, a domain of the form name.helpshift.com) and keeps the
 * installed app and the logged-in user. It records and prints what it is sent.
 */
package com.helpshift;

import android.app.Application;

import com.helpshift.exceptions.InstallException;

public class Core {
    private static Application installed;
    private static HelpshiftUser user;

    public static void init(All provider) {
    }

    public static void install(Application application, String apiKey, String domain, String appId, InstallConfig config)
            throws InstallException {
        if (apiKey == null || apiKey.isEmpty() || appId == null || appId.isEmpty()) {
            throw new InstallException("Helpshift: the api key and the app id must not be empty.");
        }
        if (domain == null || !domain.matches("[A-Za-z0-9-]+\\.helpshift\\.com")) {
            throw new InstallException("Helpshift: not a Helpshift domain: " + domain);
        }
        installed = application;
        System.out.println("  [helpshift] installed " + appId + "@" + domain + " " + config);
    }

    public static boolean isInstalled() {
        return installed != null;
    }

    public static void login(HelpshiftUser helpshiftUser) {
        user = helpshiftUser;
        System.out.println("  [helpshift] login " + user.identifier + " (" + user.name + ")");
    }
}
