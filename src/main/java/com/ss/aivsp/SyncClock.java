/*
 * Keeps audio and video in step by turning frame counts into elapsed milliseconds and comparing
 * them: the encoders feed counts and rates through the setters, the drop checks read them, and
 * isDropVideoFrame can ask the liver to reset sync.
 */
package com.ss.aivsp;

public class SyncClock
{
	private static final String TAG  = SyncClock.class.getSimpleName();
	private long    mStartTime;
	private long    mAudioFrames;
	private long    mVideoFrames;
	private double  mSampleHz;
	private double  mFrameRate;
	private double  mBlockSampleHz;
	private float   mFrameDuration;
	
	private boolean mAudioFulled = false;
	private boolean mVideoFulled = false;
	
	private AIVSPer mLiver;
	
	private int     mDropVideoFrame = 0;
	
	
	SyncClock(AIVSPer liver)
	{
		super();
		mLiver = liver;
	}
	
	/**
	 * The start time only grows; a smaller or equal value is ignored.
	 */
	public synchronized void setStartTime(long startTime)
	{
		if(startTime > mStartTime)
		{
			mStartTime = startTime;
		}
	}
	
	public synchronized long  getStartTime()
	{
		return mStartTime;
	}
	
	public boolean isDropAudioFrame()
	{
		boolean isDrop   =   false;
		
		if(mAudioFrames != 0)
		{
			// Example: 431 audio frames of 1024 samples at 44100 Hz give about 10008 ms, and 300
			// video frames at 30 fps give 10000 ms; audio must be more than 500 ms ahead to be
			// dropped.
			long audio = (long) (mAudioFrames * 1000 * mBlockSampleHz/mSampleHz);
			long video = (long) (mVideoFrames * 1000/mFrameRate);
			
			if((audio  - video) > 500)
			{
				isDrop = true;
			}
		}
		
		return isDrop;
	}
	
	/**
	 * Returns 0 before any audio frame and when video is ahead, 1 when video lags by at most one
	 * frame duration, and 2 when it lags by more.
	 */
	public int isDropVideoFrame()
	{
		int ret = 0;
		
		if(mAudioFrames == 0)
		{
			return ret;
		}
		
		long audio = (long) (1000 * mAudioFrames * mBlockSampleHz/mSampleHz);
		long video = (long) (mVideoFrames * 1000/mFrameRate);
		
		long msec = audio - video;
			
		if(msec	 >=  0)
		{
			ret = msec > mFrameDuration ? 2 : 1;
		}
		
		else
		{
			// setVideoFrame clears this counter, so it grows only across checks made without a new
			// video count; past three seconds' worth of frames with audio full and video not full,
			// the liver is told to reset sync.
			mDropVideoFrame++;
			
			if(mDropVideoFrame  >  mFrameRate * 3 && mAudioFulled && !mVideoFulled)
			{
				mDropVideoFrame  =  0;
				mAudioFulled     =  false;
				mLiver.sendWraperStatue(AVLiver.RESET_SYNC);
			}
		}
		
		
		return ret;
	}
	
	public void setAudioSampleHz(int hz,int blockSize)
	{
		mSampleHz      = hz;
		mBlockSampleHz = blockSize;
	}
	
	public synchronized void setAudioFrames(long frames)
	{
		mAudioFrames = frames;
		mAudioFulled = false;
	}
	
	public void setVideoFrame(long frame)
	{
		mVideoFrames    = frame;
		mDropVideoFrame = 0;
		
		mVideoFulled = false;
	}
	
	public void setVideoFrameRate(int rate)
	{
		mFrameRate     	= rate;
		// Integer division: a rate of 30 gives 33 ms, and a rate of 0 throws ArithmeticException.
		mFrameDuration 	= 1000/rate;
	}
	
	public void clear()
	{
		mAudioFrames  = 0;
		mVideoFrames  = 0;
		mDropVideoFrame = 0;
		mAudioFulled  = false;
	}
	
	public void setVideoFulled(boolean isFulled)
	{
		mVideoFulled  =  isFulled;
	}
	
	public void setAudioFulled(boolean isFulled)
	{
		mAudioFulled  =  isFulled;
	}
}
