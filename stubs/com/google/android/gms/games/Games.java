/*
 * Stand-in for Play Games' entry class (a sign-in service).
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class Games {
    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(new Session(activity, account));
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(new Session(activity, account));
    }

    static ApiException signInRequired() {
        return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
    }

    /** An account on this device, signed in while the sign-in stand-in keeps its email. */
    static final class Session {
        final Activity activity;
        final GoogleSignInAccount account;

        Session(Activity activity, GoogleSignInAccount account) {
            this.activity = activity;
            this.account = account;
        }

        SharedPreferences preferences() {
            return activity.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
        }

        String email() {
            return preferences().getString("email", "");
        }

        /**
         * Signed in only while the stored email is non-empty and the account id equals its
         * hashCode as an unsigned number; Play Games asks its own service instead.
         */
        boolean signedIn() {
            return !email().isEmpty() && account.getId().equals(Integer.toUnsignedString(email().hashCode()));
        }
    }
}
