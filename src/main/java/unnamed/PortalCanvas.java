/*
 * A full-screen MIDP portal canvas that shows a column of collapsible pages defined in an ini
 * resource, fetches their content from a server and lets the user navigate, rate, comment and log
 * in. Key and pointer callbacks only record a navRequest or pick an item. Each paint lays out
 * every page and, through linkRowHit, rebuilds the list of selectable items and turns pending
 * navigation into scrolling, a new selection or an actionType. A worker thread started by create
 * polls actionType, runs the matching network or input task, then clears it and repaints; the key,
 * press and drag handlers ignore input until it is cleared. Requests are form bodies built by
 * addCommonParams, and replies are applied per page code by parseResponse and parseSegment. Page,
 * row and item records are Hashtables with single-letter keys, and many flags are compared with ==
 * against string literals.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class PortalCanvas extends Canvas implements Runnable, CommandListener {
  /**
   * Prefix of the default request URL. When the key1 setting is present, loadConfig replaces it
   * with ConfigFlags.hashKey of that setting, and getPageUrl puts it in front of url.
   */
  private String key = "";
  private String url = "portal/sns";
  /**
   * The single instance, kept across create calls so that page state and loaded content survive
   * leaving and reopening the portal.
   */
  private static PortalCanvas pc = null;
  private MIDlet midlet;

  private int leftKeyCode;
  private int rightKeyCode;
  private int screenWidth;
  private int screenHeight;

  /**
   * Passed to HttpRequest.send. It is static, so a flip made by sendWithRetry after an HTTP
   * failure also applies to every later request.
   */
  private static boolean securityMode = false;
  private String tag;
  private String gameName;
  /**
   * Sent as the rop parameter by addCommonParams; create overwrites it on every call.
   */
  private String juliDianChuan = "10";
  /**
   * Loop condition for both the worker thread and the repaint loop in create. Setting it false,
   * through the exit action or a successful platformRequest, ends both loops and returns the
   * display to current.
   */
  private static boolean running = false;
  private static Display display;
  private static Displayable current;
  private static String httpMethod = "POST";
  /**
   * Ordered page records: the untitled top page, one page per configured column, then the footer.
   * An index into this vector is the page index used by selectedItemInPages and by layout order.
   */
  private Vector pages = new Vector();
  private int none = -1;

  private int[] colors;
  private Image logoImage = null;
  private Image refreshImage = null;
  /**
   * Height of one text row: the tallest of the three fonts plus 2. horizontalLineHeight adds 2
   * more and is used for the bottom bar and the popup bars.
   */
  private int oneLineHeight = 0;
  /**
   * Total height of all page rows laid out by the last page-drawing paint, including rows scrolled
   * off screen. It limits scrolling.
   */
  private int clentHeight = 0;
  private int paintCurrentHeight = 0;
  private int horizontalLineHeight = 0;
  private String userName = "";
  private String password = "";
  private String loginKey = "";
  private String userId;
  /**
   * Mask shown in place of the password while the password is hidden.
   */
  private static String showStar = "******";
  /**
   * Highlighted item. It is compared by identity, so it must be the same Hashtable that layout
   * reaches.
   */
  private Hashtable selectedItem = null;
  /**
   * Rebuilt during a paint when navRequest is 4. It holds the selectable items drawn on screen, in
   * drawing order, and hitBoxes holds each item's touch rectangle at the same index.
   */
  private Vector selectableItems;
  private Vector hitBoxes;
  /**
   * "y" makes the next pointerReleased, and the rest of pointerPressed, do nothing. It is set
   * whenever a tap or drag has already been used.
   */
  private String ignoreRelease = "n";
  /**
   * Index in pages of the page that holds selectedItem, recorded during layout. It is -1 after a
   * key press until the next layout finds the item again.
   */
  private int selectedItemInPages = -1;
  /**
   * Navigation request read by linkRowHit during layout: 1 down, 2 up, 3 activate, 6 right, 7
   * left, 4 rebuild the selectable list on the next paint, 5 rebuild in progress, -1 nothing
   * pending.
   */
  private byte navRequest = 0;
  /**
   * Time of the last handled key press; linkRowHit holds off navigation for 50 ms after it.
   */
  private long lastKeyTime = 0L;
  /**
   * Vertical offset added to every row's position; a value of -40 draws the first row 40 pixels
   * above the top edge.
   */
  private int scrollY = 0;
  private static Hashtable tiHuan = null;
  /**
   * Task for the worker thread: 1 open a page, 2 edit text, 3 send a score, 4 load a linked page,
   * 5 page through comments, 6 open a URL, 7 item detail, 8 reply to a comment, 9 login. 0 means
   * idle.
   */
  private byte actionType = 0;
  private Hashtable userNameText = null;
  private Hashtable passwordText = null;
  private Hashtable plogText = null;
  private Hashtable showPasswordText = null;
  private Hashtable hidePasswordText = null;
  private Hashtable score5Item = null;
  private Hashtable score4Item = null;
  private Hashtable score3Item = null;
  private Hashtable score2Item = null;
  private Hashtable score1Item = null;
  private Hashtable nextButton = null;
  private Hashtable previouButton = null;
  private Hashtable firstButton = null;
  private Hashtable lastButton = null;
  private Hashtable moreCommentItem = null;
  /**
   * Text for the centred message box; the next key press or tap only clears it.
   */
  private String message = null;
  /**
   * The open popup record from newItem, or null. While it is set, keys and drags act on the popup
   * instead of the pages.
   */
  private static Hashtable popupWindow = null;
  /**
   * "y" makes the popup fill the screen, and paint then skips drawing the pages beneath it.
   */
  private String popupFullScreen = null;
  private int popupWidth = 0;
  private int popupHeight = 0;
  /**
   * Cleared by commandAction to release showAndWait.
   */
  private boolean showInputBox = false;
  private TextBox inputBox;
  private Command cmdSend;
  private Command cmdBack;
  private Command cmdReset;
  /**
   * Command chosen in the last input box; keyInputHandler branches on it.
   */
  private Command lastCommand;
  private String cpId = "0";
  private String userAgent = "";
  private int leftWidth = 0;
  /**
   * Target of the open-URL task (actionType 6).
   */
  private String goToUrl = "";
  /**
   * While this is "y", the next request shows the notice popup instead of being sent. It is
   * static, so the notice appears once per run; loadConfig sets it to "n" when the showMsg setting
   * is n.
   */
  private static String showFalg = "y";
  /**
   * Y of the last press, or of the last drag step that scrolled the pages; dragDelta is the
   * distance moved since then.
   */
  private int pointDown;
  private int dragDelta;
  private static byte pageMode = 0;
  private static boolean stateLS = false;
  private static boolean repaintOnCreate = true;
  private static boolean fullScreenMode = true;
  /**
   * Right soft key data shared through a static field: e is the label drawn on the bottom bar, f
   * the action passed to onMenuAction, and p the URL that action opens.
   */
  private static Hashtable cpInfo = null;
  /**
   * Key-to-value pairs from the Settings section of the ini file, read through getParamConfig.
   */
  private Hashtable portalInfoTable = null;
  /**
   * Lines of the Language section in file order. Code refers to them by position, so the order of
   * lines in the file fixes every label.
   */
  private Vector strings = null;
  /**
   * Raw column definitions, used up and released by createMenu.
   */
  private Vector columns = null;
  // Characters that urlEncode copies unchanged
  private static boolean[] safeChars;
  private static String encoding = "";

  static {
    // Marks ASCII letters, digits, space and - _ . * as characters to copy. Every other character,
    // including any at or above 256, is percent-encoded.
    safeChars = new boolean[256];
    for (int j = 97; j <= 122; j++) {
      safeChars[j] = true;
    }
    for (int j = 65; j <= 90; j++) {
      safeChars[j] = true;
    }
    for (int j = 48; j <= 57; j++) {
      safeChars[j] = true;
    }
    safeChars[' '] = true;
    safeChars['-'] = true;
    safeChars['_'] = true;
    safeChars['.'] = true;
    safeChars['*'] = true;
    // Fallback charset for urlEncode when the requested charset is unsupported. A missing or blank
    // property means UTF-8.
    if ((encoding = System.getProperty("microedition.encoding")) == null
        || encoding.trim().length() == 0) {
      encoding = "UTF-8";
    }
  }

  /**
   * Builds the single instance. It reads stored credentials and flags, loads the ini settings and
   * labels, measures the fonts, creates the reusable link items, then builds the page list.
   * loadConfig must run before any of the steps below use strings, colors or getParamConfig. A
   * width or height of 0 falls back to the canvas size.
   */
  private PortalCanvas(MIDlet parent, String tag, String gameName, String rop,
      int width, int height, int softKey1, int softKey2) {
    setFullScreenMode(fullScreenMode);
    this.midlet = parent;
    this.tag = tag;
    this.gameName = gameName;
    this.juliDianChuan = rop;
    this.screenWidth = width;
    this.screenHeight = height;
    if (screenWidth == 0) {
      screenWidth = getWidth();
    }
    if (screenHeight == 0) {
      screenHeight = getHeight();
    }
    this.leftKeyCode = softKey1;
    this.rightKeyCode = softKey2;

    // Index 0 is the stored user name, 1 the password and 4 the security-mode flag; only "true",
    // in any letter case, turns that flag on.
    String[] config = ConfigFlags.readConfig(midlet, this.tag);
    this.userName = config[0];
    this.password = config[1];

    if (config[4] != null && config[4].toLowerCase().equals("true")) {
      securityMode = true;
    }

    httpMethod = ConfigFlags.httpMethodDefault;
    ConfigFlags.initFlags(midlet);
    userAgent = ConfigFlags.userAgentValue;
    cpId = ConfigFlags.cpIdValue;
    loadConfig();

    logoImage = loadImage("/sns_logo.png");
    refreshImage = loadImage("/sns_pb.png");
    // Example: fonts 14, 12 and 16 pixels high give an oneLineHeight of 18 and a
    // horizontalLineHeight of 20.
    if (oneLineHeight < UIElements.titleFont.getHeight()) {
      oneLineHeight = UIElements.titleFont.getHeight();
    }
    if (oneLineHeight < UIElements.smallFont.getHeight()) {
      oneLineHeight = UIElements.smallFont.getHeight();
    }
    if (oneLineHeight < UIElements.bodyFont.getHeight()) {
      oneLineHeight = UIElements.bodyFont.getHeight();
    }
    oneLineHeight += 2;
    horizontalLineHeight = oneLineHeight + 2;
    UIElements.createText("y", strings.elementAt(28).toString(),
        (UIElements.bodyFont.getHeight() / 2), "x", "", UIElements.bkColor, "",
        UIElements.smallFont, colors[6], none, none,
        UIElements.normal, 0);
    // Link appended after the first plain plog row. Its q action, with value plog, reloads that
    // page through loadLinkedPage.
    plogText = UIElements.createText("y",
        "[" + strings.elementAt(0) + "]", 0, "q", "plog",
        UIElements.bkColor, "", UIElements.smallFont, colors[6], none,
        none, UIElements.normal, 0);
    // Toggle shown next to the masked password. Its f holds "n" while the password is hidden and
    // "y" while it is shown; the o action flips it.
    showPasswordText = UIElements.createText("y",
        "（" + strings.elementAt(1) + "）", 0, "o", "n",
        UIElements.bkColor, "", UIElements.smallFont, colors[6], none,
        none, UIElements.normal, 0);
    // Rating links with action p. Their f holds the score that updateScore sends, from 5 in
    // score1Item down to 1 in score5Item. Each link sits one step further right, a step being the
    // width of the first label plus 5: with a 20-pixel label, x is 5, 30, 55, 80 and 105.
    score1Item = UIElements.createText("y",
        "5" + strings.elementAt(4), 5, "p", "5", UIElements.bkColor,
        "", UIElements.smallFont, colors[6], none, none,
        UIElements.normal, 0);
    score2Item = UIElements.createText("y",
        "4" + strings.elementAt(4),
        5 + (UIElements.smallFont
            .stringWidth(
                "5" + strings.elementAt(4)) + 5),
        "p", "4", UIElements.bkColor, "", UIElements.smallFont, colors[6],
        none, none, UIElements.normal, 0);
    score3Item = UIElements.createText("y",
        "3" + strings.elementAt(4),
        5 + ((UIElements.smallFont
            .stringWidth(
                "5" + strings.elementAt(4)) + 5)
            << 1),
        "p", "3", UIElements.bkColor, "", UIElements.smallFont, colors[6],
        none, none, UIElements.normal, 0);
    score4Item = UIElements.createText("y",
        "2" + strings.elementAt(4),
        5 + (UIElements.smallFont
            .stringWidth(
                "5" + strings.elementAt(4)) + 5)
            * 3,
        "p", "2", UIElements.bkColor, "", UIElements.smallFont, colors[6],
        none, none, UIElements.normal, 0);

    score5Item = UIElements.createText("y",
        "1" + strings.elementAt(4),
        5 + ((UIElements.smallFont
            .stringWidth(
                "5" + strings.elementAt(4)) + 5)
            << 2),
        "p", "1", UIElements.bkColor, "", UIElements.smallFont, colors[6],
        none, none, UIElements.normal, 0);

    // Link at the foot of the comment list; activating it opens an input box for a new comment.
    moreCommentItem = UIElements.createText("y",
        "[" + strings.elementAt(3) + "]",
        (UIElements.bodyFont.getHeight() / 2), "n", "", UIElements.bkColor, "",
        UIElements.smallFont, colors[6], none, none,
        UIElements.normal, 0);

    // Comment paging buttons whose f holds the list offset sent as pn, in steps of five.
    // lastButton is right-aligned 3 pixels from the screen edge, nextButton ends 2 pixels to its
    // left, and parseSegment places the others relative to nextButton.
    firstButton = UIElements.createText("y",
        "[" + strings.elementAt(5) + "]", 0, "s", "0",
        UIElements.bkColor, "", UIElements.smallFont, colors[6], none,
        none, UIElements.normal, 0);
    lastButton = UIElements
        .createText("y",
            "[" + strings.elementAt(6) + "]",
            screenWidth - 3
                - UIElements.smallFont
                .stringWidth(
                    "[" + strings.elementAt(6) +
                        "]"),
            "s", "0", UIElements.bkColor, "", UIElements.smallFont, colors[6],
            none, none, UIElements.normal, 0);
    nextButton = UIElements.createText("y", "[>]",
        Integer.parseInt(lastButton.get("d").toString())
            - UIElements.smallFont.stringWidth("[>]") - 2,
        "s", "5", UIElements.bkColor, "", UIElements.smallFont, colors[6],
        none, none, UIElements.normal, 0);

    previouButton = UIElements.createText("y", "[<]", 0, "s", "0",
        UIElements.bkColor, "", UIElements.smallFont, colors[6],
        none, none, UIElements.normal, 0);

    // Width of the label column: the wider of the id label and the password label (strings 9),
    // plus 5. Labels are drawn at leftWidth minus their own width so their right edges line up,
    // and editable fields start at leftWidth + 6.
    leftWidth = UIElements.bodyFont
        .stringWidth(
            getParamConfig("idName") + ":");
    if (UIElements.bodyFont
        .stringWidth(
            getParamConfig("idName") + ":") <
        UIElements.bodyFont
            .stringWidth(
                strings.elementAt(9).toString() + ":")) {
      leftWidth = UIElements.bodyFont
          .stringWidth(
              strings.elementAt(9).toString() + ":");
    }
    leftWidth += 5;
    // cmdSend and cmdReset share a label but are distinct objects. keyInputHandler tells them
    // apart by identity: cmdSend stores the edited field text and cmdReset posts a comment.
    cmdSend = new Command(strings.elementAt(7).toString(),
        Command.OK, 0);
    cmdReset = new Command(strings.elementAt(7).toString(),
        Command.OK, 0);
    cmdBack = new Command(strings.elementAt(8).toString(),
        Command.BACK, 1);
    // Popups start at three quarters of the screen size.
    popupFullScreen = "n";
    updateViewSize();
    createMenu();
    // Built only once, because the field is static.
    if (cpInfo == null) {
      String name = getParamConfig("cpname");
      String cpUrl = getParamConfig("cpurl");

      cpInfo = new Hashtable();
      cpInfo.put("e", name);
      cpInfo.put("f", "&");
      cpInfo.put("p", cpUrl);
    }
  }

  /**
   * Parses the ini resource line by line. A [Settings] header switches to name=value pairs, with
   * each column entry kept in order for createMenu. A [Language] header switches to collecting raw
   * lines into strings. Empty lines and lines before either header are ignored. An exception keeps
   * whatever was read so far, and the key, notice flag and colours below are set in either case.
   */
  private void loadConfig() {
    portalInfoTable = new Hashtable();
    strings = new Vector();
    columns = new Vector();

    try {
      String content = ConfigFlags.readConfigText("/snsInfo.ini");
      String[] lines = ConfigFlags.splitString(content, "\r\n");
      int state = 0;
      for (int i = 0; i < lines.length; i++) {
        String line = lines[i];
        if (line != null && !line.equals("")) {
          if (line.indexOf("[Settings]") >= 0) {
            state = 1;
          } else if (line.indexOf("[Language]") >= 0) {
            state = 2;
          } else {
            switch (state) {
              case 1: {
                // Only the first = splits, so a value may contain more = signs; a line without any
                // = is skipped.
                int idx = line.indexOf("=");
                if (idx >= 0) {
                  String name = line.substring(0, idx);
                  String value = line.substring(idx + 1, line.length());
                  if (name.equals("column")) {
                    columns.addElement(value);
                    break;
                  }
                  portalInfoTable.put(name, value);
                }
                break;
              }
              case 2:
                strings.addElement(line);
                break;
              default:
                break;
            }
          }
        }
      }
    } catch (Exception e) {}
    if (!getParamConfig("key1").equals("")) {
      key = ConfigFlags.hashKey("KEY_PLACEHOLDER", getParamConfig("key1"));
    }
    if (getParamConfig("showMsg").equals("n")) {
      showFalg = "n";
    }
    colors = new int[10];
    String[] values;
    // The colour list must hold exactly ten comma-separated integers, or every colour stays 0. A
    // non-numeric entry in a ten-item list throws out of the constructor.
    if (!getParamConfig("colors").equals("")
        && (values = ConfigFlags.splitString(getParamConfig("colors"), ",")).length == 10) {
      for (int i = 0; i < values.length; i++) {
        colors[i] = Integer.parseInt(values[i]);
      }
    }
  }

  /**
   * Sizes the popup: the full screen minus a 2-pixel margin on each side, or three quarters of
   * each dimension (240 by 320 gives 180 by 240). It also marks the current press as used, so its
   * release does not select an item.
   */
  private void updateViewSize() {
    ignoreRelease = "y";
    if (popupFullScreen == "y") {
      popupWidth = screenWidth - 4;
      popupHeight = screenHeight - 4;
    } else {
      popupWidth = (screenWidth / 4) * 3;
      popupHeight = (screenHeight / 4) * 3;
    }
  }

  /**
   * Popup record keys: a type, s title, g and h left label and action, e and f right label and
   * action, c list of paragraphs, o optional image, p link. q (content height) and m (scroll
   * offset) start at 0; drawPopup and the scroll handlers update them.
   */
  private static Hashtable newItem(String type, String title, String leftLabel, String leftAction,
      String rightLabel, String rightAction,
      Vector text, Image icon, int height, String link) {
    Hashtable item = new Hashtable();
    item.put("a", type);
    item.put("s", title);
    item.put("e", rightLabel);
    item.put("f", rightAction);
    item.put("g", leftLabel);
    item.put("h", leftAction);
    item.put("c", text);
    if (icon != null) {
      item.put("o", icon);
    }
    item.put("q", new Integer(0));
    item.put("m", new Integer(0));
    item.put("p", link);
    return item;
  }

  /**
   * Page record keys: F title, G page code, A loaded, B expanded, C fixed (cannot collapse), D
   * needs login, E loads automatically with other requests, p URL (empty means the default). All
   * flags are the literals "y" or "n".
   */
  private static Hashtable newMenuItem(String title, String code,
      String loaded, String expanded, String fixed, String needLogin, String autoLoad, String link) {
    Hashtable item = new Hashtable();
    item.put("F", title);
    item.put("G", code);
    item.put("A", loaded);
    item.put("B", expanded);
    item.put("C", fixed);
    item.put("D", needLogin);
    item.put("E", autoLoad);
    item.put("p", link);
    return item;
  }

  /**
   * Replaces the page's rows with the login form. Once a loginKey is held, the form shows the name
   * and a masked password with a show/hide toggle. Otherwise it builds editable name and password
   * inputs, plus a link that starts login (action w) when no user name is stored yet. doLines is
   * applied to the finished list.
   */
  private void createFormInputBox(Hashtable menuItem) {
    Vector text = new Vector();
    Vector line;
    Hashtable item;

    if (loginKey != null && !loginKey.equals("")) {
      line = new Vector();
      item = UIElements.createText("n",
          (getParamConfig("idName") + "：" + this.userName),
          leftWidth -
              UIElements.bodyFont.stringWidth(
                  getParamConfig("idName") + ":"),
          "", "", UIElements.bkColor, "", UIElements.bodyFont,
          colors[1], none, none,
          UIElements.normal, 0);
      line.addElement(item);
      item = UIElements.createLine(line, screenWidth, oneLineHeight + 3,
          colors[2], none, "n", "", "");
      text.addElement(item);

      line = new Vector();
      hidePasswordText = UIElements.createText("n",
          strings.elementAt(9).toString() + "：" +
              showStar,
          leftWidth -
              UIElements.bodyFont
                  .stringWidth(
                      strings.elementAt(9).toString() +
                          ":"),
          "", "", UIElements.bkColor, "", UIElements.bodyFont,
          colors[1], none, none,
          UIElements.normal, 0);
      line.addElement(hidePasswordText);

      // The toggle goes at leftWidth plus the width of the real password plus 12, so it stays
      // clear of the password text when that text is shown.
      showPasswordText.put("d",
          new Integer(leftWidth + UIElements.bodyFont.stringWidth(password) +
              12));
      line.addElement(showPasswordText);
      item = UIElements.createLine(line, screenWidth, oneLineHeight + 3,
          colors[2], none, "n", "", "");
      text.addElement(item);
    } else {
      line = new Vector();
      // Inputs are 12 sample characters wide, narrowed to end 3 pixels before the screen edge when
      // that width does not fit.
      int inputWidth = UIElements.bodyFont.stringWidth("ABCDEABCDEAB");
      if (inputWidth + leftWidth > screenWidth) {
        inputWidth = screenWidth - leftWidth - 3;
      }
      userNameText = UIElements.createInput("y", userName, leftWidth + 6, "n",
          "", UIElements.bkColor, "userName", UIElements.bodyFont,
          colors[1],
          colors[0], colors[1], inputWidth, oneLineHeight, 12, "y");
      item = UIElements.createText("n", (getParamConfig("idName") + "："),
          leftWidth -
              UIElements.bodyFont.stringWidth(
                  getParamConfig(
                      "idName") +
                      ":"),
          "", "", UIElements.bkColor, "", UIElements.bodyFont,
          colors[1], none, none,
          UIElements.normal, 0);
      line.addElement(item);
      line.addElement(userNameText);
      item = UIElements.createLine(line, screenWidth, oneLineHeight + 3,
          colors[2], none, "n", "", "");
      text.addElement(item);

      line = new Vector();
      item = UIElements
          .createText("n",
              strings.elementAt(9).toString() + "：",
              leftWidth -
                  UIElements.bodyFont
                      .stringWidth(
                          strings.elementAt(9).toString() +
                              ":"),
              "", "", UIElements.bkColor, "", UIElements.bodyFont,
              colors[1], none, none,
              UIElements.normal, 0);
      line.addElement(item);
      passwordText = UIElements.createInput("y", password, leftWidth + 6,
          "n", "", "h", "password", UIElements.bodyFont, colors[1],
          colors[0], colors[1], inputWidth, oneLineHeight, 20, "n");
      line.addElement(passwordText);
      item = UIElements.createLine(line, screenWidth, oneLineHeight + 3,
          colors[2], none, "n", "", "");
      text.addElement(item);

      if (userName == null || userName.equals("")) {
        line = new Vector();
        item = UIElements.createText("y", strings
            .elementAt(10).toString() +
            getParamConfig("idName"), 5, "w", "", UIElements.bkColor, "",
            UIElements.bodyFont, colors[6], none,
            none, UIElements.normal, 0);
        line.addElement(item);
        item = UIElements.createLine(line, screenWidth, oneLineHeight, colors[2],
            none, "n", "", "");
        text.addElement(item);
      }
    }
    UIElements.doLines(text, 1, colors[2], screenWidth);
    menuItem.put("c", text);
  }

  /**
   * Sets a row's background and the foreground of its first cell. It marks a page title as
   * expanded (colors 6 on 0) or collapsed (colors 4 on 1).
   */
  private static void setRowColors(Hashtable item, int bgColor, int fgColor) {
    item.put("k", new Integer(bgColor));
    Vector line = (Vector) item.get("c");
    item = (Hashtable) line.elementAt(0);
    item.put("j", new Integer(fgColor));
  }

  /**
   * Rebuilds the cre page after its first three rows. It adds an image row, or without an image a
   * link that loads the page, then a title link, the body wrapped to the screen width minus 8, and
   * a closing link. The title and closing links both open the given URL. The title row is coloured
   * as expanded.
   */
  private void updateWideSlot(Hashtable pane, String title, String body, String link, Image img) {
    Vector rows = (Vector) pane.get("c");
    setRowColors((Hashtable) rows.elementAt(1), colors[6], colors[0]);
    while (rows.size() > 3) {
      rows.removeElementAt(3);
    }

    Vector line = new Vector();
    if (img != null) {
      line.addElement(UIElements.createImageItem("n", img, 5, "", "",
          UIElements.bkColor, "", none));
      rows.addElement(UIElements.createLine(line, screenWidth, img.getHeight(),
          colors[3], none, "n", "", ""));
    } else {
      line.addElement(UIElements.createText("y",
          strings.elementAt(12).toString(),
          5, "q", "cre", UIElements.bkColor, "",
          UIElements.smallFont, colors[6],
          none, none, UIElements.normal, 0));
      rows.addElement(UIElements.createLine(line, screenWidth,
          oneLineHeight, colors[3],
          none, "n", "", ""));
    }

    Hashtable item = UIElements.createText("y",
        title, 5, "&", link,
        UIElements.bkColor, "", UIElements.smallFont, colors[6],
        none, none, UIElements.normal, 0);

    // When this page is the selected one, the new title link becomes the selection and the view
    // scrolls up past the image and one line. A 50-pixel image with 18-pixel lines lowers scrollY
    // by 36 + 18 = 54.
    if (selectedItemInPages == indexOfPage("cre")) {
      selectedItem = item;
      if (img != null) {
        scrollY -= img.getHeight() / oneLineHeight * oneLineHeight;
      }

      scrollY -= oneLineHeight;
    }
    line = new Vector();
    line.addElement(item);
    rows.addElement(UIElements.createLine(line, screenWidth, oneLineHeight,
        colors[3], none, "n", "", ""));

    String[] bodyLines = wrapText(body, UIElements.bodyFont, screenWidth - 8);
    for (int i = 0; i < bodyLines.length; i++) {
      Vector textLine = new Vector();
      textLine.addElement(UIElements.createText("n", bodyLines[i], 5, "", "",
          UIElements.bkColor, "", UIElements.bodyFont,
          colors[1], none, none,
          UIElements.normal, 0));
      rows.addElement(UIElements.createLine(textLine, screenWidth, oneLineHeight,
          colors[3], none, "n", "", ""));
    }
    Vector textLine = new Vector();
    textLine.addElement(UIElements.createText("y", strings
        .elementAt(13).toString(), 5, "&", link,
        UIElements.bkColor, "", UIElements.smallFont, colors[6],
        none, none, UIElements.normal, 0));
    rows.addElement(UIElements.createLine(textLine, screenWidth, oneLineHeight,
        colors[3], none, "n", "", ""));
    pane.put("c", rows);
  }

  /**
   * Builds pages in order: the untitled top page, one page per column, and a footer page coded b.
   * Each titled page gets header rows, and the content builders keep the first three rows when
   * they replace content. Special pages then get initial content: the login form, the logo row on
   * the top page, the cre slot from settings, and a download link on dnew.
   */
  private void createMenu() {
    Hashtable top = newMenuItem("", "top", "y", "y", "y", "n", "n", "");
    pages.addElement(top);
    for (int i = 0; i < columns.size(); i++) {
      // Column format: title, code, then five y/n flags for loaded, expanded, fixed, needs login
      // and autoload. Fewer than seven fields throws. ${G} in the title becomes the game name.
      String[] fields = ConfigFlags
          .splitString(
              columns.elementAt(i).toString(), ",");
      String title = ConfigFlags.replace(fields[0], "${G}", gameName);
      String code = "";
      String loaded = "n";
      String expanded = "n";
      String fixed = "n";
      String needLogin = "n";
      String autoLoad = "n";
      String link = "";
      if (fields[2].equals("y")) {
        loaded = "y";
      }
      if (fields[3].equals("y")) {
        expanded = "y";
      }
      if (fields[4].equals("y")) {
        fixed = "y";
      }
      if (fields[5].equals("y")) {
        needLogin = "y";
      }
      if (fields[6].equals("y")) {
        autoLoad = "y";
      }
      // Known codes are stored as string literals because later checks compare codes with ==. An
      // unknown code becomes the empty string.
      if (fields[1].equals("login")) {
        code = "login";
      } else if (fields[1].equals("loadscore")) {
        code = "loadscore";
      } else if (fields[1].equals("gc")) {
        code = "gc";
      } else if (fields[1].equals("gameuser")) {
        code = "gameuser";
      } else if (fields[1].equals("willplay")) {
        code = "willplay";
      } else if (fields[1].equals("playedgame")) {
        code = "playedgame";
      } else if (fields[1].equals("hotgame")) {
        code = "hotgame";
      } else if (fields[1].equals("plog")) {
        code = "plog";
      } else if (fields[1].equals("cre")) {
        code = "cre";
      } else if (fields[1].equals("login")) {
        code = "login";
      } else if (fields[1].equals("dnew")) {
        code = "dnew";
      }

      Hashtable page = newMenuItem(title, code, loaded, expanded, fixed, needLogin, autoLoad, link);
      pages.addElement(page);
    }
    for (int i = 0; i < pages.size(); i++) {
      Hashtable pane = (Hashtable) pages.elementAt(i);
      if (!pane.get("F").equals("")) {
        Vector text = new Vector();
        UIElements.doLines(text, 1, colors[2], screenWidth);
        Vector titleLine = new Vector();
        titleLine.addElement(UIElements.createText("n",
            pane.get("F").toString(),
            5,
            "", "", UIElements.bkColor, "", UIElements.titleFont,
            colors[1],
            none, none,
            UIElements.normal, 0));
        // Title rows of non-fixed pages are passed as selectable with action m, which linkRowHit
        // uses to expand or collapse the page.
        text.addElement(UIElements.createLine(titleLine, screenWidth,
            oneLineHeight + 4, colors[4],
            none,
            ((Hashtable) pages.elementAt(i))
                .get("C") == "y" ?
                "n" : "y", "m", ""));

        UIElements.doLines(text, 1, colors[2],
            screenWidth);
        pane.put("c", text);
      }
    }
    if (indexOfPage("login") != -1) {
      createFormInputBox((Hashtable) pages.elementAt(indexOfPage("login")));
    }

    Hashtable topPage = (Hashtable) pages.elementAt(indexOfPage("top"));
    Vector text = new Vector();

    Vector line = new Vector();
    line.addElement(UIElements.createSpacer(UIElements.bkColor, 0,
        screenWidth, 1, none, none));
    text.addElement(UIElements.createLine(line, screenWidth, 1,
        none, none, "n", "", ""));
    line = new Vector();
    line.addElement(UIElements.createImageItem("n", logoImage, 15, "", "",
        UIElements.bkColor, "", none));
    // The second image is right-aligned 5 pixels from the edge, and the row takes the height of
    // the taller image.
    line.addElement(UIElements.createImageItem("n", refreshImage,
        screenWidth - 5 - refreshImage.getWidth(), "",
        "", UIElements.bkColor, "", none));
    text.addElement(UIElements.createLine(line, screenWidth,
        logoImage.getHeight() > refreshImage.getHeight() ?
            logoImage.getHeight() : refreshImage.getHeight(),
        none, none, "n", "", ""));
    topPage.put("c", text);

    Hashtable footer = newMenuItem("", "b", "y", "y", "y", "n", "n", "");
    Vector footerText = new Vector();
    UIElements.doLines(footerText, 1, colors[2], screenWidth);
    line = new Vector();
    line.addElement(UIElements.createText("n", "v1.3.6", 5, "", "",
        UIElements.bkColor, "", UIElements.bodyFont,
        colors[1], none, none, UIElements.normal, 0));
    footerText.addElement(UIElements.createLine(line, screenWidth, oneLineHeight,
        colors[2], none, "n", "", ""));
    footer.put("c", footerText);
    pages.addElement(footer);

    if (indexOfPage("cre") != -1) {
      updateWideSlot((Hashtable) pages.elementAt(indexOfPage("cre")), getParamConfig("creName"),
          getParamConfig("creBody"), getParamConfig("creUrl"), null);
    }
    if (indexOfPage("dnew") != -1) {
      Hashtable pane = (Hashtable) pages.elementAt(indexOfPage("dnew"));
      Vector lines = (Vector) pane.get("c");

      Vector logLine = new Vector();

      // Adds a row with a link that opens a fixed download address; the label includes the user
      // agent value.
      logLine.addElement(UIElements.createText("y",
          "下载" + userAgent + "机型最新客户端",
          UIElements.bodyFont.getHeight() / 2, "&",
          "http://wap.baidu.com", UIElements.bkColor, "", UIElements.smallFont,
          colors[6], none, none,
          UIElements.normal, 0));
      lines.addElement(UIElements.createLine(logLine, screenWidth,
          oneLineHeight + 3, colors[3],
          none, "n", "", ""));
      pane.put("c", lines);
    }
    columns = null;
  }

  /**
   * Returns null, after printing the trace, when the resource cannot be read.
   */
  private static Image loadImage(String key) {
    Image image = null;
    try {
      image = Image.createImage(key);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return image;
  }

  /**
   * Public entry point. It remembers the display and the screen to return to, builds the instance
   * once, and then either hands the CP URL to the platform and returns (when isjumpcp is y) or
   * starts the worker and shows the canvas. The calling thread then repaints every 33 ms while
   * running and repaintOnCreate both hold. With repaintOnCreate true, the call returns only after
   * the portal closes.
   */
  public static void create(MIDlet m, Displayable d, String tag,
      String gameName, String rop,
      int width, int height, int softKey1, int softKey2) {
    display = Display.getDisplay(m);
    current = d;
    if (pc == null) {
      pc = new PortalCanvas(m, tag, gameName, rop, width, height,
          softKey1, softKey2);
    }
    pc.juliDianChuan = rop;
    if (pc.getParamConfig("isjumpcp").toLowerCase().equals("y")) {
      openUrl(m, pc.getParamConfig("cpurl"));
      return;
    }
    running = true;
    new Thread(pc).start();
    display.setCurrent(pc);
    while (running && repaintOnCreate) {
      try {
        pc.repaint();
        pc.serviceRepaints();
      } catch (Exception e) {
      }
      sleep(33L);
    }
  }

  /**
   * Worker loop: runs the task chosen by actionType, then clears it and repaints. keyInputHandler
   * and parseSegment read actionType (8 and 7) while they run, so it must stay set until the task
   * returns. An exception also clears the task. When running turns false, the previous screen is
   * shown again.
   */
  public final void run() {
    while (running) {
      try {
        switch (actionType) {
          case 1:
            changeMenu();
            break;
          case 2:
          case 8:
            keyInputHandler();
            break;
          case 3:
            updateScore();
            break;
          case 4:
            loadLinkedPage();
            break;
          case 5:
            queryCommentItem();
            break;
          case 6:
            visitCPPage();
            break;
          case 7:
            showItemDetail();
            break;
          case 9:
            loginHandler();
            break;
          default:
            break;
        }

        actionType = 0;
        repaint();
        serviceRepaints();
        sleep(33L);
      } catch (Exception ex) {
        actionType = 0;
      }
    }
    display.setCurrent(current);
  }

  /**
   * Opens the selected page. If the page is not loaded yet, it is requested first, after the login
   * check for pages that need one; a failed request leaves the layout unchanged. Then every other
   * expanded page that is not fixed collapses, this page expands, and navRequest 4 rebuilds the
   * selection list.
   */
  private void changeMenu() {
    navRequest = -1;
    if (selectedItemInPages < 0) {
      sleep(33L);
      return;
    }
    Hashtable pane = (Hashtable) pages.elementAt(selectedItemInPages);
    String loaded = pane.get("A").toString();
    pane.get("D").toString();
    pane.get("E").toString();
    int result = 0;
    if (loaded == "n") {
      if (pane.get("D") == "y" && needsLogin()) {
        return;
      }
      StringBuffer paras = addCommonParams(new StringBuffer(), pane.get("G").toString(), tag);
      result = sendWithRetry(getPageUrl(selectedItemInPages), paras.toString());
    }
    if (loaded != "y" && result < 0) {
      return;
    }
    for (int i = 0; i < pages.size(); i++) {
      Hashtable other = (Hashtable) pages.elementAt(i);
      if (other.get("B") == "y" && other.get("C") == "n") {
        other.put("B", "n");
        setRowColors((Hashtable) ((Vector) other.get("c")).elementAt(1), colors[4], colors[1]);
      }
    }
    pane.put("B", "y");
    setRowColors((Hashtable) ((Vector) pane.get("c")).elementAt(1), colors[6], colors[0]);
    navRequest = 4;
  }

  /**
   * Shows the prepared input box and blocks until a command is chosen. Back leaves everything as
   * it was. Send stores the text in the selected input item and copies both credential inputs into
   * userName and password. Reset posts the text as a comment: as a reply (t=r, oid from the
   * selected comment) when actionType is 8, or as a new comment (t=s) when the more-comments link
   * is selected.
   */
  private void keyInputHandler() {
    if (inputBox != null) {
      showAndWait(inputBox);
    }
    String text;
    // Only comment text is URL-encoded here, because it is appended directly to the form body.
    if ((text = inputBox.getString()) != null && text.length() > 0 && lastCommand == cmdReset) {
      text = urlEncode(text, "UTF-8");
    }
    inputBox = null;
    if (lastCommand != cmdBack) {
      if (lastCommand == cmdSend) {
        if (selectedItem.get("a") == "3") {
          selectedItem.put("c", text);
        }
        userName = userNameText.get("c").toString();
        password = passwordText.get("c").toString();
      } else if (lastCommand == cmdReset) {
        if (actionType == 8) {
          StringBuffer buffer = addCommonParams(new StringBuffer(), "gc", tag);
          buffer.append("&cnt=" + text);
          buffer.append("&t=r");
          buffer.append("&oid=" + selectedItem.get("f"));
          sendWithRetry(getPageUrl(selectedItemInPages), buffer.toString());
          selectedItem = moreCommentItem;
        } else if (selectedItem == moreCommentItem) {
          StringBuffer buffer = addCommonParams(new StringBuffer(), "gc", tag);
          buffer.append("&cnt=" + text);
          buffer.append("&t=s");
          sendWithRetry(getPageUrl(selectedItemInPages), buffer.toString());
        }
      }
      navRequest = 4;
    }
  }

  /**
   * Sends the score held in the selected rating link as a doscore request, and the reply redraws
   * the score page. Without stored credentials nothing is sent, and needsLogin shows a prompt.
   */
  private void updateScore() {
    if (!needsLogin()) {
      StringBuffer paras = new StringBuffer();
      paras = addCommonParams(paras, "doscore",
          tag);
      paras.append("&score=" +
          selectedItem.get("f").toString());
      sendWithRetry(getPageUrl(selectedItemInPages), paras.toString());
      navRequest = 4;
    }
  }

  /**
   * Requests the page code held in the selected link's f value, such as cre from the slot
   * placeholder or plog from the reload link.
   */
  private void loadLinkedPage() {
    StringBuffer paras = addCommonParams(new StringBuffer(), selectedItem.get("f").toString(), tag);
    sendWithRetry(getPageUrl(selectedItemInPages), paras.toString());
    navRequest = 4;
  }

  /**
   * Fetches one page of comments: the selected page's code with t=v, and pn set to the offset held
   * by the selected paging button.
   */
  private void queryCommentItem() {
    StringBuffer paras = new StringBuffer();
    paras = addCommonParams(paras, ((Hashtable) pages.elementAt(selectedItemInPages)).get("G")
        .toString(), tag);
    paras.append("&t=v");
    paras.append("&pn=" + selectedItem.get("f").toString());
    sendWithRetry(getPageUrl(selectedItemInPages), paras.toString());
    navRequest = 4;
  }

  private void visitCPPage() {
    openUrl(midlet, goToUrl);
  }

  /**
   * For the gc page, asks for one comment thread (t=d, oid from the selected item). For the
   * game-list pages, sends qgi with the selected game's code in place of gameCode, plus the user
   * id. Any other code sends an empty body.
   */
  private void showItemDetail() {
    String code = ((Hashtable) pages.elementAt(selectedItemInPages)).get("G").toString();
    StringBuffer buffer = new StringBuffer();
    if (code == "gc") {
      buffer = addCommonParams(buffer, ((Hashtable) pages.elementAt(selectedItemInPages))
          .get("G").toString(), tag);
      buffer.append("&t=d");
      buffer.append("&oid=" + selectedItem.get("f"));
    } else if (code == "willplay" || code == "playedgame" || code == "hotgame") {
      buffer = addCommonParams(new StringBuffer(), "qgi", selectedItem.get("f").toString());
      buffer.append("&uid=" + userId);
    }
    sendWithRetry(getPageUrl(selectedItemInPages), buffer.toString());
  }

  /**
   * Does its work only when the notice popup is not shown on this call. After
   * ConfigFlags.startLogin it rereads the stored config. When entry 2 is set, the stored name and
   * password go into the inputs and fields, and a hotgame request is sent with the credentials
   * that addCommonParams adds.
   */
  private void loginHandler() {
    if (!showFirstPopup()) {
      ConfigFlags.startLogin(midlet, this, tag);
      String[] config = ConfigFlags.readConfig(midlet, tag);
      if (config[2] != null && !config[2].equals("")) {
        userNameText.put("c", config[0]);
        passwordText.put("c", config[1]);
        userName = userNameText.get("c").toString();
        password = passwordText.get("c").toString();

        StringBuffer paras = new StringBuffer();
        paras = addCommonParams(paras, "hotgame", tag);
        sendWithRetry(getPageUrl(selectedItemInPages), paras.toString());
        navRequest = 4;
      }
    }
  }

  /**
   * When the platform accepts the request, the MIDlet is destroyed and both loops stop. A refusal
   * or an exception leaves the portal running.
   */
  private static void openUrl(MIDlet m, String uri) {
    try {
      if (m.platformRequest(uri)) {
        m.notifyDestroyed();
        running = false;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * A page's own link wins; an empty link gives key followed by url.
   */
  private String getPageUrl(int idx) {
    Hashtable item = (Hashtable) pages.elementAt(idx);
    String link = item.get("p").toString();
    if (link == null || link.equals("")) {
      link = key + url;
    }
    return link;
  }

  /**
   * Returns true, after setting a prompt message, when the user name or password is empty. When a
   * login page exists, it also selects the name input, scrolls to the top and asks for a rebuild.
   */
  private boolean needsLogin() {
    boolean result = false;
    if (("".equals(userName)) || ("".equals(password))) {
      if (indexOfPage("login") == -1) {
        message = strings.elementAt(27).toString();
      } else {
        selectedItem = userNameText;
        navRequest = 4;
        scrollY = 0;
        message =
            strings.elementAt(14).toString();
      }
      result = true;
    }
    return result;
  }

  /**
   * Appends the shared form fields to paras and returns the same buffer. keytext lists the page
   * codes the reply should cover, joined by colons: userinfo when name and password are sent, then
   * code, then every other unloaded page that loads automatically and either needs no login or has
   * credentials. Example: when logged out, code gc plus an unloaded autoload cre page give
   * keytext=gc:cre.
   */
  private StringBuffer addCommonParams(StringBuffer paras, String code, String tag) {
    StringBuffer result = paras;
    String keyText = "";
    result.append("locale=" + getParamConfig("locale"));
    result.append("&gameCode=" + tag);
    result.append("&cp=" + cpId);
    result.append("&ua=" + userAgent);
    result.append("&rop=" + juliDianChuan);

    // A held loginKey is sent instead of the name and password, which are sent URL-encoded only
    // while no key is held.
    if (!("".equals(userName)) && (!"".equals(password))) {
      if (loginKey != null && !loginKey.equals("")) {
        result.append("&key=" + loginKey);
      } else {
        result.append("&u=" + urlEncode(userName, "UTF-8"));
        result.append("&p=" + urlEncode(password, "UTF-8"));
        keyText = "userinfo";
      }
    }

    if (code != null && !("".equals(code))) {
      if (("".equals(keyText))) {
        keyText = code;
      } else {
        keyText += ":" + code;
      }
    }

    // Pages not loaded yet that load automatically are requested together
    for (int i = 0; i < pages.size(); i++) {
      if (((Hashtable) pages.elementAt(i)).get("A") == "n"
          && code != ((Hashtable) pages.elementAt(i))
          .get("G")) {
        if (((Hashtable) pages.elementAt(i)).get("E") == "y" &&
            ((!"".equals(userName) && !"".equals(password)) ||
                ((Hashtable) pages.elementAt(i)).get("D") != "y")) {
          String pageCode = ((Hashtable) pages.elementAt(i)).get("G")
              .toString();
          if (("".equals(keyText))) {
            keyText += pageCode;
          } else {
            keyText += ":" + pageCode;
          }
        }
      }
    }

    result.append("&keytext=" + keyText);
    return result;
  }

  /**
   * Runs on the UI thread. It accepts only the three input-box commands from the current box,
   * records the chosen command and releases showAndWait in the worker.
   */
  public final void commandAction(Command c, Displayable d) {
    if (d != inputBox) {
      return;
    }
    if (inputBox == null) {
      return;
    }
    if (c != cmdBack && c != cmdSend
        && c != cmdReset) {
      return;
    }

    this.lastCommand = c;
    showInputBox = false;
  }

  /**
   * Handles taps that act at press time: dismissing a message, the popup buttons and title bar,
   * and the bottom bar. Example: on a 240 by 320 screen with a 180 by 240 popup, the popup spans x
   * 30 to 210 and y 40 to 280, and its left button covers x up to 120. On the bottom bar, taps at
   * x up to 80 exit and taps from x 160 run the right soft key action.
   */
  protected final void pointerPressed(int x, int y) {
    pointDown = y;
    dragDelta = 0;
    if (actionType != 0) {
      return;
    }

    ignoreRelease = "n";
    if (this.message != null) {
      this.message = null;
      pointDown = -1;
      ignoreRelease = "y";
      return;
    }

    if (popupWindow != null &&
        popupWindow.get("a").toString() == "3" &&
        x >= (screenWidth - popupWidth) / 2 &&
        x <= screenWidth - (screenWidth - popupWidth) / 2 &&
        y >= (screenHeight - popupHeight) / 2 &&
        y <= screenHeight - (screenHeight - popupHeight) / 2) {

      if (y >= screenHeight - (screenHeight - popupHeight) / 2 - horizontalLineHeight &&
          x <= screenWidth / 2) {
        onMenuAction(popupWindow.get("h").toString());
      } else if (y >= screenHeight - (screenHeight - popupHeight) / 2 -
          horizontalLineHeight &&
          x > screenWidth / 2) {
        onMenuAction(popupWindow.get("f").toString());
      }
      // A tap on the popup's title bar toggles the popup between full-screen and normal size.
      if (y <= (screenHeight - popupHeight) / 2 + horizontalLineHeight) {
        popupFullScreen = popupFullScreen == "y" ? "n" : "y";
        updateViewSize();
      }
    }
    // onMenuAction and updateViewSize set this flag above, so a tap the popup already used does
    // not reach the bottom bar or select an item on release.
    if (ignoreRelease == "y") {
      return;
    }
    if (y >= screenHeight - horizontalLineHeight && x <= screenWidth / 3) {
      onMenuAction("!");
      return;
    }
    if (y >= screenHeight - horizontalLineHeight &&
        x >= screenWidth - screenWidth / 3) {
      onMenuAction((String) cpInfo.get("f"));
    }
  }

  /**
   * Selects the first item, in drawing order, whose hit box contains the point, and asks the next
   * paint to activate it (navRequest 3). Nothing happens while a popup is open or after the press
   * or a drag has been used.
   */
  protected final void pointerReleased(int x, int y) {
    if (ignoreRelease == "n" && popupWindow == null) {
      int selectedIdx = -1;
      if (hitBoxes != null) {
        for (int i = 0; i < hitBoxes.size(); i++) {
          Hashtable hitBox = (Hashtable) hitBoxes.elementAt(i);

          // Hit box keys: d left, m top, r width, q height; points on an edge count as inside.
          int left = Integer.parseInt(hitBox.get("d").toString());
          int top = Integer.parseInt(hitBox.get("m").toString());
          int width = Integer.parseInt(hitBox.get("r").toString());
          int height = Integer.parseInt(hitBox.get("q").toString());

          if (x >= left && x <= left + width && y >= top &&
              y <= top + height) {
            selectedIdx = i;
            break;
          }
        }
      }
      if (selectedIdx >= 0) {
        selectedItem = (Hashtable) selectableItems.elementAt(selectedIdx);
        ignoreRelease = "y";
        navRequest = 3;
      }
    }
  }

  /**
   * Moves of more than 2 pixels scroll, and mark the gesture so the release selects nothing. In a
   * popup, the offset m follows the finger: upward drags move the content only while more lies
   * below, and m never rises above 0. The page view scrolls twice the distance, so dragging 10
   * pixels up lowers scrollY by 20.
   */
  public final void pointerDragged(int x, int y) {
    if (actionType != 0) {
      return;
    }

    dragDelta = (pointDown - y);

    if (popupWindow != null && popupWindow.get("a") != null) {
      if (dragDelta < -2 || dragDelta > 2) {
        ignoreRelease = "y";
        int contentHeight = Integer.parseInt(popupWindow.get("q").toString());
        int popupScroll = Integer.parseInt(popupWindow.get("m").toString());
        if (dragDelta <= 0 || popupScroll + contentHeight > popupHeight - horizontalLineHeight * 3) {
          popupScroll = popupScroll - dragDelta;
        }

        if (popupScroll > 0) {
          popupScroll = 0;
        }
        popupWindow.put("m", new Integer(popupScroll));
      }
      return;
    }

    if (dragDelta < -2 || dragDelta > 2) {
      ignoreRelease = "y";
      scrollY = scrollY - (dragDelta << 1);
      pointDown = x;
      pointDown = y;
      // scrollY is capped at 0 first, then raised so the content's bottom stays at the bottom bar.
      // When the content is shorter than the view, the second step decides.
      if (scrollY > 0) {
        scrollY = 0;
      }
      if (clentHeight + scrollY < screenHeight - horizontalLineHeight) {
        scrollY = screenHeight - horizontalLineHeight - clentHeight;
      }
      // Rebuilds the hit boxes for the new positions.
      navRequest = 4;
    }
  }

  /**
   * Maps the key, then ignores it while a task runs, uses it only to dismiss an open message,
   * sends it to the popup when one is open, and otherwise turns it into a navRequest for the next
   * paint. Soft keys become 9 (left) and 10 (right). GAME_A and GAME_B have those same values,
   * which is why those game actions are cleared.
   */
  protected final void keyPressed(int keyCode) {
    if (AppUtil.isPaused()) {
      return;
    }
    int key = 0;

    try {
      key = getGameAction(keyCode);
    } catch (Exception e) {
    }
    if (keyCode == leftKeyCode) {
      key = 9;
    } else if (keyCode == rightKeyCode) {
      key = 10;
    } else if (keyCode == Canvas.KEY_POUND) { // #
      key = Canvas.KEY_POUND;
    } else if (keyCode == Canvas.KEY_NUM0) { // 0
      key = Canvas.KEY_NUM0;
    } else if (key == Canvas.GAME_A || key == Canvas.GAME_B) { // game keys A and B: not the soft keys
      key = 0;
    }

    if (actionType != 0) {
      return;
    }
    if (this.message != null) {
      this.message = null;
      return;
    }
    // Up and down scroll the popup one line within its content. Fire and the left soft key run the
    // left action, the right soft key runs the right action, and # toggles the popup size. The
    // scroll offset is saved only if the action left the popup open.
    if (popupWindow != null &&
        popupWindow.get("a").toString() == "3") {
      int contentHeight = Integer.parseInt(popupWindow.get("q").toString());
      int popupScroll = Integer.parseInt(popupWindow.get("m").toString());
      String rightAction = popupWindow.get("f").toString();
      String leftAction = popupWindow.get("h").toString();
      switch (key) {
        case Canvas.UP:
          if (popupScroll < 0) {
            popupScroll += oneLineHeight;
          }
          if (popupScroll > 0) {
            popupScroll = 0;
          }
          break;
        case Canvas.DOWN:
          if (popupScroll + contentHeight > popupHeight - horizontalLineHeight * 3) {
            popupScroll -= oneLineHeight;
          }
          break;
        case Canvas.FIRE:
        case 9:
          onMenuAction(leftAction);
          break;
        case 10:
          onMenuAction(rightAction);
          break;
        case Canvas.KEY_POUND:
          popupFullScreen = popupFullScreen == "y" ? "n" : "y";
          updateViewSize();
          break;
        default:
          break;
      }
      if (popupWindow != null) {
        popupWindow.put("m", new Integer(popupScroll));
      }
      return;
    }
    // Cleared so the next layout records the page of the selected item again.
    selectedItemInPages = -1;
    switch (key) {
      case Canvas.UP:
        navRequest = 2;
        break;
      case Canvas.LEFT:
        navRequest = 7;
        break;
      case Canvas.RIGHT:
        navRequest = 6;
        break;
      case Canvas.DOWN:
        navRequest = 1;
        break;
      case Canvas.FIRE:
        navRequest = 3;
        break;
      case 9:
        onMenuAction("!");
        break;
      case 10:
        onMenuAction((String) cpInfo.get("f"));
        break;
      default:
        break;
    }
    // linkRowHit acts on the request only once 50 ms have passed since this time.
    lastKeyTime = AppUtil.now();
  }

  /**
   * Runs a popup or soft-key action code. u opens the reply box (task 8); & opens the popup's
   * link, or the CP URL when no popup is open (task 6); v closes the popup and re-activates the
   * selected item; ^ and @ close it; ! closes it and ends the portal. Each call made while not
   * paused marks the current press as used.
   */
  private void onMenuAction(String action) {
    if (AppUtil.isPaused()) {
      return;
    }
    pointDown = -1;
    ignoreRelease = "y";
    if (action == "u") {
      inputBox =
          newInputBox("",
              strings.elementAt(20).toString() +
                  strings.elementAt(15).toString(),
              100, cmdReset, cmdBack);
      actionType = 8;
      popupWindow = null;
    } else if (action == "&") {
      if (popupWindow != null) {
        goToUrl = popupWindow.get("p").toString();
      } else {
        goToUrl = cpInfo.get("p").toString();
      }
      actionType = 6;
      popupWindow = null;
    } else if (action == "v") {
      // The notice is no longer pending at this point, so re-activating the selected item repeats
      // the action the notice interrupted.
      navRequest = 3;
      popupWindow = null;
    } else if (action == "^") {
      popupWindow = null;
    } else if (action == "!") {
      popupWindow = null;
      running = false;
    } else if (action == "@") {
      popupWindow = null;
    }
  }

  /**
   * Identity search; returns -1 when the selection is not in the current list.
   */
  private int indexOfSelected() {
    if (selectableItems != null && selectableItems.size() != 0) {
      for (int i = 0; i < selectableItems.size(); i++) {
        if (selectableItems.elementAt(i) == selectedItem) {
          return i;
        }
      }
      return -1;
    }
    return -1;
  }

  /**
   * Returns the index of the first page whose code equals the argument, or -1.
   */
  private int indexOfPage(String code) {
    for (int i = 0; i < pages.size(); i++) {
      if (((Hashtable) pages.elementAt(i)).get("G").equals(code)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Called by layout for each drawn row (passing the row, or null when the row is not selectable)
   * and for each selectable cell. While navRequest is 5 it only records items and hit boxes.
   * Otherwise it applies the pending request: down and up move the selection through the list,
   * scrolling one line at either end or when nothing is selectable. Activation on the selected
   * item expands or collapses a page, or sets actionType according to the item's action in e. Once
   * handled, a request is replaced, usually by 4 or -1.
   */
  private void linkRowHit(Hashtable item, int pageIndex, int y, int height, int x, int width) {
    if (selectableItems == null) {
      return;
    }
    // While laying out, only the selectable items and their hit boxes are collected
    if (navRequest == 5 && item != null) {
      selectableItems.addElement(item);
      hitBoxes.addElement(UIElements.newHitBox(x, y, width, height));
      return;
    }
    // With nothing selectable, up and down only scroll. Down stops once the content's bottom
    // reaches the bottom bar.
    if (selectableItems.size() == 0) {
      if (item == null) {
        if (navRequest == 1) {
          if (clentHeight + scrollY > screenHeight - horizontalLineHeight) {
            scrollY -= oneLineHeight;
          }
          navRequest = 4;
        }

        if (navRequest == 2) {
          if (scrollY < 0) {
            scrollY += oneLineHeight;
          }
          navRequest = 4;
        }
      }
      return;
    }
    if (selectedItem == null && selectableItems != null && selectableItems.size() > 0) {
      selectedItem = (Hashtable) selectableItems.elementAt(0);
    }

    // Layout reaches the selected item only while the item is on screen, so selectedItemInPages is
    // filled in only then.
    if (selectedItem == item) {
      selectedItemInPages = pageIndex;
    }

    if (AppUtil.now() - lastKeyTime < 50L) {
      return;
    }
    if (navRequest == 1) {
      int currentItemIndex = indexOfSelected();
      if (currentItemIndex < selectableItems.size() - 1) {
        selectedItem = (Hashtable) selectableItems.elementAt(currentItemIndex + 1);
        navRequest = 4;
      }
      if (currentItemIndex == selectableItems.size() - 1) {
        if (clentHeight + scrollY > screenHeight - horizontalLineHeight) {
          scrollY -= oneLineHeight;
        }
        navRequest = 4;
      }
      return;
    }
    if (navRequest == 2) {
      int currentItemIndex = indexOfSelected();
      if (currentItemIndex == 0) {
        if (scrollY < 0) {
          scrollY += oneLineHeight;
        }
        navRequest = 4;
      }
      if (currentItemIndex > 0) {
        selectedItem = (Hashtable) selectableItems.elementAt(currentItemIndex - 1);
        navRequest = 4;
      }
      return;
    }
    if (selectedItem != item) {
      return;
    }

    // On a link, right and left act like down and up. On a page title (action m), they open or
    // collapse the page, as fire does.
    if (navRequest == 3 || navRequest == 6 || navRequest == 7) {
      String action = selectedItem.get("e").toString();
      if (action != "m") {
        if (navRequest == 6) {
          navRequest = 1;
          return;
        }
        if (navRequest == 7) {
          navRequest = 2;
          return;
        }
      }
      if (action == "m") {
        Hashtable pane = (Hashtable) pages.elementAt(pageIndex);
        // Fire or left on an expanded title collapses it at once. Fire or right on a collapsed
        // title opens it on the worker through changeMenu.
        if (pane.get("B") == "y" && (navRequest == 3 || navRequest == 7)) {
          pane.put("B", "n");
          Vector line = (Vector) pane.get("c");
          Hashtable text = (Hashtable) line.elementAt(1);
          setRowColors(text, colors[4], colors[1]);
          navRequest = 4;
          return;
        }
        if (pane.get("B") == "n" && (navRequest == 3 || navRequest == 6)) {
          actionType = 1;
          navRequest = -1;
        }
        return;
      }
      // n opens an input box. For an input item (type 3), the box is prefilled with the item's
      // text, titled with its s and limited to its n value. For the more-comments link, it is an
      // empty 100-character box with cmdReset.
      if (action == "n") {
        if (selectedItem.get("a") == "3") {
          inputBox =
              newInputBox(selectedItem.get("c")
                  .toString(),
                  selectedItem.get("s").toString(),
                  Integer.parseInt(selectedItem.get("n").toString()),
                  cmdSend, cmdBack);
        } else if (selectedItem == moreCommentItem) {
          inputBox =
              newInputBox("",
                  selectedItem.get("s").toString(),
                  100, cmdReset,
                  cmdBack);
        }
        navRequest = -1;
        actionType = 2;
        return;
      }
      // o switches the password between plain text and the star mask, and swaps the toggle label
      // between strings 2 and 1.
      if (action == "o") {
        if (selectedItem.get("f") == "n") {
          hidePasswordText.put("c",
              strings.elementAt(9).toString() +
                  "：" + password);
          showPasswordText.put("c", "（" +
              strings.elementAt(2) +
              "）");
          showPasswordText.put("f", "y");
        } else {
          hidePasswordText.put("c",
              strings.elementAt(9).toString() +
                  "：" + showStar);
          showPasswordText.put("c", "（" +
              strings.elementAt(1) +
              "）");
          showPasswordText.put("f", "n");
        }
        navRequest = -1;
        return;
      }
      if (action == "p") {
        actionType = 3;
        navRequest = -1;
        return;
      }
      if (action == "q") {
        actionType = 4;
        navRequest = -1;
        return;
      }
      if (action == "r") {
        message = selectedItem.get("s").toString();
        navRequest = -1;
        return;
      }
      if (action == "s") {
        actionType = 5;
        navRequest = -1;
        return;
      }
      if (action == "&") {
        goToUrl = selectedItem.get("f").toString();
        actionType = 6;
        navRequest = -1;
        return;
      }
      if (action == "t") {
        actionType = 7;
        navRequest = -1;
        return;
      }
      if (action == "w") {
        actionType = 9;
        navRequest = -1;
      }
    }
  }

  /**
   * Draws one frame. Unless a full-screen popup covers them, the pages are laid out top to bottom.
   * When navRequest is 4, or no list exists yet, this pass also rebuilds the selectable list under
   * navRequest 5. The busy indicator, popup, message, bottom bar with both soft-key labels, and
   * blinking scroll arrows are drawn on top. An exception ends the frame without drawing the rest.
   */
  protected final void paint(Graphics g) {
    try {
      paintCurrentHeight = 0;
      if (popupWindow == null || popupFullScreen == "n") {
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(colors[0]);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (selectableItems == null || navRequest == 4) {
          selectableItems = new Vector();
          hitBoxes = new Vector();
          navRequest = 5;
        }
        if (pages != null) {
          for (int index = 0; index < pages.size(); index++) {
            layoutPage(g, (Hashtable) pages.elementAt(index), index);
          }
        }
        if (navRequest == 5) {
          navRequest = -1;
        }
        // Total height of every laid-out row, including rows scrolled off screen.
        clentHeight = paintCurrentHeight;
        if (actionType != 0) {
          String spinner = "/";
          // The busy indicator alternates between / and \ every 150 ms.
          if (System.currentTimeMillis() % 300L > 150L) {
            spinner = "\\";
          }

          showMsg(g, strings.elementAt(16).toString() + " " + spinner);
        }
      }
      if (popupWindow != null && popupWindow.get("a") == "3") {
        drawPopup(g);
      }
      if (this.message != null &&
          !this.message.equals("")) {
        showMsg(g, this.message);
      }
      g.setColor(colors[7]);
      g.fillRect(0, screenHeight - horizontalLineHeight,
          screenWidth, horizontalLineHeight);
      g.setFont(UIElements.titleFont);
      g.setColor(colors[0]);
      g.drawString(strings.elementAt(8).toString(), 5,
          screenHeight - horizontalLineHeight +
              (horizontalLineHeight - UIElements.bodyFont.getHeight()) / 2,
          0);
      g.drawString(cpInfo.get("e").toString(),
          screenWidth - 5 -
              UIElements.titleFont.stringWidth(cpInfo.get("e").toString()),
          screenHeight - horizontalLineHeight +
              (horizontalLineHeight - UIElements.bodyFont.getHeight()) / 2,
          0);

      // Scroll arrows
      int scroll = 0;
      int contentHeight = 0;
      int topY = 0;
      int bottomY = 0;
      int viewHeight = 0;
      // The arrows follow the page view, or the popup when one is open and its type is not 1.
      if (popupWindow == null) {
        scroll = scrollY;
        contentHeight = clentHeight;
        viewHeight = screenHeight - oneLineHeight;
        topY = 0;
        bottomY = screenHeight - oneLineHeight - 7;
      } else if (popupWindow.get("a") != "1") {
        scroll = Integer.parseInt(popupWindow.get("m").toString());
        contentHeight = Integer.parseInt(popupWindow.get("q").toString());
        viewHeight = popupHeight - (horizontalLineHeight << 1);
        topY = (screenHeight - popupHeight) / 2 + horizontalLineHeight;
        bottomY = (screenHeight - popupHeight) / 2 + popupHeight - horizontalLineHeight - 7;
      }
      // The arrows shift 6 pixels inward for half of each 400 ms, which makes them blink.
      if (System.currentTimeMillis() % 400L > 200L) {
        topY += 6;
        bottomY -= 6;
      }
      // The up arrow shows when content lies above the top. The down arrow shows when content
      // extends below the visible height.
      if (scroll < 0) {
        g.setColor(colors[8]);
        g.fillTriangle(screenWidth / 2,
            topY,
            screenWidth / 2 - 7,
            topY + 7,
            screenWidth / 2 + 7,
            topY + 7);
        g.setColor(colors[6]);
        g.drawLine(screenWidth / 2, topY,
            screenWidth / 2 - 7,
            topY + 7);
        g.drawLine(screenWidth / 2, topY,
            screenWidth / 2 + 7,
            topY + 7);
        g.drawLine(screenWidth / 2 + 7,
            topY + 7,
            screenWidth / 2 - 7,
            topY + 7);
      }

      if (scroll + contentHeight > viewHeight) {
        g.setColor(colors[8]);
        g.fillTriangle(screenWidth / 2 - 7,
            bottomY,
            screenWidth / 2 + 7,
            bottomY,
            screenWidth / 2,
            bottomY + 7);
        g.setColor(colors[6]);
        g.drawLine(screenWidth / 2 - 7, bottomY,
            screenWidth / 2 + 7, bottomY);
        g.drawLine(screenWidth / 2 + 7, bottomY,
            screenWidth / 2, bottomY + 7);
        g.drawLine(screenWidth / 2 - 7, bottomY,
            screenWidth / 2, bottomY + 7);
      }
    } catch (Exception e) {}
  }

  /**
   * Draws the popup frame; its title bar, with the title centred when it fits and otherwise
   * left-aligned and clipped; the button bar split into halves for labels g and e; and the
   * scrolled body. The body is an optional image, then each paragraph wrapped to the popup width
   * minus 5, followed by a 1-pixel divider and 3 pixels of space. The total body height goes into
   * q, which the scroll handlers use as their limit.
   */
  private void drawPopup(Graphics g) {
    g.setClip((screenWidth - popupWidth) / 2 - 2,
        (screenHeight - popupHeight) / 2 - 2, popupWidth + 4, popupHeight + 4);

    g.setColor(colors[7]);
    g.fillRect((screenWidth - popupWidth) / 2 - 2,
        (screenHeight - popupHeight) / 2 - 2, popupWidth + 4, popupHeight + 4);
    g.setColor(colors[0]);
    g.drawRect((screenWidth - popupWidth) / 2, (screenHeight - popupHeight) / 2,
        popupWidth - 1, horizontalLineHeight);
    g.drawRect((screenWidth - popupWidth) / 2,
        (screenHeight - popupHeight) / 2 + popupHeight - horizontalLineHeight - 1,
        popupWidth - 1, horizontalLineHeight);
    g.drawRect((screenWidth - popupWidth) / 2,
        (screenHeight - popupHeight) / 2 + popupHeight - horizontalLineHeight - 1,
        popupWidth / 2, horizontalLineHeight);
    g.setColor(colors[2]);
    g.fillRect((screenWidth - popupWidth) / 2,
        (screenHeight - popupHeight) / 2 + horizontalLineHeight + 2, popupWidth,
        popupHeight - (horizontalLineHeight << 1) - 4);
    g.setFont(UIElements.titleFont);
    g.drawString((popupWindow.get("g")).toString(),
        ((screenWidth - popupWidth) / 2) +
            (popupWidth / 2 - UIElements.titleFont.stringWidth((popupWindow
                .get("g"))
                .toString())) / 2,
        (screenHeight - popupHeight) / 2 + popupHeight - horizontalLineHeight - 1 +
            (horizontalLineHeight - UIElements.titleFont.getHeight()) / 2,
        0);
    g.drawString(popupWindow.get("e").toString(),
        ((screenWidth - popupWidth) / 2) +
            (popupWidth / 2 - UIElements.titleFont.stringWidth((popupWindow
                .get("e"))
                .toString())) /
                2 + popupWidth / 2,
        (screenHeight - popupHeight) / 2 + popupHeight - horizontalLineHeight - 1 +
            (horizontalLineHeight - UIElements.titleFont.getHeight()) / 2,
        0);
    int x;
    if (UIElements.titleFont.stringWidth(popupWindow
        .get("s")
        .toString()) <
        popupWidth - 4) {
      x = ((screenWidth - popupWidth) / 2) +
          ((popupWidth -
              UIElements.titleFont
                  .stringWidth(
                      popupWindow
                          .get("s")
                          .toString()))
              / 2);
    } else {
      x = ((screenWidth - popupWidth) / 2) + 3;
    }
    g.setClip((screenWidth - popupWidth) / 2 + 2, (screenHeight - popupHeight) / 2,
        popupWidth - 4,
        horizontalLineHeight);
    g.drawString(popupWindow.get("s").toString(), x,
        (screenHeight - popupHeight) / 2 +
            (horizontalLineHeight - UIElements.titleFont.getHeight()) / 2, 0);

    g.setClip((screenWidth - popupWidth) / 2,
        (screenHeight - popupHeight) / 2 + horizontalLineHeight + 2, popupWidth,
        popupHeight - (horizontalLineHeight << 1) - 4);

    // m is the body's scroll offset, 0 or less after the handlers' clamps.
    int transY = Integer.parseInt((popupWindow.get("m")).toString());
    g.setFont(UIElements.bodyFont);
    int y = 0;
    if (popupWindow.get("o") != null) {
      g.drawImage((Image) popupWindow.get("o"), 2 +
          (screenWidth - popupWidth) / 2, transY +
          (screenHeight - popupHeight) / 2 +
          horizontalLineHeight + 2, 0);
      y = ((Image) popupWindow.get("o")).getHeight() + 2;
    }
    Vector paragraphs = (Vector) popupWindow.get("c");
    for (int h = 0; h < paragraphs.size(); h++) {
      String[] lines = wrapText(paragraphs.elementAt(h).toString(),
          UIElements.bodyFont, popupWidth - 5);
      g.setColor(colors[1]);
      for (int i = 0; i < lines.length; i++) {
        // A line is drawn only when its top lies between the popup's top and bottom edges; the
        // clip trims what overflows.
        if (transY + (screenHeight - popupHeight) / 2 +
            horizontalLineHeight + 2 + y > (screenHeight - popupHeight) / 2 &&
            transY +
                (screenHeight - popupHeight) / 2 +
                horizontalLineHeight + 2 + y < (screenHeight - popupHeight) / 2 +
                popupHeight) {
          g.drawString(lines[i], 2 + (screenWidth - popupWidth) / 2,
              transY +
                  (screenHeight - popupHeight) / 2 +
                  horizontalLineHeight + 2 + (oneLineHeight - UIElements.bodyFont.getHeight()) / 2 + y,
              0);
        }
        y = y + oneLineHeight;
      }

      if (transY + (screenHeight - popupHeight) / 2 +
          horizontalLineHeight + 2 + y > (screenHeight - popupHeight) / 2 &&
          transY +
              (screenHeight - popupHeight) / 2 +
              horizontalLineHeight + 2 + y < (screenHeight - popupHeight) / 2 +
              popupHeight) {
        g.setColor(colors[4]);
        g.fillRect(2 + (screenWidth - popupWidth) / 2,
            transY +
                (screenHeight - popupHeight) / 2 +
                horizontalLineHeight + 2 + y, popupWidth - 1, 1);
      }
      y = y + 3;
    }
    popupWindow.put("q", new Integer(y));
  }

  /**
   * Draws a centred box around the message, wrapped to three quarters of the screen width. The box
   * is as wide as the longest line plus 12, as high as the lines plus 4, and centred in the area
   * above the bottom bar.
   */
  private void showMsg(Graphics g, String msg) {
    String[] lines = wrapText(msg, UIElements.bodyFont, (screenWidth / 4) * 3);
    int boxWidth = 0;
    int height = lines.length * oneLineHeight + 4;

    for (int j = 0; j < lines.length; j++) {
      if (boxWidth < UIElements.bodyFont.stringWidth(lines[j])) {
        boxWidth = UIElements.bodyFont.stringWidth(lines[j]);
      }
    }
    boxWidth = boxWidth + 12;
    UIElements.drawPanel(g, colors[1],
        (screenWidth - boxWidth) / 2,
        (screenHeight - height - horizontalLineHeight) / 2, boxWidth, height);

    g.setColor(colors[0]);
    g.setFont(UIElements.bodyFont);
    for (int k = 0; k < lines.length; k++) {
      g.drawString(lines[k],
          3 +
              (screenWidth - boxWidth) / 2,
          2 +
              (screenHeight - height - horizontalLineHeight) / 2 +
              (oneLineHeight - UIElements.bodyFont.getHeight()) / 2 + oneLineHeight * k,
          0);
    }
  }

  /**
   * Lays out one page starting at paintCurrentHeight, which advances by each row's height even
   * when the row is off screen. Only rows with some part on screen are drawn and reported to
   * linkRowHit, so off-screen items cannot be selected. Cells are drawn by type: 2 image, 5 bar, 1
   * text link, 3 input. The link and input drawers return the item with its y, height, x and width
   * when it is selectable.
   */
  private void layoutPage(Graphics g, Hashtable pane, int index) {
    Vector rows;
    if (pane == null || (rows = (Vector) pane.get("c")) == null) {
      return;
    }

    // A collapsed page shows only its leading rows
    int rowCount = 2;
    // A collapsed page shows only its first two rows.
    if (pane.get("B") == "y") {
      rowCount = rows.size();
    }

    for (int j = 0; j < rowCount; j++) {
      Hashtable line = (Hashtable) rows.elementAt(j);
      int lineHeight = Integer.parseInt(line.get("q").toString());
      if (paintCurrentHeight + scrollY < screenHeight &&
          paintCurrentHeight + scrollY + lineHeight > 0) {
        drawLineRowBg(g, line, index);

        Vector cells = (Vector) line.get("c");
        if (cells != null) {
          for (int k = 0; k < cells.size(); k++) {
            Hashtable item = (Hashtable) cells.elementAt(k);
            String type = item.get("a").toString();
            if (type == "2") {
              UIElements.drawImageItem(g, item, lineHeight, paintCurrentHeight, scrollY);
            }
            if (type == "5") {
              UIElements.drawBarItem(g, item, lineHeight, paintCurrentHeight, scrollY);
            }
            Object[] textHit;
            if (type == "1" && (textHit = UIElements.drawSelectable(g, item, lineHeight, selectedItem,
                paintCurrentHeight, scrollY, colors)) != null) {
              linkRowHit((Hashtable) textHit[0], index, Integer.parseInt(textHit[1].toString()),
                  Integer.parseInt(textHit[2].toString()), Integer.parseInt(textHit[3].toString()),
                  Integer.parseInt(textHit[4].toString()));
            }
            Object[] inputHit;
            if (type == "3" && (inputHit = UIElements.drawComptab(g, item, lineHeight, oneLineHeight,
                selectedItem, paintCurrentHeight, scrollY, screenWidth,
                screenHeight, colors)) != null) {
              linkRowHit((Hashtable) inputHit[0], index, Integer.parseInt(inputHit[1].toString()),
                  Integer.parseInt(inputHit[2].toString()), Integer.parseInt(inputHit[3].toString()),
                  Integer.parseInt(inputHit[4].toString()));
            }
          }
        }
      }

      paintCurrentHeight += lineHeight;
    }
  }

  /**
   * Fills and outlines one row at its scrolled position. The selected row takes colors 5, or 7
   * when its page is expanded. The row is then reported to linkRowHit, as selectable when its b
   * flag is y and as null otherwise, so scrolling keys are still handled on pages with nothing
   * selectable.
   */
  private void drawLineRowBg(Graphics g, Hashtable row, int index) {
    int width = Integer.parseInt(row.get("r").toString());
    int bgColor = Integer.parseInt(row.get("k").toString());
    int borderColor = Integer.parseInt(row.get("l").toString());
    int height = Integer.parseInt(row.get("q").toString());
    if (selectedItem == row) {
      bgColor = colors[5];
      if (((Hashtable) pages.elementAt(index)).get("B") == "y") {
        bgColor = colors[7];
      }
    }
    UIElements.drawPanel(g, bgColor, 0, scrollY + paintCurrentHeight, width, height);
    UIElements.drawBarOutline(g, borderColor, 0, scrollY + paintCurrentHeight, width, height);

    linkRowHit(row.get("b") == "y" ? row : null, index, scrollY + paintCurrentHeight,
        height, 0, screenWidth);
  }

  /**
   * Interruptions are printed and ignored, so the pause may end early.
   */
  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Breaks s into lines no wider than maxWidth. It inserts a newline before each character that
   * would overflow, keeps existing newlines, then splits using the counted number of lines.
   * Example: 8-pixel characters "abcd" with a width of 20 overflow at c (8 + 8 + 8 = 24), giving
   * "ab" and "cd". A null string or font yields one line made of a marker and s.
   */
  private static String[] wrapText(String s, Font font, int maxWidth) {
    if (s != null && font != null) {
      StringBuffer buffer = new StringBuffer(s);
      char[] cs = s.toCharArray();
      int length = cs.length;
      int lineWidth = 0;
      int lines = 0;
      int inserted = 0;
      for (int i = 0; i < length; i++) {
        if (cs[i] == '\n') {
          lines++;
          lineWidth = 0;
        } else if ((lineWidth += font.charWidth(cs[i])) > maxWidth) {
          // inserted shifts the position because each insertion makes the buffer longer than cs.
          buffer.insert(i + inserted, '\n');
          lines++;
          inserted++;
          lineWidth = font.charWidth(cs[i]);
        }
      }
      lines++;
      buffer.append('\n');
      return splitLines(buffer.toString(), '\n', lines);
    }
    return new String[]{"BUG split: " + s};
  }

  /**
   * Cuts s at newlines into exactly count strings, first counting newlines when count is 0 or
   * less. If s runs out of newlines before count pieces, the remaining entries repeat the leftover
   * text.
   */
  private static String[] splitLines(String s, char separator, int count) {
    if (count <= 0) {
      count = 1;
      int pos = -1;
      while ((pos = s.indexOf('\n', pos + 1)) >= 0) {
        count++;
      }
      if (count < 0) {
        return new String[]{s};
      }
    }
    String[] lines = new String[count];
    for (int i = 0; i < count; i++) {
      int idx;
      if ((idx = s.indexOf('\n')) == -1) {
        lines[i] = s;
      } else {
        lines[i] = s.substring(0, idx);
        s = s.substring(idx + 1);
      }
    }
    return lines;
  }

  /**
   * Shows the notice popup the first time it is called in a run, and reports whether it did, so
   * the caller skips its request. The notice text is strings 25 split at backslashes into
   * paragraphs. Its left button (v) re-activates the selected item and its right button (^) closes
   * it.
   */
  private boolean showFirstPopup() {
    if (showFalg == "y") {
      showFalg = "n";
      Vector paragraphs = new Vector();
      String[] parts =
          ConfigFlags.splitString(strings.elementAt(25)
              .toString(), "\\");
      for (int i = 0; i < parts.length; i++) {
        paragraphs.addElement(parts[i]);
      }
      popupWindow = newItem("3", strings.elementAt(24).
          toString(), strings.elementAt(23).toString(), "v",
          strings.elementAt(8).toString(), "^", paragraphs, null, 0, "");
      return true;
    }
    return false;
  }

  /**
   * Returns -1 without sending when the notice popup appears instead. A wrong content type is
   * retried once unchanged, and an HTTP failure flips securityMode and is tried once more. A
   * request is therefore sent up to three times when the retry fails in the other way. The last
   * result is returned.
   */
  private int sendWithRetry(String pageUrl, String data) {
    if (showFirstPopup()) {
      return -1;
    }
    int result = sendRequest(pageUrl, data);
    if (result == IS_RESPONSE_ERROR_CODE) {
      result = sendRequest(pageUrl, data);
    }

    if (result == IS_HTTP_ERROR_CODE) {
      securityMode = !securityMode;
      result = sendRequest(pageUrl, data);
    }

    return result;
  }

  /**
   * Failure codes from sendRequest. Parsed replies return 0 or -1, and -5 means a status outside
   * 200 to 299 or a reply with no data.
   */
  private static final int IS_JAVA_SECURITY_EXCEPTION_CODE = -901;
  private static final int IS_RESPONSE_ERROR_CODE = -902;
  private static final int IS_HTTP_ERROR_CODE = -106;

  /**
   * Sends data as a form body using the configured method. A reply whose content type lacks
   * audio/midi counts as a response error. A SecurityException and any other failure map to the
   * codes above. With a 2xx status and data, the body is handed to parseResponse.
   */
  private int sendRequest(String pageUrl, String data) {
    Hashtable headers = new Hashtable();
    headers.put("Content-Type", "application/x-www-form-urlencoded");
    HttpRequest request = new HttpRequest(pageUrl,
        httpMethod, data, headers);
    Hashtable response;
    try {
      response =
          HttpRequest.send(request, securityMode, "");
      String contType = response.get("contType").toString();
      if (contType != null &&
          contType.indexOf("audio/midi") < 0) {
        return IS_RESPONSE_ERROR_CODE;
      }
    } catch (SecurityException ex) {
      return IS_JAVA_SECURITY_EXCEPTION_CODE;
    } catch (Exception ex) {
      return IS_HTTP_ERROR_CODE;
    }
    if (response == null) {
      return -4;
    }
    int respCode;
    if ((respCode = Integer.parseInt(response.get("respCode").toString())) >= 200 && respCode <= 299
        && response.get("data") != null) {
      return parseResponse((byte[]) response.get("data"));
    }
    return -5;
  }

  /**
   * Reply body layout: a UTF header listing one record per page code (q code, d error text, r
   * result), then one UTF segment per record in the same order, and for cre and qgi the image
   * bytes after their segment. Each segment is read even for failed records, so the stream stays
   * aligned. Errors for the selected page set message and return -1. Errors for other pages are
   * skipped, except doscore, which only shows its text.
   */
  private int parseResponse(byte[] data) {
    int status = 0;
    if (data == null) {
      return -1;
    }
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      String header = in.readUTF();
      RecordList results = new RecordList(header);
      for (int j = 0; j < results.count(); j++) {
        Record record = (Record) results.get(j);
        String code = record.getString("q");
        String errorText = record.getString("d");
        int pageIndex = indexOfPage(code);

        int resultCode = Integer.parseInt(record.getString("r"));

        String segment = in.readUTF();

        if (resultCode < 0) {
          if (pageIndex == -1) {
            if (code.equals("doscore")) {
              message = errorText;
            }
          } else if (pageIndex == selectedItemInPages) {
            message = errorText;
            status = -1;
          }
        } else if (segment != null && !segment.equals("null")) {
          status = parseSegment(segment, status, pageIndex,
              code,
              in);
        } else if (pageIndex == selectedItemInPages) {
          message =
              strings.elementAt(19).toString();
          status = -1;
        }
      }
      return status;
    } catch (Exception ex) {
      return -1;
    }
  }

  /**
   * Applies one page's data. It stores the login key; rebuilds the score, user, game-list, log,
   * comment and cre pages after their first three rows and marks them loaded; or opens a popup for
   * a comment thread or game detail. It may read image bytes from in, so it must finish before the
   * next segment is read. A parse error returns -1 when the page is the selected one and leaves
   * status unchanged otherwise.
   */
  private int parseSegment(String segment, int status, int pageIndex,
      String code, DataInputStream in) {
    try {
      RecordList list = new RecordList(segment);
      // After login, the key and user id are kept, the credentials are saved, and the login form
      // is rebuilt in its logged-in form.
      if (code.equals("userinfo")) {
        Record record = (Record) list.get(0);
        loginKey = record.getString("key");
        userId = record.getString("uid");

        ConfigFlags.saveCredentials(userName, password);
        if (indexOfPage("login") >= 0) {
          createFormInputBox((Hashtable) pages.elementAt(indexOfPage("login")));
        }
      }

      if (code.equals("loadscore") || code.equals("doscore")) {
        Record record = (Record) list.get(0);
        Hashtable pane = (Hashtable) pages.elementAt(indexOfPage(
            "loadscore"));
        String score = record.getString("score");
        String count = record.getString("count");

        int partWidth = 0;
        int stars;
        // The whole part of the score gives full stars, and the first two decimal digits scale a
        // partial star of up to 15 pixels. Example: 3.5 gives 3 stars and a partWidth of 50 * 15 /
        // 100 = 7, so the image is 3 * 13 + 7 + 3 * 2 = 52 wide.
        if (score.indexOf(".") > 0) {
          stars = Integer.parseInt(score.substring(0,
              score.indexOf(".")));
          String decimals = score.substring(score.indexOf(".") + 1, score.length()) +
              "0";
          if (decimals.length() > 2) {
            decimals = decimals.substring(0, 2);
          }

          partWidth = (Integer.parseInt(decimals) * 15 / 100);
        } else {
          stars = Integer.parseInt(score);
        }
        // Scores range over the five rating choices offered below
        if (stars < 0) {
          stars = 0;
        }
        // Above 5, the partial star is dropped.
        if (stars > 5) {
          stars = 5;
          partWidth = 0;
        }
        // One star per whole point, the last one cut to the fraction; an image is at least 1 wide
        Image starsImage = Image.createImage(Math.max(1, stars * 13 + partWidth + (stars << 1)), 14);
        Graphics g2 = starsImage.getGraphics();

        g2.setColor(colors[3]);
        g2.fillRect(0, 0, starsImage.getWidth(), starsImage.getHeight());
        // One triangle is drawn beyond the whole stars, 15 pixels apart. The image width clips
        // that triangle to the fractional part: for 3.5 it starts at x 45 and only 7 pixels show.
        // With no fraction it falls wholly outside the image.
        for (int i = 0; i < stars + 1; i++) {
          g2.setColor(16777062);
          g2.fillTriangle(7 + i * 13 + (i << 1), 0, 0 + i * 13 + (i << 1),
              13, 13 + i * 13 + (i << 1), 13);
          g2.setColor(10066176);
          g2.drawLine(7 + i * 13 + (i << 1), 0, 0 + i * 13 + (i << 1),
              13);
          g2.drawLine(7 + i * 13 + (i << 1), 0,
              13 + i * 13 + (i << 1), 13);
          g2.drawLine(0 + i * 13 + (i << 1), 13,
              13 + i * 13 + (i << 1), 13);
        }
        Vector lines = (Vector) pane.get("c");

        // Everything below the first three rows is replaced on each reply.
        while (lines.size() > 3) {
          lines.removeElementAt(3);
        }
        Vector cells = new Vector();
        cells.addElement(UIElements.createText("n",
            strings.elementAt(11).toString() +
                "：", 5, "", "",
            UIElements.bkColor,
            "", UIElements.bodyFont, colors[1],
            none,
            none, UIElements.normal, 0));
        cells.addElement(UIElements.createImageItem("n", starsImage, 5 +
                UIElements.bodyFont
                    .stringWidth(strings.elementAt(11).toString() +
                        "："),
            "", "", UIElements.bkColor,
            "", none));
        String countText =
            "（" + count + strings.elementAt(34) +
                strings.elementAt(11).toString() +
                "）";
        // When the label, stars and count text do not fit on one line, the count moves to its own
        // row.
        if (5 + UIElements.bodyFont
            .stringWidth(strings.elementAt(11).toString() +
                "：") + starsImage.getWidth() +
            UIElements.bodyFont.stringWidth(countText) >
            screenWidth) {
          lines.addElement(UIElements.createLine(cells,
              screenWidth, oneLineHeight,
              colors[3],
              none, "n", "",
              ""));
          UIElements.doLines(lines, 1, colors[2], screenWidth);
          cells = new Vector();
          cells.addElement(UIElements.
              createText("n", countText, 5, "",
                  "", UIElements.bkColor,
                  "",
                  UIElements.bodyFont, colors[1],
                  none,
                  none, UIElements.normal, 0));
        } else {
          cells.addElement(UIElements.createText(
              "n", countText, 8 + UIElements.bodyFont
                  .stringWidth(strings.elementAt(11).toString() +
                      "：") + starsImage.getWidth(),
              "", "", UIElements.bkColor,
              "", UIElements.bodyFont, colors[1],
              none, none, UIElements.normal, 0));
        }
        lines.addElement(UIElements.createLine(cells,
            screenWidth, oneLineHeight,
            colors[3],
            none, "n", "",
            ""));
        UIElements.doLines(lines, 1, colors[2], screenWidth);
        // Rating links, highest score first.
        Vector scoreItems = new Vector();
        scoreItems.addElement(score1Item);
        scoreItems.addElement(score2Item);
        scoreItems.addElement(score3Item);
        scoreItems.addElement(score4Item);
        scoreItems.addElement(score5Item);
        lines.addElement(UIElements.createLine(scoreItems,
            screenWidth, oneLineHeight,
            colors[3],
            none, "n", "",
            ""));
        pane.put("c", lines);
        // A reply to a rating also shows strings 26 as a message.
        if (code.equals("doscore")) {
          message =
              strings.elementAt(26).toString();
        }
        ((Hashtable) pages.elementAt(indexOfPage(
            "loadscore")))
            .put("A", "y");
      }

      if (code.equals("gameuser")) {
        Vector rows =
            (Vector) ((Hashtable) pages.elementAt(pageIndex)).get("c");

        while (rows.size() > 3) {
          rows.removeElementAt(3);
        }
        for (int i = 0; i < list.count(); i++) {
          Record record =
              (Record) list.get(i);
          Vector cells = new Vector();
          cells.addElement(UIElements.createText("n",
              record.getString("name"),
              UIElements.bodyFont.getHeight() / 2,
              "", "", "h", "",
              UIElements.bodyFont,
              colors[1],
              none,
              none, UIElements.normal, 0));
          rows.addElement(UIElements.createLine(cells, screenWidth,
              oneLineHeight, colors[3],
              none, "n",
              "",
              ""));
          UIElements.doLines(rows, 1, colors[2], screenWidth);
        }
        ((Hashtable) pages.elementAt(pageIndex)).put("A", "y");
      }

      if (code.equals("willplay") || code.equals("playedgame") || code.equals("hotgame")) {
        Vector rows =
            (Vector) ((Hashtable) pages.elementAt(pageIndex)).get("c");

        while (rows.size() > 3) {
          rows.removeElementAt(3);
        }
        for (int i = 0; i < list.count(); i++) {
          Record record =
              (Record) list.get(i);
          Vector cells = new Vector();
          // Game titles are links with action t whose value is the game code, which showItemDetail
          // sends.
          cells.addElement(UIElements.createText("y",
              record.getString("title"),
              UIElements.bodyFont.getHeight() / 2,
              "t", record.getString("code"), "h", "",
              UIElements.smallFont, colors[6],
              none,
              none, UIElements.normal, 0));
          rows.addElement(UIElements.createLine(cells, screenWidth,
              oneLineHeight, colors[3],
              none, "n",
              "",
              ""));
          UIElements.doLines(rows, 1, colors[2], screenWidth);
        }
        ((Hashtable) pages.elementAt(pageIndex)).put("A", "y");
      }

      if (code.equals("plog")) {
        Vector rows =
            (Vector) ((Hashtable) pages.elementAt(pageIndex)).get("c");

        while (rows.size() > 3) {
          rows.removeElementAt(3);
        }
        for (int i = 0; i < list.count(); i++) {
          Record record =
              (Record) list.get(i);
          Vector cells = new Vector();

          // Entries with a description become links (action r) that show a message. Others are
          // plain text, and the first plain entry gets the reload link after its title.
          if (record.getValue("desc") != null && !record.getValue("desc").equals("")) {
            cells.addElement(UIElements.createText("y",
                record.getValue("title").toString(),
                UIElements.bodyFont.getHeight() / 2,
                "r", "", UIElements.bkColor,
                record.getValue("desc").toString(),
                UIElements.smallFont,
                colors[6],
                none,
                none, UIElements.normal, 0));
          } else {
            cells.addElement(UIElements.createText("n",
                record.getValue("title").toString(),
                UIElements.bodyFont.getHeight() / 2,
                "", "", UIElements.bkColor, "",
                UIElements.bodyFont, colors[1],
                none, none, UIElements.normal, 0));
            if (i == 0) {
              // The reload link goes 3 pixels past the first title, which is indented by half the
              // body font height.
              plogText.put("d", new Integer(
                  UIElements.bodyFont.
                      stringWidth(record.
                          getValue("title").
                          toString()) +
                      UIElements.
                          bodyFont.getHeight() /
                          2 + 3));
              cells.addElement(plogText);
            }
          }
          rows.addElement(UIElements.createLine(cells, screenWidth,
              oneLineHeight, colors[3],
              none, "n", "",
              ""));
          UIElements.doLines(rows, 1, colors[2], screenWidth);
        }
        ((Hashtable) pages.elementAt(pageIndex)).put("A", "y");
      }

      if (code.equals("gc")) {
        // actionType is still 7 here when the reply answers a detail request, because run clears
        // it only after the task returns. The thread then opens as a popup whose left button
        // starts a reply.
        if (actionType == 7) {
          Vector paragraphs =
              new Vector();
          for (int i = 0; i < list.count(); i++) {
            Record record =
                (Record) list.get(i);
            String prefix = "";
            String user =
                strings.elementAt(35).toString();
            if (record.getString("uname") != null &&
                !record.getString("uname").equals("")) {
              user = record.getString("uname");
            }
            // Every record after the first is prefixed with its floor number.
            if (i != 0) {
              prefix = "[#" + record.getString("floorNum") + "]";
            }
            paragraphs.addElement(prefix + user + "：" +
                record.getString("content"));
          }

          popupWindow = newItem("3",
              strings.elementAt(21).toString() +
                  strings.elementAt(15).toString(),
              strings.elementAt(20).toString(),
              "u",
              strings.elementAt(8).toString(),
              "^", paragraphs, null, 0, "");
        } else {
          Vector rows =
              (Vector) ((Hashtable) pages.elementAt(pageIndex)).get("c");

          while (rows.size() > 3) {
            rows.removeElementAt(3);
          }
          int total = 0;
          for (int i = 0; i < list.count(); i++) {
            Record record =
                (Record) list.get(i);
            // The first record carries the total number of comments.
            if (i == 0) {
              total =
                  Integer.parseInt(record.getValue("total").toString());
            }
            Vector cells = new Vector();
            cells.addElement(UIElements.createText("y",
                record.getString("content"),
                UIElements.bodyFont.getHeight() / 2,
                "t", record.getString("id"), "h", "",
                UIElements.smallFont, colors[6],
                none,
                none, UIElements.normal, 0));
            rows.addElement(UIElements.createLine(cells,
                screenWidth,
                oneLineHeight,
                colors[3],
                none, "n", "",
                ""));
            UIElements.doLines(rows, 1, colors[2], screenWidth);
          }

          Vector cells = new Vector();
          cells.addElement(moreCommentItem);

          // Five comments per page
          int pageCount = total / 5;
          if (total % 5 > 0) {
            pageCount++;
          }
          // Example: 12 comments give 3 pages and a last-page offset of 10.
          lastButton.put("f", new Integer((pageCount - 1) * 5));

          int prevOffset = Integer.parseInt(previouButton.get("f").toString());
          int nextOffset = Integer.parseInt(nextButton.get("f").toString());
          // The paging button just used moves both offsets by five, first and last jump to the
          // ends, and any other selection resets to the first page. The result is then clamped so
          // nextOffset stays within the last page's offset and prevOffset at or above 0.
          if (selectedItem == firstButton) {
            prevOffset = 0;
            nextOffset = 5;
          } else {
            if (selectedItem == lastButton) {
              nextOffset = (pageCount - 1) * 5;
              prevOffset = nextOffset - 5;
            } else {
              if (selectedItem == nextButton) {
                prevOffset += 5;
                nextOffset += 5;
              } else {
                if (selectedItem == previouButton) {
                  prevOffset -= 5;
                  nextOffset -= 5;
                } else {
                  prevOffset = 0;
                  nextOffset = 5;
                }
              }
            }
          }
          if (nextOffset > (pageCount - 1) * 5) {
            nextOffset = (pageCount - 1) * 5;
            prevOffset = nextOffset - 5;
          }
          if (prevOffset < 0) {
            prevOffset = 0;
            nextOffset = 5;
          }

          // Page number shown between the buttons: offset 0 shows 1, and offset 5 shows 2.
          String pageText = prevOffset / 5 + 1 + "";

          int nextX = Integer.parseInt(nextButton.get("d").toString());

          lastButton.put("f", new Integer((pageCount - 1) * 5));

          nextButton.put("f", new Integer(nextOffset));

          // The previous button, the page number and the first button are laid out leftwards from
          // nextButton's x.
          previouButton.put("d", new Integer(nextX - 6 -
              UIElements.bodyFont.stringWidth(pageText) -
              UIElements.smallFont.stringWidth(
                  previouButton.get("c").toString())));
          previouButton.put("f", new Integer(prevOffset));

          firstButton.put("d",
              new Integer(Integer.parseInt(
                  previouButton.get(
                      "d").toString()) - 3 -
                  UIElements.smallFont.stringWidth(
                      firstButton.get("c").toString())));

          cells.addElement(firstButton);
          cells.addElement(previouButton);
          cells.addElement(UIElements.createText("n", pageText,
              nextX - 3 - UIElements.bodyFont.stringWidth(pageText), "", "",
              UIElements.bkColor, "", UIElements.bodyFont, colors[1],
              none, none, UIElements.normal, 0));
          cells.addElement(nextButton);
          cells.addElement(lastButton);
          rows.addElement(UIElements.createLine(cells,
              screenWidth, oneLineHeight,
              colors[2],
              none, "n", "",
              ""));
          UIElements.doLines(rows, 1, colors[2], screenWidth);
          ((Hashtable) pages.elementAt(pageIndex)).put("A", "y");
        }
      }

      if (code.equals("cre")) {
        Record record = (Record) list.get(0);
        // The image bytes follow this segment in the stream, and size gives their count.
        Image img = readImage(in,
            Integer.parseInt(record.getValue(
                "size").toString()));

        updateWideSlot((Hashtable) pages.elementAt(pageIndex),
            record.getValue("title").toString(),
            record.getValue("context").toString(),
            record.getValue("url").toString(), img);
        ((Hashtable) pages.elementAt(pageIndex)).put("A", "y");
      }

      // Game detail opens as a popup with an image; its left button opens the record's url, stored
      // as the popup link.
      if (code.equals("qgi")) {
        Record record =
            (Record) list.get(0);
        Vector paragraphs = new Vector();
        paragraphs.addElement(record.getString("context"));
        Image img =
            readImage(in, Integer.parseInt(record.getValue("size").toString()));
        popupWindow =
            newItem("3", record.getString("title"), strings.
                elementAt(22).toString(), "&",
                strings.elementAt(8).toString(), "^", paragraphs, img, 0,
                record.getString("url"));
      }

      return status;
    } catch (Exception ex) {
      if (pageIndex == selectedItemInPages) {
        status = -1;
      }
      ex.printStackTrace();
      return status;
    }
  }

  /**
   * Reads exactly size bytes in reads of at most 256 and decodes them as an image. It returns null
   * for a size of 0 or less, a stream that ends early, or data that does not decode. Example: 600
   * bytes take at least three reads, of up to 256, 256 and 88 bytes.
   */
  private static Image readImage(DataInputStream in, int size) {
    Image img = null;

    if (size <= 0) {
      return null;
    }
    try {
      byte[] buffer = new byte[256];
      int pos = 0;
      int len;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      while (bytes.size() < size
          && (len = in.read(buffer, pos, Math.min(256 - pos, size - bytes.size()))) >= 0) {
        bytes.write(buffer, pos, len);
        pos += len;
        if (pos >= 256) {
          pos = 0;
        }
      }
      byte[] data = bytes.toByteArray();
      if (data.length != size) {
        return null;
      }
      img = Image.createImage(data, 0, data.length);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return img;
  }

  /**
   * Text box accepting any characters, with the OK and back commands reported to commandAction.
   */
  private TextBox newInputBox(String text, String title, int maxSize, Command okCommand,
      Command backCommand) {
    TextBox box = new TextBox(title, text, maxSize, TextField.ANY);
    box.addCommand(okCommand);
    box.addCommand(backCommand);
    box.setCommandListener(this);
    return box;
  }

  /**
   * Shows screen and blocks the calling worker thread, checking every 60 ms, until commandAction
   * clears showInputBox. It then restores the screen that ConfigFlags reported as current.
   */
  private void showAndWait(Displayable screen) {
    Display dis = Display.getDisplay(midlet);
    Displayable previous = ConfigFlags.currentDisplayable();
    showInputBox = true;
    dis.setCurrent(screen);
    while (showInputBox) {
      sleep(60L);
    }
    dis.setCurrent(previous);
  }

  /**
   * A missing setting reads as the empty string, which callers test for.
   */
  private String getParamConfig(String key) {
    Object value = portalInfoTable.get(key);
    if (value == null) {
      return "";
    } else {
      return value.toString();
    }
  }

  /**
   * Encodes s as a form value. Safe characters are copied, a space becomes +, and every other
   * character is converted to bytes in enc (or the platform encoding when enc is unsupported) and
   * written as %XY with upper-case hex. Example: é in UTF-8 becomes %C3%A9. s itself is returned
   * when nothing changed, and a character that fails to encode is dropped.
   */
  private static String urlEncode(String s, String enc) {
    boolean changed = false;
    boolean wroteSafe = false;
    StringBuffer buffer = new StringBuffer(s.length());
    ByteArrayOutputStream stream = new ByteArrayOutputStream(10);
    OutputStreamWriter writer = null;
    try {
      writer = new OutputStreamWriter(stream, enc);
    } catch (UnsupportedEncodingException e) {
      try {
        writer = new OutputStreamWriter(stream, encoding);
      } catch (UnsupportedEncodingException e1) {}
    }
    for (int i = 0; i < s.length(); i++) {
      char ch;
      if ((ch = s.charAt(i)) < '\u0100' && safeChars[ch]) {
        if (ch == ' ') {
          ch = '+';
          changed = true;
        }
        buffer.append(ch);
        wroteSafe = true;
      } else {
        try {
          // A new writer is created after any safe character, before the next character is
          // encoded.
          if (wroteSafe) {
            writer = new OutputStreamWriter(stream, enc);
            wroteSafe = false;
          }
          if (writer != null) {
            writer.write(ch);
          }
          // Keep a surrogate pair together
          char low;
          if (ch >= '\ud800' && ch <= '\udbff' && i + 1 < s.length()
              && (low = s.charAt(i + 1)) >= '\udc00' && low <= '\udfff') {
            writer.write(low);
            i++;
          }
          writer.flush();
        } catch (IOException e) {
          stream.reset();
          continue;
        }
        byte[] bs = stream.toByteArray();
        for (int j = 0; j < bs.length; j++) {
          buffer.append('%');
          char high;
          // The shift keeps the sign of a negative byte, so the mask keeps only the four bits
          // needed. The byte 0xA9 gives 10 and 9, written as A and 9.
          if (isLetter(high = hexDigit(bs[j] >> 4 & 0xf))) {
            high -= 32;
          }
          buffer.append(high);
          char lowDigit;
          if (isLetter(lowDigit = hexDigit(bs[j] & 0xf))) {
            lowDigit -= 32;
          }
          buffer.append(lowDigit);
        }
        stream.reset();
        changed = true;
      }
    }
    if (changed) {
      return buffer.toString();
    }
    return s;
  }

  /**
   * ASCII letters only; used to upper-case the hex digits a to f.
   */
  private static boolean isLetter(char c) {
    if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
      return true;
    }
    return false;
  }

  /**
   * 0 to 9 map to '0' to '9' and 10 to 15 to 'a' to 'f'; any other value gives the zero character.
   */
  private static char hexDigit(int value) {
    if (value < 16 && value >= 0) {
      if (value < 10) {
        return (char) (value + 48);
      }
      return (char) (value + 87);
    }
    return '\0';
  }
}
