package com.galtero.downloader;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.BackgroundTaskExecutor.BackgroundTask;
import com.galtero.structure.links.Link;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server, with a HEAD request on the background executor, whether a media link's file is
 * there, then tells the listener on the main thread.
 */
public class MediaLinksVerifier extends BackgroundTask
{
	private String mUrl;
	private Link mLink;
	private OnMediaLinkVerifyCompleteListener mListener;
	private boolean mIsThere = false;

	public MediaLinksVerifier(int issueId, Link link, OnMediaLinkVerifyCompleteListener listener)
	{
		mUrl = Config.formAbsoluteUrl(issueId, link.getUrl());
		mLink = link;
		mListener = listener;
		GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(null, this);
	}

	@Override
	public void run()
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection)new URL(mUrl).openConnection();
			conn.setRequestMethod("HEAD");
			mIsThere = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			conn.disconnect();
		}
		catch (IOException e) { }
	}

	@Override
	public void postOnUIThread()
	{
		if (mIsThere)
		{
			mListener.onMediaLinkVerifySuccess(mLink);
		}
		else
		{
			mListener.onMediaLinkVerifyFail(mLink);
		}
	}
}
