package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.Record;
import unnamed.RecordList;

public class PortalRulesTest {

	@Test
	public void recordListReadsAReplyAndRefusesAMalformedOne() {
		RecordList list = new RecordList("[{\"content\":\"a \\\"b\\\" \\u4e2d\",\"id\":7,\"x\":null}, {}]");
		assertEquals(2, list.count());
		Record record = (Record) list.get(0);
		assertEquals("a \"b\" 中", record.getString("content"));
		assertEquals("7", record.getValue("id").toString());
		assertNull(record.getString("x"));
		try {
			new RecordList("[{\"content\":\"a\"");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void aReplyWithoutTheMidiContentTypeIsRefused() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/portal/sns", ex -> {
			asked.incrementAndGet();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			new DataOutputStream(body).writeUTF("[{\"q\":\"gameuser\",\"r\":\"0\",\"d\":\"\"}]");
			new DataOutputStream(body).writeUTF("[{\"name\":\"ann\"}]");
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(200, body.size());
			ex.getResponseBody().write(body.toByteArray());
			ex.close();
		});
		server.start();
		System.setProperty("sns.key1", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		PortalHarness.open(null, null);
		for (int i = 0; i < 5; i++) {
			PortalHarness.key(-2);
		}
		PortalHarness.key(-5); // players
		assertEquals(2, asked.get()); // refused, then asked once more
		assertFalse(PortalHarness.screen().contains("ann"));
		server.stop(0);
	}

	@Test
	public void theStandInKeepsAPostedComment() throws Exception {
		String url = PortalHarness.standIn() + "portal/sns";
		post(url, "gameCode=tag&keytext=gc&t=s&cnt=hello%20there");
		assertTrue(post(url, "gameCode=tag&keytext=gc").contains("{\"content\":\"hello there\",\"id\":\"1\",\"total\":\"1\"}"));
	}

	static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
