/*
 * Holds one lazily created shared helper that builds AScreen adapters for a window and checks the
 * device manufacturer string.
 */
package com.tencent.tmgp.ylm.screen;

import android.os.Build;
import android.util.Log;
import android.view.Window;

import java.util.Locale;

public class ScreenHelper
{
    private static ScreenHelper m_instance  = null;

    public static ScreenHelper Instance()
    {
        if( m_instance == null ){
            synchronized (ScreenHelper.class) {
                m_instance = new ScreenHelper();
            }
        }
        return m_instance;
    }

    public AScreen CreateScreenAdapter(Window window)
    {
        Log.i("ApolloTest AScreen", "CreateScreenAdapter begin");
        return new AScreen(window);
    }

    /**
     * Each check lower-cases Build.MANUFACTURER with a fixed locale and matches a substring, so
     * upper-case or longer manufacturer values still match.
     */
    public final boolean IsHuaWei()
    {
        Log.i("ApolloTest ScreenHelper", "IsHuaWei begin");
        return Build.MANUFACTURER.toLowerCase(Locale.CHINA).contains("huawei");
    }
    public final boolean IsXiaoMi()
    {
        return Build.MANUFACTURER.toLowerCase(Locale.CHINA).contains("xiaomi");
    }

    public final boolean IsOppo()
    {
        return Build.MANUFACTURER.toLowerCase(Locale.CHINA).contains("oppo");
    }

    public final boolean IsVivo()
    {
        return Build.MANUFACTURER.toLowerCase(Locale.CHINA).contains("vivo");
    }

}
