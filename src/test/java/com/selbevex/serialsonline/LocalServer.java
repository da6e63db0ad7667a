/*
 * Runs a JDK HttpServer on a free loopback port that answers every path with one fixed body and
 * content type, recording each request's body and headers in arrival order. Tests poll those lists
 * with await, which also runs Robolectric's main looper so that results posted there reach their
 * callbacks.
 */
package com.selbevex.serialsonline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A server on this machine that answers every request with one body and keeps what it was sent. */
class LocalServer {
	final HttpServer server;
	/**
	 * The server's thread appends while the test thread reads, hence copy-on-write lists.
	 */
	final List<Headers> headers = new CopyOnWriteArrayList<Headers>();
	final List<byte[]> bodies = new CopyOnWriteArrayList<byte[]>();
	
	LocalServer(String contentType, byte[] answer) throws IOException {
		// Port 0 lets the system pick a free port; address reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(exchange.getRequestBody().readAllBytes());
			headers.add(exchange.getRequestHeaders());
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(answer);
			}
		});
		server.start();
	}
	
	String address(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}
	
	/** Runs the main looper, where the requests' results arrive, until done holds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Checks every 20 ms and fails with "timed out" once 20 seconds have passed.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
	}
}
