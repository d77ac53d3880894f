/*
 * Contract BridgeCenter uses to find a bridge by name and dispatch calls.
 */
package com.core;

import org.json.JSONException;

public interface IBridge {
    String getName();

    void handlerAPI(String name, String data, CallBack callBack)throws JSONException;
}
