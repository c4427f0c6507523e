/*
 * Filters log output by level and writes every message through android.util.Log under the single
 * tag "aivsp", formatted as "<tag>value". LogTurnOn is a bit mask with bit n for level n, and each
 * output method tests its own bit before it formats anything. The mask is read from the native
 * library when the class loads, and turnOn updates the Java mask and the native switch together.
 */
package com.ss.aivsp;

import android.util.Log;

public class AVLogger {
    public final static boolean DEBUG = false;
    private final static String TAG = "aivsp";
    public final static String FORMAT = "<%s>%s";
    public static final int LOG_VERBOSE = 0;
    public static final int LOG_DEBUG = 1;
    public static final int LOG_INFO = 2;
    public static final int LOG_TRACK = 3;
    public static final int LOG_KILL = 4;
    public static final int LOG_WARN = 5;
    public static final int LOG_ERROR = 6;
    public static int LogTurnOn = 0x70;

    static {
        // 0x70 sets bits 4, 5 and 6, that is KILL, WARN and ERROR; this value is replaced by the
        // native status once the library has loaded.
        LogTurnOn = 0x70;
        // If the library cannot be loaded, class initialisation fails and the native status is
        // never read.
        System.loadLibrary("aivsp");
        LogTurnOn = _getStatus();
    }

    /**
     * 设置某一级别日志的开关
     * @param log
     * @param turnOn 0:不开启日志，1:开始日志
     */
    public final static void turnOn(int log, int turnOn){
        // Clear the level's bit, then set it again only when turnOn is 1; turnOn must be 0 or 1,
        // since for example log 2 with turnOn 2 adds 8 and switches on TRACK instead of INFO.
        LogTurnOn &= ~(1 << log);
        LogTurnOn |= (1 << log) * turnOn;
        _turnOn(log, turnOn);
    }
    /**
     * 输出信息
     * @param tag
     * @param value
     */
    public final static void i(String tag, String value){
    	if(((LogTurnOn >> LOG_INFO) & 1) == 1){
    		Log.i(TAG, String.format(AVLogger.FORMAT, tag,
    				value));
    	}
    }
    /**
     * 输出调试
     * @param tag
     * @param value
     */
    public final static void d(String tag, String value){
    	if(((LogTurnOn >> LOG_DEBUG) & 1) == 1){
    		Log.d(TAG, String.format(AVLogger.FORMAT, tag,
    				value));
    	}
    }
    /**
     * 输出警告
     * @param tag
     * @param value
     */
    public final static void w(String tag, String value){
    	if(((LogTurnOn >> LOG_WARN) & 1) == 1){
    		Log.w(TAG, String.format(AVLogger.FORMAT, tag,
    				value));
    	}
    }
    /**
     * 函数追踪
     * @param tag
     * @param value
     */
    public final static void t(String tag, String value){
    	// TRACK and KILL messages are written at debug priority, like d().
    	if(((LogTurnOn >> LOG_TRACK) & 1) == 1){
    		Log.d(TAG, String.format(AVLogger.FORMAT, tag,
    				value));
    	}
    }
    /**
     * 输出KILL级别日志
     * @param tag
     * @param value
     */
    public final static void k(String tag, String value){
    	if(((LogTurnOn >> LOG_KILL) & 1) == 1){
    		Log.d(TAG, String.format(AVLogger.FORMAT, tag,
    				value));
    	}
    }
    
    /**
     * 输出错误
     * @param tag
     * @param value
     */
    public final static void e(String tag, String value) {
        // Shift binds tighter than &, so this is the same bit test as in the other methods.
        if ((LogTurnOn >> LOG_ERROR & 1) == 1) {
            Log.e(TAG, String.format(AVLogger.FORMAT, tag, value));
        }
    }
    /**
     * 获取开关
     * @return
     */
    private final static native int _getStatus();
    /**
     * 打开开关
     * @param log
     * @param turnOn
     */
    private final static native void _turnOn(int log, int turnOn);
}
