/*
 * Tests BridgeCenter's routing with anonymous BridgeBase subclasses that log each call to calls
 * before passing it to the base handler. The tests check that onMessage reaches only the bridge
 * whose name matches and that unknown names get no reply. They also check that a bridge added
 * twice ends its calls after one removal, and that sendNotice goes out under the bridge's name.
 * The bridge list is shared between tests, so removeBridges unregisters every bridge made here
 * after each test.
 */
package com.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeCenterTest {
    @Rule
    public final SentToUnity unity = new SentToUnity();
    /**
     * Built but never created; that is enough to construct bridges.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final List<BridgeBase> added = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();

    private BridgeBase bridge(String bridgeName) {
        BridgeBase bridge = new BridgeBase(activity) {
            @Override
            public void handlerAPI(String name, String data, CallBack back) throws JSONException {
                calls.add(bridgeName + "." + name + " " + data);
                // The base handler gives the default reply, code 1 with empty data, as the first
                // test expects.
                super.handlerAPI(name, data, back);
            }

            @Override
            public String getName() {
                return bridgeName;
            }
        };
        added.add(bridge);
        return bridge;
    }

    @After
    public void removeBridges() {
        for (BridgeBase bridge : added) {
            BridgeCenter.removeBridge(bridge);
        }
    }

    @Test
    public void callReachesTheBridgeOfThatNameAndItsReplyGoesToBridgeCenter() throws JSONException {
        // Two bridges are registered, so the test shows that only B is called.
        BridgeCenter.addBridge(bridge("A"));
        BridgeCenter.addBridge(bridge("B"));

        BridgeCenter.onMessage(7, "B", "ping", "{}");

        assertEquals(List.of("B.ping {}"), calls);
        // The reply echoes the sequenceId, bridge name and method name, so the script can match it
        // to its call.
        assertEquals("[{\"sequenceId\":7,\"bridgeName\":\"B\",\"name\":\"ping\",\"code\":1,\"data\":\"\"}]",
                unity.replies().toString());
    }

    @Test
    public void callToAnUnknownBridgeGetsNoReply() throws JSONException {
        BridgeCenter.addBridge(bridge("A"));

        BridgeCenter.onMessage(1, "C", "ping", "");

        assertEquals(List.of(), calls);
        assertEquals(0, unity.replies().size());
    }

    @Test
    public void bridgeAddedTwiceIsListedOnceSoOneRemoveEndsItsCalls() throws JSONException {
        BridgeBase bridge = bridge("A");
        BridgeCenter.addBridge(bridge);
        BridgeCenter.addBridge(bridge);
        BridgeCenter.removeBridge(bridge);

        BridgeCenter.onMessage(1, "A", "ping", "");

        assertEquals(List.of(), calls);
        assertEquals(0, unity.replies().size());
    }

    @Test
    public void noticeGoesToBridgeCenterUnderTheBridgesName() throws JSONException {
        // This bridge is never added to BridgeCenter, yet its notice still goes out.
        bridge("A").sendNotice("changed", "{\"x\":1}");

        assertEquals("[{\"bridgeName\":\"A\",\"name\":\"changed\",\"data\":\"{\\\"x\\\":1}\"}]",
                unity.notices().toString());
        assertEquals(0, unity.replies().size());
    }
}
