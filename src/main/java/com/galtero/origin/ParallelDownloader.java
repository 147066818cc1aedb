/*
 * Each group takes the next id from an atomic counter. Every distinct URL of the group is queued
 * as its own task on a fixed pool, and the task carries that id. A task checks whether its group
 * was removed only when it starts. It then loads the URL, buffering the body in memory or writing
 * it to the file the FileCache names. Finally it posts one success or error event to every
 * listener of its kind. Listeners share these events and tell their own results apart by group id.
 * Resume bookkeeping is kept in the FileCache while a file is written.
 */
package com.galtero.origin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads URLs to memory or to files, in groups, on worker threads. A URL listed twice in a
 * group is fetched once. Every event is for one URL of one group and goes to every registered
 * listener of its kind, on the main thread. File downloads go through the FileCache: a cached URL
 * is answered from it, and an interrupted download is resumed with a Range request.
 */
public class ParallelDownloader
{
	private static final String LOG_TAG = "ParallelDownloader";
	/**
	 * At most four URLs, from any groups, load at the same time; the rest wait in the pool's
	 * queue.
	 */
	private static final int WORKER_COUNT = 4;
	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Created on first use inside the synchronized getInstance.
	 */
	private static ParallelDownloader inst = null;

	public static class DownloadMemoryInfo
	{
		public int groupId;
		public String url;
		public Object user;
		public byte[] data;		// null when the download failed

		DownloadMemoryInfo(int groupId, String url, Object user)
		{
			this.groupId = groupId;
			this.url = url;
			this.user = user;
		}
	}

	public static class DownloadStreamInfo
	{
		public int groupId;
		public String url;
		public Object user;
		public String local;	// the file's full path, null when the download failed

		DownloadStreamInfo(int groupId, String url, Object user)
		{
			this.groupId = groupId;
			this.url = url;
			this.user = user;
		}
	}

	/**
	 * Copy-on-write lists let listeners be added or removed from any thread, including from inside
	 * a callback, while the main thread iterates a snapshot.
	 */
	private CopyOnWriteArrayList<IOnDownloadCompleteListener> mListeners = new CopyOnWriteArrayList<IOnDownloadCompleteListener>();
	private CopyOnWriteArrayList<IOnDownloadToMemoryCompleteListener> mMemoryListeners = new CopyOnWriteArrayList<IOnDownloadToMemoryCompleteListener>();
	private ExecutorService mWorkers = Executors.newFixedThreadPool(WORKER_COUNT);
	/**
	 * Ids are never taken out of this set, and the counter never hands an id out twice.
	 */
	private Set<Integer> mRemovedGroups = ConcurrentHashMap.newKeySet();
	private AtomicInteger mLastGroup = new AtomicInteger(0);	// group ids start at 1

	public static synchronized ParallelDownloader getInstance()
	{
		if (inst == null)
		{
			inst = new ParallelDownloader();
		}
		return inst;
	}

	// A listener is registered once, however often it is added.
	public void addListener(IOnDownloadCompleteListener listener)
	{
		mListeners.addIfAbsent(listener);
	}

	public void removeListener(IOnDownloadCompleteListener listener)
	{
		mListeners.remove(listener);
	}

	public void addMemoryDownloadListener(IOnDownloadToMemoryCompleteListener listener)
	{
		mMemoryListeners.addIfAbsent(listener);
	}

	public void removeMemoryDownloadListener(IOnDownloadToMemoryCompleteListener listener)
	{
		mMemoryListeners.remove(listener);
	}

	/**
	 * user comes back unchanged in the DownloadMemoryInfo of each event.
	 */
	public int downloadToMemory(String url, Object user)
	{
		return downloadToMemoryWithCookies(url, user, null);
	}

	public int downloadToMemoryWithCookies(String url, Object user, String cookies)
	{
		return downloadGroupToMemoryWithCookies(Collections.singletonList(url), user, cookies);
	}

	/**
	 * Returns the group id before any URL is fetched.
	 */
	public int downloadGroupToMemoryWithCookies(List<String> urls, final Object user, final String cookies)
	{
		return startGroup(urls, (group, url) -> loadToMemory(group, url, user, cookies));
	}

	// A temporary cache download unless persistent is set.
	public int downloadGroup(List<String> urls, boolean persistent, int issueId)
	{
		return startGroup(urls, (group, url) -> loadToFile(group, url, persistent, issueId, null));
	}

	public int downloadGroupPersistently(List<String> urls, int issueId, Object user)
	{
		return startGroup(urls, (group, url) -> loadToFile(group, url, true, issueId, user));
	}

	// What of the group has not started is dropped.
	public void removeGroup(int group)
	{
		// Only tasks that have not started yet are skipped. A URL already loading still finishes
		// and posts its event.
		mRemovedGroups.add(group);
	}

	private interface UrlLoad
	{
		void load(int group, String url);
	}

	/**
	 * For example, ["a", "b", "a"] queues two tasks, for a and for b, both with the same new id.
	 * An empty list still uses up an id but posts no events.
	 */
	private int startGroup(List<String> urls, final UrlLoad urlLoad)
	{
		final int group = mLastGroup.incrementAndGet();
		// A LinkedHashSet drops repeated URLs while keeping the order of their first appearance.
		for (final String url : new LinkedHashSet<String>(urls))
		{
			mWorkers.execute(new Runnable()
			{
				@Override
				public void run()
				{
					if (!mRemovedGroups.contains(group))
					{
						urlLoad.load(group, url);
					}
				}
			});
		}
		return group;
	}

