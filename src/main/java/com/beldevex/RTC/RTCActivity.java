package com.beldevex.RTC;

import android.os.Bundle;

import com.core.BridgeCenter;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Launcher activity. The "RTC" bridge lives as long as it does: BridgeCenter routes to the first
 * bridge of a name, so one left from an old activity would take the calls.
 */
public class RTCActivity extends UnityPlayerActivity {
    private RTCBridge rtcBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rtcBridge = new RTCBridge(this);
        BridgeCenter.addBridge(rtcBridge);
    }

    @Override
    protected void onDestroy() {
        BridgeCenter.removeBridge(rtcBridge);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        rtcBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
