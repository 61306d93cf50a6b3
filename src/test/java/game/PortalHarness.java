package game;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import com.sun.net.httpserver.HttpServer;

import unnamed.ConfigFlags;
import unnamed.PortalCanvas;

/** Opens the portal as script kind 48 does, against the stand-in server (stubs/portal) on a free loopback port. */
public final class PortalHarness {

	static Thread launch;

	/** Starts the stand-in server on a free loopback port; answers its address. */
	public static String standIn() throws Exception {
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/portal/PortalStandIn.java", "0")
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		return line.substring(line.indexOf("http"));
	}

	/** Points the portal at the stand-in (unless sns.key1 is set), starts the game, keeps user/password if given and opens the portal. */
	public static void open(String user, String password) throws Exception {
		if (System.getProperty("sns.key1") == null) {
			System.setProperty("sns.key1", standIn());
		}
		Harness.start();
		if (user != null) {
			ConfigFlags.saveCredentials(user, password);
		}
		launch = new Thread(() -> ConfigFlags.launch(MainMIDlet.instance, GameScreen.instance, "tag", "0120", "123", "G"));
		launch.start();
		Harness.waitFor(() -> display().getCurrent() instanceof PortalCanvas && idle(), 5000);
	}

	/** Points the portal at a server on a free loopback port that answers each request with body as type, counted in asked; opens the portal. */
	public static HttpServer serve(String type, byte[] body, AtomicInteger asked) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/portal/sns", ex -> {
			asked.incrementAndGet();
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.setProperty("sns.key1", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		open(null, null);
		return server;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess();
	}

	/** Presses a device key (-1 up, -2 down, -5 fire, -6/-7 soft keys), then waits while the portal is busy. */
	public static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(100);
		Harness.waitFor(() -> !(display().getCurrent() instanceof PortalCanvas) || idle(), 5000);
	}

	/** Drawn in full (to the soft key's label "L8") and not busy ("L16"). */
	static boolean idle() throws Exception {
		String shown = screen();
		return shown.contains("L8\n") && !shown.contains("L16 ");
	}

	/** Types text into the portal's text box and confirms it. */
	public static void type(String text) throws Exception {
		Harness.waitFor(() -> display().getCurrent() instanceof TextBox, 5000);
		TextBox box = (TextBox) display().getCurrent();
		box.setString(text);
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(box)) {
			if (((Command) c).getCommandType() == Command.OK) {
				display().commandAction((Command) c, box);
			}
		}
		Harness.waitFor(() -> display().getCurrent() instanceof PortalCanvas && idle(), 5000);
	}

	/** The texts the portal draws on its screen now, one a line ("" when it is not shown); painted on the display's event thread. */
	public static String screen() throws Exception {
		StringBuilder shown = new StringBuilder();
		AtomicBoolean done = new AtomicBoolean();
		Display.getDisplay(MainMIDlet.instance).callSerially(() -> {
			try {
				Displayable portal = display().getCurrent();
				if (portal instanceof PortalCanvas) {
					int w = portal.getWidth(), h = portal.getHeight();
					Graphics2D canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).createGraphics();
					canvas.setClip(0, 0, w, h);
					Method paint = PortalCanvas.class.getDeclaredMethod("paint", Graphics.class);
					paint.setAccessible(true);
					paint.invoke(portal, new J2SEDisplayGraphics(canvas, new J2SEMutableImage(w, h)) {
						public void drawString(String s, int x, int y, int anchor) {
							if (y >= 0 && y < h) {
								shown.append(s).append('\n');
							}
						}
					});
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				done.set(true);
			}
		});
		Harness.waitFor(done::get, 5000);
		return shown.toString();
	}
}
