package com.galtero.origin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each task's run() on one background thread, in the order posted, then its
 * postOnUIThread() on the main thread.
 */
public class BackgroundTaskExecutor
{
	public static abstract class BackgroundTask
	{
		protected boolean mIsCancelled = false;

		public abstract void run();

		public abstract void postOnUIThread();
	}

	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public void postBackgroundTask(Context context, final BackgroundTask task)
	{
		mExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						task.postOnUIThread();
					}
				});
			}
		});
	}
}
