package com.galtero.origin;

import static com.galtero.TestSupport.read;
import static com.galtero.TestSupport.served;
import static com.galtero.TestSupport.url;
import static com.galtero.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtero.TestSupport;
import com.galtero.origin.ParallelDownloader.DownloadMemoryInfo;
import com.galtero.origin.ParallelDownloader.DownloadStreamInfo;
import com.galtero.stubs.PublicationServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParallelDownloaderTest implements IOnDownloadCompleteListener, IOnDownloadToMemoryCompleteListener {
	private final List<DownloadStreamInfo> mDone = new CopyOnWriteArrayList<>();
	private final List<DownloadStreamInfo> mFailed = new CopyOnWriteArrayList<>();
	private final List<DownloadMemoryInfo> mMemory = new CopyOnWriteArrayList<>();
	private final List<DownloadMemoryInfo> mMemoryFailed = new CopyOnWriteArrayList<>();
	private int mNoSDCard;

	private final ParallelDownloader mPD = ParallelDownloader.getInstance();
	private final FileCache mCache = FileCache.getInstance();
	private PublicationServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = TestSupport.startServer();
		mPD.addListener(this);
		mPD.addMemoryDownloadListener(this);
	}

	@After
	public void tearDown() {
		mPD.removeListener(this);
		mPD.removeMemoryDownloadListener(this);
		mServer.stop();
	}

	@Test
	public void groupsDownloadToFilesAndMemory() throws Exception {
		TestSupport.registerFreeSpace();
		List<String> urls = Arrays.asList(url("html/page3.html"), url("html/style.css"), url("html/style.css"));
		int group = mPD.downloadGroupPersistently(urls, 7, "user");
		int memoryGroup = mPD.downloadToMemory(url("orientation.php?id_issue=7"), null);
		assertTrue(group > 0 && memoryGroup > group);

		waitFor(() -> mDone.size() == 2 && mMemory.size() == 1);
		for (DownloadStreamInfo dsi : mDone) {
			assertEquals(group, dsi.groupId);
			assertEquals("user", dsi.user);
			assertArrayEquals(served(dsi.url.substring(url("").length())), read(new File(dsi.local)));
			assertEquals(dsi.local, mCache.checkFile(dsi.url).getFileName());
		}
		assertArrayEquals(served("orientation.php?id_issue=7"), mMemory.get(0).data);
	}

	@Test
	public void cachedUrlIsAnsweredWithoutRequest() throws Exception {
		FileCache.CachedFileInfo stored = TestSupport.store(7, true, url("html/page3.html"));

		mPD.downloadGroup(Collections.singletonList(url("html/page3.html")), true, 7);
		waitFor(() -> mDone.size() == 1);
		assertEquals(stored.getFileName(), mDone.get(0).local);
		assertTrue(mServer.mRequests.isEmpty());
	}

	@Test
	public void partialFileIsCompletedWithRangeRequest() throws Exception {
		TestSupport.registerFreeSpace();
		String url = url("slides/s1.png");
		byte[] whole = served("slides/s1.png");
		// an earlier try: the resume row recorded and 20 bytes written
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertTrue(mCache.proceedHTTPResponse(url, conn));
		conn.disconnect();
		String local = mCache.new CachedFileInfo(7, true, url, null, "", true).getFileName();
		try (FileOutputStream out = new FileOutputStream(local)) {
			out.write(whole, 0, 20);
		}
		mCache.updatePartialLength(url, local);

		mPD.downloadGroupPersistently(Collections.singletonList(url), 7, null);
		waitFor(() -> mDone.size() == 1);
		assertEquals("GET slides/s1.png bytes=20-", mServer.mRequests.get(1));
		assertArrayEquals(whole, read(new File(local)));
		assertEquals(0, mCache.getPartialLength(url));
	}

	@Test
	public void missingFileAndRefusedConnectionGiveErrors() throws Exception {
		TestSupport.registerFreeSpace();
		mPD.downloadGroup(Arrays.asList(url("missing.png"), "http://localhost:1/refused.png"), false, 0);
		mPD.downloadToMemory(url("missing.xml"), null);

		waitFor(() -> mFailed.size() == 2 && mMemoryFailed.size() == 1);
		assertTrue(mDone.isEmpty() && mMemory.isEmpty());
		assertEquals(null, mMemoryFailed.get(0).data);
	}

	@Test
	public void noFreeSpaceGivesNoSDCard() throws Exception {
		mPD.downloadGroupPersistently(Collections.singletonList(url("slides/s2.png")), 7, null);
		waitFor(() -> mNoSDCard == 1);
		assertTrue(mDone.isEmpty() && mFailed.isEmpty());
	}

	@Override
	public void onDownloadCompleteListener(DownloadStreamInfo dsi) {
		mDone.add(dsi);
	}

	@Override
	public void onErrorDownloadListener(DownloadStreamInfo dsi) {
		mFailed.add(dsi);
	}

	@Override
	public void onNoSDCardListener() {
		mNoSDCard++;
	}

	@Override
	public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo dmi) {
		mMemory.add(dmi);
	}

	@Override
	public void onDownloadToMemoryErrorListener(DownloadMemoryInfo dmi) {
		mMemoryFailed.add(dmi);
	}
}
