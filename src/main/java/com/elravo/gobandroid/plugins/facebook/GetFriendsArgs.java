/*
 * Arguments for a friends request: the limit sent to Graph.
 */
package com.elravo.gobandroid.plugins.facebook;

final class GetFriendsArgs {
    final int limit;

    GetFriendsArgs(int limit) {
        this.limit = limit;
    }
}
