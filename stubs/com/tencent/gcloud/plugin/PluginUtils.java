/*
 * Each call writes one info log line and returns.
 */
package com.tencent.gcloud.plugin;

import android.util.Log;

/**
 * Stand-in for the GCloud SDK's plug-in loader. The native plug-ins belong to the SDK and the
 * engine, which are not part of this project, so it logs each name and loads nothing.
 */
public class PluginUtils {
    public static void loadLibrary(String name) {
        Log.i("PluginUtils", "loadLibrary " + name);
    }
}
