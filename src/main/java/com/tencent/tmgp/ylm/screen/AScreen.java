/*
 * Wraps a Window to answer screen-shape and orientation questions, using the notch library's
 * manager for cutout data and the window's display for rotation. Notch details arrive through an
 * asynchronous callback that caches them in notchInfo. IsNotchScreen answers from that cache or a
 * live check, and the GetNotchHeight methods read rect widths from the cache, returning 0 until it
 * is filled.
 */
package com.tencent.tmgp.ylm.screen;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.Window;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;
import com.tencent.tmgp.ylm.MainActivity;

public class AScreen
{
    protected Window window;
    /**
     * Stays null until a getNotchInfo callback stores a result, so every reader checks it first.
     */
    private INotchScreen.NotchScreenInfo notchInfo = null;

    public AScreen(Window window)
    {
        Log.i("ApolloTest AScreen", "AScreen()");
        this.window   = window;
        this.notchInfo = null;
    }

    public void setDisplayInNotch()
    {
        NotchScreenManager.getInstance().setDisplayInNotch(MainActivity.GetInstance());
    }

    public void InitNotchInfo()
    {
        // A new query is skipped only when a cached result exists and the live hasNotch check
        // agrees with it; a null notch screen also forces a new query.
        if( notchInfo != null ){
            INotchScreen notchScreen = NotchScreenManager.getInstance().getNotchScreen();
            if( notchScreen != null ){
              if( notchScreen.hasNotch(MainActivity.GetInstance()) == notchInfo.hasNotch ){
                return;
              }
            }
        }
        Log.i("ApolloTest AScreen", "getNotchInfo");
        NotchScreenManager.getInstance().getNotchInfo(MainActivity.GetInstance(), new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Log.i("getNotchInfo", "Is this screen notch? " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    for (Rect rect : notchScreenInfo.notchRects) {
                        Log.i("getNotchInfo", "notch screen Rect =  " + rect.toShortString());
                    }
                }

                // Set inside the callback, so the cache is filled when onResult runs, not when
                // InitNotchInfo returns.
                AScreen.this.notchInfo = notchScreenInfo;
            }
        });
    }

    public boolean IsNotchScreen()
    {
        if( notchInfo != null ){
            return notchInfo.hasNotch;
        }
        // With no cache, this starts a query and meanwhile answers from the live check, or false
        // when no notch implementation exists.
        InitNotchInfo();
        INotchScreen notchScreen = NotchScreenManager.getInstance().getNotchScreen();
        if( notchScreen != null ){
            return notchScreen.hasNotch(MainActivity.GetInstance());
        }
        else{
            return false;
        }
    }

    public boolean IsRounderScreen()
    {
        INotchScreen notchScreen = NotchScreenManager.getInstance().getNotchScreen();
        if( notchScreen != null ){
            return notchScreen.hasRounder(MainActivity.GetInstance());
        }
        else{
            return false;
        }
    }

    public boolean IsNotchAPIAvaliable()
    {
        INotchScreen notchScreen = NotchScreenManager.getInstance().getNotchScreen();
        return notchScreen != null;
    }

    public int GetNotchHeightLeft()
    {
        // notchInfo stays null until the asynchronous notch query has answered
        if( IsNotchScreen() && notchInfo != null && notchInfo.notchRects != null && notchInfo.notchRects.size() > 0 ) {
            // Returns the first rect's width, not its height; a rect with left 0 and right 80
            // gives 80.
            return notchInfo.notchRects.get(0).width();
        }
        return 0;
    }

    public int GetNotchHeightRight()
    {
        // Needs at least two rects and returns the second one's width, otherwise 0.
        if( IsNotchScreen() && notchInfo != null && notchInfo.notchRects != null && notchInfo.notchRects.size() > 1 ) {
            return notchInfo.notchRects.get(1).width();
        }
        return 0;
    }

    public boolean IsRotation90()
    {
        return GetRotation() == Surface.ROTATION_90;
    }
    public boolean IsRotation270()
    {
        return GetRotation() == Surface.ROTATION_270;
    }

    public int GetRotation()
    {
        // View.getDisplay exists only from API 17, so older devices report ROTATION_0.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            return Surface.ROTATION_0;
        }
        try{
            return window.getDecorView().getDisplay().getRotation();
        }
        catch (Exception e){
            return Surface.ROTATION_0;
        }
    }
}
