package com.ss.aivsp;

/**
 * 本地源抽象类
 *
 */
public abstract class AVSource {
	/**
	 * 本地操作(开始编码,结束编码,暂停编码,继续编码)
	 */
	public final static int OPERATION_START = 0;
	public final static int OPERATION_STOP = OPERATION_START + 1;
	public final static int OPERATION_PAUSE = OPERATION_START + 2;
	public final static int OPERATION_RESUME = OPERATION_START + 3;
	/**
	 * 源句柄
	 */
	private long mHandle;
	/**
	 * 创建Source源
	 * @return
	 */
	protected long createSafe() {
		// Subclasses must override this. The base version logs and returns -1, and because -1 is
		// nonzero, open would pass it on to native code.
		AVLogger.e(this.getClass().getSimpleName(), "need over load createSafeSource");
		return -1L;
	}
    /**
     * 多线程安全源
     */
    protected long mSafeHandle;		
	/**
	 * 获取源元
	 * @return
	 */
	protected long getGeneral(long safeHandle) {
		AVLogger.e(this.getClass().getSimpleName(), "need over load getGeneral");
		return -1L;
	}
	/**
	 * 源类型{@link AVTypeUtils}
	 */
	protected int mSourceType;
	/**
	 * 创建源
	 * @return
	 */
	protected int create(){
        // The safe handle has to exist first because the general handle is derived from it.
        mSafeHandle = createSafe();
        mHandle     = getGeneral(mSafeHandle);
		return 0;
	}
	/**
	 * 返回Source类型
	 * @return
	 */
	public int getType() {
		return mSourceType;
	}
	/**
	 * 返回源元
	 * @return
	 */
	public long getHandle() {
		return mHandle;
	}
	/**
	 * 根据定义的属性，设置相应的值
	 * @param key
	 * @param value
	 * @return
	 */
	public int setValue(int key, int value) {
		return AVSourceUtils.setValue(mHandle, key, value);
	}
	
	/**
     * 根据定义的属性，设置相应的值
     * @param key
     * @param value
     * @return
     */
    public int setValue(int key, int[] value) {
        return AVSourceUtils.setValue(mHandle, key, value);
    }	
		
	/**
	 * 根据定义的属性，设置相应的值
	 * @param key
	 * @param num
	 * @param den
	 */
	public void setValue(int key, int num, int den) {
		AVSourceUtils.setValueOfRate(mHandle, key, num, den);
	}
	/**
	 * 添加源
	 * @param handle
	 * @return
	 */
	public final int addSource(long handle){
		return _addSource(mHandle, handle);
	}
	/**
	 * 添加源
	 * @param source
	 * @return
	 */
	public final int addSource(AVSource source){
		// source must not be null. Only its general handle is added.
		return _addSource(mHandle, source.getHandle());
	}

    /**
     * 根据定义的属性，获取相应的值
     * 
     * @param key
     * @return
     */
    public final Integer getValue(int key) {
        StringBuilder value = new StringBuilder();
        int ret = AVSourceUtils.getValue(mHandle, key, value);
        // A nonzero status returns null. Otherwise the text is parsed, and text that is not an
        // integer throws NumberFormatException.
        if (ret != 0) {
            return null;
        }
        return Integer.parseInt(value.toString());
    }
    /**
	 * 添加源
	 * @param handle
	 * @return
	 */
	private native int _addSource(long sourceHandle, long handle);
	/**
	 * 源开启
	 */
	public int open(){
	    // With no handle, including after close, open returns -1 without reaching native code.
	    return mHandle != 0 ? _open(mHandle) : -1;
	}
	private final native int _open(long handle);
	/**
	 * 源关闭
	 */
	public void close(){
		if(mHandle != 0){
			_close(mHandle);
			// Zeroing the handle makes a second close a no-op.
			mHandle = 0;
			
		}
	}
	private final native void _close(long handle);
	/**
	 * 源开始
	 * @return
	 */
	public int start(){
		// Unlike open and close, start and stop pass mHandle through even when it is 0.
		return _start(mHandle);
	}
	private final native int _start(long handle); 
	/**
	 * 源停止
	 */
	public void stop(){
		_stop(mHandle);
	}
	private final native void _stop(long handle);
}
