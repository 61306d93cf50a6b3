package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* Actor.java - animated entity. Its name is the key of its AnimSource;
 * the facing direction picks the animation played.
 */
public class Actor extends Entity {

	/* when set, setMoving() leaves the animation alone */
	public boolean locked = false;
	private String name = "";
	private AnimSource animSource = null;
	public int animIndex = -1;
	protected Animation animation = null;
	public int frameOffset = 0;
	public int ticks = 0;
	public int priority = -1;
	public boolean paused = false;
	// queue of [index, end] animation steps started once the current one is ready
	public Vector stepQueue = new Vector();
	private boolean busy = false;

	// subtype ctor; the argument is not used
	protected Actor(byte kind) {
		// Every subclass made through this constructor gets kind 2, whatever byte it is passed.
		super((byte) 2);
	}

	// actor using the given animation source
	public Actor(AnimSource anims) {
		super((byte) 6);
		this.setAnimSource(anims);
	}

	public Actor(String id) {
		super((byte) 6);
		this.name = id;
	}

	// start the animation at the given index
	public final void setActive(int index) {
		this.setAnim(index, 0, -1, false, false);
	}

	// restart animation 0; the arguments are not used
	public final void playAnimation(int tics, boolean backwards) {
		this.setAnim(0, 0, -1, false, true);
	}

	// start the animation at the given index with the given end value
	public final void setAnimation(int index, int loops) {
		this.setAnim(index, 0, loops, false, false);
	}

	// restart animation 1; the arguments are not used
	public final void playAction(int index, int speed, boolean backwards) {
		this.setAnim(1, 0, 0, false, true);
	}

	// start without forcing a restart
	public final void startAnim(int index, int startFrame, int loops, boolean mirrored) {
		this.setAnim(index, startFrame, loops, mirrored, false);
	}

	// switch the animation when the index or flip changes, or when forced by restart
	public final void setAnim(int index, int startFrame, int loops, boolean mirrored, boolean restart) {
		if (this.animSource == null) return;
		// startFrame and loops changes alone never restart a running animation unless restart is true.
		if (this.animation == null || this.animIndex != index || this.animation.isFlipped() != mirrored || restart) {
			this.animIndex = index;
			// update the animation if there are frames
			this.animation = this.animSource.createAnimation(index, mirrored);
			if (this.animation != null) {
				// set the flip state
				this.animation.setFlipped(mirrored);
				this.animation.setStart(startFrame);
				this.animation.setLoops(loops);
			}
		}
	}

	// advance one tick, called every game cycle
	public final void advance() {
		if (this.animation != null) {
			this.animation.tick();
			// once animation is done
			if (this.isReady() && this.stepQueue.size() > 0) {
				// go to the next animation in the sequence
				final int[] next = (int[]) this.stepQueue.elementAt(0);
				this.stepQueue.removeElementAt(0);
				this.setAnim(next[0], 0, next[1], false, true);
			}
		}
	}

	// render to the specified graphics context at given (x, y)
	public void render(Graphics g, int x, int y) {
		if (this.animation != null) this.animation.draw(g, x, y);
	}

	/* look up the animation source by the actor's name */
	public final void loadAnimation() {
		this.animSource = AnimSource.find(this.name);
	}

	// check if the character is ready for the next tick
	public final boolean isReady() {
		if (this.animation != null && !this.animation.isReady()) return false;
		return true;
	}

	// pick the animation for the facing direction; moving uses the walking set
	public final void setMoving(boolean moving) {
		if (this.locked) return;
		// update the animation
		int base = 0;
		boolean mirrored = false;
		// Facing 0 reuses the facing-1 animations mirrored; a walking index minus 3 gives the
		// standing one.
		switch (this.direction) {
		case 0:
			base = 4;
			mirrored = true;
			break;
		case 1:
			base = 4;
			break;
		case 2:
			base = 5;
			break;
		case 3:
			base = 3;
			break;
		}
		final int index = moving ? base : base - 3;
		if (this.animation == null || this.animIndex != index || mirrored != this.animation.isFlipped()) this.setAnim(index, 0, -1, mirrored, false);
	}

	// drop the animation source and the current animation
	public final void clearAnimation() {
		this.animSource = null;
		this.animation = null;
	}

	// queue an animation to be started after the current animation finishes
	public final void setAnimationStep(int index, int loopCount) {
		this.stepQueue.addElement(new int[] { index, loopCount });
	}

	// check if the animation is at its hit frame
	public final boolean isHitFrame() {
		if (this.animation != null && this.animation.isHitFrame()) return true;
		return false;
	}

	// get current frame
	public final int currentFrame() {
		if (this.animation == null) return -1;
		return this.animation.getFrame();
	}

	// check if animation is flipped
	public final boolean isFlipped() {
		// has animation
		if (this.animation == null) return false;
		// animation is flipped
		return this.animation.isFlipped();
	}

	// get raw Animation instance
	public final Animation currentAnim() {
		return this.animation;
	}

	// get animation length in tick count
	public final int animLength() {
		return this.animation == null ? -1 : this.animation.length();
	}

	// get the actor's name, the key of its animation source
	public final String getName() {
		return this.name;
	}

	// set the name of the character.
	public final void setName(String name) {
		this.name = name;
	}

	// set the animation manager
	public final void setAnimSource(AnimSource animSource) {
		this.animSource = animSource;
		// Replacing the source also replaces the name, which loadAnimation later uses as the
		// lookup key.
		this.name = animSource == null ? "" : animSource.getName();
	}

	// get the animation manager
	public final AnimSource getAnimSource() {
		return this.animSource;
	}

	// check whether the animation source has animation 4; the argument is not used
	public final boolean hasSlot(int slot) {
		if (this.animSource == null) return false;
		if (this.animSource.createAnimation(4, false) == null) return false;
		return true;
	}

}
