/*
 * Stand-in for the ad server: a small JDK HTTP server on 127.0.0.1 that serves the files of its
 * own folder (stubs/adserver: flow page, feed, images, offerwall.zip, an APK) and prints each
 * report that LanvaTiaReport posts to /report.
 */
package com.lanvatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdServer {

	/** The reports received, each as the JSON object of its extras. */
	public final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();

	private final HttpServer mServer;
	private final File mRoot;

	public AdServer(int port, File root) throws IOException {
		mRoot = root;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
	}

	public AdServer start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = new byte[0];
		int status = 404;
		if (path.equals("/report")) {
			String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("Ad server got report: " + report);
			reports.add(report);
			status = 200;
		} else {
			File file = new File(mRoot, path.substring(1));
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
				status = 200;
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
