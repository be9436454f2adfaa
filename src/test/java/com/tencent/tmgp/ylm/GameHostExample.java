/*
 * Runs the game host once under Robolectric and prints what it does, for reading rather than
 * asserting. Log output is routed to standard output before the activity is built, so creation
 * logs and every game message appear in order. The device calls run against the activity set up
 * here. The music calls run after the catalogue service is registered, in the order connect,
 * browse, play, search.
 */
package com.tencent.tmgp.ylm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the game host as Android does, calls a few of its entry points as the
 * game's scripts do, QQ Music's among them with the app's stand-in installed, and prints the
 * log, with every message the game would receive under the tag UnitySendMessage.
 * Run it with: mvn -B -ntp test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {
    @Test
    public void run() throws Exception {
        // This is set before setup so the logs written during creation are printed too.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MainActivity.class).setup();

        System.out.println("GetAPILevel: " + MainActivity.GetAPILevel());
        System.out.println("getSystemModel: " + MainActivity.getSystemModel());
        System.out.println("GetAppAllPermissions: " + MainActivity.GetAppAllPermissions());
        MainActivity.CopyDataToClipboard("room 1024");
        System.out.println("GetTextFromClipboard(16): " + MainActivity.GetTextFromClipboard(16));
        MainActivity.SetKeepScreenOn();
        MemoryProfiler.sendMemoryInfo();

        // QQ Music, over the sample catalogue: connect, enter a folder, play a song, search
        QQMusicBridgeTest.installQQMusic();
        MainActivity.QP_Init();
        MainActivity.QP_Start();
        // onServiceConnected is delivered on the main looper, so the bridge is connected only
        // after this idle; before that the selections below would do nothing.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 opens the first root folder, index 1 opens that folder's second entry, and index
        // 2 plays the second song, because row 0 of a sub-list is the back row.
        MainActivity.QP_SelectIndex(0);
        MainActivity.QP_SelectIndex(1);
        MainActivity.QP_SelectIndex(2);
        MainActivity.QP_Search("林小北");
    }
}
