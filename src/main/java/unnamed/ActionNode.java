/*
 * Runs scripted game events as a tree of ActionNode objects. The static read method decodes the
 * tree from a binary stream: each record is a type byte followed by that type's fields, and child
 * records are nested inside their parent's record. Each node is then driven by calling update once
 * per frame. A node sets state to 1 when it finishes. Container kinds pass the frame on to their
 * children in one of three ways: in sequence through advanceChild, all at once (kind 17), or to
 * one of two arms through runBranch. All nodes share the static world and currentId.
 */
package unnamed;

import game.MainMIDlet;
import game.GameScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A single node type covers every event kind. The kind code picks the byte layout in read and the
 * behavior in update, and the generic int slots take a different meaning for each kind. A node is
 * meant to run once: step, childIndex and state only move forward, and nothing resets them.
 */
public final class ActionNode {

    // ---- Fields ----
    public int kind;

    /**
     * Holds the runtime object that a kind keeps between frames. Kind 1 keeps a TextLabel; kinds
     * 5, 32 and 64 keep the moving unit; kinds 10, 39 and 65 keep an Actor; kind 40 keeps the
     * int[] of ids it read from the stream.
     */
    private Object target;

    // General-purpose slots whose meaning depends on the node kind
    private int value;
    /**
     * Kind 5 reuses this slot as its total frame count. Kind 7 uses it as the target scroll Y.
     * Kind 72 uses it as the stored random outcome.
     */
    private int extra;
    private int mode;
    private int aux;

    /**
     * For kind 1 this is a flag byte rather than an id: bit 0 means a label string was stored and
     * bit 1 means a portrait type was stored. Kind 53 uses it as a frame count. Kind 60 uses it as
     * a frame counter.
     */
    public int targetId;
    public int index;
    public int subType;
    public int option;

    /**
     * Phase counter that starts at 0. Most kinds do their one-time setup while it is 0 and then
     * advance it. Kinds 5, 53 and 54 use it as a running count of frames or turns.
     */
    private int step;
    private ActionNode[] children;
    /**
     * Index of the child that advanceChild is currently running. It only ever increases, so a
     * sequence runs through at most once.
     */
    private int childIndex;

    public String name;
    public String label;

    // 1 once the node has finished, 2 while it is still pending
    private int state;
    /**
     * Set by read to the enclosing node, and null for the top node. getRoot and kind 28 walk
     * upward through it, and flattenPlayers clears it.
     */
    private ActionNode parent;

    /**
     * Id of the enemy that kind 38 looks up and activates. It is assigned outside this class.
     */
    public static int currentId = -1;

    /**
     * Shared by every node. It must be assigned before updating any kind that reads it, such as 1,
     * 9, 12, 35 or 42.
     */
    public static GameWorld world = null;

    private static String[] promptsA;
    private static String[] promptsB;
    private static String[] choices;

    static {
        String[] unusedPrompts = {Strings.get(153), Strings.get(105)};
        promptsA = new String[]{Strings.get(156), Strings.get(105)};
        promptsB = new String[]{Strings.get(158), Strings.get(105)};
        choices = new String[]{Strings.get(159), Strings.get(160), Strings.get(161)};
        String[] unusedLabels = {Strings.get(162), Strings.get(163)};
    }

    /**
     * Every optional slot starts at -1, which lets read fill in only the fields a kind stores.
     * Kind 14 relies on this: -1 in index or aux means "leave the coordinate unchanged". The state
     * 2 means pending.
     */
    private ActionNode(int type) {
        target = null;
        value = -1;
        extra = -1;
        mode = -1;
        aux = -1;
        targetId = -1;
        index = -1;
        subType = -1;
        option = -1;
        step = 0;
        children = null;
        childIndex = 0;
        name = null;
        label = null;
        state = 2;
        parent = null;
        kind = type;
    }

    // ============================================================
    //  Factory: read
    // ============================================================

