package unnamed;

/** A MessageBox that stays until a key is pressed. */
public class TextPopup extends MessageBox {

    public TextPopup(String text) {
        // A duration of -1 sets no timeout, so only a key closes it.
        super(text, -1L);
    }
}
