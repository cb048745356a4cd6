/*
 * Calls Bridge.requestSync and requestAsync directly against a freshly set-up main activity. Async
 * answers arrive through the resolve handler, which appends "requestId result" to a list, so the
 * assertions compare those strings.
 */
package com.elravo.gobandroid.plugins.interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elravo.gobandroid.GunsOfBoomActivity;
import com.eltenix.core.ElteNix;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests sent through the bridge as the native side sends them, answered by the handlers that
 * the main activity registers on its provider.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private ActivityController<GunsOfBoomActivity> main;
    private final List<String> resolved = new ArrayList<>();

    @Before
    public void startMainActivity() {
        // Set before the activity is built, so every answer is recorded from the first request on.
        Bridge.setResolveRequestHandler((requestId, result) -> resolved.add(requestId + " " + result));
        main = Robolectric.buildActivity(GunsOfBoomActivity.class).setup();
    }

    @After
    public void destroyMainActivity() {
        // Runs the full lifecycle down to destroy so that each test begins with a new activity.
        main.pause().stop().destroy();
    }

    @Test
    public void syncRequestAnswersTheElteNixVersion() throws Exception {
        InteropResult result = Bridge.requestSync("eltenix/getversion", null);

        assertTrue(result.isOk);
        assertEquals(ElteNix.getSdkVersion(), new JSONObject(result.ok).getString("value"));
    }

    @Test
    public void asyncRequestIsResolvedThroughTheResolveHandler() {
        Bridge.requestAsync(3, "facebook/getaccesstoken", null);

        // Asserted straight after the call without idling a looper, so this endpoint resolves
        // within requestAsync; with no login the token is absent (isSome 0).
        assertEquals(List.of("3 Ok({\"isSome\":0})"), resolved);
    }

    @Test
    public void malformedInputIsAnsweredWith1001() {
        Bridge.requestAsync(4, "facebook/loginwithpermissions", "{\"permissions\": [");

        // The input stops after "[", so parsing fails and the answer is error 1001.
        assertEquals(List.of("4 Err(1001:Unable to deserialize input. Unable to parse json string.)"), resolved);
    }

    @Test
    public void unknownEndpointIsAnsweredWith1002BothWays() {
        InteropResult sync = Bridge.requestSync("no/such", "{}");
        Bridge.requestAsync(7, "no/such", "{}");

        // The sync form reports 1002 in the returned result; the async form sends the same code
        // through the handler, naming the endpoint.
        assertFalse(sync.isOk);
        assertEquals(1002, sync.errCode);
        assertEquals(List.of("7 Err(1002:Handler not found. endpoint:no/such.)"), resolved);
    }
}
