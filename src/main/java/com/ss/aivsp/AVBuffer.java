package com.ss.aivsp;

/**
 * 数据Buffer
 * 
 */
public class AVBuffer {
    public AVBuffer() {
        mType = 0;
    }

    /* 数据Buffer类型 */
    public int mType;

    /* 是否为文件尾 */
    public boolean isEof() {
        // A buffer with no native handle also counts as end of file, so every empty buffer is EOF,
        // as is type 800.
        return (mType == 800) || (mHandle == 0L);
    }

    /**
     * 获取数据Buffer类型
     * 
     * @return
     */
    public int getType() {
        return mType;
    }

    /**
     * 根据定义的属性，获取相应的值
     * 
     * @param key
     * @param defValue
     * @return
     */
    public int getValue(int key, int defValue) {
        // The read goes through the native handle, and mHandle is passed as it is, including 0.
        return _getValue(mHandle, key, defValue);
    }

    /**
     * 获取时间戳
     * 
     * @return
     */
    public long getTimestamp() {
        return mTimeStamp;
    }

    /**
     * 返回是否为空Buffer
     * 
     * @return
     */
    public boolean isEmpty() {
        return mHandle == 0L;
    }

    /**
     * 获取属性值
     * 
     * @param handle
     * @param key
     * @param defValue
     * @return
     */
    private final static native int _getValue(long handle, int key, int defValue);

    /* 时间戳 */
    public long mTimeStamp;
    /* Buffer数据 */
    public byte[] mBuffer;
    /* Buffer大小 */
    public int mSize;
    /* 本地Handle */
    public long mHandle;
    /* 本地Buffer长度 */
    public int mLength;
}
