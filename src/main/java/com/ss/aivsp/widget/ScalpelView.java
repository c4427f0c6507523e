/*
 * Builds a debug overlay for an AIVSPer player. open lays out an optional URL line, a row of
 * log-level toggles, a CPU and video summary line, and one line per QoS node from the player's
 * QosGlean. start begins a refresh of these lines every second through InfosHandler, and stop
 * cancels it. Clicking a toggle flips its flag and passes the index and 1 or 0 to AVLogger.turnOn.
 */
package com.ss.aivsp.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.aivsp.AIVSPer;
import com.ss.aivsp.AVLogger;
import com.ss.aivsp.QosGlean;
import com.ss.aivsp.QosNode;
import com.ss.aivsp.utils.CPUInfo;

import java.util.LinkedList;

public class ScalpelView extends LinearLayout implements View.OnClickListener
{
	private static final int MSG_IS_FLUSH_INFO = 1;
	/**
	 * mTagLabel, mTagColor and mLogOn are parallel arrays: one toggle index selects the label,
	 * colour and state, and the same index is sent to AVLogger.turnOn.
	 */
	private static final String[] mTagLabel = new String[]
	{
			" V", " D", " I", " T", " K", " W", " E"
			};
	private static final int[] mTagColor = new int[]
	{ 0xFF0000FF, 0xFF613030, 0xFF000000, 0xFF467500, 0xFF584B00, 0xFF616161, 0xFFFF0000 };
	private AIVSPer mAIVSPer;
	private QosGlean mQosGlean;
	private final boolean[] mLogOn = new boolean[]
	{ false, false, false, false, true, true, true };
	private LinkedList<TextView> mTextViews = new LinkedList<TextView>();
	private QosNode mLiveNode;
	private TextView mCurrentInfo;
	private String mUrl;
	private TextView mUrlTextView;

	/**
	 * Each refresh posts the next one 1000 ms later, so the cycle keeps going until stop removes
	 * the pending message. The handler binds to the looper of the thread that calls open.
	 */
	class InfosHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_IS_FLUSH_INFO:
				showQosInfo();
				mHandler.sendEmptyMessageDelayed(MSG_IS_FLUSH_INFO, 1000);
				break;
			default:
				break;
			}
		}
	}

	private InfosHandler mHandler;

	public ScalpelView(Context context)
	{
		super(context);
	}

	public ScalpelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}

	public void open(AIVSPer aivsper)
	{
		if (null == mHandler)
		{
			mHandler = new InfosHandler();
		}
		// open may be called again: old rows and the live node are dropped before the layout is
		// rebuilt.
		mTextViews.clear();
		mLiveNode = null;
		removeAllViews();
		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (null != mUrl)
		{
			mUrlTextView = new TextView(getContext());
			mUrlTextView.setTextColor(0xffff0000);
			mUrlTextView.setTextSize(16);
			mUrlTextView.setLayoutParams(layoutParams);
			mUrlTextView.setText(mUrl);
			addView(mUrlTextView);
		}
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(linearLayout);
		for (int i = 0; i < mTagLabel.length; i++)
		{
			TextView textView = new TextView(getContext());
			// An Integer tag marks a toggle view, while QoS rows carry their QosNode, which is how
			// onClick tells them apart.
			textView.setTag(i);
			textView.setTextColor(0xffffffff);
			textView.setTextSize(16);
			linearLayout.addView(textView);
			textView.setLayoutParams(layoutParams);
			textView.setOnClickListener(this);
			textView.setText(mTagLabel[i] + (mLogOn[i] ? " ON  " : " OFF"));
			textView.setBackgroundColor(mTagColor[i]);
		}
		mCurrentInfo = new TextView(getContext());
		mCurrentInfo.setTextColor(0xffff0000);
		mCurrentInfo.setTextSize(16);
		mCurrentInfo.setLayoutParams(layoutParams);
		addView(mCurrentInfo);
		mAIVSPer = aivsper;
		mQosGlean = mAIVSPer.getQosGlean();
		LinkedList<QosNode> nodes = mQosGlean.getQosInfos();
		for (QosNode qosNode : nodes)
		{
			TextView textView = new TextView(getContext());
			textView.setTag(qosNode);
			textView.setTextColor(0xffff0000);
			textView.setTextSize(16);
			addView(textView);
			textView.setLayoutParams(layoutParams);
			mTextViews.add(textView);
			// The node of type 601 supplies the bitrate and frame rate for the summary; if several
			// match, the last one wins.
			if (qosNode.getType() == 601)
			{
				mLiveNode = qosNode;
			}
		}
	}

	public void start()
	{
		// open() must have been called first, since mHandler is created there.
		mHandler.sendEmptyMessage(MSG_IS_FLUSH_INFO);
	}

	public void stop()
	{
		mHandler.removeMessages(MSG_IS_FLUSH_INFO);
	}

	public void flushQosInfo()
	{
		// Only this path calls glean before redrawing; the timed refresh shows whatever values are
		// already there.
		mQosGlean.glean();
		showQosInfo();
	}

	private void showQosInfo()
	{
		for (TextView textView : mTextViews)
		{
			QosNode qosInfo = (QosNode) textView.getTag();
			// The e field is always printed as 0.
			textView.setText(String.format("%s,s:%d,f:%d,e:%d", qosInfo.getName(), qosInfo.getStatus(), qosInfo.getValue(QosNode.QosSource_KeyIsRealFillSizeSI),
					0));
		}
		float total = CPUInfo.getTotalCpuInfo();
		float curr = CPUInfo.getProcessCpuInfo();

		// Process CPU as a percentage of total CPU, for example 5 / 200 * 100 = 2.50. A total of 0
		// gives Infinity or NaN, not an exception.
		float cpu = (curr / total) * 100;

		// Both stay -1 in the text when no type 601 node was found.
		int bitrate = -1;
		int frameRate = -1;
		if (null != mLiveNode)
		{
			bitrate = mLiveNode.getValue(QosNode.QosSource_KeyIsCurrentBitrateSI);
			frameRate = mLiveNode.getValue(QosNode.QosSource_KeyIsCurrentFrameRateSI);
		}
		mCurrentInfo.setText(String.format("cpu:%1.2f,video info frameRate:%d,bitrate:%d", cpu, frameRate, bitrate));
	}

	@Override
	public void onClick(View v)
	{
		Object tag = v.getTag();
		if (tag instanceof Integer)
		{
			int index = (Integer) tag;
			mLogOn[index] = !mLogOn[index];
			((TextView) v).setText(mTagLabel[index] + (mLogOn[index] ? " ON  " : " OFF"));
			AVLogger.turnOn(index, mLogOn[index] ? 1 : 0);
		}
	}
}
