/*
 * Sends facebook endpoints through the bridge after the main activity starts and reads each answer
 * by request id. request() numbers its calls from 1, idles the main looper so posted work
 * completes, then returns the parsed answer. The sync handler records what Java reports back, such
 * as token changes. After each test the activity is destroyed, the SDK is logged out and the
 * friends file property is cleared, so no state carries over.
 */
package com.elravo.gobandroid.plugins.interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elravo.gobandroid.GunsOfBoomActivity;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The facebook endpoints as C# calls them through the bridge once the main activity has started.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private ActivityController<GunsOfBoomActivity> main;
    private final Map<Integer, JSONObject> answers = new HashMap<>();
    private final List<String> tokenChanges = new ArrayList<>();
    private int nextId;

    @Before
    public void startMainActivity() {
        Bridge.setResolveRequestHandler((requestId, result) -> {
            try {
                // A null ok payload is stored as null; text that is not JSON fails the test with
                // the whole result in the message.
                answers.put(requestId, result.ok == null ? null : new JSONObject(result.ok));
            } catch (Exception e) {
                throw new AssertionError(result.toString(), e);
            }
        });
        Bridge.setRequestSyncHandler((endpoint, input) -> {
            tokenChanges.add(endpoint + " " + input);
            return InteropResult.Ok(null);
        });
        main = Robolectric.buildActivity(GunsOfBoomActivity.class).setup();
    }

    @After
    public void logOutAndDropFriendsFile() {
        main.pause().stop().destroy();
        LoginManager.getInstance().logOut();
        System.clearProperty(GraphRequest.FRIENDS_FILE_PROPERTY);
    }

    private JSONObject request(String endpoint, String input) {
        // Pre-increment makes the first id 1 and keeps ids unique within a test.
        int id = ++nextId;
        Bridge.requestAsync(id, endpoint, input);
        // Runs everything queued on the main looper, so answers posted there exist before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(endpoint + " was not resolved", answers.containsKey(id));
        return answers.get(id);
    }

    @Test
    public void logInGetFriendsAndLogOut() throws Exception {
        File friends = File.createTempFile("friends", ".json");
        friends.deleteOnExit();
        // Three friends: the first has a picture and the others do not. The later limit of 2 must
        // cut the list to the first two, and the second friend is reported as a silhouette.
        Files.writeString(friends.toPath(), "{\"data\":["
                + "{\"id\":\"1\",\"first_name\":\"Ann\",\"picture\":{\"data\":{\"url\":\"u1\",\"is_silhouette\":false}}},"
                + "{\"id\":\"2\",\"first_name\":\"Bo\"},{\"id\":\"3\"}]}");
        System.setProperty(GraphRequest.FRIENDS_FILE_PROPERTY, friends.getPath());

        JSONObject login = request("facebook/loginwithpermissions", "{\"permissions\":[\"public_profile\",\"user_friends\"]}");
        JSONObject token = login.getJSONObject("ok");
        assertEquals(1, login.getInt("isOk"));
        assertEquals("[\"public_profile\",\"user_friends\"]", token.getJSONArray("permissions").toString());
        // getaccesstoken wraps, under "some", the same token that login returned under "ok".
        assertEquals(token.toString(), request("facebook/getaccesstoken", null).getJSONObject("some").toString());

        JSONArray users = request("facebook/getfriends", "{\"limit\":2}").getJSONObject("ok").getJSONArray("users");
        assertEquals(2, users.length());
        assertEquals("u1", users.getJSONObject(0).getJSONObject("picture").getString("url"));
        assertTrue(users.getJSONObject(1).getJSONObject("picture").getBoolean("isSilhouette"));

        request("facebook/logout", null);
        assertEquals(0, request("facebook/getaccesstoken", null).getInt("isSome"));
        // Login and logout each notify C# once through the sync handler, first with the token and
        // then with isSome 0.
        assertEquals(List.of(
                "facebook/accesstokenchanged {\"isSome\":1,\"some\":" + token + "}",
                "facebook/accesstokenchanged {\"isSome\":0}"), tokenChanges);
    }

    @Test
    public void failuresAreAnsweredWithOperationFailed() throws Exception {
        JSONObject friends = request("facebook/getfriends", "{}");
        JSONObject noPermission = request("facebook/loginwithpermissions", "{\"permissions\":[]}");
        // Sent without idling, so this login is still pending when the next one arrives. That
        // second login is refused as already in progress, and request()'s idle then lets id 100
        // finish with isOk 1.
        Bridge.requestAsync(100, "facebook/loginwithpermissions", "{\"permissions\":[\"email\"]}");
        JSONObject second = request("facebook/loginwithpermissions", "{\"permissions\":[\"email\"]}");

        // All three failures share code 1000 and differ only in errDesc: getfriends before any
        // login, an empty permission list, and the overlapping login.
        for (JSONObject answer : List.of(friends, noPermission, second)) {
            assertEquals(0, answer.getInt("isOk"));
            assertEquals(1000, answer.getInt("errCode"));
        }
        assertTrue(friends.getString("errDesc").startsWith("Graph request failed:"));
        assertTrue(noPermission.getString("errDesc").startsWith("Log in operation failed:"));
        assertEquals("Another login operation in progress..", second.getString("errDesc"));
        assertEquals(1, answers.get(100).getInt("isOk"));
    }
}
