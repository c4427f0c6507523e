/*
 * Wraps one node of a native QoS list by its handle. getValue reads the counter selected by one of
 * the key constants, and values and status are read from native code on every call. Type, name and
 * neighbours are fetched once and cached, and the nodes link forwards and backwards through
 * getNext and getPrev.
 */
package com.ss.aivsp;

public class QosNode {
	
	public static final int QosSource_KeyIsRealEmptySizeSI  			   = 0;
	public static final int QosSource_KeyIsRealFillSizeSI  			   	   = 1;
	public static final int QosSource_KeyIsCurrentBitrateSI  			   = 2;
	public static final int QosSource_KeyIsCurrentFrameRateSI  			   = 3;
	public static final int QosSource_KeyIsInputFramesSI  				   = 4;
	public static final int QosSource_KeyIsOutputFramesSI 				   = 5;
	public static final int QosSource_KeyIsDropCountSI  				   = 6;
	public static final int QosSource_KeyIsAveBytesSizeSI  				   = 7;
	public static final int QosSource_KeyIsAveFillSizeSI                   = 8;
	public static final int QosSource_KeyIsConnectionStateSI               = 9;
	public static final int QosSource_KeyIsSendBytesSI  			       = 10;
	
	
	private long mHandle;
	private String mName;
	/**
	 * -1 marks the type as not yet fetched, so a native type of -1 is fetched again on each call.
	 */
	private  int mType = -1;
	private QosNode mNext;
	private QosNode mPrev;

	public int getValue(int index)
	{
		return _getValue(mHandle,index);
	}

	public int getType()
	{
		if(mType == -1)
		{
			mType = _getType(mHandle);
		}
		
		return mType;
	}
	
	public int getStatus()
	{
		return _getStatus(mHandle);
	}
	
	public String getName()
	{
		if(mName  == null)
		{
			mName = _getName(mHandle);
		}
		
		return mName;
	}
	
	public QosNode getNext()
	{
		// A null neighbour is not cached, so at either end of the list each call asks the native
		// side again.
		if(mNext == null)
		{
			mNext = _getNext(mHandle);
		}
		
		return mNext;
	}
	
	public QosNode getPrev()
	{
		if(mPrev == null)
		{
			mPrev = _getPrev(mHandle);
		}
		
		return mPrev;
	}

	private final static native int 	_getValue(long handle,int index);
	private final static native int 	_getType(long handle);
	private final static native int 	_getStatus(long handle);
	private final static native String 	_getName(long handle);
	private final static native QosNode _getNext(long handle);
	private final static native QosNode _getPrev(long handle);
}
