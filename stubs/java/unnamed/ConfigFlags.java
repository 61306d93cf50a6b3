// Stand-in for the platform vendor's SDK entry class (SMS billing, account sign-in, the community
// portal launcher and its config helpers). The SDK cannot be had; this stand-in bills nothing
// (every purchase answers unpaid), signs in nobody, keeps the portal credentials in RMS and opens
// the portal screen PortalCanvas that ships with the game.
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ConfigFlags {
  public static String httpMethodDefault = "POST";
  public static String userAgentValue = "";
  public static String cpIdValue = "0";
  // Test-only switch: nothing in the game sets it; when true requestPurchase answers paid.
  public static boolean testPaid = false;
  private static MIDlet midlet;

  private ConfigFlags() {
  }

  // The SDK's SMS purchase; the stand-in sends nothing and answers unpaid.
  public static boolean requestPurchase(MIDlet m, Displayable back, String code, String channel,
      String itemId, String extra, int price, boolean confirm) {
    return testPaid;
  }

  // The SDK's record of paid points; nothing to keep here.
  public static void saveInt(String key, int value) {
  }

  // Opens the portal and returns when the player leaves it.
  public static void launch(MIDlet m, Displayable back, String tag, String cpId, String rop,
      String gameName) {
    cpIdValue = cpId;
    PortalCanvas.create(m, back, tag, gameName, rop, 0, 0, -6, -7);
  }

  // The platform's own account sign-in cannot be had: returns at once, so no token is issued.
  public static void startLogin(MIDlet m, Displayable back, String tag) {
  }

  // {user, password, sign-in token, unused, security mode}; "" where nothing is known.
  public static String[] readConfig(MIDlet m, String tag) {
    String[] config = {"", "", "", "", ""};
    byte[] data = AppUtil.loadRecord("sns_user");
    if (data != null) {
      try {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        config[0] = in.readUTF();
        config[1] = in.readUTF();
      } catch (IOException e) {
      }
    }
    return config;
  }

  public static void saveCredentials(String user, String password) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(user);
      out.writeUTF(password);
      AppUtil.saveRecord("sns_user", bytes.toByteArray());
    } catch (IOException e) {
    }
  }

  // The whole resource as UTF-8 text, null when absent.
  public static String readConfigText(String path) {
    byte[] data = AppUtil.readResource(path);
    if (data == null) {
      return null;
    }
    try {
      return new String(data, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return new String(data);
    }
  }

  // Splits at every occurrence of sep; empty pieces are kept.
  public static String[] splitString(String s, String sep) {
    Vector pieces = new Vector();
    int start = 0;
    int idx;
    while ((idx = s.indexOf(sep, start)) >= 0) {
      pieces.addElement(s.substring(start, idx));
      start = idx + sep.length();
    }
    pieces.addElement(s.substring(start));
    String[] result = new String[pieces.size()];
    pieces.copyInto(result);
    return result;
  }

  public static String replace(String s, String from, String to) {
    StringBuffer buffer = new StringBuffer();
    int start = 0;
    int idx;
    while ((idx = s.indexOf(from, start)) >= 0) {
      buffer.append(s.substring(start, idx)).append(to);
      start = idx + from.length();
    }
    buffer.append(s.substring(start));
    return buffer.toString();
  }

  // Decodes nothing: the value is handed back as it is, unless the system property sns.key1 (a
  // stand-in server on another port, as the tests start it) is set in its place.
  public static String hashKey(String key, String value) {
    String setting = System.getProperty("sns.key1");
    return setting != null ? setting : value;
  }

  public static void initFlags(MIDlet m) {
    midlet = m;
    userAgentValue = System.getProperty("microedition.platform");
    if (userAgentValue == null) {
      userAgentValue = "";
    }
  }

  public static Displayable currentDisplayable() {
    return Display.getDisplay(midlet).getCurrent();
  }
}
