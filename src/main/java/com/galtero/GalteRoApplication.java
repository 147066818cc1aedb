package com.galtero;

import android.app.Application;
import android.preference.PreferenceManager;

import com.galtero.db.DatabaseHelper;
import com.galtero.origin.BackgroundTaskExecutor;
import com.galtero.origin.FileCache;
import com.galtero.origin.ParallelDownloader;

import java.io.File;

/**
 * The application: holds the database helper and the background executor, and hands out the
 * shared downloader, the file cache and the storage folders.
 */
public class GalteRoApplication extends Application
{
	// the preference where sign-in keeps the session cookie
	private static final String PREF_COOKIE = "cookie";

	private static GalteRoApplication sInstance;

	private DatabaseHelper mDatabaseHelper;
	private BackgroundTaskExecutor mBackgroundExecutor;

	@Override
	public void onCreate()
	{
		super.onCreate();
		sInstance = this;
		mDatabaseHelper = new DatabaseHelper(this);
		mBackgroundExecutor = new BackgroundTaskExecutor();
	}

	public static GalteRoApplication getInstance()
	{
		return sInstance;
	}

	public static ParallelDownloader getParallelDownloaderInstance()
	{
		return ParallelDownloader.getInstance();
	}

	public static File getExternalFiles()
	{
		return sInstance.getExternalFilesDir(null);
	}

	public static File getExternalCache()
	{
		return sInstance.getExternalCacheDir();
	}

	public DatabaseHelper getDatabaseHelper()
	{
		return mDatabaseHelper;
	}

	public BackgroundTaskExecutor getBackgroundExecutor()
	{
		return mBackgroundExecutor;
	}

	public FileCache getFileCacheInstance()
	{
		return FileCache.getInstance();
	}

	// null while no session cookie is kept
	public String getCookieString()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_COOKIE, null);
	}
}
