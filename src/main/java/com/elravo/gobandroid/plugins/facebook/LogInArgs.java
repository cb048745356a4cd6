/*
 * Permissions to request at login, as read from the login call's JSON.
 */
package com.elravo.gobandroid.plugins.facebook;

import java.util.ArrayList;

final class LogInArgs {
    public final ArrayList<String> permissions;

    LogInArgs(ArrayList<String> permissions) {
        this.permissions = permissions;
    }
}
