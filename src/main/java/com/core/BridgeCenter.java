/*
 * Routes messages between Unity and the registered bridges. onMessage hands each request to the
 * bridge whose getName matches. It supplies a CallBack that posts the reply, tagged with the
 * request's sequenceId, to the Unity object "BridgeCenter", method onMessage. sendNotice posts
 * unsolicited events to that object's onNotice method instead. The static bridges list is shared
 * by every call, and a bridge must be added before requests for it are routed.
 */
package com.core;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeCenter {
    private static String TAG = BridgeCenter.class.getSimpleName();
    private static ArrayList<IBridge> bridges = new ArrayList<>();

    public static void addBridge(final IBridge bridge) {
        // Duplicates are ignored, so each bridge is listed at most once.
        if (bridges.contains(bridge)) {
            return;
        }
        bridges.add(bridge);
    }

    public static void removeBridge(IBridge bridge){
        if (!bridges.contains(bridge)) {
            return;
        }
        bridges.remove(bridge);
    }

    public static void onMessage(int sequenceId, String bridgeName, String name, String data) {
        Log.d(TAG, String.format("[JAVA_RECEIVE]sequenceId:%s,bridgeName:%s,name:%s", sequenceId, bridgeName, name));
        // Only the first bridge with a matching name handles the request; with no match, nothing
        // is sent back.
        for (IBridge bridge : bridges) {
            if (bridge.getName().equals(bridgeName)) {
                try {
                    // The reply echoes sequenceId, bridgeName and name so the Unity side can pair
                    // it with its request; code and data come from the bridge.
                    bridge.handlerAPI(name, data, new CallBack() {
                        @Override
                        public void excute(long code, String result) {
                            super.excute(code, result);
                            try {
                                JSONObject json = new JSONObject();
                                json.put("sequenceId", sequenceId);
                                json.put("bridgeName", bridgeName);
                                json.put("name", name);
                                json.put("code", code);
                                json.put("data", result);
                                Log.d(TAG, String.format("[JAVA_RESULT]sequenceId:%s,bridgeName:%s,name:%s,code:%s,data:%s", sequenceId, bridgeName, name, code, result));
                                UnityPlayer.UnitySendMessage("BridgeCenter", "onMessage", json.toString());
                            } catch (JSONException ex) {
                                Log.d(TAG, "[JAVA_RESULT_ERROR]: " + ex.toString());
                            }
                        }
                    });
                } catch (JSONException e) {
                    // A JSONException from the handler is only logged, and no reply is sent.
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public static void sendNotice(String bridgeName,String name,String data){
        try {
            JSONObject json = new JSONObject();
            json.put("bridgeName", bridgeName);
            json.put("name", name);
            json.put("data", data);
            Log.d(TAG, String.format("[JAVA_NOTICE] %s",json.toString()));
            UnityPlayer.UnitySendMessage("BridgeCenter", "onNotice", json.toString());
        } catch (JSONException e) {
            Log.d(TAG, "[JAVA_NOTICE_ERROR]: " + e.toString());
        }
    }
}
