/*
 * Self-starting background thread that refreshes MemoryProfiler's cached memory string every five
 * seconds until an interrupt ends its loop.
 */
package com.tencent.tmgp.ylm;

import android.util.Log;

class GetMemoryThread extends Thread
{
    GetMemoryThread()
    {
        super("Get Memory Thread");
        start();
    }

    public void run()
    {
        try
        {
            while(true) {
                MemoryProfiler.CalMemoryInfoByActivityManager();
                Thread.sleep(5000L);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Log.e("Unity", "Thread: Thread Stop");
        }
    }
}
