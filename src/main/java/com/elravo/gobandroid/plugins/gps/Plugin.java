/*
 * Wraps Google Sign-In and Play Games behind callback-style methods, and each request finishes
 * through an ITaskCompletor. A successful silent or interactive sign-in stores the account in
 * _cachedSignInAccount. Sign-out and any failed sign-in clear it. getCurrentPlayer,
 * getServerAuthCode, unlockAchievement and showAchievements read that cache and fail with
 * SIGN_IN_REQUIRED while it is null, so a sign-in must succeed first. Screens that need UI, the
 * sign-in page and the achievements list, are launched through the IActivityRunner chosen in the
 * constructor, and interactive sign-in also records whether a failure looked like a cancellation.
 */
package com.elravo.gobandroid.plugins.gps;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.elravo.gobandroid.plugins.common.BoolTaskResult;
import com.elravo.gobandroid.plugins.common.IActivityRunner;
import com.elravo.gobandroid.plugins.common.ITaskCompletor;
import com.elravo.gobandroid.plugins.common.ProxyActivityRunner;
import com.elravo.gobandroid.plugins.common.TaskError;
import com.elravo.gobandroid.plugins.common.TaskResult;
import com.elravo.gobandroid.plugins.common.VoidTaskResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class Plugin {
    private static final String TAG = "GpsPlugins";
    private final Activity _context;
    /**
     * Error text given to completors when an account-requiring call runs before any successful
     * sign-in.
     */
    private static final String SIGN_IN_REQUIRED = "SIGN_IN_REQUIRED";
    @SuppressWarnings("FieldCanBeLocal")
    private final IActivityRunner _activityRunner;
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private Boolean _userCanceledSignIn = false;
    /**
     * Account from the last successful sign-in, or null; every Play Games call below builds its
     * client from it.
     */
    private GoogleSignInAccount _cachedSignInAccount;

    public Plugin(Activity context) {
        _context = context;
        // An activity that already implements IActivityRunner receives its own results; any other
        // activity gets a ProxyActivityRunner to do that.
        if (context instanceof IActivityRunner) {
            Log.d(TAG, "Using activity as runner");
            _activityRunner = (IActivityRunner) context;
        } else {
            Log.d(TAG, "Using proxy activity runner");
            _activityRunner = new ProxyActivityRunner(context);
        }
    }

    /**
     * Signs in without showing UI, using the same options as signIn. On success it caches the
     * account and completes with no value. On failure it clears the cache and completes with the
     * status name or exception message. The cancel flag is not touched here.
     */
    public void silentSignIn(final ITaskCompletor taskCompletor) {
        Log.d(TAG, "silentSignIn");

        GoogleSignInClient signInClient = getSignInClient();

        signInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Silent SignIn succeeded");
                    _cachedSignInAccount = task.getResult();
                    taskCompletor.completeWithResult(VoidTaskResult.Value);
                } else {
                    Exception ex = task.getException();
                    String errorString = getErrorFromException(ex);
                    Log.d(TAG, String.format("Silent SignIn failed: %s", errorString, ex));
                    _cachedSignInAccount = null;
                    taskCompletor.completeWithError(new TaskError(errorString));
                }
            }
        });
    }

    /**
     * Shows the Google sign-in screen through the activity runner and decides success only from
     * the intent returned; resultCode is never read.
     */
    public void signIn(final ITaskCompletor taskCompletor) {
        Log.d(TAG, "signIn");

        GoogleSignInClient signInClient = getSignInClient();
        Intent intent = signInClient.getSignInIntent();
        _activityRunner.startActivityForResult(intent, new IActivityRunner.ICompletionHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent intent) {
                // A missing result intent counts as a plain failure, so the cancel flag is reset
                // to false, not set.
                if (intent == null) {
                    String msg = "SignIn failed: Intent is null";
                    Log.e(TAG, String.format("SignIn failed: %s", msg));
                    _cachedSignInAccount = null;
                    _userCanceledSignIn = false;
                    taskCompletor.completeWithError(new TaskError(msg));
                    return;
                }

                // The sign-in result extras are parcelables from the Play Services classes.
                intent.setExtrasClassLoader(GoogleSignInResult.class.getClassLoader());

                // Decodes the account or failure status that the sign-in screen packed into the
                // intent extras.
                GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

                if (!googleSignInResult.isSuccess()) {
                    Status status = googleSignInResult.getStatus();
                    int statusCode = status.getStatusCode();
                    String errorString = CommonStatusCodes.getStatusCodeString(statusCode);

                    Log.e(TAG, String.format("SignIn failed: %s", errorString));
                    _cachedSignInAccount = null;
                    // SIGN_IN_CANCELLED, CANCELED and the generic ERROR code all count as the user
                    // backing out. Any other status, such as a network error, is an assignment
                    // too, so it overwrites an earlier true with false.
                    _userCanceledSignIn = (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) || (statusCode == CommonStatusCodes.CANCELED) || (statusCode == CommonStatusCodes.ERROR);
                    taskCompletor.completeWithError(new TaskError(errorString));
                    return;
                }


                Log.d(TAG, "SignIn succeeded");
                GoogleSignInAccount signedInAccount = googleSignInResult.getSignInAccount();
                // On success the cancel flag keeps whatever value it had before.
                _cachedSignInAccount = signedInAccount;
                taskCompletor.completeWithResult(VoidTaskResult.Value);
            }
        });
    }

    /**
     * Reports success whether or not sign-out succeeded, and drops the cached account.
     */
    public void signOut(final ITaskCompletor taskCompletor) {
        Log.d(TAG, "signOut");

        GoogleSignInClient signInClient = getSignInClient();
        // Only the cached account is dropped; _userCanceledSignIn is left unchanged.
        signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.d(TAG, "Sign Out completed");
                _cachedSignInAccount = null;
                taskCompletor.completeWithResult(VoidTaskResult.Value);
            }
        });
    }

    @SuppressWarnings("unused")
    public void getCurrentPlayer(final ITaskCompletor taskCompletor) {
        Log.d(TAG, "getCurrentPlayer");

        // Copied to a local so the null check and the client construction use the same account,
        // even if a sign-in callback changes the field in between.
        GoogleSignInAccount signInAccount = _cachedSignInAccount;
        if (signInAccount == null) {
            taskCompletor.completeWithError(new TaskError(SIGN_IN_REQUIRED));
            return;
        }

        PlayersClient playersClient = Games.getPlayersClient(_context, signInAccount);
        Task<Player> task = playersClient.getCurrentPlayer();
        task.addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "GetCurrentPlayer succeeded");
                    Player player = task.getResult();

                    PlayerInfo playerInfo = new PlayerInfo();
                    playerInfo.id = player.getPlayerId();
                    playerInfo.name = player.getDisplayName();

                    taskCompletor.completeWithResult(new TaskResult<>(playerInfo));
                } else {
                    Exception ex = task.getException();
                    String msg = getErrorFromException(ex);
                    Log.d(TAG, String.format("Get current plauer failed: %s", msg, ex));
                    taskCompletor.completeWithError(new TaskError(msg));
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public void getServerAuthCode(final ITaskCompletor completor) {
        Log.d(TAG, "getServerAuthCode");

        GoogleSignInAccount signInAccount = _cachedSignInAccount;
        if (signInAccount == null) {
            completor.completeWithError(new TaskError(SIGN_IN_REQUIRED));
            return;
        }
        completor.completeWithResult(new TaskResult<>(signInAccount.getServerAuthCode()));
    }

    @SuppressWarnings("unused")
    public void unlockAchievement(final String achievementId, final ITaskCompletor taskCompletor) {
        Log.d(TAG, String.format("unlockAchievement: achievementId=%s", achievementId));

        GoogleSignInAccount signInAccount = _cachedSignInAccount;
        if (signInAccount == null) {
            taskCompletor.completeWithError(new TaskError(SIGN_IN_REQUIRED));
            return;
        }

        AchievementsClient achievementsClient = Games.getAchievementsClient(_context, signInAccount);
        Task<Void> task = achievementsClient.unlockImmediate(achievementId);
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.d(TAG, "Achievement unlock completed");
                taskCompletor.completeWithResult(VoidTaskResult.Value);
            }
        });
    }

    @SuppressWarnings("unused")
    public void showAchievements(final ITaskCompletor taskCompletor) {
        Log.d(TAG, "showAchievements");

        GoogleSignInAccount signInAccount = _cachedSignInAccount;
        if (signInAccount == null) {
            taskCompletor.completeWithError(new TaskError(SIGN_IN_REQUIRED));
            return;
        }

        AchievementsClient achievementsClient = Games.getAchievementsClient(_context, signInAccount);

        achievementsClient.getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Get achievements intent succeeded");

                    Intent intent = task.getResult();

                    _activityRunner.startActivityForResult(intent, new IActivityRunner.ICompletionHandler() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            Log.d(TAG, "Show achievements completed");
                            taskCompletor.completeWithResult(VoidTaskResult.Value);
                        }
                    });
                } else {
                    Exception ex = task.getException();
                    String msg = getErrorFromException(ex);
                    Log.d(TAG, String.format("Get achievements intent failed: %s", msg), ex);
                    taskCompletor.completeWithError(new TaskError(msg));
                }
            }
        });
    }

    /**
     * Read-and-reset: reports whether the last interactive sign-in failed with a cancel-type
     * status, then clears the flag, so an immediate second call returns false.
     */
    public void getUserCanceledSignIn(final ITaskCompletor completor) {
        boolean canceled = _userCanceledSignIn;
        _userCanceledSignIn = false;
        completor.completeWithResult(new BoolTaskResult(canceled));
    }

    /**
     * Turns a failed task's exception into error text. An ApiException becomes the name of its
     * status code, for example the name for SIGN_IN_REQUIRED. Any other exception becomes its
     * message.
     */
    private static String getErrorFromException(Exception ex) {
        if (ex instanceof ApiException) {
            ApiException apiException = (ApiException) ex;
            int statusCode = apiException.getStatusCode();
            return CommonStatusCodes.getStatusCodeString(statusCode);
        }
        return ex.getMessage();
    }

    /**
     * Builds a new client on each call from the games sign-in defaults. The ID token and the
     * server auth code are both requested for the web client id read from string resources. Silent
     * sign-in, interactive sign-in and sign-out all share these options, so they all act on the
     * same sign-in configuration.
     */
    private GoogleSignInClient getSignInClient() {
        String webClientId = _context.getString(R.string.default_web_client_id);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(webClientId)
                .requestServerAuthCode(webClientId)
                .build();
        return GoogleSignIn.getClient(_context, gso);
    }
}
