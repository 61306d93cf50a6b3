// Stand-in for the vendor SDK's small UI kit that its community portal (PortalCanvas) draws with;
// the kit cannot be had. Items and rows are Hashtables with one-letter keys, the caller's String
// objects are stored as they are (PortalCanvas compares them with ==), and -1 means "no colour".
//   item: "a" type ("1" text, "2" image, "3" input, "5" spacer), "b" selectable ("y"), "c" text or
//         input value, "d" x (Integer), "e" action, "f" argument, "s" desc / input title, "i" font,
//         "j" text colour, "k" background, "l" border, "r" width, "q" height, "n" input maximum
//         length, "v" plain ("n" = shown masked), "o" image
//   row:  "c" Vector of items, "r" width, "q" height, "k" background, "l" border, "b" selectable,
//         "e" action, "f" argument
//   hit box: "d" x, "m" y, "r" width, "q" height
// The style flag (bkColor or "h") and the last two slots of createText are accepted; every case is
// drawn alike.
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UIElements {
  public static Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static String bkColor = "n";
  public static int normal = 0;

  public static Hashtable createText(String selectable, String text, int x, String action,
      String arg, String style, String desc, Font font, int color, int bgColor, int borderColor,
      int deco, int extra) {
    Hashtable item = newItem("1", selectable, text, x, action, arg, desc);
    item.put("i", font);
    item.put("j", new Integer(color));
    item.put("k", new Integer(bgColor));
    item.put("l", new Integer(borderColor));
    return item;
  }

  public static Hashtable createInput(String selectable, String value, int x, String action,
      String arg, String style, String title, Font font, int textColor, int bgColor,
      int borderColor, int width, int height, int maxLength, String plain) {
    Hashtable item = newItem("3", selectable, value, x, action, arg, title);
    item.put("i", font);
    item.put("j", new Integer(textColor));
    item.put("k", new Integer(bgColor));
    item.put("l", new Integer(borderColor));
    item.put("r", new Integer(width));
    item.put("q", new Integer(height));
    item.put("n", new Integer(maxLength));
    item.put("v", plain);
    return item;
  }

  public static Hashtable createImageItem(String selectable, Image image, int x, String action,
      String arg, String style, String desc, int borderColor) {
    Hashtable item = newItem("2", selectable, "", x, action, arg, desc);
    item.put("o", image);
    item.put("l", new Integer(borderColor));
    return item;
  }

  public static Hashtable createSpacer(String style, int x, int width, int height, int bgColor,
      int borderColor) {
    Hashtable item = newItem("5", "n", "", x, "", "", "");
    item.put("r", new Integer(width));
    item.put("q", new Integer(height));
    item.put("k", new Integer(bgColor));
    item.put("l", new Integer(borderColor));
    return item;
  }

  private static Hashtable newItem(String type, String selectable, String text, int x,
      String action, String arg, String desc) {
    Hashtable item = new Hashtable();
    item.put("a", type);
    item.put("b", selectable);
    item.put("c", text);
    item.put("d", new Integer(x));
    item.put("e", action);
    item.put("f", arg);
    item.put("s", desc);
    return item;
  }

  public static Hashtable createLine(Vector cells, int width, int height, int bgColor,
      int borderColor, String selectable, String action, String arg) {
    Hashtable line = new Hashtable();
    line.put("c", cells);
    line.put("r", new Integer(width));
    line.put("q", new Integer(height));
    line.put("k", new Integer(bgColor));
    line.put("l", new Integer(borderColor));
    line.put("b", selectable);
    line.put("e", action);
    line.put("f", arg);
    return line;
  }

  // Appends one separator row.
  public static void doLines(Vector rows, int height, int color, int width) {
    rows.addElement(createLine(new Vector(), width, height, color, -1, "n", "", ""));
  }

  public static Hashtable newHitBox(int x, int y, int w, int h) {
    Hashtable box = new Hashtable();
    box.put("d", new Integer(x));
    box.put("m", new Integer(y));
    box.put("r", new Integer(w));
    box.put("q", new Integer(h));
    return box;
  }

  public static void drawPanel(Graphics g, int color, int x, int y, int w, int h) {
    if (color != -1) {
      g.setColor(color);
      g.fillRect(x, y, w, h);
    }
  }

  public static void drawBarOutline(Graphics g, int color, int x, int y, int w, int h) {
    if (color != -1) {
      g.setColor(color);
      g.drawRect(x, y, w - 1, h - 1);
    }
  }

  public static void drawImageItem(Graphics g, Hashtable item, int lineHeight, int rowY,
      int scroll) {
    Image image = (Image) item.get("o");
    int x = intOf(item, "d");
    int y = scroll + rowY + (lineHeight - image.getHeight()) / 2;
    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    drawBarOutline(g, intOf(item, "l"), x, y, image.getWidth(), image.getHeight());
  }

  public static void drawBarItem(Graphics g, Hashtable item, int lineHeight, int rowY,
      int scroll) {
    int x = intOf(item, "d");
    drawPanel(g, intOf(item, "k"), x, scroll + rowY, intOf(item, "r"), intOf(item, "q"));
    drawBarOutline(g, intOf(item, "l"), x, scroll + rowY, intOf(item, "r"), intOf(item, "q"));
  }

  // Draws a text item; answers {item, y, height, x, width} when it is selectable, else null.
  public static Object[] drawSelectable(Graphics g, Hashtable item, int lineHeight,
      Hashtable selected, int rowY, int scroll, int[] colors) {
    Font font = (Font) item.get("i");
    String text = item.get("c").toString();
    int x = intOf(item, "d");
    int y = scroll + rowY;
    int width = font.stringWidth(text);
    drawPanel(g, item == selected ? colors[5] : intOf(item, "k"), x, y, width, lineHeight);
    drawBarOutline(g, intOf(item, "l"), x, y, width, lineHeight);
    g.setFont(font);
    g.setColor(intOf(item, "j"));
    g.drawString(text, x, y + (lineHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    return hit(item, y, lineHeight, x, width);
  }

  // Draws an input box (masked when plain is "n"); answers like drawSelectable.
  public static Object[] drawComptab(Graphics g, Hashtable item, int lineHeight,
      int oneLineHeight, Hashtable selected, int rowY, int scroll, int screenWidth,
      int screenHeight, int[] colors) {
    Font font = (Font) item.get("i");
    String text = item.get("c").toString();
    if ("n".equals(item.get("v"))) {
      StringBuffer stars = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
        stars.append('*');
      }
      text = stars.toString();
    }
    int x = intOf(item, "d");
    int width = intOf(item, "r");
    int height = intOf(item, "q");
    int y = scroll + rowY + (lineHeight - height) / 2;
    drawPanel(g, intOf(item, "k"), x, y, width, height);
    drawBarOutline(g, item == selected ? colors[6] : intOf(item, "l"), x, y, width, height);
    g.setClip(x + 1, y + 1, width - 2, height - 2);
    g.setFont(font);
    g.setColor(intOf(item, "j"));
    g.drawString(text, x + 2, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
    return hit(item, scroll + rowY, lineHeight, x, width);
  }

  private static Object[] hit(Hashtable item, int y, int height, int x, int width) {
    if (!"y".equals(item.get("b"))) {
      return null;
    }
    return new Object[] {item, new Integer(y), new Integer(height), new Integer(x),
        new Integer(width)};
  }

  private static int intOf(Hashtable item, String key) {
    return ((Integer) item.get(key)).intValue();
  }
}
