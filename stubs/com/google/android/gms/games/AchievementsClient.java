/*
 * Stand-in for Play Games' achievements client (a sign-in service): unlocked achievements are
 * kept per account, and the achievements screen stand-in lists them. A signed-out account gets
 * SIGN_IN_REQUIRED.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AchievementsClient {
    private final Games.Session session;

    AchievementsClient(Games.Session session) {
        this.session = session;
    }

    private Set<String> unlocked() {
        return new HashSet<>(session.preferences().getStringSet("achievements:" + session.email(), new HashSet<>()));
    }

    public Task<Void> unlockImmediate(String achievementId) {
        if (!session.signedIn()) {
            return Task.forException(Games.signInRequired());
        }
        Set<String> unlocked = unlocked();
        unlocked.add(achievementId);
        session.preferences().edit().putStringSet("achievements:" + session.email(), unlocked).commit();
        return Task.forResult(null);
    }

    public Task<Intent> getAchievementsIntent() {
        if (!session.signedIn()) {
            return Task.forException(Games.signInRequired());
        }
        return Task.forResult(new Intent(session.activity, AchievementsActivity.class)
                .putStringArrayListExtra("unlocked", new ArrayList<>(unlocked())));
    }
}
