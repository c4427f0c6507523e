package com.ss.aivsp;

public abstract class AIVSPer extends AVSource {
    private OnErrorListener mOnErrorListener = null;

    static {
        // The native library must be loaded before any native method of this class runs.
        System.loadLibrary("aivsp");
    }

    /**
     * 获取QosGlean
     * 
     * @return
     */
    public QosGlean getQosGlean() {
        return _getQosGlean(mSafeHandle, getType());
    }

    /**
     * 启动
     * 
     * @return
     */
    @Override
    public int open() {
        int ret = super.open();
        // Native callbacks are registered only after the base open. The base result is returned
        // whatever registration does.
        _register(mSafeHandle);
        return ret;
    }

    /**
     * 错误回调
     * 
     * @param error
     * @param value
     */
    protected void onError(int error, int value) {
        // The listener starts as null, so setErrorListener must be called before any error is
        // delivered.
        mOnErrorListener.onError(error, value);
    }

    /**
     * 设置错误监听
     * 
     * @param listener
     */
    public void setErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * 发送包装器状态
     * 
     * @param code
     */
    public void sendWraperStatue(int code) {
        _sendWraperStatue(mSafeHandle, code);
    }

    /**
     * 注册本地回调
     * 
     * @param handle
     */
    private final native void _register(long handle);

    /**
     * 发送包装器状态
     * 
     * @param handle
     * @param code
     */
    private final native void _sendWraperStatue(long handle, int code);

    /**
     * 获取qosglean
     * 
     * @param handle
     * @param type
     * @return
     */
    private final static native QosGlean _getQosGlean(long handle, int type);
}
