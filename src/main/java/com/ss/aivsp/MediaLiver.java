/*
 * Drives a live capture-and-push session. The constructor wires a camera source to a native liver
 * and a sync clock. open() builds the video encoder chain, the audio encoder and an RTMP writer,
 * and registers them with the liver. start, pause, resume and stop then step the sources and the
 * liver through the states held in mStatue. Native callbacks arrive through onError, which handles
 * size reports directly and posts everything else to handleMessage on this Handler's thread; open
 * through resume are synchronized on this object.
 */
package com.ss.aivsp;

import android.os.Handler;
import android.os.Message;

public class MediaLiver extends Handler implements OnErrorListener
{
	/**
	 * Runs one operation on its own thread; with IS_STOP it calls stop() on the liver, so the
	 * caller of asyncStop does not wait for the sources and the liver to shut down.
	 */
	public static class LiverThread extends Thread
	{
		public static final int IS_STOP = 0;
		public static final int IS_PAUSE = 1;
		
		MediaLiver mLiver;
		int mOperation;
		
		public LiverThread(MediaLiver liver,int operation)
		{
			super();
			mLiver = liver;
			mOperation = operation;
		}
		
		@Override
		public void run()
		{
			if(mOperation == IS_STOP)
			{
				mLiver.stop();
			}
			else if(mOperation == IS_PAUSE)
			{
			
			}
		}
	}

	/**
	 * Lifecycle values kept in mStatue: start refuses only CLOSED, and stop acts only from STARTED
	 * or PAUSED, leaving STOPED, from which start can run again.
	 */
	public final static int CLOSED = 0;
	public final static int OPENED = 1;
	public final static int STOPED = 2;
	public final static int STARTED = 3;
	public final static int PAUSED = 4;
	
	private final static int MSG_IS_LIVER_CORE = 2;
	
	/**
	 * Bit flags returned by openVideo and openAudio and OR'ed by open; openWriter tests each bit
	 * to decide which writer wrappers to attach.
	 */
	private final static int VIDEO_SUCCESS = 1;
	private final static int AUDIO_SUCCESS = 2;
	
	private AVMediaInfo mMediaInfo;
	private MICSource mMICSource;
	private CameraSource mCameraSource;
	protected PreviewSource mPreviewSource;
	
	/**
	 * Native handle of the RTMP writer, set by openWriter after the writer was added to the liver;
	 * setUrl writes a new URL into it.
	 */
	private long 	    mWriterSource;
	private int 		mStatue	   = CLOSED;
	
	private OnErrorListener mOnErrorListener;
	
	private OnSizeChangeListener mOnSizeChangeListener;
	
	/**
	 * Rotation from the media info in landscape mode, otherwise -1; openVideo compares the camera
	 * rotation against it to decide whether a filter stage is needed.
	 */
	private int mSourceRotation = -1;
	
	private Object mLocker = new Object();
	
	private AVLiver mLiver;
	private SyncClock mSyncClock;
	
	/**
	 * Optional stage between camera and encoder, made by openVideo when rotation or size differ
	 * from the media info; getVideoEncoderPrevSource feeds the encoder from it when present.
	 */
	private VFiltersSource mVFiltersSource;
	/**
	 * openVideo stores the camera frame height here as width and the frame width as height, while
	 * resetVideo stores them unswapped.
	 */
	private int mWidth;
	private int mHeight;
	
	public MediaLiver(AVMediaInfo media)
	{
		super();
		mMediaInfo = media;	
		
		mLiver = new AVLiver();
		mSyncClock = new SyncClock(mLiver);
		
		mLiver.setErrorListener(this);
		
		mCameraSource = new CameraSource(mMediaInfo,mLiver,mSyncClock);
		
		// In landscape the width and height in the media info are swapped, so 1280x720 becomes
		// 720x1280, and the preview is turned 90 degrees; mMediaInfo is the caller's object, so
		// the caller sees the swap too.
		if(mMediaInfo.getOrientation()  == AVMediaInfo.LANDSCAPE)
		{
			mSourceRotation = mMediaInfo.getRotation();
			
			int w = mMediaInfo.getWidth();
			int h = mMediaInfo.getHeight();
			mMediaInfo.setWidth(h);
			mMediaInfo.setHeight(w);
			
			mCameraSource.setSourceRotation(mSourceRotation);
			mCameraSource.setPreviewRotation(90);
		}
		else
		{
			mCameraSource.setSourceRotation(0);
			mCameraSource.setPreviewRotation(0);
		}
		
		mCameraSource.setPreviewDisplay(mPreviewSource);
	
	}
	
