/*
 * Holds one world snapshot as public fields and turns it into, and back from, a single byte
 * record. save writes the fields in a fixed order and widths, and load reads them back in exactly
 * that order, so a change to either method needs the matching change in the other. Counts of
 * inventory stacks, trade entries, map pages, units and triggers are written as single bytes and
 * read back unsigned, so up to 255 of each round-trip. save prints and swallows an IOException;
 * load returns null instead.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/* SaveState.java - snapshot of a game world (GameWorld.saveState) and its
 * one saved record in the store "fsj_sv".
 */
public final class SaveState {

	public int resourceA, resourceB;
	public int mapId;
	public String mapName;
	public int tileX, tileY, direction;
	public String savedAt;
	public byte[][] mapData;
	public Entry[] inventory;
	public Vector tradeEntries;
	public byte[] flags;
	public Unit[] objects;
	public ActionNode[] triggers;
	public boolean autoFollow, dropBoost;
	public short stateCode;

	public SaveState() {
	}

	// write the snapshot as the one saved record
	public final void save() {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(this.resourceA);
			dos.writeInt(this.resourceB);
			dos.writeInt(this.mapId);
			dos.writeUTF(this.mapName);
			dos.writeShort(this.tileX);
			dos.writeShort(this.tileY);
			dos.writeByte(this.direction);
			dos.writeUTF(this.savedAt);
			// flags must hold at least 256 bytes; exactly 256 are written and load always reads
			// 256.
			dos.write(this.flags, 0, 256);
			// inventory: occupied slots only, as (item id, count)
			int n = 0;
			for (int i = 0; i < this.inventory.length; i++) if (this.inventory[i] != null) n++;
			// Empty slots are not written, so the record does not keep slot positions.
			dos.writeByte(n);
			for (int i = 0; i < this.inventory.length; i++) {
				if (this.inventory[i] == null) continue;
				dos.writeShort(this.inventory[i].item.getId());
				// The count takes one byte and load reads it back as a signed byte, so 99 stays
				// 99.
				dos.writeByte(this.inventory[i].count);
			}
			dos.writeByte(this.tradeEntries.size());
			for (int i = 0; i < this.tradeEntries.size(); i++) dos.writeShort(((TradeEntry) this.tradeEntries.elementAt(i)).weapon.getId());
			// cached map pages, each length-prefixed
			n = this.mapData == null ? 0 : this.mapData.length;
			dos.writeByte(n);
			for (int i = 0; i < n; i++) {
				// Unsigned-short length, matching the readUnsignedShort in load; a page can be up
				// to 65535 bytes.
				dos.writeShort(this.mapData[i].length);
				dos.write(this.mapData[i]);
			}
			n = this.objects == null ? 0 : this.objects.length;
			dos.writeByte(n);
			for (int i = 0; i < n; i++) {
				// Length-prefixed so that load can give each unit a stream of its own bytes.
				final byte[] unit = this.objects[i].toBytes();
				dos.writeShort(unit.length);
				dos.write(unit);
			}
			// trigger nodes delimit themselves
			n = this.triggers == null ? 0 : this.triggers.length;
			dos.writeByte(n);
			// No length prefix: load relies on ActionNode.read consuming exactly what toBytes
			// wrote.
			for (int i = 0; i < n; i++) dos.write(this.triggers[i].toBytes());
			dos.writeBoolean(this.autoFollow);
			dos.writeBoolean(this.dropBoost);
			dos.writeShort(this.stateCode);
			// Reached only when every field was written, so a failure above leaves the stored
			// record as it was.
			AppUtil.saveRecord("fsj_sv", baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AppUtil.closeStream(baos);
			AppUtil.closeStream(dos);
		}
	}

	// read the saved record; null when there is none or it cannot be read
	public static SaveState load() {
		final byte[] data = AppUtil.loadRecord("fsj_sv");
		if (data == null) return null;
		final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			final SaveState s = new SaveState();
			s.resourceA = dis.readInt();
			s.resourceB = dis.readInt();
			s.mapId = dis.readInt();
			s.mapName = dis.readUTF();
			s.tileX = dis.readShort();
			s.tileY = dis.readShort();
			s.direction = dis.readByte();
			s.savedAt = dis.readUTF();
			s.flags = new byte[256];
			dis.readFully(s.flags);
			// Always 100 slots on load, filled from slot 0 without gaps.
			s.inventory = new Entry[100];
			int n = dis.readUnsignedByte();
			for (int i = 0, slot = 0; i < n; i++) {
				final Ability item = GameContext.findAbility(dis.readShort());
				final int count = dis.readByte();
				// An unknown id still has its count read, keeping the stream aligned, but is
				// dropped: with three stacks of which the second is unknown, slots 0 and 1 are
				// filled.
				if (item != null) s.inventory[slot++] = new Entry(item, count);
			}
			s.tradeEntries = new Vector();
			n = dis.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				final Weapon w = GameContext.findWeapon(dis.readShort());
				// Unknown weapon ids are dropped in the same way.
				if (w != null) s.tradeEntries.addElement(new TradeEntry(w));
			}
			n = dis.readUnsignedByte();
			// Left null when the count is 0, matching the null check in save.
			if (n > 0) s.mapData = new byte[n][];
			for (int i = 0; i < n; i++) {
				s.mapData[i] = new byte[dis.readUnsignedShort()];
				dis.readFully(s.mapData[i]);
			}
			n = dis.readUnsignedByte();
			// Always an array, possibly empty, unlike mapData and triggers.
			s.objects = new Unit[n];
			for (int i = 0; i < n; i++) {
				final byte[] unit = new byte[dis.readUnsignedShort()];
				dis.readFully(unit);
				s.objects[i] = new Unit();
				// Each unit reads from its own bytes, so a unit that reads fewer bytes cannot
				// shift the fields after it.
				s.objects[i].loadState(new DataInputStream(new ByteArrayInputStream(unit)));
			}
			n = dis.readUnsignedByte();
			if (n > 0) s.triggers = new ActionNode[n];
			for (int i = 0; i < n; i++) s.triggers[i] = ActionNode.read(dis, null);
			s.autoFollow = dis.readBoolean();
			s.dropBoost = dis.readBoolean();
			s.stateCode = dis.readShort();
			return s;
		} catch (IOException e) {
			// A short or damaged record ends here, so callers see it as no save at all.
			return null;
		} finally {
			AppUtil.closeStream(dis);
		}
	}

}