    public static ActionNode read(DataInputStream dis, ActionNode parent) {
        // Reads one node in pre-order: the type byte, then that type's fields in a fixed order,
        // then any children, read recursively with this node as their parent. A null stream, an
        // unknown type byte or any exception yields null, and after a failure the stream is left
        // partway through a record.
        if (dis == null) {
            return null;
        }

        try {
            // The type byte is signed, so any value above 127 arrives negative and falls through
            // to the default case, returning null.
            byte nodeType = dis.readByte();

            ActionNode node;
            int childCount;
            switch (nodeType) {
                case 1:
                    node = new ActionNode(1);
                    node.name = dis.readUTF();
                    // Read as unsigned so that speaker ids from 128 to 255 stay positive. toBytes
                    // writes this value back as a signed byte.
                    node.index = AppUtil.unsignedByte(dis.readByte());
                    // A flag byte decides which optional fields follow. For example, a value of 3
                    // means both a label string and a portrait byte follow. A value of 0 means
                    // neither does, and update then fills both in from the speaker at runtime.
                    node.targetId = dis.readByte();
                    if ((node.targetId & 1) != 0) {
                        node.label = dis.readUTF();
                    }
                    if ((node.targetId & 2) != 0) {
                        node.subType = dis.readByte();
                    }
                    node.option = dis.readByte();
                    node.mode = dis.readByte();
                    break;
                case 2:
                    node = new ActionNode(2);
                    // The option count is a single signed byte, so a choice node holds at most 127
                    // options. A count of zero or less leaves children null.
                    byte childc = dis.readByte();
                    ActionNode[] ch = null;
                    if (childc > 0) {
                        ch = new ActionNode[childc];
                        for (int i = 0; i < childc; i++) {
                            // Each option node is read with the choice node as its parent. Its own
                            // children become the sequence that runs if the player picks that
                            // option.
                            ch[i] = read(dis, node);
                        }
                    }
                    node.children = ch;
                    break;
                case 3:
                    node = new ActionNode(3);
                    node.name = dis.readUTF();
                    childCount = dis.readShort();
                    if (childCount > 0) {
                        node.children = new ActionNode[childCount];
                        for (int i = 0; i < childCount; i++) {
                            node.children[i] = read(dis, node);
                        }
                    }
                    break;
                case 4:
                    node = new ActionNode(4);
                    // This kind stores its child count as a full int, unlike the short or byte
                    // counts used by the other container kinds.
                    childCount = dis.readInt();
                    if (childCount > 0) {
                        node.children = new ActionNode[childCount];
                        for (int i = 0; i < childCount; i++) {
                            node.children[i] = read(dis, node);
                        }
                    }
                    break;
                case 5:
                    node = new ActionNode(5);
                    // Layout of the walk step: actor id, direction to move, distance in tiles,
                    // facing direction, and pixels moved per frame. createSteps builds nodes with
                    // this same field meaning.
                    node.targetId = dis.readShort();
                    node.subType = dis.readByte();
                    node.value = dis.readShort();
                    node.option = dis.readByte();
                    node.index = dis.readShort();
                    break;
                case 6:
                    node = new ActionNode(6);
                    node.subType = dis.readByte();
                    node.option = dis.readByte();
                    break;
                case 7:
                    node = new ActionNode(7);
                    node.subType = dis.readByte();
                    node.targetId = dis.readByte();
                    // The target is stored in tiles, or ignored when bit pattern 2 in the low
                    // nibble of subType focuses on an actor instead. update converts it to scroll
                    // pixels on the first frame.
                    node.value = dis.readInt();
                    node.extra = dis.readInt();
                    node.index = dis.readShort();
                    node.option = dis.readByte();
                    break;
                case 8:
                    node = new ActionNode(8);
                    node.subType = dis.readByte();
                    break;
                case 9:
                    node = new ActionNode(9);
                    node.value = dis.readShort();
                    node.extra = dis.readByte();
                    // extra chooses the placement form. When it is 0, explicit tile X and Y shorts
                    // follow into mode and aux. Otherwise an unsigned spawn-point id follows into
                    // targetId.
                    if (node.extra == 0) {
                        node.mode = dis.readShort();
                        node.aux = dis.readShort();
                    } else {
                        node.targetId = AppUtil.unsignedByte(dis.readByte());
                    }
                    break;
                case 10:
                    node = new ActionNode(10);
                    node.targetId = dis.readShort();
                    node.index = dis.readShort();
                    node.subType = dis.readByte();
                    node.aux = dis.readShort();
                    // The two booleans are stored as 1 or 0: value turns looping on, and extra set
                    // to 1 means the animation is kept after it ends instead of switching to aux.
                    node.value = dis.readBoolean() ? 1 : 0;
                    node.extra = dis.readBoolean() ? 1 : 0;
                    childCount = dis.readShort();
                    if (childCount > 0) {
                        node.children = new ActionNode[childCount];
                        for (int i = 0; i < childCount; i++) {
                            node.children[i] = read(dis, node);
                        }
                    }
                    break;
                case 12:
                    node = new ActionNode(12);
                    node.subType = AppUtil.unsignedByte(dis.readByte());
                    node.option = dis.readByte();
                    node.value = dis.readByte();
                    break;
                case 14:
                    node = new ActionNode(14);
                    node.targetId = dis.readShort();
                    node.subType = dis.readByte();
                    node.index = dis.readShort();
                    node.aux = dis.readShort();
                    node.option = dis.readByte();
                    node.mode = dis.readByte();
                    // A mode of 1 is the only case that carries the two wander-range shorts. For
                    // other modes, value and extra stay at -1.
                    if (node.mode == 1) {
                        node.value = dis.readShort();
                        node.extra = dis.readShort();
                    }
                    node.name = dis.readUTF();
                    break;
                case 15:
                    node = new ActionNode(15);
                    node.targetId = dis.readShort();
                    node.subType = dis.readByte();
                    node.index = dis.readShort();
                    node.option = dis.readByte();
                    break;
                case 16:
                    node = new ActionNode(16);
                    node.subType = dis.readByte();
                    // Only subTypes 0 (compare a world flag) and 1 (compare a unit stat) carry
                    // selector bytes. Any other subType reads none, and update then compares -1.
                    switch (node.subType) {
                        case 0:
                            node.option = AppUtil.unsignedByte(dis.readByte());
                            break;
                        case 1:
                            node.targetId = dis.readShort();
                            node.option = AppUtil.unsignedByte(dis.readByte());
                            break;
                        default:
                            break;
                    }

                    node.mode = dis.readByte();
                    node.value = dis.readShort();
                    node.children = readChildren(dis, node);
                    break;
                case 17:
                    node = new ActionNode(17);
                    int len = dis.readShort();
                    // Unlike readChildren, a count of 0 here creates an empty array rather than
                    // null. update treats both the same way and finishes at once.
                    if (len >= 0) {
                        node.children = new ActionNode[len];
                        for (int i = 0; i < len; i++) {
                            node.children[i] = read(dis, node);
                        }
                    }
                    break;
                case 18:
                    node = new ActionNode(18);
                    int size;
                    if ((size = dis.readShort()) >= 0) {
                        node.children = new ActionNode[size];
                        for (int i = 0; i < size; i++) {
                            node.children[i] = read(dis, node);
                        }
                    }
                    break;
                case 19:
                case 20:
                    // Kinds 19 and 20 share one layout but keep their own kind code. runBranch
                    // relies on that code to tell the true arm from the false arm.
                    node = new ActionNode(nodeType);
                    node.children = readChildren(dis, node);
                    break;
                case 24:
                    node = new ActionNode(24);
                    break;
                case 25:
                    node = new ActionNode(25);
                    node.subType = dis.readByte();
                    childCount = AppUtil.unsignedByte(dis.readByte());
                    if (childCount > 0) {
                        node.children = new ActionNode[childCount];
                        for (int i = 0; i < childCount; i++) {
                            node.children[i] = read(dis, node);
                        }
                    }
                    break;
                case 26:
                    node = new ActionNode(26);
                    node.name = dis.readUTF();
                    node.subType = dis.readByte();
                    break;
                case 27:
                    node = new ActionNode(27);
                    node.children = readChildren(dis, node);
                    break;
                case 28:
                    node = new ActionNode(28);
                    break;
                case 31:
                    node = new ActionNode(31);
                    node.targetId = dis.readShort();
                    node.index = dis.readShort();
                    node.value = dis.readShort();
                    node.extra = dis.readShort();
                    node.subType = dis.readByte();
                    node.option = dis.readByte();
                    node.mode = dis.readByte();
                    node.aux = dis.readByte();
                    node.children = readChildren(dis, node);
                    break;
                case 32:
                    node = new ActionNode(32);
                    node.targetId = dis.readShort();
                    node.index = dis.readShort();
                    node.value = dis.readShort();
                    node.subType = dis.readByte();
                    node.option = dis.readByte();
                    break;
                case 34:
                    node = new ActionNode(34);
                    node.subType = dis.readByte();
                    node.option = dis.readByte();
                    break;
                case 35:
                    node = new ActionNode(35);
                    node.subType = dis.readByte();
                    node.option = dis.readByte();
                    break;
                case 36:
                    node = new ActionNode(36);
                    node.targetId = dis.readShort();
                    node.subType = dis.readByte();
                    node.index = dis.readShort();
                    break;
                case 37:
                    node = new ActionNode(37);
                    node.subType = dis.readByte();
                    break;
                case 38:
                    node = new ActionNode(38);
                    node.targetId = dis.readShort();
                    node.index = dis.readShort();
                    node.subType = dis.readByte();
                    break;
                case 39:
                    node = new ActionNode(39);
                    node.name = dis.readUTF();
                    node.subType = dis.readByte();
                    node.option = dis.readByte();
                    node.index = dis.readShort();
                    node.value = dis.readShort();
                    node.mode = dis.readByte();
                    break;
                case 40:
                    node = new ActionNode(40);
                    int count = dis.readShort();
                    if (count > 0) {
                        // The ids are kept as an int[] in target and handed to InfoPanel when kind
                        // 40 runs. A count of 0 or less leaves target null.
                        int[] ids = new int[count];
                        for (int i = 0; i < count; i++) {
                            ids[i] = dis.readShort();
                        }
                        node.target = ids;
                    }
                    break;
                case 42:
                    node = new ActionNode(42);
                    // The boolean becomes 1 or 0. applyStateFlag turns auto-follow on only when
                    // this is 1.
                    node.subType = (byte) (dis.readBoolean() ? 1 : 0);
                    break;
                case 43:
                    node = new ActionNode(43);
                    node.targetId = dis.readShort();
                    node.index = dis.readShort();
                    node.children = readChildren(dis, node);
                    break;
                case 44:
                    node = new ActionNode(44);
                    break;
                case 45:
                    node = new ActionNode(45);
                    break;
                case 46:
                    node = new ActionNode(46);
                    break;
                case 47:
                    node = new ActionNode(47);
                    break;
                case 48:
                    node = new ActionNode(48);
                    node.targetId = dis.readShort();
                    node.name = dis.readUTF();
                    node.label = dis.readUTF();
                    break;
                case 49:
                    node = new ActionNode(49);
                    node.name = dis.readUTF();
                    node.subType = dis.readByte();
                    node.children = readChildren(dis, node);
                    break;
                case 50:
                    node = new ActionNode(50);
                    break;
                case 51:
                    node = new ActionNode(51);
                    break;
                case 52:
                    node = new ActionNode(52);
                    break;
                case 53:
                    node = new ActionNode(53);
                    node.targetId = dis.readShort();
                    break;
                case 54:
                    node = new ActionNode(54);
                    node.subType = dis.readByte();
                    node.option = dis.readByte();
                    node.mode = dis.readByte();
                    node.targetId = dis.readByte();
                    break;
                case 55:
                    node = new ActionNode(55);
                    node.subType = dis.readByte();
                    node.option = dis.readByte();
                    node.value = dis.readInt();
                    break;
                case 56:
                    node = new ActionNode(56);
                    break;
                case 57:
                    node = new ActionNode(57);
                    node.subType = dis.readByte();
                    node.option = dis.readByte();
                    node.mode = dis.readByte();
                    break;
                case 58:
                    node = new ActionNode(58);
                    break;
                case 60:
                    node = new ActionNode(60);
                    node.subType = dis.readByte();
                    node.option = dis.readByte();
                    node.mode = dis.readByte();
                    break;
                case 62:
                    node = new ActionNode(62);
                    node.name = dis.readUTF();
                    node.label = dis.readUTF();
                    node.value = dis.readByte();
                    break;
                case 63:
                    node = new ActionNode(63);
                    node.subType = dis.readByte();
                    node.value = dis.readBoolean() ? 1 : 0;
                    break;
                case 64:
                    node = new ActionNode(64);
                    node.subType = dis.readByte();
                    node.option = dis.readByte();
                    node.mode = dis.readByte();
                    node.targetId = dis.readByte();
                    node.index = dis.readByte();
                    node.value = dis.readByte();
                    node.aux = dis.readByte();
                    break;
                case 65:
                    node = new ActionNode(65);
                    node.subType = AppUtil.unsignedByte(dis.readByte());
                    node.option = dis.readByte();
                    break;
                case 66:
                    node = new ActionNode(66);
                    node.children = readChildren(dis, node);
                    break;
                case 67:
                    node = new ActionNode(67);
                    node.targetId = dis.readShort();
                    break;
                case 68:
                    node = new ActionNode(68);
                    break;
                case 69:
                    node = new ActionNode(69);
                    node.targetId = dis.readShort();
                    node.index = dis.readShort();
                    node.value = dis.readShort();
                    node.aux = dis.readShort();
                    break;
                case 70:
                    node = new ActionNode(70);
                    break;
                case 71:
                    node = new ActionNode(71);
                    node.subType = dis.readByte();
                    break;
                case 72:
                    node = new ActionNode(72);
                    node.value = dis.readByte();
                    node.children = readChildren(dis, node);
                    break;
                case 73:
                    node = new ActionNode(73);
                    node.value = dis.readShort();
                    node.extra = dis.readByte();
                    node.mode = dis.readByte();
                    break;
                case 74:
                    node = new ActionNode(74);
                    break;
                case 75:
                    node = new ActionNode(75);
                    break;
                default:
                    return null;
            }

            // The parent link is set only after the node is complete. Its children already hold a
            // reference to this node, because read passed it down to them before returning.
            node.parent = parent;
            return node;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final boolean isDone() {
        // Only state 1 counts as finished; the pending value 2 and any other value count as not
        // done.
        if (this.state == 1) {
            return true;
        }
        return false;
    }

    // -- Compound node factories --

    /**
     * Reads a 2-byte ActionNode count followed by that many nodes, returning them
     * as an array. Returns {@code null} if the count is not positive or an I/O error occurs.
     */
    private static ActionNode[] readChildren(DataInputStream dis, ActionNode parent) {
        try {
            // Called from inside read, which already returns null on failure. This catch therefore
            // only covers the count itself failing to read.
            int count = dis.readShort();
            if (count <= 0) return null;
            ActionNode[] result = new ActionNode[count];
            for (int i = 0; i < count; i++) {
                result[i] = read(dis, parent);
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Turns a path of directions into walk nodes, one per run of equal directions
    private static ActionNode[] createSteps(byte[] directions, Entity entity, int animType) {
        // Each run of equal directions becomes one kind-5 node that walks that many tiles. For
        // example, directions {2,2,2,1} give two nodes: direction 2 for 3 tiles, then direction 1
        // for 1 tile. Null or empty input, or a null entity, returns null, and advanceChild treats
        // that as already finished.
        if (directions == null || directions.length == 0 || entity == null) {
            return null;
        }
        Vector v = new Vector();
        for (int i = 0; i < directions.length; i++) {
            byte dir = directions[i];
            short speed = 1;
            // Consumes the whole run by advancing i inside the loop. The for loop's own increment
            // then moves to the first direction that differs.
            while (i + 1 < directions.length && dir == directions[i + 1]) {
                speed++;
                i++;
            }
            // These nodes are built directly and get no parent, so getRoot called from inside them
            // stops at the step itself.
            ActionNode node = new ActionNode(5);
            node.targetId = entity.index;
            node.subType = dir;
            node.value = speed;
            node.option = dir;
            // animType lands in index, which kind 5 uses as pixels per frame. A value of 0 there
            // is replaced with 4 at runtime.
            node.index = animType;
            v.addElement(node);
        }
        if (v.isEmpty()) {
            return null;
        }
        ActionNode[] steps = new ActionNode[v.size()];
        v.copyInto(steps);
        return steps;
    }

    private ActionNode getRoot() {
        // Walks up to the top of the tree. Kinds 9 and 24 mark that node done, which ends the
        // whole script even while inner nodes are still pending.
        ActionNode node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    // ============================================================
    //  Main dispatch: update
    // ============================================================

    public final void update(int dt) {
        // Called once per frame. It does nothing while the game is paused or after the node has
        // finished. Each case either sets state to 1 in the same call, or keeps step and target so
        // that it can continue on the next call.
        if (AppUtil.isPaused()) {
            return;
        }

        if (isDone()) {
            return;
        }

        switch (this.kind) {
            case 1: {
                // On the first frame, the speaker is looked up by the id in index. A missing
                // speaker gives an empty label and a portrait type of -1, and no cursor is shown.
                if (this.step == 0) {
                    Unit speaker = GameWorld.instance.map.findActorOrPlayer(this.index);
                    if ((this.targetId & 1) == 0) {
                        this.label = speaker == null ? "" : speaker.name;
                    }
                    if ((this.targetId & 2) == 0) {
                        this.subType = speaker == null ? -1 : speaker.kind;
                    }
                    // The portrait is loaded after the flag checks, so that a portrait type taken
                    // from the speaker is used whenever the stream did not supply one.
                    Image image = GameContext.loadUnitImage(this.subType);
                    TextLabel speech = new TextLabel(this.label, this.name, image, this.option);
                    speech.open();
                    world.overlays.addElement(speech);
                    this.target = speech;
                    this.step++;
                    if (speaker != null) {
                        // The cursor is placed in screen space as the speaker's map pixel minus
                        // scroll plus map origin, shifted 8 px right and 24 px up. For example, a
                        // speaker at (64,96) with scroll (16,32) and origin (0,0) puts it at
                        // (56,40).
                        world.effects.addElement(GameContext.cursor);
                        GameContext.cursor.setAnimation(1, -1);
                        GameContext.cursor.pixelX =
                                speaker.pixelX - GameWorld.instance.map.scrollX + 8 + GameWorld.instance.map.originX;
                        GameContext.cursor.pixelY =
                                speaker.pixelY - 24 - GameWorld.instance.map.scrollY + GameWorld.instance.map.originY;
                    }
                }
                // The shared cursor advances on every frame while the text is open, even when no
                // speaker was found and it was never added to the effects.
                GameContext.cursor.advance();
                TextLabel speech = (TextLabel) this.target;
                // The label consumes the held key. When it reports true, the overlay and cursor
                // are removed and the node finishes on this same frame.
                if (speech.handleKey(dt, GameScreen.peekHeldKey())) {
                    speech.close();
                    this.state = 1;
                    world.overlays.removeElement(this.target);
                    world.effects.removeElement(GameContext.cursor);
                    break;
                }
                break;
            }
            case 2: {
                // The menu lists the option nodes' names. The picked option's own children replace
                // this node's children, so the next frames run only that arm in order. For
                // example, with three options, picking 1 runs children[1].children. An index out
                // of range leaves null, and the node finishes on the following frame.
                if (this.step == 0) {
                    if (this.children != null && this.children.length > 0) {
                        String[] options = new String[this.children.length];
                        for (int i = 0; i < this.children.length; ++i) {
                            options[i] = this.children[i].name;
                        }
                        Menu dlg = new Menu(options, 4, 0, false);
                        dlg.show();
                        int res = dlg.getSelectedIndex();
                        if (this.children != null && this.children.length > 0) {
                            if (res >= 0 && res < this.children.length) {
                                this.children = this.children[res].children;
                            } else {
                                this.children = null;
                            }
                        }
                        // The menu frame always ends here, so the chosen sequence starts on the
                        // next update.
                        ++this.step;
                        return;
                    }
                    // With no options at all, the node finishes without showing a menu.
                    this.state = 1;
                    return;
                }
                if (this.step == 1 && this.advanceChild(dt)) {
                    this.state = 1;
                    break;
                }
                break;
            }
            case 4:
            case 18:
            case 19:
            case 20:
            case 27: {
                // Plain sequence kinds: each frame runs the current child, and the node finishes
                // when its last child finishes.
                if (this.advanceChild(dt)) {
                    this.state = 1;
                }
                break;
            }
            case 5: {
                // The first frame finds the walker, or finishes at once if it is missing. It then
                // turns the distance in tiles into a frame count: value × 16 / speed. For example,
                // 2 tiles at 4 px per frame gives 8 frames. Because of integer division, 1 tile at
                // 3 px gives 5 frames, which covers 15 px.
                if (this.step == 0) {
                    Unit walker = GameWorld.instance.map.findActorOrPlayer(this.targetId);
                    if (walker == null) {
                        this.state = 1;
                        return;
                    }
                    this.target = walker;
                    if (this.index == 0) {
                        this.index = 4;
                    }
                    this.extra = (this.value << 4) / this.index;
                    walker.setDirection(this.option);
                    if (!walker.locked) {
                        walker.setMoving(true);
                    }
                }
                Unit walker = (Unit) this.target;
                // The move happens on every frame, including the setup frame, so a value of 0
                // still moves once before finishing.
                walker.move(this.subType, this.index);
                this.step++;
                if (this.step >= this.extra) {
                    this.state = 1;
                    // A locked walker keeps whatever movement state it already had; only unlocked
                    // walkers have their facing and moving flags changed.
                    if (!walker.locked) {
                        walker.setDirection(this.option);
                        walker.setMoving(false);
                    }
                }
                break;
            }
            case 6: {
                // Turns the unit in a single frame. A missing unit is ignored, but the node still
                // finishes.
                Unit turner = GameWorld.instance.map.findActorOrPlayer(this.subType);
                if (turner != null) {
                    turner.setDirection(this.option);
                    turner.setMoving(false);
                }
                this.state = 1;
                break;
            }
            case 7: {
                // The low nibble of subType picks the target. A value of 2 centers on the actor at
                // index, using map scroll when that actor is missing. Any other value centers on
                // the tile (value, extra), computed as tile × 16 + 8 minus the screen center.
                if (this.step == 0) {
                    TileMap map = GameWorld.instance.map;
                    if ((this.subType & 0x0F) == 2) {
                        Entity focus = map.findActorOrPlayer(this.index);
                        if (focus != null) {
                            this.value = focus.pixelX + 8 - GameScreen.centerX;
                            this.extra = focus.pixelY - 8 - GameScreen.centerY;
                        } else {
                            this.value = map.scrollX;
                            this.extra = map.scrollY;
                        }
                    } else {
                        this.value = (this.value << 4) + 8 - GameScreen.centerX;
                        this.extra = (this.extra << 4) + 8 - GameScreen.centerY;
                    }
                    GameContext.mode = 2;
                    // The target is clamped to 0 at the low end, and at the high end so the view
                    // does not pass the map edge. For example, with 20 columns and a width of 176,
                    // the largest scrollX is 320 − 176 = 144.
                    if (this.value < 0) {
                        this.value = 0;
                    } else if (this.value + GameScreen.screenWidth > map.cols << 4) {
                        this.value = (map.cols << 4) - GameScreen.screenWidth;
                    }
                    if (this.extra < 0) {
                        this.extra = 0;
                    } else if (this.extra + GameScreen.screenHeight > map.rows << 4) {
                        this.extra = (map.rows << 4) - GameScreen.screenHeight;
                    }
                    this.step++;
                }
                TileMap tileMap = GameWorld.instance.map;
                // The high nibble of subType picks the motion. 1 eases toward the target, 2 steps
                // toward it at targetId pixels per frame, and 3 jumps there. Any other value moves
                // nothing, so the node only finishes if the view is already on target.
                switch ((this.subType >> 4) & 0x0F) {
                    case 1: {
                        int[] delta = AppUtil.easePoint(tileMap.scrollX, tileMap.scrollY,
                                this.value, this.extra);
                        tileMap.scrollX = delta[0];
                        tileMap.scrollY = delta[1];
                        break;
                    }
                    case 2:
                        if (this.value != tileMap.scrollX) {
                            tileMap.scrollX = AppUtil.moveToward(tileMap.scrollX, this.value, this.targetId);
                        }
                        if (this.extra != tileMap.scrollY) {
                            tileMap.scrollY = AppUtil.moveToward(tileMap.scrollY, this.extra, this.targetId);
                        }
                        break;
                    case 3:
                        tileMap.scrollX = this.value;
                        tileMap.scrollY = this.extra;
                        break;
                    default:
                        break;
                }
                // Finishes once both axes match the target. With actor focus and option 1, it also
                // hands control to that actor by setting mode 1 and the selected unit.
                if (tileMap.scrollY == this.extra && tileMap.scrollX == this.value) {
                    Unit focused;
                    if ((this.subType & 0x0F) == 2 && this.option == 1
                            && (focused = tileMap.findActorOrPlayer(this.index)) != null) {
                        GameContext.mode = 1;
                        GameContext.selectedUnit = focused;
                    }
                    this.state = 1;
                    break;
                }
                break;
            }
            case 8: {
                this.state = 1;
                // Selects the unit and switches to mode 1 only if the unit exists; the node ends
                // either way.
                Unit selected = GameWorld.instance.map.findActorOrPlayer(this.subType);
                if (selected != null) {
                    GameContext.mode = 1;
                    GameContext.selectedUnit = selected;
                }
                break;
            }
            case 9: {
                // A value of -1 or the current map id means "stay on this map". Any other id
                // records a load target and marks the root done, so nothing after this in the
                // script runs.
                if (this.value != -1 && this.value != GameWorld.instance.map.mapId) {
                    if (this.extra == 0) {
                        GameWorld.instance.setLoadPosition(this.value, this.mode, this.aux);
                    } else {
                        GameWorld.instance.setLoadSpawn(this.value, this.targetId);
                    }
                    this.getRoot().state = 1;
                } else if (this.extra == 0) {
                    // extra 0 places the leader at tile (mode, aux). Otherwise the leader moves to
                    // the tile of the spawn entity with that id, if the entity exists.
                    world.party[0].pixelX = this.mode << 4;
                    world.party[0].pixelY = this.aux << 4;
                } else {
                    Entity spawn = GameWorld.instance.map.findActorById(this.targetId);
                    if (spawn != null) {
                        world.party[0].pixelX = spawn.getTileX() << 4;
                        world.party[0].pixelY = spawn.getTileY() << 4;
                    }
                }
                this.state = 1;
                break;
            }
            case 10: {
                switch (this.step) {
                    // The first frame starts animation index with parameter subType and sets
                    // looping from value. A subType of -1 finishes straight after starting. A
                    // missing actor or animation finishes without waiting.
                    case 0: {
                        Actor actor = GameWorld.instance.map.findActorOrPlayer(this.targetId);
                        if (actor != null && actor.getAnimSource() != null) {
                            this.target = actor;
                            actor.setAnimation(this.index, this.subType);
                            if (actor.currentAnim() == null) {
                                this.state = 1;
                                return;
                            }
                            if (this.value == 1) {
                                actor.currentAnim().setLooping(true);
                            } else {
                                actor.currentAnim().setLooping(false);
                            }
                            this.step++;
                            if (this.subType == -1) {
                                this.state = 1;
                            }
                            break;
                        }
                        this.state = 1;
                        return;
                    }
                    case 1:
                        break;
                    default:
                        return;
                }
                // Later frames wait until the actor reports ready. Then, unless extra is 1, the
                // actor switches to the aux animation. That switch is skipped only when an
                // animation is present and reports a length of -1.
                Actor current = (Unit) this.target;
                if (current.isReady()) {
                    this.state = 1;
                    this.step++;
                    if (this.extra != 1 && (current.currentAnim() == null || current.animLength() != -1)) {
                        current.setAnimation(this.aux, -1);
                    }
                }
                break;
            }
            case 12: {
                // value 1 sets world flag subType and value 2 adjusts it, with option read back as
                // a signed byte. Any other value just finishes.
                switch (this.value) {
                    case 1:
                        world.setFlag(this.subType, AppUtil.toSignedByte(this.option));
                        break;
                    case 2:
                        world.adjustFlag(this.subType, AppUtil.toSignedByte(this.option));
                        break;
                    default:
                        break;
                }
                this.state = 1;
                break;
            }
            case 14: {
                // The bits of subType set the enemy's state: bit 0 visible, bit 1 flipped, bit 2
                // stationary. For example, 5 means visible and stationary but not flipped.
                this.state = 1;
                Enemy actor = GameWorld.instance.map.findActorById(this.targetId);
                if (actor != null) {
                    actor.visible = (this.subType & 0x01) != 0;
                    actor.flipped = (this.subType >> 1 & 0x01) != 0;
                    actor.stationary = (this.subType >> 2 & 0x01) != 0;
                    // A non-empty new name that differs from the current one clears the loaded
                    // animation. The visibility branch below then reloads it under the new name.
                    if (this.name != null && !this.name.equals("") && actor.getName() != null
                            && !actor.getName().equals(this.name)) {
                        actor.clearAnimation();
                        actor.setName(this.name);
                    }
                    if (actor.visible) {
                        if (actor.getAnimSource() == null) {
                            actor.loadAnimation();
                            if (actor.locked) {
                                actor.setActive(0);
                            } else {
                                actor.setMoving(false);
                            }
                        }
                    } else if (!actor.visible) {
                        actor.clearAnimation();
                    }
                    // An index or aux of -1 leaves that axis unchanged. A given tile sets both the
                    // pixel position and the home tile.
                    if (this.index != -1) {
                        actor.pixelX = this.index << 4;
                        actor.homeX = actor.pixelX / 16;
                    }
                    if (this.aux != -1) {
                        actor.pixelY = this.aux << 4;
                        actor.homeY = actor.pixelY / 16;
                    }
                    // option 4 keeps the current facing and mode 2 keeps the current behavior.
                    // Only mode 1 also sets the wander range from value and extra.
                    if (this.option != 4) {
                        actor.setDirection(this.option);
                    }
                    if (this.mode != 2) {
                        actor.behavior = this.mode;
                        if (this.mode == 1) {
                            actor.rangeX = (short) this.value;
                            actor.rangeY = (short) this.extra;
                        }
                    }
                    break;
                }
                break;
            }
            case 15: {
                this.state = 1;
                // Changes a stat on a unit found through the world; the node finishes even when
                // the unit is missing.
                Unit actorUnit = world.findUnit(this.targetId);
                if (actorUnit != null) {
                    actorUnit.modifyStat(this.subType, this.option, this.index);
                }
                break;
            }
            case 16: {
                switch (this.step) {
                    // Reads the current value as either a world flag or a unit stat, then tests
                    // it: mode 0 means greater than value, 1 means equal, 2 means less. For
                    // example, flag 5 with value 3 and mode 0 passes. A failed test finishes the
                    // node without running any children.
                    case 0: {
                        int current = -1;
                        switch (this.subType) {
                            case 0:
                                current = world.getFlag(this.option);
                                break;
                            case 1: {
                                Unit checked = world.findUnit(this.targetId);
                                if (checked == null) {
                                    this.state = 1;
                                    return;
                                }
                                current = checked.getStat(this.option);
                                break;
                            }
                            default:
                                break;
                        }
                        boolean takeFirst;
                        switch (this.mode) {
                            case 0:
                                takeFirst = current > this.value;
                                break;
                            case 1:
                                takeFirst = current == this.value;
                                break;
                            case 2:
                                takeFirst = current < this.value;
                                break;
                            default:
                                takeFirst = false;
                                break;
                        }
                        if (!takeFirst) {
                            this.state = 1;
                            return;
                        }
                        // The test runs only once; on later frames the children run in sequence
                        // regardless of any later change to the flag.
                        this.step = 1;
                        return;
                    }
                    case 1:
                        if (this.advanceChild(dt)) {
                            this.state = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 17: {
                // Every child is updated on every frame, so they run in parallel. Children that
                // are already done return at once. The node finishes on the first frame in which
                // all of them report done.
                if (this.step == 0) {
                    if (this.children == null || this.children.length == 0) {
                        this.state = 1;
                        return;
                    }
                    for (int i = 0; i < this.children.length; i++) {
                        this.children[i].update(dt);
                    }
                    for (int i = 0; i < this.children.length; i++) {
                        if (!this.children[i].isDone()) {
                            return;
                        }
                    }
                    this.state = 1;
                    ++this.step;
                }
                break;
            }
            case 24: {
                // Ends the whole script by marking the root done along with this node.
                this.getRoot().state = 1;
                this.state = 1;
                break;
            }
            case 26: {
                switch (this.subType) {
                    case 0:
                        new MessageBox(this.name, -1L).show();
                        break;
                    case 1:
                        new TextPopup(this.name).show();
                        break;
                    default:
                        break;
                }
                this.state = 1;
                break;
            }
            case 28: {
                this.state = 1;
                // Finishes this node, its parent and its grandparent at once, so it requires at
                // least two ancestors.
                this.parent.state = 1;
                this.parent.parent.state = 1;
                break;
            }
            case 29:
                this.state = 1;
                break;
            case 31: {
                if (this.step == 0) {
                    // The four slots name the monsters for the battle. When no group can be built,
                    // the node is marked done, and step still advances.
                    Monster[] monsters = GameContext.buildBattleGroup(new int[]{this.targetId, this.index, this.value, this.extra});
                    if (monsters != null) {
                        // Bit 0 of mode is passed as canEscape and bit 1 as announceDefeat.
                        // Without bit 1, a battle state of 2 requests an exit and skips the
                        // branches.
                        boolean canEscape = (this.mode & 0x01) != 0;
                        boolean announceDefeat = (this.mode & 0x02) != 0;
                        BattleScreen battle = new BattleScreen(monsters, this.option, this.aux, canEscape, announceDefeat);
                        battle.show();
                        if (!announceDefeat && battle.state == 2) {
                            world.exitRequested = true;
                            this.state = 1;
                            break;
                        }
                        // A battle state of 1 stores 1, and any other result stores 0. Later
                        // frames run the kind-19 arm on 1 and the kind-20 arm on 0.
                        this.value = battle.state == 1 ? 1 : 0;
                    } else {
                        this.state = 1;
                    }
                    this.step++;
                    break;
                }
                if (this.runBranch(this.value == 1, dt)) {
                    this.state = 1;
                }
                break;
            }
            case 32: {
                switch (this.step) {
                    case 0: {
                        // Finds a tile path to (index, value). With no path the walker is placed
                        // there directly; otherwise one walk step is queued per straight run, at
                        // option pixels per frame.
                        TileMap map = GameWorld.instance.map;
                        Unit walker = map.findActorOrPlayer(this.targetId);
                        if (walker == null) {
                            this.state = 1;
                        } else {
                            byte[] path = map.findPath(walker.getTileX(), walker.getTileY(), this.index, this.value);
                            if (path == null) {
                                walker.pixelX = this.index << 4;
                                walker.pixelY = this.value << 4;
                                walker.setDirection(this.subType);
                                walker.setMoving(false);
                                this.state = 1;
                            } else {
                                this.target = walker;
                                this.children = createSteps(path, walker, this.option);
                            }
                        }
                        // step advances only when walking was queued, so a node finished in setup
                        // does not enter the walking phase.
                        if (!this.isDone()) {
                            this.step++;
                            break;
                        }
                        return;
                    }
                    case 1:
                        break;
                    default:
                        return;
                }
                // When the last step finishes, the walker turns to subType and stops. A null step
                // list finishes on the first walking frame.
                if (this.advanceChild(dt)) {
                    ((Actor) this.target).setDirection(this.subType);
                    ((Actor) this.target).setMoving(false);
                    this.state = 1;
                }
                break;
            }
            case 34: {
                GameContext.setMusic(this.subType, this.option, GameContext.battleMusic);
                this.state = 1;
                break;
            }
            case 35: {
                this.state = 1;
                // option 0 activates the member and 1 deactivates it. Any other option returns
                // without regrouping the party.
                Unit member = world.findUnit(this.subType);
                if (member != null) {
                    switch (this.option) {
                        case 0:
                            world.activateUnit(member);
                            break;
                        case 1:
                            world.deactivateUnit(member);
                            break;
                        default:
                            return;
                    }
                    // Every follower after the leader is snapped to the leader's tile and facing,
                    // so the party is regrouped after a change of members.
                    for (int i = 1; i < world.party.length; ++i) {
                        Unit u = world.party[i];
                        u.pixelX = world.party[0].getTileX() << 4;
                        u.pixelY = world.party[0].getTileY() << 4;
                        u.setDirection(world.party[0].getDirection());
                        u.setMoving(false);
                    }
                    break;
                }
                break;
            }
            case 36: {
                world.setStock(this.targetId, this.subType, this.index);
                this.state = 1;
                break;
            }
            case 37: {
                // step advances before the script is loaded, so a missing script finishes once and
                // is not looked up again. A loaded script runs as the only child.
                if (this.step == 0) {
                    this.step++;
                    ActionNode script = GameWorld.instance.map.loadScript(this.subType, world);
                    if (script == null) {
                        this.state = 1;
                        break;
                    }
                    this.children = new ActionNode[]{script};
                }
                if (this.advanceChild(dt)) {
                    this.state = 1;
                }
                break;
            }
            case 38: {
                // With subType 1, when hasItem3 is false, buy(3) must succeed or the node ends.
                // The lookup of the enemy named by currentId is repeated on every frame.
                if (!ShopMenu.hasItem3 && this.subType == 1 && !ShopMenu.buy(3)) {
                    this.state = 1;
                    break;
                }
                Enemy leader = GameWorld.instance.map.findActorById(currentId);
                if (leader == null) {
                    this.state = 1;
                    break;
                }
                switch (this.step) {
                    // The first update activates the leader, and the next update hands out the
                    // reward, so the two actions fall on separate frames.
                    case 0:
                    case 1:
                        leader.setActive(1);
                        this.step = 2;
                        break;
                    case 2: {
                        StringBuffer buffer = new StringBuffer();
                        // A targetId of -1 sets resource A and -2 sets resource B, both to index.
                        // Any other id is an ability that is added in a quantity of index. The
                        // message stays up for 3000 ms.
                        if (this.targetId == -1) {
                            world.setResourceA(this.index);
                            buffer.append(new StringBuffer().append(Strings.get(164)).append(this.index).toString());
                        } else if (this.targetId == -2) {
                            world.setResourceB(this.index);
                            buffer.append(new StringBuffer().append(Strings.get(165)).append(this.index).toString());
                        } else {
                            Ability item = GameContext.findAbility(this.targetId);
                            if (item == null) {
                                buffer.append(Strings.get(166));
                            } else {
                                world.addItem(this.targetId, this.index);
                                buffer.append(Strings.get(167));
                                buffer.append(item.getName());
                                buffer.append(this.index);
                                buffer.append(Strings.get(168));
                            }
                        }
                        new MessageBox(buffer.toString(), 3000L).show();
                        leader.stationary = false;
                        this.state = 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 39: {
                if (this.step == 0) {
                    // Creates a free-standing effect animation. If subType and option give no
                    // animation, the node finishes without showing anything.
                    Actor anim = new Actor(this.name);
                    anim.loadAnimation();
                    anim.loadAnimation();
                    anim.setAnimation(this.subType, this.option);
                    if (anim.currentAnim() == null) {
                        this.state = 1;
                        break;
                    }
                    this.target = anim;
                    world.effects.addElement(anim);
                    anim.visible = true;
                    // mode 0 takes map pixels and subtracts the current scroll, and mode 1 takes
                    // screen pixels directly. Other modes leave the position at the actor's
                    // default.
                    if (this.mode == 0) {
                        TileMap map = GameWorld.instance.map;
                        if (map == null) {
                            this.state = 1;
                            break;
                        }
                        anim.pixelX = this.index - map.scrollX;
                        anim.pixelY = this.value - map.scrollY;
                    } else if (this.mode == 1) {
                        anim.pixelX = this.index;
                        anim.pixelY = this.value;
                    }
                    this.step++;
                    break;
                }
                // Later frames advance the effect until it reports ready, then remove it from the
                // effects list.
                Actor anim = (Actor) this.target;
                anim.advance();
                if (anim.isReady()) {
                    this.state = 1;
                    world.effects.removeElement(anim);
                    this.target = null;
                }
                break;
            }
            case 40: {
                this.state = 1;
                Menu dlg = new Menu(choices, 4, 1, true);
                dlg.show();
                // Only a result of 0 acts on the choice. The first entry opens InfoPanel on the
                // stored ids when there are any, and the second entry opens the options panel.
                if (dlg.getResult() == 0) {
                    String choice = dlg.getChoice();
                    if (choice.equals(Strings.get(159))) {
                        if (this.target != null) {
                            InfoPanel screen = new InfoPanel((int[]) this.target);
                            Dialog window = new Dialog(screen, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
                            window.show();
                            break;
                        }
                    } else if (choice.equals(Strings.get(160))) {
                        OptionsPanel screen = new OptionsPanel();
                        Dialog window = new Dialog(screen, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
                        window.show();
                    }
                }
                break;
            }
            case 41:
                this.state = 1;
                break;
            case 42:
                applyStateFlag();
                break;
            case 43: {
                if (this.step == 0) {
                    // The stock adjustment runs once. A result of 0 then selects the kind-19 arm
                    // and any other result selects the kind-20 arm on every later frame.
                    this.value = world.adjustStock(this.targetId, this.index);
                    ++this.step;
                }
                if (this.runBranch(this.value == 0, dt)) {
                    this.state = 1;
                }
                break;
            }
            case 46: {
                world.exitRequested = true;
                this.state = 1;
                break;
            }
            case 48: {
                this.state = 1;
                // Shows the current state code, then offers a menu. Only result 0 with the choice
                // matching Strings entry 277 launches the external flow with label, name and the
                // code.
                new MessageBox(new StringBuffer().append(Strings.get(276)).append(world.stateCode).toString(), 3000L).show();
                Menu dlg = new Menu(promptsB, 4, 1, true);
                dlg.show();
                if (dlg.getResult() == 0 && dlg.getChoice().equals(Strings.get(277))) {
                    ConfigFlags.launch(MainMIDlet.instance, GameScreen.instance, this.label, "0120", String.valueOf(world.stateCode), this.name);
                }
                break;
            }
            case 49: {
                boolean owned;
                // Ownership is checked on every frame. The purchase itself is only offered while
                // step is still 0.
                if (ShopMenu.isPurchased(this.subType)) {
                    owned = true;
                } else if (this.step == 0 && ShopMenu.purchase(this.name, this.subType)) {
                    owned = true;
                    ShopMenu.markPurchased(this.subType);
                    ShopMenu.saveState();
                } else {
                    owned = false;
                }
                // The purchase is asked on the first update only, not again while the arm runs.
                this.step = 1;
                if (this.runBranch(owned, dt)) {
                    this.state = 1;
                }
                break;
            }
            case 50:
                this.state = 1;
                break;
            case 51:
                this.state = 1;
                GameContext.blank = true;
                break;
            case 52:
                this.state = 1;
                GameContext.blank = false;
                break;
            case 53: {
                // Waits a fixed number of frames. For example, a targetId of 3 counts steps 1 to 3
                // and finishes on the fourth update.
                if (this.step >= this.targetId) {
                    this.state = 1;
                } else {
                    this.step++;
                }
                break;
            }
            case 54: {
                Unit unit = GameWorld.instance.map.findActorOrPlayer(this.subType);
                if (this.step == 0) {
                    // Spins a unit for mode × 4 turns, waiting targetId frames between turns. For
                    // example, mode 1 with targetId 2 turns on updates 1, 4, 7 and 10, then
                    // finishes.
                    if (this.mode <= 0) { this.state = 1; break; }
                    if (unit == null) { this.state = 1; break; }
                    this.value = this.mode << 2;
                    this.index = 0;
                }
                if (this.index <= 0) {
                    // Each turn rotates the current facing by option through Entity.turnDirection
                    // and stops the unit's movement.
                    unit.setDirection(Entity.turnDirection(unit.getDirection(), this.option));
                    unit.setMoving(false);
                    this.index = this.targetId;
                    this.step++;
                } else {
                    this.index--;
                }
                if (this.step >= this.value) {
                    this.state = 1;
                }
                break;
            }
            case 55: {
                this.state = 1;
                if (world.map != null) {
                    // Starts map animation type 2, with the frame count, pause frames and an int
                    // parameter taken from the node.
                    world.map.animType = 2;
                    world.map.animFrames = this.subType;
                    world.map.pauseFrames = this.option;
                    world.map.animParam = this.value;
                }
                break;
            }
            case 56: {
                this.state = 1;
                if (world.map != null) {
                    // Switches the map animation off by setting type 0.
                    world.map.animType = 0;
                }
                break;
            }
            case 57: {
                this.state = 1;
                if (world.map != null) {
                    // Starts map animation type 1, using the same fields as kind 55 but taking its
                    // parameter from mode.
                    world.map.animType = 1;
                    world.map.animFrames = this.subType;
                    world.map.pauseFrames = this.option;
                    world.map.animParam = this.mode;
                }
                break;
            }
            case 58: {
                this.state = 1;
                if (world.map != null) {
                    world.map.animType = 0;
                    // Besides switching the map animation off, this also moves the shared Graphics
                    // translation back to the origin.
                    GameScreen.graphics.translate(-GameScreen.graphics.getTranslateX(), -GameScreen.graphics.getTranslateY());
                }
                break;
            }
            case 60: {
                Actor blinker = GameWorld.instance.map.findActorOrPlayer(this.subType);
                if (this.step == 0) {
                    if ((blinker = GameWorld.instance.map.findActorOrPlayer(this.subType)) == null) {
                        this.state = 1;
                        break;
                    }
                    // Stores the unit's animation index so it can be restored at the end, and
                    // reuses targetId as a frame counter and index as a toggle counter.
                    this.value = blinker.animIndex;
                    this.step++;
                    this.targetId = 0;
                    this.index = 0;
                }
                // Every mode frames the unit toggles between the stored animation and -1, for
                // option toggles in all. After that it is restored and the node finishes. For
                // example, option 4 with mode 3 toggles on frames 3, 6, 9 and 12.
                if (this.index < this.option) {
                    this.targetId++;
                    if (this.targetId >= this.mode) {
                        this.targetId = 0;
                        if (blinker.currentAnim() == null) {
                            blinker.setActive(this.value);
                        } else {
                            blinker.setActive(-1);
                        }
                        this.index++;
                        break;
                    }
                } else {
                    blinker.setActive(this.value);
                    this.state = 1;
                }
                break;
            }
            case 61:
                this.state = 1;
                break;
            case 62: {
                switch (this.value) {
                    case 0: {
                        // value 0 loads the PNG resource at "/" + label + ".png". value 1 uses the
                        // first animation of the set named by label, which may be null.
                        Image image = AppUtil.loadImage(new StringBuffer().append("/").append(this.label).append(".png").toString());
                        new PictureScreen(this.name, image).show();
                        break;
                    }
                    case 1: {
                        AnimSource set = AnimSource.find(this.label);
                        Animation animation = null;
                        if (set != null && (animation = set.createAnimation(0, false)) != null) {
                            animation.setStart(0);
                        }
                        new PictureScreen(this.name, animation).show();
                        break;
                    }
                    default:
                        break;
                }
                this.state = 1;
                break;
            }
            case 63:
                this.state = 1;
                break;
            case 64: {
                if (this.step == 0) {
                    TileMap map = GameWorld.instance.map;
                    Unit walker = map.findActorOrPlayer(this.subType);
                    Entity anchor = map.findActorOrPlayer(this.option);
                    if (walker != null && anchor != null) {
                        this.target = walker;
                        int tileX = anchor.getTileX();
                        int tileY = anchor.getTileY();
                        // Walks to a tile offset from the anchor unit. index 0 adds value to X, 1
                        // subtracts from X, 2 adds to Y, and 3 subtracts from Y.
                        switch (this.index) {
                            case 0:
                                tileX += this.value;
                                break;
                            case 1:
                                tileX -= this.value;
                                break;
                            case 2:
                                tileY += this.value;
                                break;
                            case 3:
                                tileY -= this.value;
                                break;
                            default:
                                break;
                        }
                        byte[] path = map.findPath(walker.getTileX(), walker.getTileY(), tileX, tileY);
                        // With no path, the walker is placed on the goal tile directly. In both
                        // outcomes it ends facing mode, and an aux of 1 hides it.
                        if (path == null) {
                            walker.pixelX = tileX << 4;
                            walker.pixelY = tileY << 4;
                            walker.setDirection(this.mode);
                            walker.setMoving(false);
                            if (this.aux == 1) {
                                walker.visible = false;
                                if (walker.type == 1) {
                                    ((Enemy) walker).flipped = true;
                                    ((Enemy) walker).stationary = false;
                                }
                            }
                            this.state = 1;
                            break;
                        }
                        // Queues the walk steps at targetId pixels per frame. Finishing is handled
                        // in the walking phase below.
                        this.children = createSteps(path, walker, this.targetId);
                        this.step++;
                        break;
                    }
                    this.state = 1;
                    break;
                }
                if (this.advanceChild(dt)) {
                    Actor walker = (Actor) this.target;
                    walker.setDirection(this.mode);
                    walker.setMoving(false);
                    if (this.aux == 1) {
                        walker.visible = false;
                        if (walker.type == 1) {
                            ((Enemy) walker).flipped = true;
                            ((Enemy) walker).stationary = false;
                        }
                    }
                    this.state = 1;
                }
                break;
            }
            case 65: {
                if (this.step == 0) {
                    Entity owner = GameWorld.instance.map.findActorOrPlayer(this.subType);
                    if (owner == null) {
                        this.state = 1;
                        break;
                    }
                    // Shows an emote above the owner, 8 px right and 32 px up in screen space. The
                    // node finishes at once if the owner or the animation set is missing.
                    Actor face = new Actor("m_face");
                    face.loadAnimation();
                    if (face.getAnimSource() == null) {
                        this.state = 1;
                        break;
                    }
                    world.effects.addElement(face);
                    this.target = face;
                    face.setAnimation(this.option, 0);
                    face.pixelX = owner.pixelX - GameWorld.instance.map.scrollX + 8 + GameWorld.instance.map.originX;
                    face.pixelY = owner.pixelY - 32 - GameWorld.instance.map.scrollY + GameWorld.instance.map.originY;
                    this.step++;
                }
                Actor face = (Actor) this.target;
                face.advance();
                if (face.isReady()) {
                    this.state = 1;
                    world.effects.removeElement(this.target);
                    this.target = null;
                }
                break;
            }
            case 66:
                flattenPlayers();
                break;
            case 67: {
                // Writes back the clamp of the state code with targetId and the bounds 1000 and 0,
                // narrowed to a short.
                world.stateCode = (short) AppUtil.clamp(world.stateCode, this.targetId, 1000, 0);
                this.state = 1;
                break;
            }
            case 68: {
                this.state = 1;
                new MessageBox(new StringBuffer().append(Strings.get(276)).append(world.stateCode).toString(), 3000L).show();
                break;
            }
            case 69: {
                this.state = 1;
                // First takes index units of item targetId. A negative result shows its code
                // description for 2000 ms and stops the exchange before anything is given.
                int taken = world.adjustStock(this.targetId, -this.index);
                if (taken < 0) {
                    new MessageBox(GameWorld.describeCode(taken), 2000L).show();
                    break;
                }
                // Then gives aux units of item value, and stops the same way if this returns a
                // negative result.
                int given = world.adjustStock(this.value, this.aux);
                if (given < 0) {
                    new MessageBox(GameWorld.describeCode(given), 2000L).show();
                    break;
                }
                world.setStock(this.targetId, 0, -this.index);
                world.setStock(this.value, 0, this.aux);
                break;
            }
            case 70: {
                this.state = 1;
                Menu dlg = new Menu(promptsA, 4, 1, true);
                dlg.show();
                // Only result 0 with the first prompt entry resets the world, followed by a 2000
                // ms message.
                if (dlg.getResult() == 0 && dlg.getChoice().equals(Strings.get(156))) {
                    GameContext.resetWorld(world);
                    new MessageBox(Strings.get(157), 2000L).show();
                }
                break;
            }
            case 71:
                this.state = 1;
                break;
            case 72: {
                if (this.step == 0) {
                    // The roll is made once and kept in extra, so the same arm runs on every later
                    // frame.
                    this.extra = AppUtil.randomBelow(0x64) <= this.value ? 1 : 0;
                    this.step = 1;
                }
                if (this.runBranch(this.extra == 1, dt)) {
                    this.state = 1;
                }
                break;
            }
            case 73: {
                this.state = 1;
                // An item of type 12 goes into world stock as one unit. An item of type 9 is added
                // to the unit whose id is in mode. Any other type, or a missing item, does
                // nothing.
                Ability item = GameContext.findAbility(this.value);
                if (item != null) {
                    if (item.type == 12) {
                        GameWorld.instance.setStock(this.value, 0, 1);
                        break;
                    }
                    Unit holder;
                    if (item.type == 9 && (holder = world.findUnit(this.mode)) != null) {
                        holder.addItem((Enchantment) item, 0);
                    }
                }
                break;
            }
            case 74: {
                this.state = 1;
                EquipScreen screen = new EquipScreen();
                Dialog dlg = new Dialog(screen, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
                dlg.show();
                break;
            }
            // Sets a world flag and finishes on the same frame.
            case 75: {
                GameWorld.instance.dropBoost = true;
                this.state = 1;
                break;
            }
            default: {
                // Kinds without a case here, such as 3, 25, 44 and 45, finish on their first
                // update without running any children.
                this.state = 1;
                break;
            }
        }
        return;
    }

    // Runs the child of kind 19 when the condition holds, else the child of kind 20
    private boolean runBranch(boolean condition, int dt) {
        // Returns false while paused, so the caller stays pending. With anything other than
        // exactly two children, or with no matching arm, it returns true at once.
        if (AppUtil.isPaused()) {
            return false;
        } else {
            if (this.children != null && this.children.length == 2) {
                for (int i = 0; i < this.children.length; ++i) {
                    // The first child whose kind matches the condition is the one run: kind 19
                    // when it holds, kind 20 when it does not. For example, with children [20, 19]
                    // and a true condition, index 1 runs.
                    if (this.children[i].kind == 19 && condition) {
                        this.children[i].update(dt);
                        return this.children[i].isDone();
                    }

                    if (this.children[i].kind == 20 && !condition) {
                        this.children[i].update(dt);
                        return this.children[i].isDone();
                    }
                }
            }

            return true;
        }
    }

    private void applyStateFlag() {
        // Finishes immediately. subType 1 turns auto-follow on and stacks every follower on the
        // leader's exact pixel position and facing.
        this.state = 1;
        world.autoFollow = this.subType == 1;
        if (world.autoFollow) {
            for (int i = 1; i < world.party.length; ++i) {
                Unit unit = world.party[i];
                unit.pixelX = world.party[0].pixelX;
                unit.pixelY = world.party[0].pixelY;
                unit.setDirection(world.party[0].getDirection());
                unit.setMoving(false);
            }
        }

    }

    /**
     * Encodes this node in the kind-1 layout whatever its kind, so read can rebuild it as a speech
     * node. A null name or label is written as "". Note that index goes out as a signed byte while
     * read takes it back as unsigned.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeByte(1);
            dos.writeUTF(this.name == null ? "" : this.name);
            dos.writeByte(AppUtil.toSignedByte(this.index));
            dos.writeByte(this.targetId);
            if ((this.targetId & 1) != 0) {
                dos.writeUTF(this.label == null ? "" : this.label);
            }

            if ((this.targetId & 2) != 0) {
                dos.writeByte(this.subType);
            }

            dos.writeByte(this.option);
            dos.writeByte(this.mode);
            return baos.toByteArray();
        } catch (IOException e) {
            // Rethrows the IOException unchecked. The return value exists only so that the
            // statement compiles as a throw.
            throw sneakyThrow(e);
        } finally {
            AppUtil.closeStream(baos);
            AppUtil.closeStream(dos);
        }
    }

    private boolean advanceChild(int dt) {
        // Runs only the current child. When that child finishes, the next one starts on the
        // following call. For example, three children that each finish on their first update make
        // this return true on the third call.
        if (this.children != null && this.children.length != 0 && this.childIndex < this.children.length) {
            ActionNode child = this.children[this.childIndex];
            // A null child (from a failed read) is skipped, but skipping it uses up a whole call.
            // If it is the last entry, the next call reports completion.
            if (child == null) {
                ++this.childIndex;
                return false;
            } else {
                child.update(dt);
                if (child.isDone()) {
                    ++this.childIndex;
                    if (this.childIndex >= this.children.length) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            // A null list, an empty list or an index past the end all count as finished.
            return true;
        }
    }

    private void flattenPlayers() {
        // Collects the kind-1 children into world.triggers, in their original order. If there are
        // none, world.triggers is set to null.
        if (this.children != null) {
            Vector v = new Vector();

            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i].kind == 1) {
                    v.addElement(this.children[i]);
                }
            }

            if (v.size() > 0) {
                world.triggers = new ActionNode[v.size()];

                for (int i = 0; i < world.triggers.length; ++i) {
                    world.triggers[i] = (ActionNode) v.elementAt(i);
                    (world.triggers[i]).parent = null;
                }
            } else {
                world.triggers = null;
            }
        } else {
            world.triggers = null;
        }

        // Finishes on the first update; none of the collected nodes are run here.
        this.state = 1;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception propagates
        // unchanged and this method never returns normally.
        throw (T) thrown;
    }
}
