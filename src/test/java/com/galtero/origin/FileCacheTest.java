/*
 * Checks how FileCache answers by URL. An entry stored through TestSupport.store is found only
 * while its file keeps the recorded size. clearTemporaries removes only non-persistent entries and
 * their files. clearIssue removes one issue's entries and files. drop forgets an entry but leaves
 * its file on disk.
 */
package com.galtero.origin;

import static com.galtero.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
	private final FileCache mCache = FileCache.getInstance();

	@Test
	public void storedFileIsFoundUntilItsSizeChanges() throws IOException {
		FileCache.CachedFileInfo stored = store(7, true, "http://host/a.png");

		FileCache.CachedFileInfo found = mCache.checkFile("http://host/a.png");
		assertEquals(stored.getFileName(), found.getFileName());
		assertNull(mCache.checkFile("http://host/other.png"));

		// Opening in append mode adds one byte, so the size no longer matches the recorded one and
		// the entry stops being found.
		try (FileOutputStream out = new FileOutputStream(stored.getFileName(), true)) {
			out.write('x');
		}
		assertNull(mCache.checkFile("http://host/a.png"));
	}

	@Test
	public void clearingRemovesOnlyWhatItNames() throws IOException {
		// Issue -1 and persistent false make this the only temporary entry.
		FileCache.CachedFileInfo temporary = store(-1, false, "http://host/t.png");
		FileCache.CachedFileInfo issue7 = store(7, true, "http://host/p7.png");
		FileCache.CachedFileInfo issue8 = store(8, true, "http://host/p8.png");

		mCache.clearTemporaries();
		assertNull(mCache.checkFile("http://host/t.png"));
		assertFalse(new File(temporary.getFileName()).exists());
		assertNotNull(mCache.checkFile("http://host/p7.png"));

		mCache.clearIssue(7);
		assertNull(mCache.checkFile("http://host/p7.png"));
		assertFalse(new File(issue7.getFileName()).exists());
		assertNotNull(mCache.checkFile("http://host/p8.png"));

		mCache.drop(issue8);
		assertNull(mCache.checkFile("http://host/p8.png"));
		// drop only removes the entry; the file itself stays.
		assertTrue(new File(issue8.getFileName()).exists());
	}
}
