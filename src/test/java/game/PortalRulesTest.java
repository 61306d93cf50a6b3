package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PortalRulesTest {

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
}
