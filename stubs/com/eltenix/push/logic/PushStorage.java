/*
 * Stand-in for the ElteNix push SDK's settings (outside service): the notification icons the game
 * set, none by default.
 */
package com.eltenix.push.logic;

public class PushStorage {
    public static final String NAME = "push_storage";

    String smallIcon;
    String largeIcon;

    public String getSmallIcon() {
        return smallIcon;
    }

    public String getLargeIcon() {
        return largeIcon;
    }
}
