/*
 * Notch and rounded-corner queries, plus the callback's result holder.
 */
package com.smarx.notchlib;

import android.app.Activity;
import android.graphics.Rect;

import java.util.List;

/**
 * Replacement for the notch library's screen interface (published only where this machine can't
 * reach), with the members this project calls.
 */
public interface INotchScreen {
    boolean hasNotch(Activity activity);

    boolean hasRounder(Activity activity);

    class NotchScreenInfo {
        public boolean hasNotch;
        public List<Rect> notchRects;
    }

    interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }
}
