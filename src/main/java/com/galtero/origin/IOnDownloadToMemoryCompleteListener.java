package com.galtero.origin;

/**
 * Told on the main thread about each URL of the downloads to memory.
 */
public interface IOnDownloadToMemoryCompleteListener
{
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi);

	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi);
}
