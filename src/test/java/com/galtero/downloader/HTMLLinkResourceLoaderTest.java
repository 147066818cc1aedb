/*
 * Checks that HTMLLinkResourceLoader, given a sparse array from link id to resource URLs, saves
 * each file into a folder named after the link id under the external files directory and calls its
 * listener once. Link 4 lists style.css twice plus a missing file. The shared stylesheet still
 * lands under both 3/ and 4/, the missing one leaves no file, and the failure neither blocks nor
 * repeats the single callback.
 */
package com.galtero.downloader;

import static com.galtero.TestSupport.read;
import static com.galtero.TestSupport.served;
import static com.galtero.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.SparseArray;

import com.galtero.GalteRoApplication;
import com.galtero.TestSupport;
import com.galtero.stubs.PublicationServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTMLLinkResourceLoaderTest {
	@Test
	public void sharedResourceReachesBothLinksAndOneCallbackDespiteFailure() throws Exception {
		PublicationServer server = TestSupport.startServer();
		// Without registered free space the downloads would report no SD card instead of saving,
		// as ParallelDownloaderTest shows.
		TestSupport.registerFreeSpace();
		SparseArray<List<String>> sources = new SparseArray<>();
		sources.put(3, Arrays.asList(url("html/page3.html"), url("html/style.css")));
		sources.put(4, Arrays.asList(url("html/style.css"), url("html/missing.css"), url("html/style.css")));
		int[] calls = new int[1];

		new HTMLLinkResourceLoader(sources, (loaded, user) -> calls[0]++, null).start();
		// The server is stopped only after the callback has come.
		TestSupport.waitFor(() -> calls[0] > 0);
		server.stop();

		// waitFor settles after the first call, so a second call would have raised the count above
		// one.
		assertEquals(1, calls[0]);
		File files = GalteRoApplication.getExternalFiles();
		assertArrayEquals(served("html/page3.html"), read(new File(files, "3/page3.html")));
		assertArrayEquals(served("html/style.css"), read(new File(files, "3/style.css")));
		assertArrayEquals(served("html/style.css"), read(new File(files, "4/style.css")));
		assertFalse(new File(files, "4/missing.css").exists());
	}
}
