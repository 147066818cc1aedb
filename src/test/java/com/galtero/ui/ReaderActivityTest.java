/*
 * Launches ReaderActivity through StartReader against the local publication server and waits until
 * the first page lists its sixth link and an orientation has been asked for. It then checks the
 * whole page text and that the first issue asks for portrait.
 */
package com.galtero.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.ActivityInfo;

import com.galtero.TestSupport;
import com.galtero.stubs.PublicationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
	@Test
	public void startShowsFirstPageWithItsLinksInItsIssueOrientation() throws Exception {
		PublicationServer server = TestSupport.startServer();
		ActivityController<ReaderActivity> controller = StartReader.launch();
		ReaderActivity activity = controller.get();
		VHPager pager = StartReader.pager(activity);

		// Both conditions are needed: the page links and the orientation come from separate
		// loaders and arrive in either order.
		TestSupport.waitFor(() -> StartReader.screen(pager).contains("Link 6, type 17")
				&& activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		assertEquals("Page 101\n\nLink 1, type 6\nLink 2, type 5\nLink 3, type 19\nLink 4, type 19\n"
				+ "Link 5, type 12\nLink 6, type 17", StartReader.screen(pager));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertNotNull(pager.getCurrentChildLayout());
		// The activity is destroyed before the server stops, so its loaders shut down while the
		// server can still answer.
		controller.destroy();
		server.stop();
	}
}
