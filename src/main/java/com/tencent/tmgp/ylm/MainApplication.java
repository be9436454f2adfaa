/*
 * Application class built on the multidex base, so secondary dex files load; it logs once when its
 * base context attaches.
 */
package com.tencent.tmgp.ylm;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

public class MainApplication extends MultiDexApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.i("MainApplication", "AttachBaseContext");
    }
}