	public AIVSPer getAivsper()
	{
		return mLiver;
	}
	
	public  void  setPreviewSource(PreviewSource preview)
	{
		mPreviewSource = preview;
		mCameraSource.setPreviewDisplay(mPreviewSource);
	}
	
	/**
	 * openVideo and openAudio return 0 when their stream is not configured, or a flag
	 * (VIDEO_SUCCESS=1, AUDIO_SUCCESS=2). OR'ed, video only gives 1 and both give 3. Exceptions are
	 * logged and ret is returned as it stood. A failed open leaves the liver CLOSED, where close()
	 * does nothing, so the camera and microphone it opened are released at its end, and a later
	 * open opens them again.
	 */
	public synchronized int open()
	{
		// ret starts at -1, so a path that never assigns it, such as a negative openVideo result
		// or a res of 0, returns -1 and reaches releaseSources below.
		int ret = -1;
		
		try
		{
			int video  = 0;
			int audio  = 0;
			
			if ((video = openVideo()) >= 0)
			{
				if((audio  = openAudio()) >= 0 )
				{
					// Example: video configured and audio skipped give 1 | 0 = 1, so openWriter
					// attaches only the video wrapper.
					int res = video | audio;
					
					if(res == 0) 
					{
						close();
					}
					else
					{
						if ((ret =  openWriter(res)) == 0)
						{	
							mLiver.setMediaInfo(mMediaInfo);
							// The liver is opened only after the writer is registered, and only
							// its 0 result moves the state to OPENED.
							ret = mLiver.open();
							
							if(ret == 0)
							{
								mStatue =  OPENED;
							}
						}
						
						else
						{
							close();
						}
					}			

				}
				
				else
				{
					close();
					ret = audio;
				}	
			}
		}
		catch(Exception e)
		{
			AVLogger.e("MediaLiver", "open failed: " + e);
		}
		
		if(ret != 0 && mStatue == CLOSED)
		{
			releaseSources();
		}
		
		return ret;
	}
	
	
	public synchronized void close()
	{
		// Closes the liver before releasing the sources, then drops the camera reference.
		if(mStatue != CLOSED)
		{
			
			mLiver.close();
			
			releaseSources();
			mCameraSource = null;
			
			mStatue = CLOSED;
		}				
	}
	
	/** Closes the microphone and lets go of it, and closes the camera and its preview. */
	private void releaseSources()
	{
		if(mMICSource != null)
		{
			mMICSource.close();
			mMICSource = null;
		}
		
		if(mCameraSource != null)
		{
			mCameraSource.close();
			mCameraSource.releasePreview();
		}
	}
	
	public synchronized void release()
	{
		close();
		
		mPreviewSource = null;
	}
	/**
	 * Needs a URI and an opened liver. Calling it while started returns 0. Calling it while paused
	 * resumes it, as its sources run already. Source start results are summed, and any nonzero sum
	 * returns -1 before the liver starts.
	 */
	public synchronized int  start()
	{
		// The checks run in order: no URI, then CLOSED, then STARTED, which returns 0 without
		// touching the sources, then PAUSED, which resumes.
		int ret = -1;
		
		if(mMediaInfo.getUri() == null)
		{
			return ret;
		}
		
		if(mStatue == CLOSED)
		{
			return ret;
		}
		
		if(mStatue ==  STARTED)
		{
			return 0;
		}
		
		if(mStatue ==  PAUSED)
		{
			resume();
			return 0;
		}
		if(mMICSource == null && mCameraSource == null)
		{
			return ret;
		}
		
		ret = 0;
		
		// The camera preview is started before the camera source if it is not running; with a
		// camera result of 0 and a microphone result of -1 the sum is -1 and the liver is never
		// started.
		if(mCameraSource != null)
		{
			if(!mCameraSource.IsPreviewing())
			{
				mCameraSource.startPreview();
			}
			ret += mCameraSource.start();
		}
		
		if(mMICSource != null)
		{
			ret += mMICSource.start();
		}
		
		if(ret != 0)
		{
			return -1;
		}
		
		ret = mLiver.start();
		
		if(ret == 0)
		{
			mStatue = STARTED;
		}

		return ret;
	}
	
