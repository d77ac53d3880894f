package com.tencent.trtc;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the TRTC SDK's TRTCCloud, not Tencent's code. It stands for the cloud service and
 * the audio device: it keeps the listener and what each call sets, where tests can read it.
 * enterRoom and exitRoom answer through the listener; nothing else is simulated, so tests play
 * remote users and the network by calling the listener themselves.
 */
public class TRTCCloud {
    /** What enterRoom answers when sdkAppId, userId or userSig is missing. */
    private static final int ERR_ENTER_ROOM_PARAM = -1;
    private static TRTCCloud instance;

    public TRTCCloudListener listener;
    public TRTCCloudDef.TRTCParams params;
    public int scene;
    public boolean localAudioStarted;
    public boolean localAudioMuted;
    public boolean allRemoteAudioMuted;
    public final Map<String, Boolean> remoteAudioMuted = new HashMap<>();
    public int systemVolumeType;
    public int volumeEvaluationInterval;
    public String[] speedTest;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloud();
        }
        return instance;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        long start = System.currentTimeMillis();
        this.params = params;
        this.scene = scene;
        if (params.sdkAppId == 0 || isBlank(params.userId) || isBlank(params.userSig)) {
            listener.onError(ERR_ENTER_ROOM_PARAM, "enterRoom needs sdkAppId, userId and userSig", null);
            listener.onEnterRoom(ERR_ENTER_ROOM_PARAM);
            return;
        }
        listener.onEnterRoom(Math.max(1, System.currentTimeMillis() - start));
    }

    public void exitRoom() {
        listener.onExitRoom(0);
    }

    public void enableAudioVolumeEvaluation(int interval) {
        volumeEvaluationInterval = interval;
    }

    public void setSystemVolumeType(int type) {
        systemVolumeType = type;
    }

    public void startLocalAudio() {
        localAudioStarted = true;
    }

    public void stopLocalAudio() {
        localAudioStarted = false;
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
    }

    public void muteAllRemoteAudio(boolean mute) {
        allRemoteAudioMuted = mute;
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        remoteAudioMuted.put(userId, mute);
    }

    public void startSpeedTest(int sdkAppId, String userId, String userSig) {
        speedTest = new String[]{String.valueOf(sdkAppId), userId, userSig};
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
