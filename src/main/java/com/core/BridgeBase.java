/*
 * Base bridge that keeps the host Activity, runs a setup hook from its constructor, and forwards
 * notices to BridgeCenter under its name.
 */
package com.core;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;

public class BridgeBase implements IBridge {
    protected Activity activity;
    protected Context context;


    public BridgeBase(Context context) {
        this.context = context;
        // The context must be an Activity or this cast throws.
        this.activity = (Activity) context;
        this.onInitialized();
    }

    protected void onInitialized() {

    }
    @Override
    public void handlerAPI(String name, String data, CallBack back) throws JSONException {
        back.excute(1, "");
    }

    public void sendNotice(String name, String data) {
        BridgeCenter.sendNotice(this.getName(), name, data);
    }

    @Override
    public String getName() {
        return "UNKNOWN";
    }
}
