package com.meldavex.gcm.core;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the calls against a web server on 127.0.0.1 that records the last request it got.
 */
public class HTTPServerTest {
	/**
	 * Each byte is its index wrapped to a byte, so comparing whole arrays catches a truncated or
	 * reordered copy.
	 */
	private static final byte[] BYTES = new byte[3000];
	private static HttpServer server;
	private static String base;
	/**
	 * The server's handler thread writes these and the test thread reads them, hence volatile;
	 * they hold only the latest request.
	 */
	private static volatile Headers seen;
	private static volatile byte[] seenBody;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws IOException {
		for (int i = 0; i < BYTES.length; i++)
			BYTES[i] = (byte) i;
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(page)) {
			// The body is gzipped by hand and labelled with Content-Encoding, and its lines mix
			// CRLF and LF endings.
			gzip.write("line one\r\nline two\n".getBytes(UTF_8));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/page", 200, page.toByteArray(), "Content-Encoding", "gzip", "Set-Cookie", "a=1; Path=/", "Set-Cookie", "b=2");
		serve("/bytes", 200, BYTES, "Set-Cookie", "c=3");
		serve("/moved", 302, BYTES, "Location", "/home");
		serve("/away", 302, BYTES, "Location", "https://secure.example/home");
		serve("/refresh", 200, BYTES, "Refresh", "3; url=/home");
		server.createContext("/cut", exchange -> {
			exchange.sendResponseHeaders(200, BYTES.length);
			exchange.getResponseBody().write(BYTES, 0, 1000);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static void serve(String path, int code, byte[] body, String... headers) {
		server.createContext(path, exchange -> {
			// Headers and body are captured before the response goes out, so they are in place
			// once the client's call returns.
			seen = exchange.getRequestHeaders();
			seenBody = exchange.getRequestBody().readAllBytes();
			for (int i = 0; i < headers.length; i += 2)
				exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	private static AndroidHttpClient client() {
		return AndroidHttpClient.newInstance("GcmTest", 20000);
	}

	@Test
	public void getResponseUnwrapsGzipAndJoinsCookiesAndLines() {
		AndroidHttpClient client = client();
		HttpResult result = HTTPServer.getResponse(client, base + "/page", "sid=7", "http://127.0.0.1/from");
		assertEquals(200, result.code);
		// Each Set-Cookie value is kept whole and followed by a semicolon, so a=1; Path=/ and b=2
		// become a=1; Path=/;b=2;.
		assertEquals("a=1; Path=/;b=2;", result.headerCookie);
		// CRLF and LF line ends both become one newline between lines, with none after the last
		// line.
		assertEquals("line one\nline two", result.response);
		// referer reports the URL just fetched, not the Referer that was sent.
		assertEquals(base + "/page", result.referer);
		assertEquals("sid=7", seen.getFirst("Cookie"));
		assertEquals("http://127.0.0.1/from", seen.getFirst("Referer"));
		assertEquals("GcmTest", seen.getFirst("User-Agent"));
		// the client keeps no cookie of its own between calls
		HTTPServer.getResponse(client, base + "/page");
		// A call with no cookie argument sends no Cookie header, and the client kept neither a=1
		// nor b=2 from the first response.
		assertNull(seen.getFirst("Cookie"));
	}

	@Test
	public void getResponseKeepsTheMessageOfAFailure() {
		// Nothing is expected to listen on port 1, so the connection fails; the result carries -1
		// and a non-empty message.
		HttpResult result = HTTPServer.getResponse("http://127.0.0.1:1/none");
		assertEquals(-1, result.code);
		assertFalse(result.response.isEmpty());
	}

	@Test
	public void getResponseClosesTheClientItMakes() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			FutureTask<Socket> answer = new FutureTask<Socket>(() -> {
				Socket socket = listener.accept();
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
				while (!request.readLine().isEmpty());
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(ISO_8859_1));
				return socket;
			});
			new Thread(answer).start();
			assertEquals("ok", HTTPServer.getResponse("http://127.0.0.1:" + listener.getLocalPort() + "/").response);
			try (Socket socket = answer.get()) {
				socket.setSoTimeout(5000);
				// A read that returns -1 means the peer closed the connection, which shows the
				// client created inside getResponse was shut down.
				assertEquals(-1, socket.getInputStream().read());
			}
		}
	}

	@Test
	public void redirectTargetResolvesAgainstTheRequestUrl() {
		HttpResult result = HTTPServer.getResponse(client(), base + "/moved");
		assertEquals(302, result.code);
		// The relative /home is resolved against the request URL, while an absolute Location
		// passes through unchanged; postData resolves it the same way.
		assertEquals(base + "/home", result.headerLocaltion);
		assertEquals("https://secure.example/home", HTTPServer.getResponse(client(), base + "/away").headerLocaltion);
		assertEquals(base + "/home", HTTPServer.postData(client(), base + "/moved", new ArrayList<NameValuePair>(), null, null).headerLocaltion);
	}

	@Test
	public void refreshIsReportedAsA302() {
		HttpResult result = HTTPServer.getResponse(client(), base + "/refresh");
		// A Refresh header of 3; url=/home on a 200 response is reported as code 302, with its URL
		// resolved like a Location.
		assertEquals(302, result.code);
		assertEquals(base + "/home", result.headerLocaltion);
	}

	@Test
	public void postDataSendsThePairsFormEncoded() {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("a b", "é"));
		pairs.add(new BasicNameValuePair("n", "1"));
		HttpResult result = HTTPServer.postData(client(), base + "/page", pairs, "sid=7", null);
		assertEquals(200, result.code);
		// Form encoding turns the space into + and é into its UTF-8 bytes %C3%A9, and joins the
		// pairs with &.
		assertEquals("a+b=%C3%A9&n=1", new String(seenBody, UTF_8));
		assertEquals("sid=7", seen.getFirst("Cookie"));
		assertEquals("line one\nline two", result.response);
	}

	@Test
	public void postDataUploadsTheFileAsMultipart() throws IOException {
		File file = folder.newFile("report.txt");
		Files.write(file.toPath(), "first line\nsecond".getBytes(UTF_8));
		HttpResult result = HTTPServer.postData(client(), base + "/page", file.getPath());
		assertEquals(200, result.code);
		String type = seen.getFirst("Content-Type");
		assertTrue(type, type.startsWith("multipart/form-data; boundary="));
		// Splitting on -- plus the boundary leaves an empty preamble at index 0, the file part at
		// 1 and the closing -- with CRLF at 2.
		String[] parts = new String(seenBody, ISO_8859_1).split("--" + type.substring(type.indexOf("boundary=") + 9));
		assertEquals("--\r\n", parts[2]);
		assertTrue(parts[1], parts[1].startsWith("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"report.txt\"\r\n"));
		assertTrue(parts[1], parts[1].endsWith("\r\n\r\nfirst line\nsecond\r\n"));
		// A file that does not exist yields code -1 and a message rather than an exception.
		HttpResult missing = HTTPServer.postData(client(), base + "/page", new File(folder.getRoot(), "none.txt").getPath());
		assertEquals(-1, missing.code);
		assertNotNull(missing.response);
	}

	@Test
	public void downloadAndSaveWritesTheFileOnlyOnA200() throws IOException {
		File file = new File(folder.getRoot(), "saved.bin");
		HttpResult result = HTTPServer.downloadAndSave(base + "/bytes", file, "sid=7");
		assertEquals(200, result.code);
		assertEquals("c=3", result.headerCookie);
		assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
		File none = new File(folder.getRoot(), "none.bin");
		assertEquals(404, HTTPServer.downloadAndSave(base + "/nothing", none, null).code);
		assertFalse(none.exists());
		// The target sits inside a directory that does not exist, so writing fails and the code is
		// -1.
		assertEquals(-1, HTTPServer.downloadAndSave(base + "/bytes", new File(none, "saved.bin"), null).code);
		// /cut announces 3000 bytes but sends 1000, and a body shorter than its Content-Length
		// also counts as a failure.
		assertEquals(-1, HTTPServer.downloadAndSave(base + "/cut", file, null).code);
	}
}
