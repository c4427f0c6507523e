package com.ss.aivsp.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU time in jiffies since boot, from /proc: all CPUs', and this process's.
 */
public class CPUInfo {
    /**
     * @return the sum of the figures on the "cpu" line of /proc/stat, 0 if it cannot be read
     */
    public static long getTotalCpuInfo() {
        String[] fields = readLine("/proc/stat").trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < fields.length; i++) {
            total += Long.parseLong(fields[i]);
        }
        return total;
    }

    /**
     * @return utime, stime, cutime and cstime of /proc/self/stat, 0 if it cannot be read
     */
    public static long getProcessCpuInfo() {
        String line = readLine("/proc/self/stat");
        // the process name is in brackets and may hold spaces; state is the first field after it
        String[] fields = line.substring(line.lastIndexOf(')') + 1).trim().split("\\s+");
        long total = 0;
        for (int i = 11; i < 15 && i < fields.length; i++) {
            total += Long.parseLong(fields[i]);
        }
        return total;
    }

    private static String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            return line != null ? line : "";
        } catch (IOException e) {
            return "";
        }
    }
}
