/*
 * Runs GroupOrientationLoader against the local publication server and checks four things. It
 * calls its listener exactly once, on the main looper. Each issue is given its orientation by raw
 * index. An issue whose answer is malformed stays unspecified while later issues still get theirs.
 * A shutdown right after construction means no callback. load() is the shared path: construct,
 * pump the main looper until a call is recorded, then check the count and the looper.
 */
package com.galtero.downloader;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.galtero.TestSupport;
import com.galtero.downloader.IssueListPartialDownloader.Magazine;
import com.galtero.stubs.PublicationServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupOrientationLoaderTest {
	private PublicationServer mServer;
	/**
	 * Records the looper each callback ran on, so one list gives both the number of calls and
	 * their thread.
	 */
	private final List<Looper> mCalls = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		mServer = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private void load(Magazine magazine) throws Exception {
		// Construction alone starts the loading; no start call is made.
		new GroupOrientationLoader(magazine, (mag, user) -> mCalls.add(Looper.myLooper()), null);
		TestSupport.waitFor(() -> !mCalls.isEmpty());
		// waitFor settles after the first call, so a second call would have been counted by now.
		assertEquals(1, mCalls.size());
		assertSame(Looper.getMainLooper(), mCalls.get(0));
	}

	@Test
	public void servedIssuesGetTheirOrientation() throws Exception {
		// Raw indices follow the array order, not sorted ids: 7, 9, 8 map to indices 0, 1, 2 and
		// are checked as portrait, unspecified and landscape.
		Magazine magazine = new Magazine(new int[] { 7, 9, 8 });
		load(magazine);
		assertEquals(SCREEN_ORIENTATION_PORTRAIT, magazine.getIssueAtRawIndex(0).getOrientation());
		assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, magazine.getIssueAtRawIndex(1).getOrientation());
		assertEquals(SCREEN_ORIENTATION_LANDSCAPE, magazine.getIssueAtRawIndex(2).getOrientation());
	}

	@Test
	public void malformedAnswerIsSkipped() throws Exception {
		// Issue 10's answer is the malformed one; issue 8 after it must still be landscape.
		Magazine magazine = new Magazine(new int[] { 10, 8 });
		load(magazine);
		assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, magazine.getIssueAtRawIndex(0).getOrientation());
		assertEquals(SCREEN_ORIENTATION_LANDSCAPE, magazine.getIssueAtRawIndex(1).getOrientation());
	}

	@Test
	public void shutdownBeforeTheEndMeansNoCallback() throws Exception {
		new GroupOrientationLoader(new Magazine(new int[] { 7, 8 }), (mag, user) -> mCalls.add(null), null).shutdown();
		// The sleep lets background work finish, and settle then runs anything posted to the main
		// looper, so a late callback would still show up.
		Thread.sleep(300);
		TestSupport.settle();
		assertEquals(0, mCalls.size());
	}
}
