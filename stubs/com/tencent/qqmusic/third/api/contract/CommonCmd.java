/*
 * Each intent is pinned to QQ_MUSIC_PACKAGE and carries the platform type from init, which is null
 * before init is called. FLAG_ACTIVITY_NEW_TASK is needed because the application context is not
 * an activity.
 */
package com.tencent.qqmusic.third.api.contract;

import android.content.Context;
import android.content.Intent;

/**
 * Replacement for QQ Music's API contract: the commands that ask the QQ Music app, by intent, to
 * start, open, log in or verify the caller. Each intent goes out from the application context.
 */
public class CommonCmd {
    public static final String QQ_MUSIC_PACKAGE = "com.tencent.qqmusic";

    private static String platform;

    public static void init(String platformType) {
        platform = platformType;
    }

    public static void startQQMusicProcess(Context context, String callerPackage) {
        send(context, new Intent(Intent.ACTION_MAIN).putExtra("callerPackage", callerPackage));
    }

    public static void openQQMusic(Context context, String callbackScheme) {
        send(context, new Intent(Intent.ACTION_VIEW).putExtra("callbackUrl", callbackScheme));
    }

    public static void loginQQMusic(Context context, String callbackScheme) {
        send(context, new Intent(Intent.ACTION_VIEW).putExtra("cmd", "login").putExtra("callbackUrl", callbackScheme));
    }

    public static void verifyCallerIdentity(Context context, String appId, String appKey, String encryptString, String callbackScheme) {
        send(context, new Intent(Intent.ACTION_VIEW).putExtra("cmd", "verify").putExtra("appId", appId)
                .putExtra("appKey", appKey).putExtra("encryptString", encryptString).putExtra("callbackUrl", callbackScheme));
    }

    private static void send(Context context, Intent intent) {
        intent.setPackage(QQ_MUSIC_PACKAGE).putExtra("platformType", platform).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }
}
