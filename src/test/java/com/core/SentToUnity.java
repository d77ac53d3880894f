/*
 * A JUnit rule that swaps System.out for an in-memory stream before each test and restores it
 * afterward. It splits everything printed into lines and parses as JSON each line that begins with
 * a given prefix; replies and notices differ only in that prefix.
 */
package com.core;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * Reads what the Unity stand-in prints for each UnitySendMessage, so a test sees what the script
 * side would receive.
 */
public class SentToUnity extends ExternalResource {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        // Autoflush is on, so every println is already in the buffer when it is read.
        System.setOut(new PrintStream(printed, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    public List<JSONObject> replies() throws JSONException {
        return sentTo("BridgeCenter.onMessage ");
    }

    public List<JSONObject> notices() throws JSONException {
        return sentTo("BridgeCenter.onNotice ");
    }

    private List<JSONObject> sentTo(String prefix) throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        // Each read rescans all output since the test began, so the lists only grow and the newest
        // message is last.
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith(prefix)) {
                messages.add(new JSONObject(line.substring(prefix.length())));
            }
        }
        return messages;
    }
}
