/*
 * Bridges a native encoder handle to a Java hardware video codec. open stores the handle and picks
 * a VideoCodec implementation by SDK level, and the lifecycle calls are forwarded to it. The codec
 * calls back through the protected buffer methods and the getters, all of which go through the
 * stored handle.
 */
package com.ss.aivsp;

import android.os.Build;

public class VMCSource
{
	protected  static final int EMPTY = 0;
	protected  static final int FILL  = 1;
	
	private long mHandle;
	private VideoCodec mMediaCodec;

	
	/**
	 * A size of 0 means one YUV 4:2:0 frame at the encoder size: 1280x720 gives 1382400 bytes.
	 */
	public AVBuffer createBuffer(int size)
	{
		if(size  == 0 )
		{
			size = getWidth() * getHeight() * 3/2;
		}
		
		AVBuffer buffer = new AVBuffer();
		
		buffer.mBuffer = new byte[size];
		buffer.mSize   = size;
		
		return buffer;
	}
	
	public final int  open(long handle)
	{
		mHandle = handle;
		
		// Levels above KITKAT get VideoCodecL, JELLY_BEAN through KITKAT get VideoCodecJ, and
		// older levels get no codec, so open returns -1.
		if(Build.VERSION.SDK_INT > VideoCodec.KITKAT) 
		{
			mMediaCodec = new VideoCodecL(this);
		}
		
		else if(Build.VERSION.SDK_INT >= VideoCodec.JELLY_BEAN) 
		{
			mMediaCodec = new VideoCodecJ(this);
		}
		
		return mMediaCodec == null ? -1:mMediaCodec.open();
	}
	
	/**
	 * isSupportVB returns 0 when open chose no codec; the other forwards call the codec directly,
	 * so open must have assigned one first.
	 */
	public int isSupportVB(){	return mMediaCodec == null? 0:mMediaCodec.isSupportVB();}
	public int changeBitrate(){	return mMediaCodec.changeBitrate();}
	public final void close(){ mMediaCodec.close();}
	public final int start(){ return mMediaCodec.start();}
	public final void stop(){mMediaCodec.stop();}
	public final int process(){ return mMediaCodec.process();}
	
	protected final void writeBuffer(AVBuffer buffer,long pts)
	{
		_writeBuffer(mHandle,buffer.mBuffer,buffer.mLength,pts);
	}
	
	protected final void writeEmptyBuffer(AVBuffer buffer)
	{
		_writeEmptyBuffer(mHandle,buffer.mHandle);
		// Once the handle is handed over it is zeroed, so this buffer no longer refers to it.
		buffer.mHandle = 0;
	}
	
	protected final int readFillBuffer(AVBuffer buffer)
	{
		return _readFillBuffer(mHandle,buffer);
	}
	
	protected final void writeQosBuffer(AVBuffer buffer)
	{
		_writeQosBuffer(mHandle,buffer.mHandle);
	}
	
	public int getWidth(){ return  _getWidth(mHandle);}
	public int getHeight(){return  _getHeight(mHandle);}
	public int getBitrate(){return  _getBitrate(mHandle);}
	public int getRate(){return  _getRate(mHandle);}
	public int getIFrameInterval(){return  _getIFrameInterval(mHandle);}
	public int readQosInfo(AVBuffer buffer){return _readQosInfo(mHandle,buffer.mHandle);}
	public void sendState(int state){   _sendState(mHandle,state);}
	
	private static final native int _getWidth(long handle);
	private static final native int _getHeight(long handle);
	private static final native int _getBitrate(long handle);
	private static final native int _getRate(long handle);
	private static final native int _getIFrameInterval(long handle);
	
	private static final native int _writeBuffer(long handle,byte[] buffer,int length,long pts);
	private static final native int _writeEmptyBuffer(long handle,long buffer);
	private static final native int _readFillBuffer(long handle,AVBuffer buffer);
	private static final native void _writeQosBuffer(long handle,long buffer);
	private static final native void _sendState(long handle,int state);
	private static final native int _readQosInfo(long handle,long buffer);
}
