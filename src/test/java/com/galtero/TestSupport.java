package com.galtero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galtero.origin.FileCache;
import com.galtero.stubs.PublicationServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowStatFs;

/** The stand-in server on the port of strings.xml, free space, and waiting on the main looper. */
public final class TestSupport {
	public static final File PUBLICATION = new File("stubs/publication");

	public static PublicationServer startServer() throws IOException {
		return new PublicationServer(18765, PUBLICATION);
	}

	public static String url(String name) {
		return "http://localhost:18765/" + name;
	}

	public static byte[] served(String name) throws IOException {
		return Files.readAllBytes(new File(PUBLICATION, name).toPath());
	}

	public static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	// A file recorded in the cache as a finished download leaves it.
	public static FileCache.CachedFileInfo store(int issueId, boolean persistent, String url) throws IOException {
		FileCache.CachedFileInfo info = FileCache.getInstance().new CachedFileInfo(issueId, persistent, url, null, "", true);
		Files.write(new File(info.getFileName()).toPath(), url.getBytes());
		info.updateFileSize();
		FileCache.getInstance().storeFileInCache(info);
		return info;
	}

	public static void registerFreeSpace() {
		ShadowStatFs.registerStats(GalteRoApplication.getExternalFiles(), 1000, 1000, 1000);
		ShadowStatFs.registerStats(GalteRoApplication.getExternalCache(), 1000, 1000, 1000);
	}

	// Runs the main looper, its clock going on, until the condition holds, then a little longer for stray events.
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		settle();
	}

	// A finger drawn across the view by (dx, dy), then the time for the pager to settle.
	public static void drag(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
