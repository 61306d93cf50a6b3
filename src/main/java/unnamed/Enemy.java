package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/* Enemy.java - monster runtime state, read from level data. Enemies
 * with behavior 1 wander around their home tile within rangeX/rangeY.
 */
public final class Enemy extends Unit {

	/* movement mode; only 1 makes the enemy wander */
	public int behavior;
	/* how far from home, in tiles, the enemy may wander */
	public short rangeX, rangeY;
	/* tile the enemy was placed on */
	public int homeX, homeY;
	/* group index from the level data, -1 when unset */
	public int group = -1;
	/* record type; type 2 carries the extra properties below */
	public byte variant = 1;
	/* extra enemy properties of type 2 records */
	public int extraValue = 0;
	public int[] extraShorts = new int[4];

	public boolean flipped = false;
	public boolean stationary = false;
	public boolean pursuing = false;

	/* pixels left to walk in the current step */
	private int stepLeft = 0;
	/* time of the next wander attempt */
	private long nextCheck = 0L;

	public Enemy() {
		super();
		type = 1;
	}

	// per-tick update: wandering enemies walk one tile at a time
	// in a random free direction while staying near home
	public final void wander() {
		// only wandering enemies with a non-zero range move
		if (this.behavior != 1 || (this.rangeX == 0 && this.rangeY == 0)) return;
		// still walking the current step
		if (this.stepLeft > 0) {
			// keep walking in the facing direction
			this.move(this.direction, 2);
			this.stepLeft -= 2;
			// When the step ends, the standing animation for the current facing is restored.
			if (this.stepLeft <= 0) this.setMoving(false);
			return;
		}
		// wait until the next wander attempt is due
		if (this.stepLeft > 0 || this.nextCheck >= AppUtil.now()) return;
		// randomBelow is passed a negative bound here, so the wait depends on what it returns for
		// that value.
		this.nextCheck = AppUtil.now() + 3000L + AppUtil.randomBelow(-2000);
		final TileMap map = GameWorld.instance.map;
		// try all four directions from a random start so wander order varies
		for (int tried = 0, startDir = AppUtil.randomBelow(4); tried < 4; tried++, startDir = (startDir + 1) % 4) {
			this.setDirection(startDir);
			final int[] next = this.nextTile();
			// passable and still within range of home
			if (!map.isPassable(next[0], next[1]) || Math.abs(next[0] - this.homeX) > this.rangeX || Math.abs(next[1] - this.homeY) > this.rangeY) continue;
			// start a 16-pixel step
			this.setMoving(true);
			this.stepLeft = 16;
			return;
		}
	}

	// read the enemy record from level data
	public final void load(DataInputStream dis) throws IOException {
		this.index = dis.readShort();
		this.name = dis.readUTF();
		// read sprite name next
		this.setName(dis.readUTF());
		this.kind = dis.readByte();
		// Tile coordinates from the data are scaled by 16 into pixels.
		this.pixelX = dis.readShort() << 4;
		this.pixelY = dis.readShort() << 4;
		this.group = dis.readByte();
		this.visible = dis.readByte() == 1;
		this.flipped = dis.readByte() == 1;
		this.stationary = dis.readByte() == 1;
		this.behavior = dis.readByte();
		this.rangeX = dis.readShort();
		this.rangeY = dis.readShort();
		// Home is taken from the loaded position, so it has to come after pixelX and pixelY are
		// set.
		this.homeX = this.getTileX();
		this.homeY = this.getTileY();
		// read initial facing direction
		this.setDirection(dis.readByte());
		// read whether they are locked
		this.locked = dis.readBoolean();
		// if they are not locked, derive the frame offset from the direction
		if (this.locked) {
			this.frameOffset = 0;
		} else {
			// determine offset from direction
			int offset = 0;
			switch (this.direction) {
			case 0:
			case 1:
				offset = 4;
				break;
			case 2:
				offset = 5;
				break;
			case 3:
				offset = 3;
				break;
			}
			// standing animation set is three below the walking one
			offset -= 3;
			this.frameOffset = offset;
			this.paused = this.direction == 0;
		}
		// type 2 records carry extra properties
		this.variant = dis.readByte();
		if (this.variant == 2) {
			this.extraValue = dis.readInt();
			this.extraShorts[0] = dis.readShort();
			this.extraShorts[1] = dis.readShort();
			this.extraShorts[2] = dis.readShort();
			this.extraShorts[3] = dis.readShort();
		}
	}

	// serialize the runtime state into a byte blob; null on failure
	public final byte[] saveState() {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		try {
			// 0 tile coords
			dos.writeShort(this.getTileX());
			dos.writeShort(this.getTileY());
			// 1 mutable flags
			dos.writeByte((byte) ((this.visible ? 1 : 0) << 2 | (this.flipped ? 1 : 0) << 1 | (this.stationary ? 1 : 0)));
			// 2 facing direction
			dos.writeByte(this.direction);
			// 3 current animation index, -1 = none
			dos.writeByte(this.animation == null ? -1 : this.animIndex);
			// 4 group index
			dos.writeByte(this.group);
			// 5 sprite name
			final String spriteName = this.getName();
			dos.writeUTF(spriteName == null ? "" : spriteName);
			// 6 currently shown animation frame
			dos.writeByte(this.animation == null ? -1 : this.animation.getFrame());
			// 7 animation horizontal flip flag
			dos.writeBoolean(this.animation == null ? false : this.animation.isFlipped());
			// 8 kind
			dos.writeByte(this.kind);
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			AppUtil.closeStream(baos);
			AppUtil.closeStream(dos);
		}
	}

	/* check bit 1 of the top byte of extraValue
	 * return true if it is set
	 */
	public final boolean allowsDefeat() {
		// This tests mask 0x02000000.
		if ((this.extraValue >> 24 & 2) != 0) return true;
		return false;
	}

}
