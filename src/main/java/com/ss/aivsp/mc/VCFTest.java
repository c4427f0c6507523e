/*
 * Detects which AVC encoder color format works on the device and saves the result for later runs.
 * A background thread gets candidate formats from MCDetector, starts and binds MCService, and asks
 * it to test each candidate. The chosen pair is stored in VideoCodec and written to one of two
 * files in the app's files directory: a color-format file or a disable file. Later, isNeedTest
 * reads those files to skip the test, and isSupportHardWareEnc reports support only once a test or
 * a saved result has finished. The static fields mTestFinish, mFirstStart, mExistDisableHWFile and
 * mAppDir carry this state between the static and instance paths.
 */
package com.ss.aivsp.mc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ss.aivsp.VideoCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class VCFTest
{
	/**
	 * Runs on the thread made by start(). A passing format writes the color-format file; no
	 * candidates, no passing format or an exception writes the disable file.
	 */
	public class MCDetectorRunnable implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				synchronized (mLocker)
				{
					mTestFinish = false;
				}
				// If the detector throws, this stays null and the else branch writes the disable
				// file.
				int colorFormats[] = null;
				try
				{
					colorFormats = MCDetector.getVideoEncoderColorFormat("video/avc");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (null != colorFormats)
				{
					boolean success = false;
					int times = 0;
					// For each candidate this holds the index into MCFrame.ColorFormats that the
					// service returned, or -1 if the remote call failed; any value other than -1
					// is later used as an array index.
					int testSuccess[] = new int[colorFormats.length];
					boolean isContinue = true;
					int i = 0;
					// a failed test restarts the service and resumes with the next format
					while (isContinue && i != colorFormats.length)
					{
						startMCService();
						isContinue = true;
						times = 0;
						// Polls the binding every 100 ms; after 51 failed polls (about 5.1 s) the
						// service is let go and the run returns with mTestFinish set and no result
						// file written.
						while (!success)
						{
							success = mConnection.getSuccess();
							if (success)
							{
								break;
							}
							try
							{
								Thread.sleep(100);
							}
							catch (Exception e)
							{
							}

							if (++times > 50)
							{
								stopMCService();
								mTestFinish = true;
								return;
							}
						}

						// Reset so that the next pass of the outer loop polls the connection
						// again.
						success = false;
						while (isContinue && i < colorFormats.length)
						{
							try
							{
								testSuccess[i] = mConnection.getService().testColorFormats(colorFormats[i], "video/avc");
								i++;
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
								// Marking the format -1 makes both selection passes below skip it.
								testSuccess[i++] = -1;
								break;
							}
						}

					}
					
					// In the OS pass, the break leaves only the inner loop, so a later OS format
					// overwrites an earlier match; with OSColorFormats {A, B} and passing
					// candidates [B, A], j=0 picks A and then j=1 picks B, so B is kept.
					boolean support = false;
					//保证OS支持
					for(int j = 0; j < MCFrame.OSColorFormats.length; j++)
					{
						for(i = 0; i < colorFormats.length; i++)
						{
							if( (testSuccess[i] != -1) && (colorFormats[i] == MCFrame.OSColorFormats[j]))
							{
								VideoCodec.setFormat(MCFrame.ColorFormats[testSuccess[i]]);
								VideoCodec.setColorFormat(colorFormats[i]);
								support = true;
								break;
							}
						}
					}
					//如果OS不支持，只要硬件支持就可以
					if(!support)
					{
						// This pass has no break, so the last passing candidate wins; with
						// testSuccess [2, -1, 0] the third format is kept, with
						// MCFrame.ColorFormats[0].
						for(i = 0; i < colorFormats.length; i++)
						{
							if((testSuccess[i] != -1))
							{
								VideoCodec.setFormat(MCFrame.ColorFormats[testSuccess[i]]);
								VideoCodec.setColorFormat(colorFormats[i]);
								support = true;
							}
						}
					}
					if (support)
					{
						createColorFormatFile(mContext);
					}
					else
					{
						createDisableFile(mContext);
					}
					synchronized (mLocker)
					{
						mTestFinish = true;
					}
					stopMCService();
					Log.d(TAG, "test finish");
				}
				else
				{
					// On this path mTestFinish is not set and the service was never started, so it
					// is not stopped.
					createDisableFile(mContext);
				}
			}
			catch (Exception e)
			{
				createDisableFile(mContext);
				mTestFinish = true;
			}
		}
	}

	/**
	 * Its callbacks arrive on the main thread while the detector thread polls getSuccess, which is
	 * why mStartRet is volatile.
	 */
	public class VCFConnection implements ServiceConnection
	{
		private MCServiceImpl mService;
		private volatile boolean mStartRet = false;

		public VCFConnection()
		{
		}

		public MCServiceImpl getService()
		{
			return mService;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.i(this.getClass().getName(), "connect service");
			mService = MCServiceImpl.Stub.asInterface(service);
			mStartRet = true;
		}

		public void stopService()
		{
			try
			{
				if (null != mService)
				{
					mService.stopTest();
				}
			}
			catch (Exception e)
			{
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.i(this.getClass().getName(), "disconnect service");
			mService = null;
			mStartRet = false;
		}

		public boolean getSuccess()
		{
			return mStartRet;
		}
	}

	private final static String TAG = VCFTest.class.getSimpleName();

	/**
	 * Cached absolute files directory; each static method fills it in because any of them may be
	 * the first call in the process.
	 */
	private static String mAppDir;
	private static final String mColorFormatPath = "/colorFormat2.data";
	private static final String mDisablePath = "/disablehw2.data";
	private Context mContext;
	private VCFConnection mConnection;
	/**
	 * Set only by disableFileExist and never cleared here; once true, isSupportHardWareEnc always
	 * returns false.
	 */
	private static boolean mExistDisableHWFile = false;
	private static final Object mLocker = new Object();
	private static volatile boolean mTestFinish = false;
	/**
	 * Set when isNeedTest finds no saved result; nothing in this class clears it, so
	 * isSupportHardWareEnc returns false for the rest of that process.
	 */
	private static boolean mFirstStart = false;

	public VCFTest(final Context context)
	{
		mContext = context;
	}

	public void start()
	{
		new Thread(new MCDetectorRunnable()).start();
	}

	public void startMCService()
	{
		if (mConnection == null)
		{
			mConnection = new VCFConnection();
		}
		// Starting the service as well as binding it keeps it running apart from the binding;
		// stopMCService undoes both.
		Intent intent = new Intent(mContext, MCService.class);
		mContext.startService(intent);
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	public void stopMCService()
	{
		mContext.unbindService(mConnection);
		Intent it = new Intent(mContext, MCService.class);
		mContext.stopService(it);
	}

	private static final void createDisableFile(final Context context)
	{
		if (null == mAppDir)
		{
			mAppDir = context.getFilesDir().getAbsolutePath();
		}
		File file = new File(mAppDir + mDisablePath);
		try
		{
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			DataOutputStream dos = new DataOutputStream(fileOutputStream);
			// Both files use the same layout of two big-endian ints, format and then color format,
			// which loadColorFormatFile reads back in that order.
			dos.writeInt(VideoCodec.getFormat());
			dos.writeInt(VideoCodec.getColorFormat());
			dos.close();
			fileOutputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static final void createColorFormatFile(final Context context)
	{
		if (null == mAppDir)
		{
			mAppDir = context.getFilesDir().getAbsolutePath();
		}
		File file = new File(mAppDir + mColorFormatPath);
		try
		{
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			DataOutputStream dos = new DataOutputStream(fileOutputStream);
			dos.writeInt(VideoCodec.getFormat());
			dos.writeInt(VideoCodec.getColorFormat());
			dos.close();
			fileOutputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static final boolean isNeedTest(final Context context)
	{
		if (null == mAppDir)
		{
			mAppDir = context.getFilesDir().getAbsolutePath();
		}
		boolean need = true;
		// disableFileExist runs first so its side effect sets mExistDisableHWFile before the check
		// below; if both files exist, the short-circuit would otherwise skip it and the color
		// format would be loaded.
		if ((disableFileExist(context) || colorFormatFileExist(context)))
		{
			if (!mExistDisableHWFile)
			{
				loadColorFormatFile(context);
			}
			mTestFinish = true;
			need = false;
		}
		else
		{
			mFirstStart = true;
		}
		return need;
	}

	private static final boolean colorFormatFileExist(final Context context)
	{
		if (null == mAppDir)
		{
			mAppDir = context.getFilesDir().getAbsolutePath();
		}
		File file = new File(mAppDir + mColorFormatPath);
		return file.exists();
	}

	private static final boolean disableFileExist(final Context context)
	{
		if (null == mAppDir)
		{
			mAppDir = context.getFilesDir().getAbsolutePath();
		}
		File file = new File(mAppDir + mDisablePath);
		if (file.exists())
		{
			mExistDisableHWFile = true;
			return true;
		}
		return false;
	}

	/**
	 * Sets VideoCodec even when a stored value is -1, but returns true only when both values are
	 * not -1. A short or unreadable file throws before any set and returns false.
	 */
	private static final boolean loadColorFormatFile(final Context context)
	{
		if (null == mAppDir)
		{
			mAppDir = context.getFilesDir().getAbsolutePath();
		}
		File file = new File(mAppDir + mColorFormatPath);
		if (file.exists())
		{
			try
			{
				FileInputStream fileInputStream = new FileInputStream(file);
				DataInputStream dis = new DataInputStream(fileInputStream);
				int format = dis.readInt();
				int colorFormat = dis.readInt();
				dis.close();
				fileInputStream.close();
				VideoCodec.setFormat(format);
				VideoCodec.setColorFormat(colorFormat);
				if ((format != -1) && (colorFormat != -1))
				{
					return true;
				}
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	/**
	 * Returns true straight away if VideoCodec already holds both values; otherwise it tries the
	 * saved file, unless the disable file now exists.
	 */
	public static final boolean isSupportHardWareEnc(final Context context)
	{
		synchronized (mLocker)
		{
			if (!mTestFinish || mFirstStart)
			{
				return false;
			}
		}
		if (!mExistDisableHWFile)
		{
			if ((-1 == VideoCodec.getColorFormat()) || (-1 == VideoCodec.getFormat()))
			{
				if (!disableFileExist(context) && loadColorFormatFile(context))
				{
					return true;
				}
			}
			else
			{
				return true;
			}
		}
		return false;
	}
}
