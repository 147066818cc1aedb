package com.galtero.ui;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtero.TestSupport;
import com.galtero.stubs.PublicationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, run by the README's start command and not by the default test run: the launcher
 * Activity under Robolectric against the stand-in server, one drag to the next page, and what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartReader {
	public static ActivityController<ReaderActivity> launch() {
		TestSupport.registerFreeSpace();
		return Robolectric.buildActivity(ReaderActivity.class).setup();
	}

	public static VHPager pager(ReaderActivity activity) {
		return (VHPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	// The text of the selected page, the one at the pager's origin.
	public static String screen(VHPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX() && page.getTop() == pager.getScrollY()) {
				return ((TextView) ((ViewGroup) page).getChildAt(0)).getText().toString();
			}
		}
		return null;
	}

	private static void print(ReaderActivity activity, VHPager pager) {
		int orientation = activity.getRequestedOrientation();
		System.out.println("Selected page: " + pager.getFirstVisiblePosition() + "\n" + screen(pager)
				+ "\nOrientation asked for: " + (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait"
				: orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "unspecified") + "\n");
	}

	@Test
	public void run() throws Exception {
		PublicationServer server = TestSupport.startServer();
		ActivityController<ReaderActivity> controller = launch();
		ReaderActivity activity = controller.get();
		VHPager pager = pager(activity);
		TestSupport.waitFor(() -> screen(pager).contains("Link 6")
				&& activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		print(activity, pager);

		TestSupport.drag(pager, -pager.getWidth() * 0.6f, 0);
		TestSupport.waitFor(() -> screen(pager).contains("Link 7"));
		print(activity, pager);
		controller.destroy();
		server.stop();
	}
}
