/*
 * Drives LinkDownloader for issue 7 against the local publication server and records each listener
 * call, in order, as a string in mEvents, such as "loaded 101", "fails 103" or "finished". mLoaded
 * keeps the link list of each loaded page. Each test waits on mEvents and then checks what the
 * downloader left behind: the link lists, files under the external files directory, rows in the
 * database read through LinkDB, and file cache entries. A second run of a page is checked against
 * the server's request log.
 */
package com.galtero.downloader;

import static com.galtero.TestSupport.read;
import static com.galtero.TestSupport.served;
import static com.galtero.TestSupport.store;
import static com.galtero.TestSupport.url;
import static com.galtero.TestSupport.waitFor;
import static com.galtero.downloader.LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD;
import static com.galtero.downloader.LinkDownloader.MEDIA_PROCESSING_VERIFY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;
import com.galtero.TestSupport;
import com.galtero.origin.FileCache;
import com.galtero.stubs.PublicationServer;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RolloverLink;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkDownloaderTest implements LinkDownloader.ILinkGroupLoadListener {
	/**
	 * A TreeMap keyed by page id, so the lists can be looked up by id whatever order the pages
	 * report in.
	 */
	private final Map<Integer, List<Link>> mLoaded = new TreeMap<>();
	private final List<String> mEvents = new ArrayList<>();
	private PublicationServer mServer;
	private GalteRoApplication mApp;

	@Before
	public void setUp() throws Exception {
		mServer = TestSupport.startServer();
		mApp = GalteRoApplication.getInstance();
		TestSupport.registerFreeSpace();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Every downloader here loads issue 7 with PERMANENTLYLOAD and reports to this test.
	 */
	private LinkDownloader start(int pageId) {
		LinkDownloader ld = new LinkDownloader(mApp, 7, MEDIA_PROCESSING_PERMANENTLYLOAD);
		ld.addListener(this);
		ld.start(pageId);
		return ld;
	}

	private FileCache.CachedFileInfo cached(String name) {
		return FileCache.getInstance().checkFile(url(name));
	}

	@Test
	public void pageOfEveryKindReportsOnceWithEverythingLoaded() throws Exception {
		start(101);
		waitFor(() -> mEvents.size() > 0);
		assertEquals(Arrays.asList("loaded 101"), mEvents);
		List<Link> links = mLoaded.get(101);
		// Page 101 holds one link of each kind; the sixth is the carousel read at index 5 below.
		assertEquals(6, links.size());
		assertEquals("The bass amplifier review.\n", ContentsDownloader.loadContent(7, 11).getText());

		File files = GalteRoApplication.getExternalFiles();
		for (String local : new String[] { "3/page3.html", "3/style.css", "4/style.css" }) {
			assertArrayEquals(served("html/" + local.substring(2)), read(new File(files, local)));
		}
		SQLiteDatabase db = mApp.getDatabaseHelper().getReadableDB();
		// Only the page's two HTML links get rows in html_link.
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "html_link", "hpid=101"));
		// An html URL with a query: the row points at the copy saved under the bare name.
		String page4 = DatabaseUtils.stringForQuery(db, "SELECT html_resourse FROM html_link WHERE hlink_id=4", null);
		assertArrayEquals(served("html/page4.html?v=2"), read(new File(page4.substring("file://".length()))));
		for (String name : new String[] { "7/media/clip.mp4", "7/icons/clip.png", "rollover/on.png",
				"rollover/off.png", "slides/s1.png", "slides/s2.png" }) {
			assertNotNull(name, cached(name));
		}
		List<Link> stored = LinkDB.checkLinkDB(101);
		assertEquals(2, ((CarouselLink) stored.get(5)).getSlideList().size());
		// Everything the links need is cached by now, so the check under the strictest mode
		// passes.
		assertTrue(LinkDownloader.mediaFilesLoad(7, stored, MEDIA_PROCESSING_PERMANENTLYLOAD));
	}

	@Test
	public void failedArticleIsDroppedAndCachedPageReportsWithoutRequest() throws Exception {
		start(102);
		waitFor(() -> mEvents.size() > 0);
		// Page 102's article could not be loaded, so only link 7 survives, both in the reported
		// list and in the database.
		assertEquals(1, mLoaded.get(102).size());
		assertEquals(7, mLoaded.get(102).get(0).getId());
		assertEquals(1, LinkDB.checkLinkDB(102).size());

		// With the log cleared, an empty log after the second start proves the page was answered
		// from the database.
		mServer.mRequests.clear();
		mEvents.clear();
		start(102);
		waitFor(() -> mEvents.size() > 0);
		assertEquals(Arrays.asList("loaded 102"), mEvents);
		assertTrue(mServer.mRequests.isEmpty());
	}

	@Test
	public void pageWithoutXMLFailsAndLosesItsLinks() throws Exception {
		SQLiteDatabase db = mApp.getDatabaseHelper().getWritableDB();
		// Page 103's links are put into the database first; the server has no XML for it.
		LinkFactory.parse(mApp, 7, 103, new ByteArrayInputStream("<links><link id='20' type='6' article='5'/></links>".getBytes()), db);
		assertNotNull(LinkDB.checkLinkDB(103));

		start(103);
		waitFor(() -> mEvents.size() > 0);
		assertEquals(Arrays.asList("fails 103"), mEvents);
		// The failed download also removes the links stored earlier, so checkLinkDB gives null.
		assertNull(LinkDB.checkLinkDB(103));
	}

	@Test
	public void groupReportsCachedAndFetchedPagesThenFinishes() throws Exception {
		new LinkDownloader(mApp, 7, MEDIA_PROCESSING_PERMANENTLYLOAD).startGroup(new int[] { 104 }, false, this);
		waitFor(() -> mEvents.contains("finished"));
		assertEquals(Arrays.asList("loaded 104", "finished"), mEvents);

		mEvents.clear();
		mServer.mRequests.clear();
		// Page 104 is already stored from the first run; the one logged request shows only page
		// 101 was fetched. Events still follow the array order, and "finished" comes last.
		new LinkDownloader(mApp, 7, MEDIA_PROCESSING_PERMANENTLYLOAD).startGroup(new int[] { 104, 101 }, false, this);
		waitFor(() -> mEvents.contains("finished"));
		assertEquals(Arrays.asList("loaded 104", "loaded 101", "finished"), mEvents);
		assertEquals(Collections.singletonList("GET page.php?id=101&id_issue=-7"), mServer.mRequests);
		assertEquals(6, LinkDB.checkLinkDB(101).size());
	}

	@Test
	public void shutdownGroupStopsItBeforeItReports() throws Exception {
		LinkDownloader ld = new LinkDownloader(mApp, 7, MEDIA_PROCESSING_PERMANENTLYLOAD);
		ld.startGroup(new int[] { 101, 102 }, false, this);
		// Shut down right after starting, before any page could report.
		ld.shutdownGroup();
		Thread.sleep(300);
		TestSupport.settle();
		assertTrue(mEvents.isEmpty());
	}

	@Test
	public void mediaFilesLoadAsksForWhatEachTypeNeeds() throws Exception {
		// An article link of type 6 whose article id is 30; it is verified only once a content row
		// for issue 7 and article 30 exists.
		ArticleLink article = new ArticleLink(1, 7, 1, 6, null, null, 30);
		assertFalse(LinkDownloader.mediaFilesLoad(7, Collections.singletonList(article), MEDIA_PROCESSING_VERIFY));
		ContentValues cv = new ContentValues();
		cv.put("ciid", 7);
		cv.put("carticle_id", 30);
		mApp.getDatabaseHelper().getWritableDB().insert("content", null, cv);
		assertTrue(LinkDownloader.mediaFilesLoad(7, Collections.singletonList(article), MEDIA_PROCESSING_VERIFY));

		// The relative names resolve under the issue's folder on the server: caching
		// url("7/i.png") satisfies the icon for VERIFY. PERMANENTLYLOAD also needs the media file
		// 7/m.mp4.
		List<Link> media = Collections.singletonList(new Link(2, 7, 1, 5, "m.mp4", "i.png"));
		assertFalse(LinkDownloader.mediaFilesLoad(7, media, MEDIA_PROCESSING_VERIFY));
		store(7, true, url("7/i.png"));
		assertTrue(LinkDownloader.mediaFilesLoad(7, media, MEDIA_PROCESSING_VERIFY));
		assertFalse(LinkDownloader.mediaFilesLoad(7, media, MEDIA_PROCESSING_PERMANENTLYLOAD));
		store(7, true, url("7/m.mp4"));
		assertTrue(LinkDownloader.mediaFilesLoad(7, media, MEDIA_PROCESSING_PERMANENTLYLOAD));

		CarouselLink slideshow = new CarouselLink(3, 7, 1, 17, null, null);
		slideshow.getSlideList().add(new CarouselLink.Slide(url("s.png")));
		// A carousel with an uncached slide is not complete even with MEDIA_PROCESSING_NONE.
		assertFalse(LinkDownloader.mediaFilesLoad(7, Collections.singletonList(slideshow), LinkDownloader.MEDIA_PROCESSING_NONE));
		RolloverLink rollover = new RolloverLink(4, 7, 1, 12, null, null);
		rollover.addResourceURL(url("r.png"));
		assertFalse(LinkDownloader.mediaFilesLoad(7, Collections.singletonList(rollover), MEDIA_PROCESSING_VERIFY));
		store(7, true, url("s.png"));
		store(7, true, url("r.png"));
		// Once the slide and the rollover resource are cached, the result is true even though the
		// type 7 link's url "x" was never cached.
		assertTrue(LinkDownloader.mediaFilesLoad(7, Arrays.asList(slideshow, rollover, new Link(5, 7, 1, 7, "x", null)),
				MEDIA_PROCESSING_PERMANENTLYLOAD));
	}

	@Override
	public boolean checkLoadResources(int pageId, Link link, List<String> resourcePaths) {
		return true;
	}

	@Override
	public void onLinksLoaded(int pageId, List<Link> links) {
		mLoaded.put(pageId, links);
		mEvents.add("loaded " + pageId);
	}

	@Override
	public void onLinksLoadFails(int pageId) {
		mEvents.add("fails " + pageId);
	}

	@Override
	public void onLinkGroupLoadFinished() {
		mEvents.add("finished");
	}
}
