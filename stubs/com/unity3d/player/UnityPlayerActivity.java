package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Unity engine's host activity (the engine is not rebuilt here): a plain
 * activity that makes itself UnityPlayer.currentActivity when created.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * Unlike Unity's, it starts no player view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