	public synchronized void  stop()
	{
		// The sources are stopped before the liver; mLocker is also held by asyncStop while it
		// starts its thread.
		synchronized(mLocker)
		{
			if((mStatue ==  STARTED || mStatue == PAUSED) && (mMICSource != null || mCameraSource != null))
			{
				if(mCameraSource != null)
				{
					mCameraSource.stop();
				}
				
				if(mMICSource != null)
				{
					mMICSource.stop();
				}
				
				mLiver.stop();
				mStatue = STOPED;
			}
		}
	}

	
	public synchronized void  asyncStop()
	{
		synchronized(mLocker)
		{
			// The new thread calls stop(), which is synchronized on this object, so it runs only
			// after this method has returned.
			LiverThread stop = new LiverThread(this,LiverThread.IS_STOP);
			stop.start();
		}
	}
	
	public synchronized void pause()
	{	
		// The preview is released whenever pause is called, even when nothing is started; the
		// sources are paused only from STARTED.
		if(mCameraSource.IsPreviewing())
		{
			mCameraSource.releasePreview();
		}
		if(mStatue ==  STARTED)
		{
			mCameraSource.pause();
			if(mMICSource != null)
			{
				mMICSource.pause();
			}
			mStatue = PAUSED;
		}
	}
	
	public  synchronized void resume()
	{
		// The preview is restarted in any state; the sources resume only from PAUSED, which
		// start() relies on when called while paused.
		if(!mCameraSource.IsPreviewing())
		{
			mCameraSource.startPreview();
		}
		if(mStatue == PAUSED )
		{		
			mCameraSource.resume();
			if(mMICSource != null)
			{
				mMICSource.resume();
			}
			
			mStatue = STARTED;
		}
	}
	
	public void setUrl(String url)
	{
		mMediaInfo.setUri(AVUri.get(url));
		// The URI is always stored in the media info; only an RTMP URI is also written into
		// mWriterSource, which stays 0 until openWriter has succeeded.
		if(mMediaInfo.getUri() != null && mMediaInfo.getUri().getType() == AVUri.RTMP)
		{
			AVSourceUtils.setValue(mWriterSource, AVSourceUtils.RTMPSource_KeyIsRTMPUrl,mMediaInfo.getUri().getUri());
		}
	}

	public int getStatue()
	{
		return mStatue;
	}
	
	public AVMediaInfo getMedia()
	{
		return mMediaInfo;
	}
	
	public boolean isStarted()
	{
		return mStatue == STARTED;
	}
	
	public void switchCamera()
	{
		if(mCameraSource != null)
		{
			if(mCameraSource.canSwitchCamera())
			{
				// After a successful switch the stored frame size is refreshed from the new
				// camera.
				if(mCameraSource.switchCamera())
				{
					resetVideo();
				}
			}
		}
	}
	
	public void setIsMute(boolean isMute)
	{	
		if(mMICSource != null)
		{
			mMICSource.setIsMute(isMute);
		}
	}
	
	public boolean isMute()
	{
		return mMICSource.isMute();
	}
	
	public boolean isFontCamera()
	{
		return mCameraSource != null?mCameraSource.isFontCamera():false;
	}
	
	public boolean getFlashStatus()
	{
		return mCameraSource != null? mCameraSource.getFlashStatus():false;
	}
	
	public void switchFlash()
	{
		if(mCameraSource != null)
		{
			mCameraSource.switchFlash();
		}
	}
	
	public void addFocusArea(int x, int y)
	{
		if(mCameraSource != null)
		{
			mCameraSource.addFocusArea(x, y);
		}
	}
	
	public int getPreviewWidth()
	{
		return mCameraSource.getCameraFrameWidth();
	}
	
	public int getPreviewHeight()
	{
		return mCameraSource.getCameraFrameHeight();
	}
	
	public int getPreviewRotate()
	{
		return mCameraSource.getDisplayRotation();
	}
	
