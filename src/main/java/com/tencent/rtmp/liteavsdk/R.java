package com.tencent.rtmp.liteavsdk;

/**
 * 资源文件定义
 */
public final class R {
    public final static class string {
        public static final int app_name = com.unity.R.string.app_name;
    }
}
