package com.ss.aivsp;

public class AVCoreMsg {
    /**
     * 创建AVCoreMsg
     * 
     * @param error
     * @param value
     */
    AVCoreMsg(int error, int value) {
        // Package-private constructor. The fields have no setters, so a message never changes
        // after creation.
        mError = error;
        mValue = value;
    }

    /**
     * 错误
     */
    private int mError;

    /**
     * 获取错误
     * 
     * @return
     */
    public int getError() {
        return mError;
    }

    /**
     * 值
     */
    private int mValue;

    /**
     * 获取值
     * 
     * @return
     */
    public int getValue() {
        return mValue;
    }
}
