/*
 * Exposes a TRTC audio-call room to the Unity side under the bridge name "RTC". Requests arrive
 * through handlerAPI. It parses the JSON payload and either replies at once or parks the CallBack
 * in a field until an SDK or permission event completes it. The listener built in onInitialized
 * turns SDK events into JSON notices sent through sendNotice. That listener shares the inRoom flag
 * with the enter and exit paths, so volume and quality notices flow only while in a room.
 * initialize and setVolumeType should run before enterRoom, because doEnterRoom reads appId,
 * secretKey and _volumeType.
 */
package com.beldevex.RTC;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.core.BridgeBase;
import com.core.CallBack;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTCBridge extends BridgeBase {
    private static final String TAG = RTCBridge.class.getSimpleName();
    /**
     * appId and secretKey are read only by doEnterRoom; they stay 0 and empty until the initialize
     * API call.
     */
    private long appId = 0;
    private String secretKey = "";
    private TRTCCloud mTRTCCloud;
    /**
     * True between a successful onEnterRoom and the next onExitRoom, and gates the volume and
     * network-quality notices.
     */
    private boolean inRoom;
    /**
     * Set by the setVolumeType API and applied only inside doEnterRoom, so a change made while in
     * a room takes effect only on the next entry.
     */
    private int _volumeType;
    /**
     * Ties the call to activity.requestPermissions to onRequestPermissionsResult; results with any
     * other code are ignored.
     */
    private static final int REQ_PERMISSION_CODE = 0x1000;
    /**
     * Each pending callback holds one request's reply and is nulled once used, so a second request
     * made before the event replaces the first, which then gets no reply.
     */
    private CallBack onExitRoomCallBack;
    private CallBack onEnterRoomCallBack;
    private CallBack onPermissionCallBack;
    private TRTCCloudListener trtcCloudListener;

    public RTCBridge(Context context) {
        super(context);
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        // Six of the eight handlers call the default listener method, serialize their arguments to
        // a JSON string and send it as a notice named after the handler.
        this.trtcCloudListener = new TRTCCloudListener() {
            @Override
            public void onError(final int errCode, final String errMsg, final Bundle extraInfo) {
                super.onError(errCode, errMsg, extraInfo);
                try {
                    JSONObject data = new JSONObject();
                    data.put("code", errCode);
                    data.put("errMsg", errMsg);
                    sendNotice("onError", data.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onUserAudioAvailable(final String userId, final boolean available) {
                super.onUserAudioAvailable(userId, available);
                try {
                    JSONObject data = new JSONObject();
                    data.put("userId", userId);
                    data.put("available", available);
                    sendNotice("onUserAudioAvailable", data.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onRemoteUserEnterRoom(final String userId) {
                super.onRemoteUserEnterRoom(userId);
                try {
                    JSONObject data = new JSONObject();
                    data.put("userId", userId);
                    sendNotice("onRemoteUserEnterRoom", data.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onRemoteUserLeaveRoom(final String userId, final int reason) {
                super.onRemoteUserLeaveRoom(userId, reason);
                try {
                    JSONObject data = new JSONObject();
                    data.put("userId", userId);
                    data.put("reason", reason);
                    sendNotice("onRemoteUserLeaveRoom", data.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onEnterRoom(final long result) {
                super.onEnterRoom(result);
                // Completes the pending enterRoom request with the raw result as its code and
                // clears it so a later event cannot reply twice; this event never sends a notice.
                if (onEnterRoomCallBack != null) {
                    onEnterRoomCallBack.excute(result,"");
                    onEnterRoomCallBack = null;
                }
                // A positive result marks the room as entered, while zero or a negative value
                // leaves inRoom false, so volume and quality notices stay off.
                inRoom = result > 0;
            }

            @Override
            public void onExitRoom(final int reason) {
                super.onExitRoom(reason);
                // An exit requested through exitRoom answers that request; any other exit, seen
                // here as no pending callback, is reported as an onExitRoom notice instead.
                if (onExitRoomCallBack != null) {
                    onExitRoomCallBack.excute(reason,"");
                    onExitRoomCallBack = null;
                }else {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("reason", reason);
                        sendNotice("onExitRoom", data.toString());
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                // Cleared after the reply so volume and quality events arriving later are dropped.
                inRoom = false;
            }

            @Override
            public void onUserVoiceVolume(final ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, final int totalVolume) {
                super.onUserVoiceVolume(userVolumes, totalVolume);
                // Events that arrive before entry succeeds or after exit are dropped rather than
                // sent.
                if (!inRoom) {
                    return;
                }
                try{
                    JSONObject data = new JSONObject();
                    data.put("totalVolume", totalVolume);
                    JSONArray userVolumesJson = new JSONArray();
                    // Each entry becomes an object with userId and volume; an empty list sends an
                    // empty userVolumes array alongside totalVolume.
                    for (TRTCCloudDef.TRTCVolumeInfo info:userVolumes) {
                        JSONObject userVolumeJson = new JSONObject();
                        userVolumeJson.put("userId", info.userId);
                        userVolumeJson.put("volume", info.volume);
                        userVolumesJson.put(userVolumeJson);
                    }
                    data.put("userVolumes", userVolumesJson);
                    sendNotice("onUserVoiceVolume", data.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetworkQuality(final TRTCCloudDef.TRTCQuality localQuality, final ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
                super.onNetworkQuality(localQuality, remoteQuality);
                if (!inRoom) {
                    return;
                }
                try{
                    JSONObject data = new JSONObject();
                    JSONObject localQualityJson = new JSONObject();
                    localQualityJson.put("userId", localQuality.userId);
                    localQualityJson.put("quality", localQuality.quality);
                    data.put("localQuality", localQualityJson);
                    JSONArray remoteQualityJson = new JSONArray();
                    // Remote entries use the same userId and quality shape as the local one,
                    // collected into an array.
                    for (TRTCCloudDef.TRTCQuality obj:remoteQuality) {
                        JSONObject remoteQualityobj = new JSONObject();
                        remoteQualityobj.put("userId", obj.userId);
                        remoteQualityobj.put("quality", obj.quality);
                        remoteQualityJson.put(remoteQualityobj);
                    }
                    data.put("remoteQuality", remoteQualityJson);
                    sendNotice("onNetworkQuality", data.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };
        this.mTRTCCloud = TRTCCloud.sharedInstance(this.context);
        this.mTRTCCloud.setListener(trtcCloudListener);
    }

    /**
     * Only stores the values; they take effect at the next doEnterRoom.
     */
    public void initialize(long appId,String secretKey){
        this.appId = appId;
        this.secretKey = secretKey;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored and leave any pending permission callback in place.
        if (requestCode == REQ_PERMISSION_CODE) {
            int granted_count = 0;
            for (int grant_result : grantResults) {
                if (grant_result == PackageManager.PERMISSION_GRANTED) {
                    granted_count++;
                }
            }
            if (onPermissionCallBack != null) {
                // Sends 1 only when the number of grants equals the number of permissions asked
                // for. For example, 1 asked and 0 granted sends 0, and so does an interrupted
                // request, which delivers empty arrays.
                onPermissionCallBack.excute(permissions.length > 0 && granted_count == permissions.length?1:0,"");
                onPermissionCallBack = null;
            }
        }
    }

    /**
     * Replies 1 at once when RECORD_AUDIO is already held; otherwise the callback is parked and
     * answered from onRequestPermissionsResult.
     */
    public void  doCheckPermission(CallBack callBack){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> requestPermissions = new ArrayList<>();
            // Only RECORD_AUDIO is checked, so the list holds zero or one entry.
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (requestPermissions.size() != 0) {
                // Stored before the request so that the result handler can find it.
                onPermissionCallBack = callBack;
                activity.requestPermissions(requestPermissions.toArray(new String[0]), REQ_PERMISSION_CODE);
                return;
            }
            callBack.excute(1, "");
        }else {
            // Below API 23 permissions are granted at install, so the callback always gets 1.
            callBack.excute(1, "");
        }
    }

    /**
     * Builds the join parameters, parks the callback for onEnterRoom and starts audio; it returns
     * before the room is actually entered.
     */
    private void doEnterRoom(int roomId,String userId,String userSig,CallBack callBack) {
        TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();
        trtcParams.sdkAppId = (int) this.appId;
        trtcParams.userId = userId;
        trtcParams.roomId = roomId;
        // A null, empty or blank userSig such as "  " falls back to one generated from appId,
        // userId and secretKey, so initialize must have run first.
        if (userSig ==null || userSig.trim().isEmpty()){
            trtcParams.userSig = GenerateTestUserSig.genTestUserSig(this.appId,userId,this.secretKey);
            Log.d(TAG, String.format("doEnterRoom: appId:%d,mUserId:%s",this.appId,userId));
        }else {
            trtcParams.userSig = userSig;
        }
        // Every user joins in the anchor role.
        trtcParams.role = TRTCCloudDef.TRTCRoleAnchor;
        onEnterRoomCallBack = callBack;
        this.mTRTCCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
        // Asks for volume events at a 500 ms interval; they reach Unity only once inRoom is true.
        this.mTRTCCloud.enableAudioVolumeEvaluation(500);
        this.mTRTCCloud.setSystemVolumeType(this._volumeType);
        // Capture starts muted, so the microphone sends nothing until a muteMicro call with mute
        // false.
        this.mTRTCCloud.startLocalAudio();
        this.mTRTCCloud.muteLocalAudio(true);
    }

    /**
     * Stops capture before leaving; the reply comes later from onExitRoom with its reason code.
     */
    private void doExitRoom(CallBack callBack) {
        this.mTRTCCloud.stopLocalAudio();
        onExitRoomCallBack = callBack;
        this.mTRTCCloud.exitRoom();
    }

    private void muteMicro(boolean mute) {
        this.mTRTCCloud.muteLocalAudio(mute);
    }

    /**
     * muteEar silences every remote user at once, while muteAudio targets one userId.
     */
    private void muteEar(boolean mute) {
        this.mTRTCCloud.muteAllRemoteAudio(mute);
    }

    private void muteAudio(String userId,boolean mute) {
        this.mTRTCCloud.muteRemoteAudio(userId,mute);
    }

    @Override
    public void handlerAPI(String name, String data, final CallBack back) throws JSONException {
        Log.d(TAG, String.format("handlerAPI: %s :%s",name,data));
        switch (name){
            case "initialize": {
                JSONObject json = new JSONObject(data);
                // appId is read as an int and widened to long.
                this.initialize(json.getInt("appId"),json.getString("secretKey"));
                back.excute(1,"");
            }
            break;
            case "requestPermission":{
                this.doCheckPermission(back);
            }
            break;
            case "enterRoom": {
                JSONObject json = new JSONObject(data);
                // The userSig key must be present, though its value may be blank to request a
                // generated one; back is answered later by onEnterRoom.
                this.doEnterRoom(json.getInt("roomId"),json.getString("userId"),json.getString("userSig"),back);
            }
            break;
            case "exitRoom":{
                // back is answered later by onExitRoom.
                this.doExitRoom(back);
            }
            break;
            case "muteMicro":{
                JSONObject json = new JSONObject(data);
                this.muteMicro(json.getBoolean("mute"));
                // Mute calls reply 1 right after the SDK call, without waiting for any event.
                back.excute(1,"");
            }
            break;
            case "muteEar":{
                JSONObject json = new JSONObject(data);
                this.muteEar(json.getBoolean("mute"));
                back.excute(1,"");
            }
            break;
            case "muteAudio":{
                JSONObject json = new JSONObject(data);
                this.muteAudio(json.getString("userId"),json.getBoolean("mute"));
                back.excute(1,"");
            }
            break;
            case "startSpeedTest":{
                JSONObject json = new JSONObject(data);
                // Uses the appId from this payload, not the one stored by initialize.
                int appId = json.getInt("appId");
                String userId = json.getString("userId");
                String userSig = json.getString("userSig");
                this.mTRTCCloud.startSpeedTest(appId,userId,userSig);
                back.excute(1,"");
            }
            break;
            case "setVolumeType":{
                // The payload is a bare integer string such as "2", not JSON; it is stored for the
                // next doEnterRoom.
                this._volumeType  =  Integer.parseInt(data);
                back.excute(1,"");
            }
        }
    }

    @Override
    public String getName() {
        // Must equal the bridgeName the Unity side sends, since BridgeCenter matches requests on
        // it, and it also tags every notice.
        return "RTC";
    }
}
