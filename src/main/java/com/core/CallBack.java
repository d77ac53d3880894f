/*
 * Result hook whose empty methods subclasses override to receive replies.
 */
package com.core;

public class CallBack {
    public void excute(long code, String result) {
    }

    public void excute(String eventName, String params) {
    }
}
