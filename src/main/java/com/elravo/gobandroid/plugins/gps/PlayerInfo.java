/*
 * Plain holder for a Play Games player's id and display name.
 */
package com.elravo.gobandroid.plugins.gps;

public final class PlayerInfo {

    @SuppressWarnings("unused")
    public String id;

    @SuppressWarnings("unused")
    public String name;
}
