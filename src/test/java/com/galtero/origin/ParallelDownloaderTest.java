/*
 * Exercises the shared ParallelDownloader against the local publication server and against a
 * socket server written into one test. It covers downloads to files and to memory, answers taken
 * from the file cache, resuming a short download with a Range request, errors, and the missing
 * free space case. The test registers as both kinds of listener in setUp and removes itself in
 * tearDown; the downloader is a singleton, so a listener left behind would keep receiving another
 * test's callbacks. Each callback only appends to a list or bumps a counter, and waitFor polls
 * those.
 */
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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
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
	/**
	 * Counts onNoSDCardListener calls; it stays 0 in every test except the one that registers no
	 * free space.
	 */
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
		// The duplicate style.css is why only two file completions are awaited for three URLs.
		List<String> urls = Arrays.asList(url("html/page3.html"), url("html/style.css"), url("html/style.css"));
		int group = mPD.downloadGroupPersistently(urls, 7, "user");
		int memoryGroup = mPD.downloadToMemory(url("orientation.php?id_issue=7"), null);
		// Group ids are positive and grow, so the memory download started later gets the larger
		// id.
		assertTrue(group > 0 && memoryGroup > group);

		waitFor(() -> mDone.size() == 2 && mMemory.size() == 1);
		for (DownloadStreamInfo dsi : mDone) {
			assertEquals(group, dsi.groupId);
			assertEquals("user", dsi.user);
			// Stripping the base URL turns the downloaded URL back into the name of the served
			// file.
			assertArrayEquals(served(dsi.url.substring(url("").length())), read(new File(dsi.local)));
			// A finished download is also entered in the file cache under its URL.
			assertEquals(dsi.local, mCache.checkFile(dsi.url).getFileName());
		}
		assertArrayEquals(served("orientation.php?id_issue=7"), mMemory.get(0).data);
	}

	@Test
	public void cachedUrlIsAnsweredWithoutRequest() throws Exception {
		// The cached file holds its own URL as text, not the served page, so getting its name back
		// shows the cache answered.
		FileCache.CachedFileInfo stored = TestSupport.store(7, true, url("html/page3.html"));

		mPD.downloadGroup(Collections.singletonList(url("html/page3.html")), true, 7);
		waitFor(() -> mDone.size() == 1);
		assertEquals(stored.getFileName(), mDone.get(0).local);
		assertTrue(mServer.mRequests.isEmpty());
	}

	@Test
	public void shortAnswerIsKeptAndCompletedWithRangeRequest() throws Exception {
		TestSupport.registerFreeSpace();
		byte[] whole = served("slides/s1.png");
		List<String> ranges = new CopyOnWriteArrayList<>();
		// the first answer closes normally after 20 bytes, the second gives the range asked for
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			// The first pass serves from byte 0 and the update sets from to 20 for the second; the
			// loop ends after two requests.
			for (int from = 0; ranges.size() < 2; from = 20) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					String range = "";
					// Reads header lines until the blank line that ends them, keeping the last
					// Range header, or "" when there is none.
					for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
						range = line.startsWith("Range: ") ? line : range;
					}
					ranges.add(range);
					// Traced for a file of N bytes: the first answer announces Content-Length N
					// but sends 20 bytes and closes; the second announces N - 20 and sends bytes
					// 20 to N - 1.
					s.getOutputStream().write(((from == 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial Content")
							+ "\r\nContent-Length: " + (whole.length - from)
							+ "\r\nAccept-Ranges: bytes\r\nETag: \"s1\"\r\nConnection: close\r\n\r\n").getBytes());
					s.getOutputStream().write(whole, from, from == 0 ? 20 : whole.length - 20);
				} catch (IOException e) {
					return;
				}
			}
		}).start();
		String url = "http://localhost:" + server.getLocalPort() + "/s1.png";

		mPD.downloadGroupPersistently(Collections.singletonList(url), 7, null);
		waitFor(() -> mFailed.size() == 1);
		assertTrue(mDone.isEmpty());
		// The failed download keeps its first 20 bytes as a partial length, yet checkFile still
		// finds no finished file.
		assertEquals(20, mCache.getPartialLength(url));
		assertEquals(null, mCache.checkFile(url));

		mPD.downloadGroupPersistently(Collections.singletonList(url), 7, null);
		waitFor(() -> mDone.size() == 1);
		server.close();
		// Only the second request asked for a range, starting at byte 20.
		assertEquals(Arrays.asList("", "Range: bytes=20-"), ranges);
		assertArrayEquals(whole, read(new File(mDone.get(0).local)));
		// The completed download clears the partial length back to 0.
		assertEquals(0, mCache.getPartialLength(url));
	}

	@Test
	public void missingFileAndRefusedConnectionGiveErrors() throws Exception {
		TestSupport.registerFreeSpace();
		// A 404 from the publication server and a refused connection on port 1 are both reported
		// through onErrorDownloadListener.
		mPD.downloadGroup(Arrays.asList(url("missing.png"), "http://localhost:1/refused.png"), false, 0);
		mPD.downloadToMemory(url("missing.xml"), null);

		waitFor(() -> mFailed.size() == 2 && mMemoryFailed.size() == 1);
		assertTrue(mDone.isEmpty() && mMemory.isEmpty());
		// A failed download to memory reports null data.
		assertEquals(null, mMemoryFailed.get(0).data);
	}

	@Test
	public void noFreeSpaceGivesNoSDCard() throws Exception {
		// No free space is registered here, so the download ends in onNoSDCardListener and neither
		// success nor error is reported.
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
