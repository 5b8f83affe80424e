/*
 * Rates the device as LOW, MEDIUM or HIGH. It checks the processor count first, then the per-app
 * memory class, then total RAM, and the first threshold met decides.
 */
package com.welmerel.bizcal.util;

import android.app.ActivityManager;
import android.content.Context;

public abstract class DevicePerformance {

    public enum PerformanceLevel{
        LOW, MEDIUM, HIGH
    }

    public static int getNumberOfDeviceProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * For example, 6 cores return MEDIUM without reading memory. 8 cores with memory class 192 and
     * 4096 MB of RAM return HIGH. A missing ActivityManager with 8 or more cores also returns
     * HIGH.
     */
    public static PerformanceLevel getDevicePerformanceLevel(Context context){
        int noCores = getNumberOfDeviceProcessors();

        if (noCores < 4){
            return PerformanceLevel.LOW;
        } else if (noCores < 8){
            return PerformanceLevel.MEDIUM;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null){
            int memorySize = activityManager.getMemoryClass();

            if (memorySize <= 64){
                return PerformanceLevel.LOW;
            } else if (memorySize <= 128){
                return PerformanceLevel.MEDIUM;
            }

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // bytes to megabytes
            int totalRamInMegabyte = (int) (memoryInfo.totalMem / (1024 * 1024));

            if (totalRamInMegabyte <= 1024){
                return PerformanceLevel.LOW;
            } else if (totalRamInMegabyte <= 3072){
                return PerformanceLevel.MEDIUM;
            }
        }

        return PerformanceLevel.HIGH;
    }
}
