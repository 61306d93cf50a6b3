/*
 * Serves a players reply under text/plain rather than audio/midi and checks that the portal throws
 * it away. The server is asked twice, and the name never reaches the screen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PortalRulesTest {

	@Test
	public void aReplyWithoutTheMidiContentTypeIsRefused() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// writeUTF writes a two-byte length, then the text. The first record lists the code asked
		// with its result, and the second holds the players.
		new DataOutputStream(body).writeUTF("[{\"q\":\"gameuser\",\"r\":\"0\",\"d\":\"\"}]");
		new DataOutputStream(body).writeUTF("[{\"name\":\"ann\"}]");
		HttpServer server = PortalHarness.serve("text/plain", body.toByteArray(), asked);
		for (int i = 0; i < 5; i++) {
			PortalHarness.key(-2);
		}
		PortalHarness.key(-5); // players
		// asked goes up once for each request the handler answers.
		assertEquals(2, asked.get()); // refused, then asked once more
		assertFalse(PortalHarness.screen().contains("ann"));
		server.stop(0);
	}
}
