/*
 * Tests the static SendRequest helpers against a local HTTP peer started once for the whole class
 * and stopped after all tests. The peer serves two paths: one echoes the request method,
 * Content-Type and body, and the other returns two newline-ended lines. The tests share the peer's
 * base URL, which is only valid after startPeer has run. They check how GET output is joined,
 * which Content-Type each POST variant sends, and that failures give an empty string.
 */
package ncar.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SendRequestTest {

	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void startPeer() throws IOException {
		// Port 0 lets the system pick a free port, so the real port is read back from the server
		// when building base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers "method|Content-Type|body" of the request.
		server.createContext("/echo", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream is = exchange.getRequestBody()) {
				byte[] buffer = new byte[1024];
				// Reads the body in chunks until read returns -1, so bodies larger than the buffer
				// arrive whole.
				for (int n; (n = is.read(buffer)) != -1;)
					body.write(buffer, 0, n);
			}
			// If the request has no Content-Type, getFirst gives null and the middle field reads
			// as "null".
			answer(exchange, exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
					+ new String(body.toByteArray(), StandardCharsets.UTF_8));
		});
		server.createContext("/lines", exchange -> answer(exchange, "one\ntwo\n"));
		// Any other path, such as /missing, gets the server's own 404.
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	@AfterClass
	public static void stopPeer() {
		server.stop(0);
	}

	@Test
	public void getJoinsLinesWithNothing() {
		// Two response lines with no delimiter argument are expected to be joined directly, as in
		// "one" plus "two".
		assertEquals("onetwo", SendRequest.sendGet(base + "/lines"));
	}

	@Test
	public void getPutsDelimiterAfterEveryLine() {
		// The delimiter follows every line, including the last, so the trailing newline comes
		// back.
		assertEquals("one\ntwo\n", SendRequest.sendGet(base + "/lines", "\n"));
	}

	@Test
	public void postSendsEmptyBody() {
		assertEquals("POST|application/x-www-form-urlencoded|", SendRequest.sendPost(base + "/echo"));
	}

	@Test
	public void postWithParamSendsParams() {
		assertEquals("POST|application/x-www-form-urlencoded|a=1&b=2", SendRequest.sendPostWithParam(base + "/echo", "a=1&b=2"));
	}

	@Test
	public void postWithJsonSendsJsonType() {
		assertEquals("POST|application/json|{\"a\":1}", SendRequest.sendPostWithJson(base + "/echo", "{\"a\":1}"));
	}

	@Test
	public void failuresGiveEmptyString() throws IOException {
		// A 404, a malformed URL and a refused connection are each expected to yield "" rather
		// than throw.
		assertEquals("", SendRequest.sendGet(base + "/missing"));
		assertEquals("", SendRequest.sendGet("not a url"));
		int closedPort;
		// The socket is closed on leaving this block, so the port is free and nothing should be
		// listening there.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		assertEquals("", SendRequest.sendPost("http://127.0.0.1:" + closedPort + "/echo"));
	}
}
