/*
 * Static helpers that gather memory and device facts for Unity scripts. init must run first: it
 * stores the context and ActivityManager, finds this package's pid and starts a GetMemoryThread.
 * That thread calls CalMemoryInfoByActivityManager every five seconds and caches a string that
 * GetMemoryInfoByThread returns without doing any work. Memory strings join, with semicolons, the
 * total, available and threshold bytes from ActivityManager and then the process's total PSS in
 * bytes. Device helpers read Build fields and /proc or /sys files, and fall back to empty strings,
 * 0 or 1 when a read fails.
 */
package com.tencent.tmgp.ylm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.text.format.Formatter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class MemoryProfiler {
	private static Context mContext ;
	/**
	 * Pid array passed to getProcessMemoryInfo; it holds 0 until init replaces it, and -1 if the
	 * lookup finds no matching process.
	 */
	private static int[] m_nPid = new int[]{0};
	private static ActivityManager mActivityManager;
	private static long totalMemory;
	public static GetMemoryThread getMemoryThread  = null; 
	/**
	 * Written by the polling thread and read by GetMemoryInfoByThread; it stays empty until the
	 * first poll finishes.
	 */
	public static String curMemoryMessage = "";
	public static void init(Context context, ActivityManager activityMgr)
	{	
		mContext = context;
		mActivityManager = activityMgr;
		// Runs after both fields are set, because the pid lookup uses the context and the
		// ActivityManager.
		m_nPid = getPidByPackageName("com.tencent.tmgp.ylm");
		// The poller starts last, so its first sample already uses the pid found above.
		getMemoryThread = new GetMemoryThread();
	}
	
	public static void sendMemoryInfo()
	{
		// The reading is taken on the calling thread, not taken from the cached poll result.
		UnityPlayer.UnitySendMessage("mainCameraTest", "JavaMessage", getActivitytMemoryInfo()+getCurrentProcessMemory());
	}
	
	public static String GetTotalMemoryInfo()
	{
		return getActivitytMemoryInfo() + getCurrentProcessMemory();
	}
	
	public static String GetMemoryInfo()
	{
		return getActivitytMemoryInfo() + getCurrentProcessMemory();
	}
	
	public static String GetMemoryInfoByThread()
	{		
		return curMemoryMessage;
	}
	
	public static void CalMemoryInfoByActivityManager()
	{
		curMemoryMessage = getActivitytMemoryInfo();
		curMemoryMessage += getCurrentProcessMemory();
	}
	
	/**
	 * The interrupt makes the thread's current or next sleep throw, which ends its loop.
	 */
	public static void DestroyThread()
	{
		if(getMemoryThread != null)
		{
			getMemoryThread.interrupt();			
		}
	}
	
	/**
	 * Empty when init has not run; otherwise total;available;threshold in bytes, so values 2048,
	 * 512 and 128 give "2048;512;128".
	 */
	public static String getActivitytMemoryInfo(){
		String memoryInfo = "";
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();  
		
		if(mActivityManager != null)
		{
			mActivityManager.getMemoryInfo(outInfo);  
			memoryInfo = "" + outInfo.totalMem;
			memoryInfo += ";";
			memoryInfo += outInfo.availMem;
			memoryInfo += ";";
			memoryInfo += outInfo.threshold;	
		}

		return memoryInfo;
	}
	
	/**
	 * Reads only the first line of /proc/meminfo and takes its second whitespace token as kB, so
	 * 3800000 becomes 3891200000 bytes; returns "0" if the file cannot be read.
	 */
	public static String GetTotalMemoryByProc() 
	{
		final String FILE = "/proc/meminfo";
		BufferedReader br;
		long lTotalMemory = 0;
		try {
			FileReader fr = new FileReader(FILE);
			br = new BufferedReader(fr, 8192);
			String line = br.readLine();
			String[] array = line.split("\\s+");
			lTotalMemory = Integer.valueOf(array[1]) * 1024L;
			br.close();

		} catch (IOException e) {
			Log.e("Unity"," GetTotalMemoryByProc Catched a Exception: " + e.toString());
		}

		return String.valueOf(lTotalMemory);		
	}
	
	/**
	 * Null when the package is not found, since every exception is swallowed.
	 */
	private static String getProcessNameByPackageName(String pkgName) 
	{
		PackageManager pm = mContext.getPackageManager();
		String processName = null;
		try {
			ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
			processName = info.processName;
		} catch (Exception ex) {
		}
		return processName;
	}

	//根据某个包名来获取进程id
	private static int[] getPidByPackageName(String pkgName) 
	{
		// Single-element array because getProcessMemoryInfo takes an int array; -1 means no match.
		int iPid[] = {-1};
		try {
			String pkgProcessName = getProcessNameByPackageName(pkgName);
			//所有正在运行的进程
			List<RunningAppProcessInfo> appProcessList = mActivityManager
					.getRunningAppProcesses();
			for (RunningAppProcessInfo appProcess : appProcessList) {
				String processName = appProcess.processName;
				if (processName.equals(pkgProcessName)) {
					iPid[0] = appProcess.pid;
					break;
				}
			}
			// Falls back to up to 500 running services when no app process matched.
			if (iPid[0] == -1) {
				List<RunningServiceInfo> serviceList = mActivityManager
						.getRunningServices(500);

				for (RunningServiceInfo serviceInfo : serviceList) {
					String processName = serviceInfo.process;

					if (processName.equals(pkgProcessName)) {
						iPid[0] = serviceInfo.pid;
						break;
					}
				}
			}
		} catch (Exception ex) {
		}
		return iPid;
	}
	
	/**
	 * Returns ";" plus the total PSS converted from kB to bytes, so 51200 kB gives ";52428800"; it
	 * is empty on failure or missing data, so callers can always append it.
	 */
	private static String getCurrentProcessMemory()
	{
		String memory = "";
		try
		{
			Debug.MemoryInfo[] processMemoryInfo = mActivityManager.getProcessMemoryInfo(m_nPid);
			
			if(processMemoryInfo!=null && processMemoryInfo.length>0 && processMemoryInfo[0]!=null)
			{
				memory += ";";

				memory += processMemoryInfo[0].getTotalPss()*1024L;
			}
		}catch(Exception ex)
		{
		}
		return memory;
	}
	private static String formatFileSize(long size) 
	{
		return Formatter.formatFileSize(mContext, size);
	}
	
	//手机型号,包括品牌及型号
	public static String GetPhoneModel()
	{
		String sMode = "";
		try
		{
			sMode = Build.MODEL;
		}
		catch (Exception e)
		{	
		}
		return sMode;	
	}
		
	//系统版本
	public static String GetPhoneSysVersion()
	{
		String sVersion = "";
		try
		{
			sVersion = Build.VERSION.RELEASE;	
		}
		catch (Exception e)
		{
		}
		return sVersion;	
	}
	
	//系统SDK版本号
	public static int GetPhoneSdkVersion()
	{
		int nSdkCode = 0;
		try
		{		
			nSdkCode = Build.VERSION.SDK_INT;
		}
		catch (Exception e)
		{
			nSdkCode = 0;
		}
		return nSdkCode;
	}		
	
	
	//cpu名
	public static String GetCpuName()
	{
		String sCpu = "";
		BufferedReader bReader = null;
		try{
			FileReader fReader = new FileReader ("/proc/cpuinfo");
			if(fReader != null)
			{
				bReader = new BufferedReader (fReader);
				String line = "";
				if (bReader != null) {
					while ((line = bReader.readLine()) != null) {
						// Keeps the text after the colon of the first line containing Hardware,
						// leading space included, so "Hardware : X" gives " X".
						if (line.contains("Hardware")) {
							sCpu = line.split(":")[1];
							break;
						}
					}
				}
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			if(bReader != null)
			{
				try
				{
					bReader.close();
				}
				catch (IOException e) 
				{
				}
			}
		}
		
		return sCpu;
	}
	
	/**
	 * Accepts "cpu" followed only by digits, such as cpu0 or cpu12, which excludes siblings like
	 * cpufreq; a bare "cpu" also passes because the loop has nothing to check.
	 */
	static final private FileFilter CPU_FILTER = new FileFilter() 
	{
		@Override
		public boolean accept(File pathname)
		{
			String path = pathname.getName();
			if (path.startsWith("cpu"))
			{
				for (int i = 3; i < path.length(); i++)
				{
					if (path.charAt(i) < '0' || path.charAt(i) > '9')
					{
						return false;
					}
				}
				return true;
			}
			return false;
		}
	};
	
	//一个CPU的核心数 
	public static int GetPhoneCpuCoresNum()
	{
		// Below API 10 the count is taken as 1 without reading sysfs.
		if(Build.VERSION.SDK_INT < 10)
		{
			return 1;
		}
		
		int nCpuCoreNum = 1;
		try
		{
			// A null listing throws here and yields 1.
			nCpuCoreNum = new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length; 
		}catch(Exception e)
		{
			return 1;
		}		
		return nCpuCoreNum;
	}
		
	//cpu最大运行频率Hz
	public static int GetPhoneCpuMaxFreqHz()
	{
		int nCpuFreq = 0;
		try 
		{
			final String fname = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
			File file = new File(fname);
			if (file.exists()) 
			{
				FileInputStream fis = null;
				byte[] buffer = new byte[128];
				try 
				{
					fis = new FileInputStream(file);
					// Reads once into 128 bytes and keeps the leading digits, so "1804800\n"
					// parses to 1804800, returned without scaling.
					fis.read(buffer);
					int nCount = 0;
					while(buffer[nCount] >= '0' && buffer[nCount]<='9' && nCount<128)
					{
						nCount++;
					}
					String strFreq = new String(buffer, 0, nCount);
					nCpuFreq = Integer.parseInt(strFreq);
				} 
				catch (Exception e) 
				{
				}
				finally
				{
					if(fis!=null)
					{
						fis.close();
					}
				}
			}
		}
		catch (Exception e) 
		{
		}

      return nCpuFreq;
	}
	
    //手机总内存，单位M
	public static String GetPhoneTotalMemory()
	{
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();  
		String memoryInfo = "";
		if(mActivityManager!=null)
		{	
			mActivityManager.getMemoryInfo(outInfo);  
			// Integer division to whole MiB, so 3900000000 bytes gives 3719.
			memoryInfo += outInfo.totalMem / (1024*1024);
		}
		return memoryInfo;
	}
	
}
