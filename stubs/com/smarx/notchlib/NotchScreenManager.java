/*
 * Chooses the cutout-based notch checker once, by SDK level, for the one shared instance.
 * setDisplayInNotch lets the window lay out into short-edge cutouts. getNotchInfo reads hasNotch
 * and the cutout rects later, from the decor view's queue, or answers an empty info when there is
 * no checker or no activity.
 */
package com.smarx.notchlib;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Small working replacement for the notch library's manager (published only where this machine
 * can't reach), on Android's own display cutout API: there is no implementation below API 28.
 */
public class NotchScreenManager {
    private static final NotchScreenManager instance = new NotchScreenManager();

    private final INotchScreen notchScreen = Build.VERSION.SDK_INT >= 28 ? new CutoutNotchScreen() : null;

    public static NotchScreenManager getInstance() {
        return instance;
    }

    public INotchScreen getNotchScreen() {
        return notchScreen;
    }

    public void setDisplayInNotch(Activity activity) {
        if (notchScreen == null || activity == null) return;
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
    }

    /** Answers through the callback once the window's decor view has run its pending work. */
    public void getNotchInfo(final Activity activity, final INotchScreen.NotchScreenCallback callback) {
        final INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
        if (notchScreen == null || activity == null) {
            callback.onResult(info);
            return;
        }
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                info.hasNotch = notchScreen.hasNotch(activity);
                if (info.hasNotch) info.notchRects = new ArrayList<Rect>(CutoutNotchScreen.cutout(activity).getBoundingRects());
                callback.onResult(info);
            }
        });
    }

    private static class CutoutNotchScreen implements INotchScreen {
        /** The display's cutout (API 29 and up), or the one in the window's insets on API 28. */
        static DisplayCutout cutout(Activity activity) {
            if (Build.VERSION.SDK_INT >= 29) {
                return activity.getWindowManager().getDefaultDisplay().getCutout();
            }
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            return insets == null ? null : insets.getDisplayCutout();
        }

        @Override
        public boolean hasNotch(Activity activity) {
            DisplayCutout cutout = activity == null ? null : cutout(activity);
            return cutout != null && !cutout.getBoundingRects().isEmpty();
        }

        @Override
        public boolean hasRounder(Activity activity) {
            if (activity == null || Build.VERSION.SDK_INT < 31) return false;
            Display display = activity.getWindowManager().getDefaultDisplay();
            for (int position = 0; position < 4; position++) {
                if (display.getRoundedCorner(position) != null) return true;
            }
            return false;
        }
    }
}
