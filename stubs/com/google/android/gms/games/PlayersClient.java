/*
 * Stand-in for Play Games' players client (a sign-in service): the player of a signed-in account
 * has an id and a name made from the account; a signed-out account gets SIGN_IN_REQUIRED.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    private final Games.Session session;

    PlayersClient(Games.Session session) {
        this.session = session;
    }

    public Task<Player> getCurrentPlayer() {
        if (!session.signedIn()) {
            return Task.forException(Games.signInRequired());
        }
        String email = session.email();
        int at = email.indexOf('@');
        return Task.forResult(new Player("g" + session.account.getId(), at < 0 ? email : email.substring(0, at)));
    }
}
