/*
 * Drives the RTC bridge under Robolectric. Each test launches RTCActivity and sends calls through
 * BridgeCenter.onMessage as Unity's script would. It then reads the replies and notices captured
 * by SentToUnity, along with the state left on the shared TRTCCloud. Tests also play the SDK and
 * the user by invoking cloud.listener callbacks and by answering the microphone dialog. The
 * sequenceId counter ties each call to its reply, and lastReply and lastNotice inspect only the
 * newest message.
 */
package com.beldevex.RTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.core.BridgeCenter;
import com.core.SentToUnity;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class RTCBridgeTest {
    @Rule
    public final SentToUnity unity = new SentToUnity();
    private ActivityController<RTCActivity> controller;
    private RTCActivity activity;
    private TRTCCloud cloud;
    /**
     * Counts up within a test so each call has its own id; the first call gets 1.
     */
    private int sequenceId;

    @Before
    public void launch() {
        // setup runs create, start and resume, so onCreate has already registered the activity's
        // bridge before any test sends a call.
        controller = Robolectric.buildActivity(RTCActivity.class).setup();
        activity = controller.get();
        // sharedInstance hands out one object per process, so this is the same cloud the bridge
        // drives.
        cloud = TRTCCloud.sharedInstance(activity);
    }

    @After
    public void destroy() {
        // Destroying the activity unregisters its bridge; otherwise BridgeCenter would route the
        // next test's calls to this old bridge first.
        controller.pause().stop().destroy();
    }

    /** Sends a call as Unity's script does and returns its sequenceId. */
    private int send(String name, String data) {
        // Pre-increment, so the id sent and the id returned are the same.
        BridgeCenter.onMessage(++sequenceId, "RTC", name, data);
        return sequenceId;
    }

    private JSONObject lastReply(int expectedSequenceId) throws JSONException {
        List<JSONObject> replies = unity.replies();
        // Only the newest reply is checked, and its sequenceId must match; an empty list throws
        // IndexOutOfBoundsException.
        JSONObject reply = replies.get(replies.size() - 1);
        assertEquals(expectedSequenceId, reply.getInt("sequenceId"));
        return reply;
    }

    private JSONObject lastNotice(String name) throws JSONException {
        List<JSONObject> notices = unity.notices();
        JSONObject notice = notices.get(notices.size() - 1);
        assertEquals("RTC", notice.getString("bridgeName"));
        assertEquals(name, notice.getString("name"));
        // The notice's data field is itself JSON text, so it is parsed a second time.
        return new JSONObject(notice.getString("data"));
    }

    /** Answers the microphone dialog the way Android does, through the activity's result. */
    private void answerDialog(int grantResult) {
        // Robolectric records the permission request as an activity started for a result; its
        // intent identifies which request the answer belongs to.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The extras carry the permission names and grant codes as the system dialog returns them,
        // so the activity's onRequestPermissionsResult runs with the request's own code.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grantResult}));
    }

    private void enterRoom() {
        send("initialize", "{\"appId\":1400000001,\"secretKey\":\"secret\"}");
        // An empty userSig makes the bridge sign with the key given to initialize.
        send("enterRoom", "{\"roomId\":42,\"userId\":\"alice\",\"userSig\":\"\"}");
    }

    @Test
    public void enterRoomWithBlankUserSigSignsWithTheInitializedKeyAndStartsAMutedMic() throws Exception {
        // Code 1 is the reply to a plain call that succeeded.
        assertEquals(1, lastReply(send("initialize", "{\"appId\":1400000001,\"secretKey\":\"secret\"}")).getLong("code"));
        assertEquals(1, lastReply(send("setVolumeType", "1")).getLong("code"));

        // A single space counts as blank too, so a sig is still generated.
        int enter = send("enterRoom", "{\"roomId\":42,\"userId\":\"alice\",\"userSig\":\" \"}");

        // The enterRoom reply carries the onEnterRoom result, which is positive on success: at
        // least 1, the elapsed milliseconds.
        assertTrue(lastReply(enter).getLong("code") > 0);
        assertEquals(1400000001, cloud.params.sdkAppId);
        assertEquals("alice", cloud.params.userId);
        assertEquals(42, cloud.params.roomId);
        assertEquals(TRTCCloudDef.TRTCRoleAnchor, cloud.params.role);
        assertEquals(TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL, cloud.scene);
        // The generated sig is decoded and checked against the secret from initialize, and its
        // identifier and app id against the call's values.
        JSONObject sig = GenerateTestUserSigTest.decode(cloud.params.userSig);
        assertEquals("alice", sig.getString("TLS.identifier"));
        assertEquals(1400000001, sig.getLong("TLS.sdkappid"));
        assertEquals(GenerateTestUserSigTest.hmac(sig, "secret"), sig.getString("TLS.sig"));
        assertTrue(cloud.localAudioStarted);
        // The mic is started but muted; muteMicro in a later test unmutes it.
        assertTrue(cloud.localAudioMuted);
        // Volume reports come every 500 ms, and the type set before entering still reaches the
        // SDK.
        assertEquals(500, cloud.volumeEvaluationInterval);
        assertEquals(1, cloud.systemVolumeType);
    }

    @Test
    public void refusedEnterRoomRepliesWithTheErrorAndSendsIt() throws Exception {
        // Not initialized, so the appId is 0 and the service refuses the given userSig.
        int enter = send("enterRoom", "{\"roomId\":42,\"userId\":\"alice\",\"userSig\":\"sig\"}");

        // A sig that is not blank is passed through unchanged, even with no initialize.
        assertEquals("sig", cloud.params.userSig);
        long code = lastReply(enter).getLong("code");
        assertTrue(code < 0);
        // The same negative code arrives both as the reply and as an onError notice.
        assertEquals(code, lastNotice("onError").getLong("code"));
    }

    @Test
    public void exitRoomRepliesWithTheReasonAndAnUnaskedExitComesAsANotice() throws Exception {
        enterRoom();

        int exit = send("exitRoom", "");

        // The exitRoom reply code is the exit reason, 0 for an exit that was asked for.
        assertEquals(0, lastReply(exit).getLong("code"));
        assertFalse(cloud.localAudioStarted);
        // An exit the script asked for gives a reply only, no notice.
        assertEquals(0, unity.notices().size());

        // Plays an exit that the SDK reports with no exitRoom call pending.
        cloud.listener.onExitRoom(2);

        assertEquals(2, lastNotice("onExitRoom").getInt("reason"));
        // Still three replies (initialize, enterRoom, exitRoom); the unasked exit added a notice
        // and no reply.
        assertEquals(3, unity.replies().size());
    }

    @Test
    public void requestPermissionAnswersAtOnceWhenGrantedElseWhenTheUserAnswers() throws Exception {
        // The permission is not yet held, so no reply comes until the dialog is answered.
        int denied = send("requestPermission", "");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));
        assertEquals(0, unity.replies().size());
        // A result carrying another request code must be ignored, even one that says granted.
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, unity.replies().size());
        answerDialog(PackageManager.PERMISSION_DENIED);
        // A denial answers with code 0.
        assertEquals(0, lastReply(denied).getLong("code"));

        int granted = send("requestPermission", "");
        answerDialog(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, lastReply(granted).getLong("code"));

        // Once the permission is held, the call replies 1 at once with no dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(1, lastReply(send("requestPermission", "")).getLong("code"));
    }

    @Test
    public void mutesAndSpeedTestReachTheSdk() throws Exception {
        enterRoom();

        assertEquals(1, lastReply(send("muteMicro", "{\"mute\":false}")).getLong("code"));
        assertFalse(cloud.localAudioMuted);
        assertEquals(1, lastReply(send("muteEar", "{\"mute\":true}")).getLong("code"));
        assertTrue(cloud.allRemoteAudioMuted);
        assertEquals(1, lastReply(send("muteAudio", "{\"userId\":\"bob\",\"mute\":true}")).getLong("code"));
        assertTrue(cloud.remoteAudioMuted.get("bob"));
        // The speed test uses the appId, userId and sig from its own call, not the ones from
        // initialize or the room.
        int speedTest = send("startSpeedTest", "{\"appId\":1400000002,\"userId\":\"carol\",\"userSig\":\"sig\"}");
        assertEquals(1, lastReply(speedTest).getLong("code"));
        // The SDK receives the three values as strings in this order.
        assertEquals(List.of("1400000002", "carol", "sig"), List.of(cloud.speedTest));
    }

    @Test
    public void sdkEventsBecomeNoticesAndReportsOutsideARoomAreDropped() throws Exception {
        TRTCCloudDef.TRTCVolumeInfo volume = new TRTCCloudDef.TRTCVolumeInfo();
        volume.userId = "bob";
        volume.volume = 30;
        ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumes = new ArrayList<>(List.of(volume));
        TRTCCloudDef.TRTCQuality local = new TRTCCloudDef.TRTCQuality();
        local.userId = "";
        local.quality = 1;
        TRTCCloudDef.TRTCQuality remote = new TRTCCloudDef.TRTCQuality();
        remote.userId = "bob";
        remote.quality = 3;
        ArrayList<TRTCCloudDef.TRTCQuality> remotes = new ArrayList<>(List.of(remote));

        // Outside a room, volume and quality reports produce no notice.
        cloud.listener.onUserVoiceVolume(volumes, 30);
        cloud.listener.onNetworkQuality(local, remotes);
        assertEquals(0, unity.notices().size());

        enterRoom();
        // An error becomes a notice with only code and errMsg; the Bundle is not forwarded.
        cloud.listener.onError(-1301, "mic", null);
        assertEquals("{\"code\":-1301,\"errMsg\":\"mic\"}", lastNotice("onError").toString());
        cloud.listener.onRemoteUserEnterRoom("bob");
        assertEquals("{\"userId\":\"bob\"}", lastNotice("onRemoteUserEnterRoom").toString());
        cloud.listener.onUserAudioAvailable("bob", true);
        assertEquals("{\"userId\":\"bob\",\"available\":true}", lastNotice("onUserAudioAvailable").toString());
        cloud.listener.onUserVoiceVolume(volumes, 30);
        // Volumes arrive as totalVolume plus a userVolumes array, one entry per user.
        assertEquals("{\"totalVolume\":30,\"userVolumes\":[{\"userId\":\"bob\",\"volume\":30}]}",
                lastNotice("onUserVoiceVolume").toString());
        cloud.listener.onNetworkQuality(local, remotes);
        // The local entry keeps its empty userId.
        assertEquals("{\"localQuality\":{\"userId\":\"\",\"quality\":1},\"remoteQuality\":[{\"userId\":\"bob\",\"quality\":3}]}",
                lastNotice("onNetworkQuality").toString());
        cloud.listener.onRemoteUserLeaveRoom("bob", 0);
        assertEquals("{\"userId\":\"bob\",\"reason\":0}", lastNotice("onRemoteUserLeaveRoom").toString());
    }
}
