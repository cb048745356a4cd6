/*
 * Bridges the VK SDK to asynchronous tasks whose outcomes are reported through an ITaskCompletor.
 * Login runs LoginActivity through an IActivityRunner, and a token tracker turns SDK token changes
 * into VKToken copies for the registered AccessTokenListener. Friend and user lists go through
 * friendArrayRequestHandling, which parses replies with parseJsonToSocialFriends; the group checks
 * go through boolRequestHandling. The invite search pages through apps.getFriendsList one request
 * at a time, building one shared result list until searchFriendsToInviteAddRoutine says to stop.
 * The static initialize is run at application creation by VkApplicationObserver.
 */
package com.elravo.gobandroid.plugins.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.elravo.gobandroid.plugins.common.BoolTaskResult;
import com.elravo.gobandroid.plugins.common.IActivityRunner;
import com.elravo.gobandroid.plugins.common.ITaskCompletor;
import com.elravo.gobandroid.plugins.common.IntTaskResult;
import com.elravo.gobandroid.plugins.common.ProxyActivityRunner;
import com.elravo.gobandroid.plugins.common.TaskError;
import com.elravo.gobandroid.plugins.common.TaskResult;
import com.elravo.gobandroid.plugins.common.VoidTaskResult;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Plugin {
    /**
     * Profile fields asked for in every list request; getSocialFriendFromJson reads first_name,
     * last_name and photo_100 from these, plus the item's id.
     */
    private static final String GetFriendsColumns = "uid,online,first_name,last_name,photo_100";
    private static final String VkParameterOrder = "order";
    private static final String VkParameterType = "type";
    private static final String VkParameterText = "text";
    /**
     * Default page size when no positive size is given, and the fixed page size of getAllFriends.
     */
    private static final int RequestResultCount = 25;

    /**
     * Message used when a VKError carries no apiError.
     */
    private static final String GenericError = "Unkown error";
    private static final String ParseError = "Error when parsing";
    private static final String NoAccessTokenError = "Access token not found";
    private static final String LoginFailedError = "Login failed";
    /**
     * Reported when tracking is started while already active or stopped while inactive.
     */
    private static final String InvalidTrackingStateError = "INVALID_TRACKING_STATE";

    /**
     * Retry count set on most requests; getFriendsToInvite and getFriendsToInviteSearch leave the
     * SDK's own setting.
     */
    private static final int RequestRetryAttempts = 5;
    private static final String TAG = "VKPlugins";

    private final Activity _context;
    private final IActivityRunner _activityRunner;
    /**
     * Set by setAccessTokenListener; while it is null, tracker callbacks are dropped.
     */
    private AccessTokenListener accessTokenListener;
    /**
     * The invite search stops paging once this many matches are collected; the check runs after
     * each page, so the total can pass it, e.g. 19 matches plus a page with 10 more gives 29.
     */
    private static final int FriendsFoundMaxCount = 20;
    /**
     * Page size for each search request; a page shorter than this is taken as the last one.
     */
    private static final int FriendSearchSize = 10;


    /**
     * Started and stopped by startAccessTokenTracking and stopAccessTokenTracking; it copies the
     * SDK tokens into VKToken objects before forwarding them.
     */
    private VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            Log.d(TAG, "onVKAccessTokenChanged");
            if (accessTokenListener == null) {
                return;
            }
            VKToken oldTokenEx = null;
            VKToken newTokenEx = null;

            // A missing token is forwarded as null rather than as an empty VKToken.
            if (oldToken != null) {
                oldTokenEx = new VKToken();
                oldTokenEx.accessToken = oldToken.accessToken;
                oldTokenEx.userId = oldToken.userId;
                // created and expiresIn are copied unchanged into the double fields.
                oldTokenEx.createTime = oldToken.created;
                oldTokenEx.expireTime = oldToken.expiresIn;
            }

            if (newToken != null) {
                newTokenEx = new VKToken();
                newTokenEx.accessToken = newToken.accessToken;
                newTokenEx.userId = newToken.userId;
                newTokenEx.createTime = newToken.created;
                newTokenEx.expireTime = newToken.expiresIn;
            }

            accessTokenListener.onAccessTokenChanged(oldTokenEx, newTokenEx);
        }
    };

    public Plugin(final Activity context) {
        this._context = context;

        // An activity that can already run activities for a result is used directly; any other
        // activity is wrapped in a ProxyActivityRunner.
        if (context instanceof IActivityRunner) {
            Log.d(TAG, "Using activity as runner");
            _activityRunner = (IActivityRunner) context;
        } else {
            Log.d(TAG, "Using proxy activity runner");
            _activityRunner = new ProxyActivityRunner(context);
        }
    }

    /**
     * Static, so it can run at application creation before any Plugin instance exists.
     */
    public static void initialize(final Context context) {
        Log.d(TAG, "VK Plugin initialize");

        VKSdk.initialize(context);
    }

    public void setAccessTokenListener(final AccessTokenListener accessTokenListener, final ITaskCompletor taskCompletor) {
        Log.d(TAG, "setAccessTokenListener");
        this.accessTokenListener = accessTokenListener;
        taskCompletor.completeWithResult(VoidTaskResult.Value);
    }

    public void startAccessTokenTracking(final ITaskCompletor taskCompletor) {
        Log.d(TAG, "startAccessTokenTracking");
        // A second start is reported as an error instead of being ignored; stopAccessTokenTracking
        // does the same for stopping an inactive tracker.
        if (vkAccessTokenTracker.isTracking()) {
            Log.e(TAG, "Tracker already active");
            taskCompletor.completeWithError(new TaskError(InvalidTrackingStateError));
            return;
        }

        vkAccessTokenTracker.startTracking();
        taskCompletor.completeWithResult(VoidTaskResult.Value);
    }

    public void stopAccessTokenTracking(final ITaskCompletor taskCompletor) {
        Log.d(TAG, "stopAccessTokenTracking");
        if (!vkAccessTokenTracker.isTracking()) {
            Log.e(TAG, "Tracker isn't active");
            taskCompletor.completeWithError(new TaskError(InvalidTrackingStateError));
            return;
        }

        vkAccessTokenTracker.stopTracking();
        taskCompletor.completeWithResult(VoidTaskResult.Value);
    }

    /**
     * Success is decided only by VKSdk.isLoggedIn() once LoginActivity returns; resultCode and
     * data are ignored, so a session that was already logged in still completes with success.
     */
    public void logIn(final ITaskCompletor taskCompletor) {
        Log.d(TAG, "logIn");
        Intent vkLoginActivity = new Intent(_context, LoginActivity.class);
        _activityRunner.startActivityForResult(vkLoginActivity, new IActivityRunner.ICompletionHandler() {
            @Override
            public void onActivityResult(final int resultCode, final Intent data) {
                if (VKSdk.isLoggedIn()) {
                    Log.d(TAG, "LogIn succeeded");
                    taskCompletor.completeWithResult(VoidTaskResult.Value);
                } else {
                    Log.d(TAG, "LogIn failed");
                    taskCompletor.completeWithError(new TaskError(LoginFailedError));
                }
            }
        });
    }

    public void isLoggedIn(final ITaskCompletor taskCompletor) {
        taskCompletor.completeWithResult(new BoolTaskResult(VKSdk.isLoggedIn()));
    }

    public void logOut(final ITaskCompletor taskCompletor) {
        Log.d(TAG, "logOut");
        // Completes right after VKSdk.logout() returns, without waiting for the token tracker to
        // report the change.
        VKSdk.logout();
        taskCompletor.completeWithResult(VoidTaskResult.Value);
    }

    /**
     * Shared by list requests: API errors pass on their message and other errors become
     * GenericError; a reply becomes a SocialFriend array, which is empty rather than an error when
     * nothing could be parsed.
     */
    private void friendArrayRequestHandling(VKRequest request, final ITaskCompletor taskCompletor) {
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                if (error.apiError != null) {
                    Log.e(TAG, "ERROR: " + error.apiError.errorMessage);
                    taskCompletor.completeWithError(new TaskError(error.apiError.errorMessage));
                } else {
                    taskCompletor.completeWithError(new TaskError(GenericError));
                }
            }

            @Override
            public void onComplete(final VKResponse response) {
                final ArrayList<SocialFriend> friends = parseJsonToSocialFriends(response.json);
                taskCompletor.completeWithResult(new TaskResult<>(friends.toArray(new SocialFriend[friends.size()])));
            }
        });
    }

    /**
     * Shared by group requests: the integer response field becomes true only when it equals 1; a
     * missing or non-integer field completes with ParseError.
     */
    private void boolRequestHandling(VKRequest request, final ITaskCompletor taskCompletor) {
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                if (error.apiError != null) {
                    Log.e(TAG, "ERROR: " + error.apiError.errorMessage);
                    taskCompletor.completeWithError(new TaskError(error.apiError.errorMessage));
                } else {
                    taskCompletor.completeWithError(new TaskError(GenericError));
                }
            }

            @Override
            public void onComplete(final VKResponse response) {
                try {
                    final boolean result = response.json.getInt("response") == 1;
                    taskCompletor.completeWithResult(new BoolTaskResult(result));
                } catch (JSONException e) {
                    taskCompletor.completeWithError(new TaskError(ParseError));
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The friends returned hold only userId, since this method answers bare ids (see
     * parseJsonToSocialFriends).
     */
    public void getPlayingFriends(final ITaskCompletor taskCompletor) {
        VKRequest request = VKApi.friends().getAppUsers(VKParameters.from());
        request.attempts = RequestRetryAttempts;
        friendArrayRequestHandling(request, taskCompletor);
    }

    /**
     * Requests the ids of friends who use the app, then requests the profile
     * info of those users.
     */
    public void getPlayingFriendsFullInfo(final ITaskCompletor taskCompletor) {
        final VKRequest request = VKApi.friends().getAppUsers(VKParameters.from());
        request.attempts = RequestRetryAttempts;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                if (error.apiError != null) {
                    Log.e(TAG, "ERROR: " + error.apiError.errorMessage);
                    taskCompletor.completeWithError(new TaskError(error.apiError.errorMessage));
                } else {
                    taskCompletor.completeWithError(new TaskError(GenericError));
                }
            }

            @Override
            public void onComplete(final VKResponse response) {
                try {
                    // The response is an array of ids, joined as "1,2,3" for users.get. An empty
                    // array gives no friends, since users.get without ids answers the current user.
                    final String userIds = response.json.getJSONArray("response").join(",");
                    if (userIds.isEmpty()) {
                        taskCompletor.completeWithResult(new TaskResult<>(new SocialFriend[0]));
                        return;
                    }
                    // The second request reports to the same completor, so the caller gets one
                    // outcome for both steps.
                    getUsersInfo(userIds, taskCompletor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * uids is a comma-separated id list such as "1,2,3", as built by getPlayingFriendsFullInfo;
     * the users are parsed like any other friend list.
     */
    public void getUsersInfo(final String uids, final ITaskCompletor taskCompletor) {
        VKParameters params = VKParameters.from("fields", GetFriendsColumns, "user_ids", uids);
        VKRequest request = new VKRequest("users.get", params);
        request.attempts = RequestRetryAttempts;
        friendArrayRequestHandling(request, taskCompletor);
    }

    /**
     * Completes with a null result, not an error, when no token is stored.
     */
    public void getAccessToken(final ITaskCompletor taskCompletor) {
        VKAccessToken vkAccessToken = VKAccessToken.currentToken();

        if (vkAccessToken != null) {
            VKToken token = new VKToken();
            token.accessToken = vkAccessToken.accessToken;
            token.userId = vkAccessToken.userId;
            token.createTime = vkAccessToken.created;
            token.expireTime = vkAccessToken.expiresIn;
            taskCompletor.completeWithResult(new TaskResult<>(token));
        } else {
            taskCompletor.completeWithResult(new TaskResult<>(null));
        }
    }

    /**
     * Pages are zero-based: page 2 with 10 per page gives offset 20 and count 10; a page size of
     * zero or less falls back to 25.
     */
    public void getFriendsToInvite(final int requestPageIndex, final int itemsNumberPerPage, final ITaskCompletor taskCompletor) {
        final int count = (itemsNumberPerPage > 0) ? itemsNumberPerPage : RequestResultCount;
        final VKParameters parameters = VKParameters.from("fields", GetFriendsColumns, "extended", 1, VkParameterType, "invite", "offset", requestPageIndex * count, "count", count);
        final VKRequest request = new VKRequest("apps.getFriendsList", parameters);
        friendArrayRequestHandling(request, taskCompletor);
    }

    /**
     * Completes with the integer returned by apps.sendRequest as the request id.
     */
    public void inviteFriend(final int uid, final String message, final ITaskCompletor taskCompletor) {
        final VKParameters parameters = VKParameters.from("user_id", uid, VkParameterType, "invite", VkParameterText, message);

        final VKRequest request = new VKRequest("apps.sendRequest", parameters);
        request.attempts = RequestRetryAttempts;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                if (error.apiError != null) {
                    Log.e(TAG, "ERROR: " + error.apiError.errorMessage);
                    taskCompletor.completeWithError(new TaskError(error.apiError.errorMessage));
                } else {
                    taskCompletor.completeWithError(new TaskError(GenericError));
                }
            }

            @Override
            public void onComplete(final VKResponse response) {
                try {
                    final int requestId = response.json.getInt("response");
                    taskCompletor.completeWithResult(new IntTaskResult(requestId));
                } catch (JSONException e) {
                    e.printStackTrace();
                    taskCompletor.completeWithError(new TaskError(ParseError));
                }
            }
        });
    }

    /**
     * With no filter, friends.get lists friends ordered by hint. With a filter, friends.search
     * needs the current user's id from the stored token and fails with NoAccessTokenError when
     * there is none. Both use pages of 25, so page 3 gives offset 75.
     */
    public void getAllFriends(final String searchFilter, final int requestPageIndex, final ITaskCompletor taskCompletor) {
        VKRequest request;
        final int count = RequestResultCount;
        final VKAccessToken vkAccessToken = VKAccessToken.currentToken();
        final boolean searchFilterNotEmpty = !TextUtils.isEmpty(searchFilter);

        if (!searchFilterNotEmpty) {
            final VKParameters parameters = VKParameters.from("fields", GetFriendsColumns, VkParameterOrder, "hint", "offset", requestPageIndex * count, "count", count);
            request = new VKRequest("friends.get", parameters);
            request.attempts = RequestRetryAttempts;
            friendArrayRequestHandling(request, taskCompletor);
        } else if (vkAccessToken != null) {
            final VKParameters parameters = VKParameters.from("user_id", vkAccessToken.userId, "fields", GetFriendsColumns, "offset", requestPageIndex * count, "count", count, "q", searchFilter);
            request = new VKRequest("friends.search", parameters);
            request.attempts = RequestRetryAttempts;
            friendArrayRequestHandling(request, taskCompletor);
        } else {
            final TaskError error = new TaskError(NoAccessTokenError);
            taskCompletor.completeWithError(error);
        }
    }

    /**
     * users.get without user ids answers the current user; the first parsed entry is the result,
     * and an empty parse counts as ParseError.
     */
    public void getUserInfo(final ITaskCompletor taskCompletor) {
        final VKParameters params = VKParameters.from("fields", GetFriendsColumns);
        final VKRequest request = new VKRequest("users.get", params);
        request.attempts = RequestRetryAttempts;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                if (error.apiError != null) {
                    Log.e(TAG, "ERROR: " + error.apiError.errorMessage);
                    taskCompletor.completeWithError(new TaskError(error.apiError.errorMessage));
                } else {
                    taskCompletor.completeWithError(new TaskError(GenericError));
                }
            }

            @Override
            public void onComplete(final VKResponse response) {
                final ArrayList<SocialFriend> friends = parseJsonToSocialFriends(response.json);
                if (friends.size() > 0) {
                    taskCompletor.completeWithResult(new TaskResult<>(friends.get(0)));
                } else {
                    Log.e(TAG, "ERROR: " + ParseError);
                    taskCompletor.completeWithError(new TaskError(ParseError));
                }
            }
        });
    }

    /**
     * The filter is matched in lower case as a substring of first names only, across pages fetched
     * one by one from page 0.
     */
    public void searchFriendsToInvite(final String searchFilter, final ITaskCompletor taskCompletor) {
        final String searchFilterHandled = searchFilter.toLowerCase();
        final ArrayList<SocialFriend> searchResult = new ArrayList<>();
        final int baseRequestIndex = 0;

        searchFriendsToInviteMainRoutine(baseRequestIndex, searchResult, searchFilterHandled, taskCompletor);
    }

    /**
     * Like getFriendsToInvite, but the caller supplies the listener, so each page can be checked
     * before the next is fetched.
     */
    private void getFriendsToInviteSearch(final int requestPageIndex, final int pageSize, final VKRequest.VKRequestListener listener) {
        final int count = (pageSize > 0) ? pageSize : RequestResultCount;

        final VKParameters parameters = VKParameters.from("fields", "uid,online,first_name,last_name,photo_100", "extended", 1, VkParameterType, "invite", "offset", requestPageIndex * count, "count", count);

        VKRequest request = new VKRequest("apps.getFriendsList", parameters);

        request.executeWithListener(listener);
    }

    /**
     * Each completed page adds its matches to the shared searchResult, then either requests the
     * next page or completes with all matches so far; an error on any page discards those matches.
     */
    private void searchFriendsToInviteMainRoutine(final int currentRequestIndex, final ArrayList<SocialFriend> searchResult, final String searchFilterHandled, final ITaskCompletor taskCompletor) {
        getFriendsToInviteSearch(currentRequestIndex, FriendSearchSize, new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (searchFriendsToInviteAddRoutine(searchResult, response.json, searchFilterHandled)) {
                    // The next page is requested only after this reply, so pages arrive in order
                    // and searchResult is changed by one callback at a time.
                    searchFriendsToInviteMainRoutine(currentRequestIndex + 1, searchResult, searchFilterHandled, taskCompletor);
                } else {
                    taskCompletor.completeWithResult(new TaskResult<>(searchResult.toArray(new SocialFriend[searchResult.size()])));
                }
            }

            @Override
            public void onError(VKError error) {
                if (error.apiError != null) {
                    Log.e(TAG, "ERROR: " + error.apiError.errorMessage);
                    taskCompletor.completeWithError(new TaskError(error.apiError.errorMessage));
                } else {
                    taskCompletor.completeWithError(new TaskError(GenericError));
                }
            }
        });
    }

    /**
     * Accepts either {"response":{"items":[...]}} or {"response":[...]}, whose entries are users or
     * bare user ids. The array form is tried only after the object form throws. Any item that fails to parse stops the loop, keeping the
     * friends read so far.
     */
    private ArrayList<SocialFriend> parseJsonToSocialFriends(JSONObject json) {
        final ArrayList<SocialFriend> result = new ArrayList<>();

        try {
            final JSONObject response = json.getJSONObject("response");
            final JSONArray items = response.getJSONArray("items");

            // A present but empty items array gives an empty list and does not try the array form.
            if (items != null && items.length() > 0) {
                final int length = items.length();
                for (int index = 0; index < length; index++) {
                    final JSONObject item = items.getJSONObject(index);
                    final SocialFriend friend = getSocialFriendFromJson(item);
                    result.add(friend);
                }
            }
        } catch (JSONException e) {
            try {
                final JSONArray response = json.getJSONArray("response");

                if (response != null && response.length() > 0) {
                    final int length = response.length();
                    for (int index = 0; index < length; index++) {
                        // friends.getAppUsers answers bare user ids: such a friend has its id only.
                        final JSONObject item = response.optJSONObject(index);
                        final SocialFriend friend = item != null ? getSocialFriendFromJson(item) : new SocialFriend();
                        if (item == null) {
                            friend.userId = response.getString(index);
                        }
                        result.add(friend);
                    }
                }
            } catch (JSONException e1) {
                // When neither shape parses, whatever was read before the failure is returned.
                e1.printStackTrace();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Throws if first_name, last_name, id or photo_100 is missing; the photo URL is
     * percent-decoded as UTF-8, so "%2F" becomes "/".
     */
    private SocialFriend getSocialFriendFromJson(JSONObject json) throws JSONException, UnsupportedEncodingException {
        SocialFriend friend = new SocialFriend();
        friend.firstName = json.getString("first_name");
        friend.lastName = json.getString("last_name");
        friend.userId = json.getString("id");
        friend.photoUrl = URLDecoder.decode(json.getString("photo_100"), "UTF-8");
        return friend;
    }

    /**
     * Returns whether to fetch another page: only when the page was full and fewer than 20 matches
     * are held. A full page of 10 with 5 matches in total continues; a page of 7 items ends the
     * search. Any parse failure returns false, keeping the matches added before it.
     */
    private boolean searchFriendsToInviteAddRoutine(ArrayList<SocialFriend> searchResult, JSONObject json, final String searchFilterHandled) {
        try {

            final JSONObject response = json.getJSONObject("response");
            final JSONArray items = response.getJSONArray("items");

            if (items != null && items.length() > 0) {
                final int length = items.length();
                for (int index = 0; index < length; index++) {
                    final JSONObject item = items.getJSONObject(index);
                    // An item without first_name throws; the array fallback then fails on the
                    // object reply too, so the search ends.
                    final String friendName = item.getString("first_name").toLowerCase();
                    if (friendName.indexOf(searchFilterHandled) > -1) {
                        final SocialFriend friend = getSocialFriendFromJson(item);
                        searchResult.add(friend);
                    }
                }
                return ((items.length() == FriendSearchSize) && (searchResult.size() < FriendsFoundMaxCount));
            } else {
                return false;
            }

        } catch (JSONException e) {
            try {
                // Fallback for a reply whose response is a plain array; it uses the same matching
                // and stop rule.
                final JSONArray response = json.getJSONArray("response");

                if (response != null && response.length() > 0) {
                    final int length = response.length();
                    for (int index = 0; index < length; index++) {
                        final JSONObject item = response.getJSONObject(index);
                        final String friendName = item.getString("first_name").toLowerCase();
                        if (friendName.indexOf(searchFilterHandled) > -1) {
                            final SocialFriend friend = getSocialFriendFromJson(item);
                            searchResult.add(friend);
                        }
                    }
                    return ((response.length() == FriendSearchSize) && (searchResult.size() < FriendsFoundMaxCount));
                } else {
                    return false;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                return false;
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Completes with true only when groups.isMember answers 1.
     */
    public void isMemberOfGroup(final int groupId, final ITaskCompletor taskCompletor) {
        final VKParameters parameters = VKParameters.from("group_id", groupId);
        final VKRequest request = new VKRequest("groups.isMember", parameters);
        request.attempts = RequestRetryAttempts;
        boolRequestHandling(request, taskCompletor);
    }

    /**
     * Completes with true only when groups.join answers 1.
     */
    public void joinGroup(final int groupId, final ITaskCompletor taskCompletor) {
        final VKParameters parameters = VKParameters.from("group_id", groupId);
        final VKRequest request = new VKRequest("groups.join", parameters);
        request.attempts = RequestRetryAttempts;
        boolRequestHandling(request, taskCompletor);
    }
}
