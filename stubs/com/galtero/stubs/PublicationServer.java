/*
 * Stand-in, not part of the app: the publication server on this machine. It serves the files of a
 * folder (stubs/publication/), each named by the request's path and query as sent, for example
 * "page.php?id=101&id_issue=-7". GET and HEAD; 404 for a missing file; Accept-Ranges, Content-Length,
 * ETag and Last-Modified; 206 for a Range request.
 * By hand: java stubs/com/galtero/stubs/PublicationServer.java [port] [folder]
 */
package com.galtero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class PublicationServer {
	private final HttpServer mServer;
	private final File mRoot;
	// every request as "METHOD name [Range]", in arrival order
	public final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

	public PublicationServer(int port, File root) throws IOException {
		mRoot = root;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(Executors.newFixedThreadPool(4));
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getRawPath().substring(1);
		if (ex.getRequestURI().getRawQuery() != null) {
			name += "?" + ex.getRequestURI().getRawQuery();
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		mRequests.add(ex.getRequestMethod() + " " + name + (range != null ? " " + range : ""));
		File file = new File(mRoot, name);
		if (!file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		long length = file.length();
		long from = 0;
		long to = length - 1;
		int code = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			from = Long.parseLong(bounds[0]);
			if (!bounds[1].isEmpty()) {
				to = Math.min(to, Long.parseLong(bounds[1]));
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("ETag", "\"" + length + "-" + file.lastModified() + "\"");
		ex.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
		boolean head = ex.getRequestMethod().equals("HEAD");
		if (head) {
			ex.getResponseHeaders().set("Content-Length", Long.toString(to - from + 1));
		}
		ex.sendResponseHeaders(code, head ? -1 : to - from + 1);
		if (!head) {
			byte[] body = new byte[(int) (to - from + 1)];
			try (RandomAccessFile raf = new RandomAccessFile(file, "r"); OutputStream os = ex.getResponseBody()) {
				raf.seek(from);
				raf.readFully(body);
				os.write(body);
			}
		}
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
		File root = new File(args.length > 1 ? args[1] : "stubs/publication");
		new PublicationServer(port, root);
		System.out.println("Publication server on http://localhost:" + port + "/ serving " + root);
	}
}
