package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;

/**
 * A modal list of options centred on the screen: 2 and 8 move, 5 chooses (result 0), -7 cancels
 * (result -1) when the menu is cancelable.
 */
public class Menu extends Selector {

    private String[] options;

    private int mode;

    private boolean cancelable;

    /**
     * Starts at -1, so a menu that ends without 5 being pressed reads as cancelled.
     */
    private int result = -1;

    public Menu(String[] options, int rows, int mode, boolean cancelable) {
        this.options = options;
        this.mode = mode;
        this.cancelable = cancelable;
        int textWidth = 0;
        for (int i = 0; i < options.length; i++) {
            addOption(options[i], null);
            textWidth = Math.max(textWidth, AppUtil.defaultFont.stringWidth(options[i]));
        }
        // the list area; the box drawn around it adds 3 pixels on each side
        this.width = textWidth + 4;
        // At most rows lines tall. With rows 4 and 2 options, the menu is 2 lines tall.
        this.height = Math.min(rows, options.length) * AppUtil.fontHeight;
        // Centred on the screen using the list area; the frame extends 3 pixels beyond it.
        this.left = GameScreen.centerX - this.width / 2;
        this.top = GameScreen.centerY - this.height / 2;
    }

    public boolean handleKey(int key, int held) {
        if (key == 50) {
            moveUp();
        } else if (key == 56) {
            moveDown();
        } else if (key == 53) {
            // The result is set before returning true, which ends the menu, so callers read it
            // after show().
            this.result = 0;
            return true;
        } else if (key == -7 && this.cancelable) {
            this.result = -1;
            return true;
        }
        return false;
    }

    public int getResult() {
        return this.result;
    }

    public String getChoice() {
        // Meaningful only after a result of 0; this throws on a menu with no options.
        return this.options[getSelectedIndex()];
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(0xECC564);
        g.fillRect(x - 3, y - 3, this.width + 6, this.height + 6);
        drawFrame(g, x - 3, y - 3, this.width + 6, this.height + 6);
        super.paint(g, x, y);
    }

    // two-option question ({153, 105}); true only when the first option is chosen
    public static boolean confirm(boolean cancelable) {
        Menu menu = new Menu(new String[]{Strings.get(153), Strings.get(105)}, 4, 1, cancelable);
        menu.show();
        // The result is checked first, because a cancel leaves the selection wherever it stood.
        return menu.getResult() == 0 && menu.getSelectedIndex() == 0;
    }
}