	/**
	 * Errors 1, 2, 3, 4 and 6 stop the session and first report 100 with value 0, and error 7 is
	 * forwarded to the camera and microphone sources; every core message is then passed to the
	 * listener unchanged, so a stopping error reaches it twice.
	 */
	@Override
	public void handleMessage(Message msg)
	{
		if(msg.obj != null && msg.obj instanceof AVCoreMsg)
		{
			AVCoreMsg coreMsg = (AVCoreMsg) msg.obj;
			int error = coreMsg.getError();
			int value = coreMsg.getValue();
			
			switch(error)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				{
					stop();
					
					if(mOnErrorListener != null)
					{
						mOnErrorListener.onError(100, 0);
					}
				}
				break;	
				case 7:
				{
					mCameraSource.onError(error, value);
					if(mMICSource != null)
					{
						mMICSource.onError(error, value);
					}
				}
				break;
			}
			
			if(mOnErrorListener != null)
			{
				mOnErrorListener.onError(error, value);
			}
		}
	}
	
	/**
	 * Error 5 is a size report decoded in place; any other code is wrapped in an AVCoreMsg and
	 * posted, so handleMessage runs it on this Handler's thread.
	 */
	@Override
	public void onError(int error, int value)
	{
		if((error == 5) && (mOnSizeChangeListener != null))
		{
			// width in the low 16 bits, height in the high bits
			int w = value & 0xffff;
			// Example: value 0x02D00500 gives w = 0x0500 = 1280 and h = 0x02D0 = 720.
			int h = value >>16;
			
			mOnSizeChangeListener.onSizeChange(w,h);
		}
		
		else
		{	
			obtainMessage(MSG_IS_LIVER_CORE,new AVCoreMsg(error,value)).sendToTarget();
		}
	}

	/**
	 * Returns 0 when width and height are both 0 or when the encoder source can't be built or
	 * added, VIDEO_SUCCESS on success, and the camera's nonzero open result otherwise.
	 */
	private int  openVideo()
	{
		int ret = 0;
		
		if(mMediaInfo.getHeight() == 0 && mMediaInfo.getWidth() == 0)
		{
			return ret;
		}
		
		ret  =  mCameraSource.open();
		
		if(ret ==  0)
		{
			int rotation = mCameraSource.getCameraRotation();
			
			// Size is taken crosswise from the camera frame, so a 1280x720 frame gives 720x1280,
			// matching the swapped media info of landscape mode.
			mWidth   =  mCameraSource.getCameraFrameHeight();
			mHeight  =  mCameraSource.getCameraFrameWidth();
			
			// In portrait mSourceRotation is -1, so any camera rotation other than -1 adds the
			// filter stage.
			if(rotation - mSourceRotation != 0 || mWidth != mMediaInfo.getWidth() || mHeight  !=  mMediaInfo.getHeight() )
			{
				mVFiltersSource = VFiltersSource.createNew(mMediaInfo,mCameraSource.getHandle());
			}
		
			long source = 0;
			
			// Hardware encoding is used only when requested and the codec reports a format; that
			// format then becomes the pixel format of the media info and of the filter output.
			if (mMediaInfo.isHardWareEnc() && VideoCodec.getFormat() != -1)
			{
				source = AVSourceUtils.createVMCSource(mMediaInfo, getVideoEncoderPrevSource());
				
				int format = VideoCodec.getFormat();

				mMediaInfo.setPixFormat(format);
				
				if(mVFiltersSource != null)
				{
					mVFiltersSource.setValue(AVSourceUtils.VideoSource_KeyIsFormatSI,  AVPixUtils.getImageFormat(format));
				}
			}	
			else 
			{
				// On the software path the filter output is set to YUV420P, and the media info
				// takes that format only when a filter exists.
				if(mVFiltersSource != null)
				{
					mVFiltersSource.setValue(AVSourceUtils.VideoSource_KeyIsFormatSI,  AVPixUtils.getImageFormat(AVPixUtils.YUV420P));
					mMediaInfo.setPixFormat(AVPixUtils.YUV420P);
				}
				
				source = AVSourceUtils.createX264Source(mMediaInfo, getVideoEncoderPrevSource());
			}				
		
			if(mVFiltersSource != null && mMediaInfo.getWaterMark() != null) 
			{	
				mVFiltersSource.addWaterMark(mMediaInfo);
			}
			
			// A missing encoder source counts as 0, as if video were not configured, and the
			// filter handle is closed.
			if(source ==  0)
			{			
				if(mVFiltersSource != null)
				{
					AVSourceUtils.closeSource(mVFiltersSource.getHandle());
				}
				ret = 0;
			}		
			else
			{
					ret  +=  mLiver.addSource(source);	
					
				if(ret != 0)
				{
					AVSourceUtils.closeSource(source);
					ret = 0;
				}
				else
				{
					ret = VIDEO_SUCCESS;
				}
			}
		}
		
		return ret;	
	}

	/**
	 * Keeps the stored size in step after a camera switch; unlike openVideo it stores the frame
	 * width and height unswapped.
	 */
	private void resetVideo()
	{
		int w    =  mCameraSource.getCameraFrameWidth();
		int h    =  mCameraSource.getCameraFrameHeight();
		int rotation = mCameraSource.getCameraRotation();
		
		if(h != mHeight || w != mWidth || rotation != 0)
		{
			mWidth   =  w;
			mHeight  =  h;
		}
	}
	
	private int  openAudio()
	{
		int ret = -1; 
		
		// Zero channels, sample format -1 or a zero sample rate counts as no audio and returns 0,
		// so open() can go on with video alone.
		if(mMediaInfo.getChannel() == 0 || mMediaInfo.getSampleFormat() == -1 || mMediaInfo.getSampleRate() == 0)
		{
			return 0;
		}
		
		// Ends with AUDIO_SUCCESS when the microphone opens and the encoder becomes the liver's
		// audio input, -1 when the microphone or the liver refuses, and 0 when no encoder source
		// could be created.
		mMICSource = new MICSource(mMediaInfo,mSyncClock);
		ret        = mMICSource.open();
		
		if(ret == 0)
		{
			long source = AVSourceUtils.createFaacSource(mMediaInfo,mMICSource.getHandle());
			
			if(source == 0)
			{
				ret = 0;
			}	
			else
			{
				ret += mLiver.setInAudioSource(source);
				
				if(ret != 0)
				{
					AVSourceUtils.closeSource(source);
					ret = -1;
				}
				else
				{
					ret = AUDIO_SUCCESS;
				}
			}
		}
		else
		{
			ret = -1;
		}
		
		return ret;	
	}
	
	private int openWriter(int source)
	{
		// Returns 0 on success; a missing URI, a non-RTMP URI or a failure to create, configure or
		// add the writer leaves -1, and open() then closes.
		int ret = -1;
		
		if(mMediaInfo.getUri() == null)
		{
			return ret;
		}
		
		else
		{
			if(mMediaInfo.getUri().getType() == AVUri.RTMP)
			{
				long writer =  AVSourceUtils.createSource(401);
				
				if(writer == 0)
				{
					ret =  -1;
				}
				
				else
				{
					// The results of setting the URL, enabling writes and adding to the liver are
					// summed, and any nonzero total closes the writer.
					ret = AVSourceUtils.setValue(writer, AVSourceUtils.RTMPSource_KeyIsRTMPUrl,  mMediaInfo.getUri().getUri());
					
					ret += AVSourceUtils.setValue(writer, AVSourceUtils.RTMPSource_KeyIsEnableWrite,AVSourceUtils.RTMPSource_IsWrite);
					
					ret += mLiver.addSource(writer);
					
					if(ret != 0)
					{
						AVSourceUtils.closeSource(writer);
						
						ret =  -1;
					}
			
					else
					{
						// The video wrapper is created with 1 and the audio wrapper with 0, each
						// only when its bit is set; source 3 attaches both, and ret becomes the
						// sum of both addWriter results.
						if(writer != 0 && ((source & VIDEO_SUCCESS) != 0))
						{
							long wrapper = AVWriters.createWriter(1);
							
							if(wrapper == 0)
							{
								return -1;
							}
		
							ret =  AVWriters.addWriter(401,writer, 1,wrapper);
							
						}
						
						if(writer != 0 && ((source & AUDIO_SUCCESS) != 0))
						{
							long wrapper = AVWriters.createWriter(0);
							
							if(wrapper == 0)
							{
								return -1;
							}
		
							ret +=  AVWriters.addWriter(401,writer, 0,wrapper);
						}

						mWriterSource = writer;		
					}
				}
			}			
		}
		
		return ret;
	}
	
	
	public void setOnErrorListener(OnErrorListener listener)
	{
		mOnErrorListener = listener;
	}
	
	public void setOnSizeChangeListener(OnSizeChangeListener listener)
	{
		mOnSizeChangeListener = listener;
	}
	
	/**
	 * The encoder reads from the filter stage when openVideo made one, otherwise straight from the
	 * camera.
	 */
	private long getVideoEncoderPrevSource()
	{
		return mVFiltersSource != null?mVFiltersSource.getHandle():mCameraSource.getHandle();
	}
}
