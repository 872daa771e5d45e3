// Stand-in for the zone's content server, which can't be had: a small static HTTP file server (the JDK's
// com.sun.net.httpserver) that serves a folder (stubs/media: map tiles, POI pictures, audio, album photos, guide APK,
// and under ticket/ the ticket server's pages)
// on loopback. Run: java -cp target/classes com.fenmeto.server.MediaServer stubs/media 18080
package com.fenmeto.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MediaServer implements HttpHandler {
	private final File root;
	private final HttpServer server;

	private MediaServer(File root, HttpServer server) {
		this.root = root;
		this.server = server;
	}

	/** Serves the files under root on 127.0.0.1:port (0 = any free port). */
	public static MediaServer start(File root, int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		MediaServer m = new MediaServer(root.getCanonicalFile(), s);
		s.createContext("/", m);
		s.start();
		return m;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8.name());
			File f = new File(root, path).getCanonicalFile();
			boolean ok = f.isFile() && f.getPath().startsWith(root.getPath() + File.separator);
			if (!ok || !"GET".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(ok ? 405 : 404, -1);
				return;
			}
			String type = Files.probeContentType(f.toPath());
			ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
			ex.sendResponseHeaders(200, f.length());
			OutputStream out = ex.getResponseBody();
			Files.copy(f.toPath(), out);
			out.close();
		} finally {
			ex.close();
		}
	}

	/** args: [folder (stubs/media)] [port (18080)]; serves until killed. */
	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : "stubs/media");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		MediaServer m = start(root, port);
		System.out.println("serving " + m.root + " on http://127.0.0.1:" + m.getPort() + "/");
	}
}
