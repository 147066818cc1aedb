/*
 * Downloads one orientation XML per magazine issue, in raw-index order, through the shared
 * parallel downloader, and parses each one on a private background thread into the issue at the
 * current index. The constructor starts the chain at index 0. Each completion or error event whose
 * group id matches mGroup moves it on by one issue. After the last issue, a message on the main
 * looper calls the listener and then shutdown(), so an instance serves one load only. mIndex and
 * mGroup are shared between the downloader's callbacks and the worker thread.
 */
package com.galtero.downloader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;

import com.bassgearmag.bassgear.R;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import org.xml.sax.SAXException;

public class GroupOrientationLoader implements IOnDownloadToMemoryCompleteListener
{
	private static final String TAG = "GroupOrientationLoader";
	/**
	 * Each handler acts only on its own message code and returns false for any other.
	 */
	private static final int MESSAGE_CALLBACK_DOCALLBACK     = -388189687;
	private static final int MESSAGE_WORKER_PROCESSXML       = -794737652;
	
	public interface IOnGroupOrientationLoadingListener
	{
		public void onGroupOrientationLoadingComplete(IssueListPartialDownloader.Magazine magazine, Object userObject);
	}
	
	private Handler mCallbackHandler;
	private Handler mXMLParseWorker;
	private HandlerThread mXMLParseThread;

	private String mOrientationBaseUrl;
	private ParallelDownloader mPD;

	private IssueListPartialDownloader.Magazine mMagazine;
	/**
	 * mIndex is the raw issue index now being loaded; mGroup is the id of the download in flight,
	 * or -1 when none is pending.
	 */
	private int mIndex;
	private int mGroup;
	
	private IOnGroupOrientationLoadingListener mCallback;
	private Object                             mUserObject;

	public GroupOrientationLoader(IssueListPartialDownloader.Magazine mag, IOnGroupOrientationLoadingListener listener, Object userObject)
	{
		super();

		mMagazine = mag;
		mCallback    = listener;
		mUserObject  = userObject;

		// Each request adds "?id_issue=" and the issue id to this base URL.
		mOrientationBaseUrl = GalteRoApplication.getInstance().getResources().getString(R.string.ISSUE_ORIENTATION_URL);
		mPD = GalteRoApplication.getParallelDownloaderInstance();
		// The listener is registered before the first download starts, so its completion event
		// cannot arrive unheard.
		mPD.addMemoryDownloadListener(this);
	
		mXMLParseThread = new HandlerThread(GroupOrientationLoader.class.getSimpleName());
		mXMLParseThread.start();
		
		mXMLParseWorker = new Handler(mXMLParseThread.getLooper(), new WorkerHandlerCallback());
		mCallbackHandler = new Handler(Looper.getMainLooper(), new ListenerHandlerCallback());
		
		mIndex = 0;
		mGroup = -1;
		loadNextOrientationXML();
	}

	/**
	 * Clearing mCallback first keeps a completion message that is already running from reaching
	 * the listener. Only a positive group id is handed to removeGroup.
	 */
	public void shutdown()
	{
		mCallback = null;
		mXMLParseWorker.removeMessages(MESSAGE_WORKER_PROCESSXML);
		mXMLParseThread.quit();
		mCallbackHandler.removeMessages(MESSAGE_CALLBACK_DOCALLBACK);
		if (mGroup > 0)
		{
			mPD.removeGroup(mGroup);
			mGroup = -1;
		}
		mPD.removeMemoryDownloadListener(this);
	}

	private class WorkerHandlerCallback implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			boolean ret = false;
			switch (msg.what)
			{
				case MESSAGE_WORKER_PROCESSXML:
				{
					// A null or empty payload skips parsing but still advances the index, so one
					// bad issue does not stop the chain.
					if (msg.obj != null)
					{
						byte[] rawXMLData = (byte[])msg.obj;
						if (rawXMLData.length > 0)
						{
							// The bytes are decoded with the platform default charset.
							String xmlData = new String(rawXMLData);
							
							OrientationXMLHandler orh = new OrientationXMLHandler(mMagazine.getIssueAtRawIndex(mIndex));
							try
							{
								// A SAXException is swallowed, so the issue keeps whatever the
								// handler set before the failure.
								Xml.parse(xmlData, orh);
							}
							catch (SAXException e)
							{ }
						}
					}
					
					// With 3 issues, parsing index 2 sets mIndex to 3, which is not below 3, so
					// completion is posted instead of another download.
					++mIndex;
					if (mIndex < mMagazine.getRawIssuesSize())
					{
						loadNextOrientationXML();
					}
					else
					{
						mCallbackHandler.sendEmptyMessage(MESSAGE_CALLBACK_DOCALLBACK);
					}
					ret = true;
				}
				break;
			}
			return ret;
		}
	}

	private class ListenerHandlerCallback implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			boolean ret = false;
			switch (msg.what)
			{
				case MESSAGE_CALLBACK_DOCALLBACK:
				{
					if (mCallback != null)
					{
						mCallback.onGroupOrientationLoadingComplete(mMagazine, mUserObject);
					}
					// Shutdown here quits the parse thread and detaches from the downloader once
					// the listener has run.
					shutdown();
					ret = true;
				}
				break;
			}
			return ret;
		}
	}

	private void loadNextOrientationXML()
	{
		IssueListPartialDownloader.Magazine.Issue issue = mMagazine.getIssueAtRawIndex(mIndex);
		String orientationUrl = mOrientationBaseUrl + "?id_issue=" + issue.getIssueId();
		// The returned group id is what both download listeners compare against.
		mGroup = mPD.downloadToMemory(orientationUrl, null);
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi)
	{
		// Errors advance exactly as a parsed result does, but without parsing, and they run on the
		// downloader's callback thread.
		if (mGroup != -1)
		{
			if (mGroup == dmi.groupId)
			{
				mGroup = -1;
				++mIndex;
				if (mIndex < mMagazine.getRawIssuesSize())
				{
					loadNextOrientationXML();
				}
				else
				{
					mCallbackHandler.sendEmptyMessage(MESSAGE_CALLBACK_DOCALLBACK);
				}
			}
		}
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi)
	{
		if (mGroup != -1)
		{
			if (mGroup == dmi.groupId)
			{
				// Resetting the group makes a repeated event for the same group a no-op. It comes
				// first, as the worker may start the next download at once.
				mGroup = -1;
				// The raw bytes go to the worker thread, so parsing stays off the downloader's
				// thread.
				mXMLParseWorker.obtainMessage(MESSAGE_WORKER_PROCESSXML, dmi.data).sendToTarget();
			}
		}
	}
}