	private HttpURLConnection open(String url, String cookies) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		// File downloads pass null here, so they are sent without cookies.
		if (cookies != null)
		{
			conn.setRequestProperty("Cookie", cookies);
		}
		return conn;
	}

	private void loadToMemory(int group, String url, Object user, String cookies)
	{
		final DownloadMemoryInfo dmi = new DownloadMemoryInfo(group, url, user);
		try
		{
			HttpURLConnection conn = open(url, cookies);
			// Any code other than 200, or an IOException, leaves data null, and that null is what
			// selects the error callback.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				InputStream in = conn.getInputStream();
				byte[] buf = new byte[BUFFER_SIZE];
				int n;
				// read returns -1 at end of stream, which ends the loop.
				while ((n = in.read(buf)) > 0)
				{
					data.write(buf, 0, n);
				}
				in.close();
				dmi.data = data.toByteArray();
			}
			conn.disconnect();
		}
		catch (IOException e) { Log.e(LOG_TAG, "Download failed: " + url, e); }

		// Sent to every memory listener, whatever the group.
		postOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (IOnDownloadToMemoryCompleteListener l : mMemoryListeners)
				{
					if (dmi.data != null)
					{
						l.onDownloadToMemoryCompletionListener(dmi);
					}
					else
					{
						l.onDownloadToMemoryErrorListener(dmi);
					}
				}
			}
		});
	}

	private void loadToFile(int group, String url, boolean persistent, int issueId, Object user)
	{
		final DownloadStreamInfo dsi = new DownloadStreamInfo(group, url, user);
		FileCache cache = FileCache.getInstance();
		// A non-null answer means the URL is already cached, so its path is reported without any
		// request.
		FileCache.CachedFileInfo info = cache.checkFile(url);

		if (info != null)
		{
			dsi.local = info.getFileName();
		}
		else
		{
			// The info is built before the request so that getFileName supplies the path to write.
			info = cache.new CachedFileInfo(issueId, persistent, url, null, "", true);
			String local = info.getFileName();
			try
			{
				HttpURLConnection conn = open(url, null);
				// Range-related headers are added only when bookkeeping from an earlier,
				// interrupted download exists.
				if (cache.isResumeDownloadInfoExists(url))
				{
					cache.setResumeDownloadHeadersOnRequest(url, conn);
				}
				int code = conn.getResponseCode();
				// Any other code, redirects included, becomes an IOException and so an error
				// event.
				if ((code != HttpURLConnection.HTTP_OK) && (code != HttpURLConnection.HTTP_PARTIAL))
				{
					throw new IOException("HTTP " + code);
				}
				// getContentLength is -1 when the server sends no length. When there is no room,
				// only onNoSDCardListener fires; no complete or error event is posted for this
				// URL.
				if (!cache.isFreeSpaceOnStorage(conn.getContentLength(), persistent))
				{
					conn.disconnect();
					postNoSDCard();
					return;
				}

				// A ranged answer is appended only when the cache accepts it as the rest of the file.
				boolean resumable = cache.proceedHTTPResponse(url, conn);
				// A 206 that the cache does not accept fails, instead of being appended to a file
				// it may not belong to.
				if ((code == HttpURLConnection.HTTP_PARTIAL) && !resumable)
				{
					throw new IOException("Unexpected partial content");
				}
				InputStream in = conn.getInputStream();
				// Appends for a 206. A 200 truncates and rewrites any part left from before.
				FileOutputStream out = new FileOutputStream(local, code == HttpURLConnection.HTTP_PARTIAL);
				byte[] buf = new byte[BUFFER_SIZE];
				int n;
				long received = 0;
				while ((n = in.read(buf)) > 0)
				{
					received += n;
					out.write(buf, 0, n);
					// Flushing before each update keeps the recorded partial length equal to the
					// bytes actually on disk.
					if (resumable)
					{
						out.flush();
						cache.updatePartialLength(url, local);
					}
				}
				out.close();
				in.close();
				conn.disconnect();
				// A stream that ends before its Content-Length is an interrupted download: its part stays for a resume.
				if (received < conn.getContentLength())
				{
					// For example, with a Content-Length of 1000 and a stream that ends at 600,
					// the download fails and its bookkeeping stays. With an unknown length of -1,
					// this check never fails.
					throw new IOException("Connection closed after " + received + " bytes");
				}

				// dsi.local is set only after the resume info is dropped, the size is read and the
				// file is recorded, so any exception before that still reports an error.
				cache.removeResumeDownloadInfo(url);
				info.updateFileSize();
				cache.storeFileInCache(info);
				dsi.local = local;
			}
			catch (IOException e) { Log.e(LOG_TAG, "Download failed: " + url, e); }
		}

		// Each URL that reaches this point gets exactly one event, success or error, sent to every
		// file listener.
		postOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (IOnDownloadCompleteListener l : mListeners)
				{
					if (dsi.local != null)
					{
						l.onDownloadCompleteListener(dsi);
					}
					else
					{
						l.onErrorDownloadListener(dsi);
					}
				}
			}
		});
	}

	/**
	 * Tied to no group or URL, so a listener cannot tell which download ran out of room.
	 */
	private void postNoSDCard()
	{
		postOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (IOnDownloadCompleteListener l : mListeners)
				{
					l.onNoSDCardListener();
				}
			}
		});
	}

	private void postOnMainThread(Runnable r)
	{
		// A Handler on the main looper can be created from any worker thread.
		new Handler(Looper.getMainLooper()).post(r);
	}
}
