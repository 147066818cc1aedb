package com.galtero.origin;

/**
 * Told on the main thread about each URL of the file downloads.
 */
public interface IOnDownloadCompleteListener
{
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi);

	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi);

	// there is no room for a file on the storage
	public void onNoSDCardListener();
}
