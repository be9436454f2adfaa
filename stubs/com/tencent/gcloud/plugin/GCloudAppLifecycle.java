/*
 * No observer named here is ever created or called back. onCreate needs a non-null activity,
 * because it logs the activity's class name.
 */
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the GCloud SDK's lifecycle dispatcher (the SDK is not rebuilt here). It keeps the
 * observer names it is given and logs each lifecycle call that reaches it.
 */
public class GCloudAppLifecycle {
    public static final String TAG = "GCloudAppLifecycle";
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    public final List<String> observers = new ArrayList<>();

    public void addObserverByName(String className) {
        observers.add(className);
        Log.i(TAG, "addObserverByName " + className);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + activity.getClass().getName());
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onRestart() {
        Log.i(TAG, "onRestart");
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions));
    }
}
