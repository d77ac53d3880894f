package com.beldevex.RTC;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.core.BridgeCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The start: mvn -B test -Dtest=UnityScriptExample. Launches the activity under Robolectric and
 * does Unity's part, sending the script's calls through BridgeCenter.onMessage. The Unity
 * stand-in prints what comes back through UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {
    private int sequenceId;

    private void send(String name, String data) {
        System.out.println("Unity -> RTC." + name + " (sequenceId " + (sequenceId + 1) + ") " + data);
        BridgeCenter.onMessage(++sequenceId, "RTC", name, data);
    }

    @Test
    public void run() {
        ActivityController<RTCActivity> controller = Robolectric.buildActivity(RTCActivity.class).setup();
        RTCActivity activity = controller.get();
        send("initialize", "{\"appId\":1400000001,\"secretKey\":\"example-secret-key\"}");
        send("setVolumeType", "1");
        send("requestPermission", "");
        // The user taps "Allow" in the dialog that asks for the microphone.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Dialog asks for " + String.join(", ", request.requestedPermissions) + ": Allow");
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        send("enterRoom", "{\"roomId\":1234,\"userId\":\"player1\",\"userSig\":\"\"}");
        send("muteMicro", "{\"mute\":false}");
        send("exitRoom", "");
        controller.pause().stop().destroy();
    }
}
