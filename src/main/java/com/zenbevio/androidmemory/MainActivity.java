/*
 * Reports device and process memory and hardware details to a Unity game, either by pushing a
 * string through UnityPlayer.UnitySendMessage or by returning values from static methods. init
 * stores a Context and an ActivityManager in static fields and looks up the pid of one fixed
 * package, first among running app processes and then among running services. The memory methods
 * read those fields, so init must run first. The memory string joins the system totals with the
 * stored pid's PSS in bytes, using semicolons between them. The other helpers read /proc and /sys
 * files for total memory, CPU core count and maximum CPU frequency, and the CPU helpers return 1
 * or 0 when reading fails.
 */
package com.zenbevio.androidmemory;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.format.Formatter;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {
    private static Context mContext = null;
    private static ActivityManager mActivityManager = null;
    /**
     * Holds a single pid because getProcessMemoryInfo takes an int array. init sets it, and it
     * stays -1 when the package is not found.
     */
    private static int[] m_nPid = new int[1];
    /**
     * Keeps the last byte count parsed from /proc/meminfo, so a failed read returns the previous
     * value, or 0 if there was none.
     */
    private static long totalMemory = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    public static void init(Context context, ActivityManager activityManager) {
        mContext = context;
        mActivityManager = activityManager;
        // mContext is assigned on the line before because getProcessNameByPackageName uses it to
        // reach the PackageManager.
        m_nPid = getPidByPackageName("com.tencent.tmgp.ylm");
    }

    /**
     * Sends "total;avail;threshold;pss" to the JavaMessage method of the Unity object named
     * mainCameraTest. Before init, both parts are empty and an empty string is sent.
     */
    public static void sendMemoryInfo() {
        String resultStr = "";
        resultStr += geActivitytMemoryInfo();
        resultStr += getCurrentProcessMemory();

        UnityPlayer.UnitySendMessage("mainCameraTest", "JavaMessage", resultStr);
    }

    public static String GetMemoryInfo() {
        String resultStr = "";
        resultStr += geActivitytMemoryInfo();
        resultStr += getCurrentProcessMemory();

        return resultStr;
    }

    // 手机内存信息：总内存;可用内存;阈值
    public static String geActivitytMemoryInfo() {
        // Before init, this returns an empty string and the other three fields are left out.
        String resultStr = "";
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        if (mActivityManager == null) {
            return resultStr;
        }
        mActivityManager.getMemoryInfo(info);

        resultStr += info.totalMem;
        resultStr += ";";
        resultStr += info.availMem;
        resultStr += ";";
        resultStr += info.threshold;

        return resultStr;
    }

    // 根据包名获取进程名
    private static String getProcessNameByPackageName(String strPackageName) {
        PackageManager pm = mContext.getPackageManager();
        String strProcessName = null;
        try {
            // If the package is not installed, the exception is swallowed and null is returned.
            // null then matches no process in getPidByPackageName.
            ApplicationInfo info = pm.getApplicationInfo(strPackageName, 0);
            strProcessName = info.processName;
        } catch (Exception e) {
        }

        return strProcessName;
    }

    // 根据包名获取进程Id
    private static int[] getPidByPackageName(String strPackageName) {
        int[] pid = {-1};
        try {
            String strProcessName = getProcessNameByPackageName(strPackageName);
            List<RunningAppProcessInfo> apps = mActivityManager.getRunningAppProcesses();
            Iterator<RunningAppProcessInfo> itr = apps.iterator();
            while (itr.hasNext()) {
                RunningAppProcessInfo runningAppProcess = itr.next();
                // Calling equals on a null process name is false, so an unknown package leaves the
                // pid at -1.
                if (runningAppProcess.processName.equals(strProcessName)) {
                    pid[0] = runningAppProcess.pid;
                    break;
                }
            }

            if (pid[0] == -1) {
                // This fallback runs only when no app process matched. It checks at most 500
                // running services for one that runs in the same process.
                List<RunningServiceInfo> services = mActivityManager.getRunningServices(500);
                Iterator<RunningServiceInfo> iterator = services.iterator();
                while (iterator.hasNext()) {
                    RunningServiceInfo runningService = iterator.next();
                    if (runningService.process.equals(strProcessName)) {
                        pid[0] = runningService.pid;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        // Any exception, such as a missing ActivityManager, leaves the array at {-1}.
        return pid;
    }

    // 当前进程的占有内存
    private static String getCurrentProcessMemory() {
        String strResult = "";
        // The PSS reported for the single pid stored by init is in kB, so it is multiplied by 1024
        // to give bytes, e.g. 51200 becomes 52428800. The leading ";" makes it the fourth field
        // after the three from geActivitytMemoryInfo. Before init it is empty, as there.
        if (mActivityManager == null) {
            return strResult;
        }
        // The query uses the pid found at init time, so a process that restarted later is not
        // tracked.
        Debug.MemoryInfo[] memInfo = mActivityManager.getProcessMemoryInfo(m_nPid);
        if (memInfo != null) {
            strResult += ";";
            strResult += (memInfo[0].getTotalPss()) * 1024L;
        }

        return strResult;
    }

    private static String formatFileSize(long size) {
        return Formatter.formatFileSize(mContext, size);
    }

    //单纯的Stirng拼接
    private static String getMemoryInfo2() {
        // Joins two human-readable sizes with a dash, both formatted against mContext.
        return getTotalMemory() + "-" + getAvailMemory();
    }

    // 获取手机总内存
    private static String getTotalMemory() {
        String memInfoPath = "/proc/meminfo";
        String memTotal = "";
        FileReader fr;
        try {
            fr = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(fr, 8192);
            // The first line of /proc/meminfo looks like "MemTotal: 2048000 kB". Splitting on
            // whitespace gives "2048000", and times 1024 that is 2097152000 bytes.
            memTotal = bufferedReader.readLine();
            memTotal = memTotal.split("\\s+")[1];
            memTotal = Integer.valueOf(memTotal).intValue() * 1024L + "";

            totalMemory = Long.valueOf(memTotal);
            bufferedReader.close();
        } catch (IOException e) {
        }
        return formatFileSize(totalMemory);
    }

    // 获取手机剩余内存
    private static String getAvailMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // mActivityManager is used directly here, so init must already have run.
        mActivityManager.getMemoryInfo(memoryInfo);
        return formatFileSize(memoryInfo.availMem);
    }

    // 手机型号
    public static String GetPhoneModel() {
        return android.os.Build.MODEL;
    }

    // 系统版本号
    public static String GetPhoneSysVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    // sdk版本号
    public static int GetPhoneSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    // CPU核心数量
    @SuppressWarnings("deprecation")
    public static int GetPhoneCpuCoresNum() {
        // Below API 10 this returns 1 and the directory is not scanned.
        if (android.os.Build.VERSION.SDK_INT < 10) {
            return 1;
        }

        try {
            File dir = new File("/sys/devices/system/cpu/");
            // listFiles returns null when the directory cannot be read. The NullPointerException
            // on length is then caught and 1 is returned.
            File[] files = dir.listFiles(CPU_FILTER);
            return files.length;
        } catch (Exception e) {
            return 1;
        }
    }

    // CPU最大频率，读取失败时返回0
    public static int GetPhoneCpuMaxFreqHz() {
        int result = 0;
        FileInputStream fis = null;
        try {
            String path = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
            File file = new File(path);
            if (file.exists()) {
                // Reads at most 128 bytes of the file and parses only its leading run of digits.
                byte[] buffer = new byte[128];
                fis = new FileInputStream(file);
                try {
                    fis.read(buffer);
                    int endIndex = 0;
                    // The scan stops at the first non-digit, for example the trailing newline in
                    // "1804800\n", which gives 1804800. A file with no leading digit makes
                    // parseInt throw, and result stays 0.
                    while (buffer[endIndex] >= '0' && buffer[endIndex] <= '9' && endIndex < buffer.length)
                        endIndex++;
                    String str = new String(buffer, 0, endIndex);
                    result = Integer.parseInt(str);
                } catch (Exception e) {
                } finally {
                    fis.close();
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    public static String GetPhoneTotalMemory() {
        String strTotalMemory = "";
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        if (mActivityManager == null) {
            return strTotalMemory;
        }
        mActivityManager.getMemoryInfo(info);

        // Integer division turns bytes into whole mebibytes, so 4294967296 gives "4096" and any
        // remainder is dropped.
        strTotalMemory += info.totalMem / (1024 * 1024);
        return strTotalMemory;
    }

    // 只接受名为 cpu 加数字的目录
    private final static FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Every character after the "cpu" prefix must be a digit. So "cpu7" passes and
            // "cpufreq" fails, and a bare "cpu" also passes because the loop has nothing to check.
            String path = pathname.getName();
            if (path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (path.charAt(i) < '0' || path.charAt(i) > '9') {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

    };

}
