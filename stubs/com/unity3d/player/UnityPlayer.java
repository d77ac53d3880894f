package com.unity3d.player;

/**
 * Stand-in for the Unity engine's UnityPlayer, not Unity's code. UnitySendMessage prints one line
 * per message on standard output, "gameObject.method message", so what the script side would
 * receive can be read.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + " " + message);
    }
}
