/*
 * Reads back the Unity messages the host sent during a test by filtering Robolectric's captured
 * log for UnityPlayer.TAG, so tests can check them without a game engine. to() narrows that list
 * to one object and method by matching the "object.method: " prefix.
 */
package com.tencent.tmgp.ylm;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the game's scripts would have received, as the Unity stand-in logged it: "object.method: text". */
public final class GameMessages {
    public static List<String> all() {
        List<String> messages = new ArrayList<>();
        // Messages keep the log's order, so the last element is the newest.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
        return messages;
    }

    /** The texts that reached one method of one game object, oldest first. */
    public static List<String> to(String gameObject, String method) {
        List<String> texts = new ArrayList<>();
        // The colon and space are part of the prefix, so method X never matches messages meant for
        // a longer method such as XY.
        String prefix = gameObject + "." + method + ": ";
        for (String message : all()) {
            if (message.startsWith(prefix)) texts.add(message.substring(prefix.length()));
        }
        return texts;
    }
}
