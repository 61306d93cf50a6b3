package unnamed;

/* StartScreen - runs the world MenuScreen prepared until it asks to leave;
 * nothing to run when exit was chosen.
 */
public final class StartScreen {

	public StartScreen() {
	}

	public void show() {
		// Returns at once when no world was prepared.
		if (GameWorld.instance != null) GameWorld.instance.show();
	}
}
