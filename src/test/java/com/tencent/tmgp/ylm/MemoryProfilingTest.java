/*
 * Checks the memory strings that MemoryProfiler and the androidmemory MainActivity build from
 * ActivityManager: total, available and threshold bytes from the memory info, then the game
 * process's PSS looked up by pid. A custom shadow supplies the PSS only for the pid registered as
 * the running game process. @Before fixes the device memory and that process, so every figure is
 * known in advance. The tests cover direct reads, the profiler thread's cached copy, the Unity
 * message, and what is left out when the manager or the process is missing.
 */
package com.tencent.tmgp.ylm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Debug;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** The memory strings "total;avail;threshold;pss" in bytes, as the game's scripts read them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryProfilingTest.ShadowActivityManagerWithPss.class)
public class MemoryProfilingTest {
    private static final int PID = 4242;
    /**
     * PSS is set in kB, so 51200 kB times 1024 gives 52428800 bytes; the total of 3221225472 bytes
     * is 3 GiB.
     */
    private static final String FIGURES = "3221225472;1073741824;268435456;" + 51200 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

    /** Robolectric answers no process memory query: this one reports pssKb, 51200 kB unless set, for PID. */
    @Implements(ActivityManager.class)
    public static class ShadowActivityManagerWithPss extends ShadowActivityManager {
        static int pssKb;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            if (!Arrays.equals(pids, new int[]{PID})) return null;
            Debug.MemoryInfo pss = new Debug.MemoryInfo();
            // With every other field left at zero, the total PSS equals this kB value.
            pss.otherPss = pssKb;
            return new Debug.MemoryInfo[]{pss};
        }
    }

    @Before
    public void deviceWithTheGameRunning() {
        ShadowActivityManagerWithPss.pssKb = 51200;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 3221225472L;
        memory.availMem = 1073741824L;
        memory.threshold = 268435456L;
        shadowOf(activityManager).setMemoryInfo(memory);
        // The game is the only running process and carries PID, so a pid lookup by process finds
        // the pid the shadow answers for.
        shadowOf(activityManager).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.tencent.tmgp.ylm", PID, null)));
    }

    @Test
    public void memoryProfilerReportsTheFiguresAndKeepsThemFreshOnItsThread() throws Exception {
        // The cache is cleared so the polling below can tell when the thread has written a fresh
        // value.
        MemoryProfiler.curMemoryMessage = "";
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(FIGURES, MemoryProfiler.GetMemoryInfo());
        assertEquals(FIGURES, MemoryProfiler.GetTotalMemoryInfo());
        // 3221225472 bytes divided by 1048576 gives 3072, so the phone total is reported in MiB.
        assertEquals("3072", MemoryProfiler.GetPhoneTotalMemory());
        // This waits up to about two seconds for the background thread's first update.
        for (int i = 0; i < 200 && MemoryProfiler.GetMemoryInfoByThread().isEmpty(); i++) Thread.sleep(10);
        assertEquals(FIGURES, MemoryProfiler.GetMemoryInfoByThread());
        MemoryProfiler.sendMemoryInfo();
        assertEquals(Arrays.asList(FIGURES), GameMessages.to("mainCameraTest", "JavaMessage"));

        // 3,000,000 kB times 1024 is 3,072,000,000 bytes, which is above Integer.MAX_VALUE, so
        // this assertion shows the product is not computed in int.
        ShadowActivityManagerWithPss.pssKb = 3000000;
        assertEquals("3221225472;1073741824;268435456;3072000000", MemoryProfiler.GetMemoryInfo());
    }

    @Test
    public void androidMemoryReportsTheFiguresAfterInit() {
        // This class has to be given the context and manager first; without them its getters
        // return empty strings, as the last test shows.
        com.zenbevio.androidmemory.MainActivity.init(app, activityManager);

        assertEquals(FIGURES, com.zenbevio.androidmemory.MainActivity.GetMemoryInfo());
        assertEquals("3072", com.zenbevio.androidmemory.MainActivity.GetPhoneTotalMemory());
        com.zenbevio.androidmemory.MainActivity.sendMemoryInfo();
        assertEquals(Arrays.asList(FIGURES), GameMessages.to("mainCameraTest", "JavaMessage"));

        ShadowActivityManagerWithPss.pssKb = 3000000;
        assertEquals("3221225472;1073741824;268435456;3072000000", com.zenbevio.androidmemory.MainActivity.GetMemoryInfo());
    }

    @Test
    public void withoutInitOrAProcessTheStringsLeaveTheirPartsOut() {
        // Clearing the static manager returns the class to its uninitialised state, and every
        // getter then returns the empty string instead of throwing.
        ReflectionHelpers.setStaticField(MemoryProfiler.class, "mActivityManager", null);
        assertEquals("", MemoryProfiler.GetMemoryInfo());
        assertEquals("", MemoryProfiler.GetPhoneTotalMemory());
        ReflectionHelpers.setStaticField(com.zenbevio.androidmemory.MainActivity.class, "mActivityManager", null);
        assertEquals("", com.zenbevio.androidmemory.MainActivity.geActivitytMemoryInfo());
        assertEquals("", com.zenbevio.androidmemory.MainActivity.GetMemoryInfo());
        assertEquals("", com.zenbevio.androidmemory.MainActivity.GetPhoneTotalMemory());

        // With the manager back but no running process, the pid lookup finds nothing, and only the
        // three device figures remain, with no trailing separator.
        shadowOf(activityManager).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        MemoryProfiler.init(app, activityManager);
        MemoryProfiler.DestroyThread();
        assertEquals("3221225472;1073741824;268435456", MemoryProfiler.GetMemoryInfo());
    }
}
