package game;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PortalPromoTest {

	@Test
	public void thePromoImageAndTheRecordsAfterItAreRead() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		// the codes in the order asked (cre:loadscore), the image right after its record
		out.writeUTF("[{\"q\":\"cre\",\"r\":\"0\",\"d\":\"\"},{\"q\":\"loadscore\",\"r\":\"0\",\"d\":\"\"}]");
		out.writeUTF("[{\"title\":\"promo\",\"context\":\"body\",\"url\":\"\",\"size\":\"" + png.size() + "\"}]");
		png.writeTo(out);
		out.writeUTF("[{\"score\":\"3\",\"count\":\"7\"}]");
		HttpServer server = PortalHarness.serve("audio/midi", body.toByteArray(), new AtomicInteger());
		for (int i = 0; i < 11; i++) {
			PortalHarness.key(-2);
		}
		PortalHarness.key(-5); // the promo page, down to its visit link
		for (int i = 0; i < 20 && !PortalHarness.screen().contains("L13"); i++) {
			PortalHarness.key(-2);
		}
		String screen = PortalHarness.screen();
		assertTrue(screen, screen.contains("promo") && !screen.contains("L12")); // its image, not the load link
		for (int i = 0; i < 30; i++) {
			PortalHarness.key(-1); // up to the id field
		}
		for (int i = 0; i < 3; i++) {
			PortalHarness.key(-2);
		}
		PortalHarness.key(-5); // the rating page, read from the same reply
		screen = PortalHarness.screen();
		assertTrue(screen, screen.contains("（7L34L11）"));
		server.stop(0);
	}
}
