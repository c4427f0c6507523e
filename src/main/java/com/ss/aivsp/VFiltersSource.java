/*
 * Native video filter stage placed between an upstream source and an encoder. createNew builds it
 * on top of the upstream handle and configures its format, size, rotation and rate from the media
 * info. addWaterMark attaches a watermark filter, and the two overrides supply the native creation
 * and lookup calls to AVSource.
 */
package com.ss.aivsp;

public class VFiltersSource extends AVSource
{
	private static final String TAG = VFiltersSource.class.getSimpleName();
	
	private AVMediaInfo mMediaInfo;
	
	private int mRotation;
	
	public VFiltersSource(AVMediaInfo media)
	{
		super();
		mMediaInfo = media;
		create();
	}
	
	public final static VFiltersSource createNew(AVMediaInfo media,long prevSource)
	{
		VFiltersSource vfilters = new VFiltersSource(media);
		
		// Each setup result is added to ret, so a nonzero result from any step closes the handle
		// and createNew returns null.
		int  ret = AVSourceUtils.addSource(vfilters.getHandle(), prevSource);

		ret += AVSourceUtils.setValue(vfilters.getHandle(), AVSourceUtils.VideoSource_KeyIsFormatSI, AVPixUtils.getImageFormat(media.getPixFormat()));
		ret += AVSourceUtils.setValue(vfilters.getHandle(), AVSourceUtils.VideoSource_KeyIsWidthSI, media.getWidth());
		ret += AVSourceUtils.setValue(vfilters.getHandle(), AVSourceUtils.VideoSource_KeyIsHeightSI, media.getHeight());
		ret += AVSourceUtils.setValue(vfilters.getHandle(), AVSourceUtils.VideoSource_KeyIsRotationSI, 0);
		ret += AVSourceUtils.setValueOfRate(vfilters.getHandle(), AVSourceUtils.VideoSource_KeyIsRateFUN, media.getVideoRate() ,1);
		
		if(ret != 0)
		{
			AVSourceUtils.closeSource(vfilters.getHandle());
			
			vfilters = null;
		}
	
		return vfilters;
	}
	
	public void addWaterMark(AVMediaInfo media)
	{
		AVWaterMark waterMark = media.getWaterMark();
		
		// The watermark must lie fully inside the frame: at width 720, posX 600 with width 200
		// ends at 800 and is rejected with only a log entry.
		if(waterMark.getPosX() + waterMark.getWidth() > media.getWidth() || waterMark.getPosX() < 0 || waterMark.getPosY() < 0 || waterMark.getPosY() + waterMark.getHeight() > media.getHeight())
		{
			AVLogger.e(TAG,"water mark size or postion is error!");
			return;
		}
		
		else
		{
			long watermark = AVFilterUtils.createWaterMarkFilter(media.getWaterMark(), media);
			_addFilter(mSafeHandle,watermark);
		}
	}

	@Override
	protected long createSafe()
	{
		return _createSafe(); 
	}
	
	@Override
	protected long getGeneral(long handle)
	{
		return _getGeneral(handle); 
	}
	
	public long getFilter(int type)
	{
		return _getFilter(mSafeHandle,type);
	}

	private static final native long _createSafe();
	private static final native long _getGeneral(long handle);
	private static final native long _getFilter(long handle,int type);
	private static final native int _addFilter(long handle,long filter);
	
}
