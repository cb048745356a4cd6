/*
 * Fetches the current user's friends from the Graph API and answers through the given resolver.
 * getFriends builds a my-friends request with the current access token, asks for ids, names and
 * pictures up to the caller's limit, and runs it asynchronously. The callback resolves with an
 * Error when Graph reports one, otherwise with the parsed friend list.
 */
package com.elravo.gobandroid.plugins.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry;
import com.elravo.gobandroid.plugins.interop.Result;

import org.json.JSONArray;

final class GetFriendsHandler {
    private static final String TAG = "FacebookPlugin";

    void getFriends(GetFriendsArgs getFriendsArgs,
                    final IHandlerRegistry.IResolverOut<Result<FacebookUserArray, Error>> resolver) {
        Log.d(TAG, "GetFriendsHandler:getFriends");

        final GraphRequest request =
                GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONArrayCallback() {
                            @Override
                            public void onCompleted(JSONArray friendsData, GraphResponse response) {
                                final Result<FacebookUserArray, Error> result;
                                // A Graph error takes precedence over any data, so a failed
                                // response is never parsed.
                                final FacebookRequestError graphError = response.getError();
                                if (graphError != null) {
                                    result = Result.Err(new Error(
                                            ErrorCodes.OPERATION_FAILED,
                                            String.format("Graph request failed: %s", graphError)));
                                } else {
                                    // friendsData holds one JSON object per friend, in the shape
                                    // FacebookUser.fromGraphResponse reads.
                                    result = Result.Ok(FacebookUserArray.fromGraphResponse(friendsData));
                                }

                                resolver.resolve(result);
                            }
                        });

        // Parameters are attached after the request is built but before executeAsync. The fields
        // list must name everything FacebookUser.fromGraphResponse reads, picture included.
        final Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,picture");
        // Bundle holds the limit as a string; a limit of 50 is sent as "50".
        parameters.putString("limit", String.valueOf(getFriendsArgs.limit));
        request.setParameters(parameters);

        request.executeAsync();
    }
}
