/*
 * Holds one tile map read from a binary resource: tile layers, tilesets, a collision bitmask and
 * the map's actors. render draws the visible tiles row by row, drawing the actors that belong to
 * each row of the top layer right after it. update steps the tile animation counters and moves
 * actors. isPassable and findPath answer movement questions from the collision bits and actor
 * positions. load must run before loadImages, render or any passability query, since it fills
 * tilesets, tileData, collisionBits and the cached mapBytes; loadScript reads that cache again,
 * and serializeActors/restoreActors save and restore actor state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Cells in tileData take two bytes each, the tileset index and the frame within that tileset, with
 * 255 in the first byte meaning an empty cell; layers follow one another in the array.
 */
public class TileMap {

  public int mapId;
  public String mapName = null;
  /**
   * The constructor taking a map id sets this to 1; readLayout replaces it with the count stored
   * in the resource.
   */
  private int layerCount;
  public int rows = 0;
  public int cols = 0;
  public int scrollX = 0;
  public int scrollY = 0;
  public boolean noWrap = false;
  private byte[] tileData = null;
  private Tile[] tilesets = null;
  /**
   * Raw bytes of the map resource, kept after load so a second load and loadScript can parse them
   * without reading the resource again.
   */
  private byte[] mapBytes = null;
  /**
   * One bit per cell in row-major order, lowest bit first within each byte; a set bit makes the
   * cell impassable.
   */
  private byte[] collisionBits = null;
  /**
   * Offsets that centre a map smaller than the screen; readLayout sets them, and both tiles and
   * actors are shifted by them.
   */
  public int originX = 0;
  public int originY = 0;
  public Enemy[] actors = null;
  /**
   * In render, 1 shakes the screen by a random translation of up to animParam and 2 fills the
   * screen with colour animParam; 0 means no effect.
   */
  public int animType = 0;
  public int pauseFrames = 0;
  private int pauseCounter = 0;
  public int animFrames = 0;
  private int animCounter = 0;
  public int animParam = 0;
  /**
   * Time of the last tile-animation step in update, used to step tiles at most once every 300 ms.
   */
  private long lastTick = 0;

  public TileMap(int mapId) {
    super();
    layerCount = 1;
    this.mapId = mapId;
  }

  /**
   * When autoFollow is set every party member advances, otherwise only the leader at index 0 does;
   * map actors then advance from last to first.
   */
  public final void refreshActors() {
    if (GameWorld.instance.autoFollow) {
      for (int i = 0; i < GameWorld.instance.party.length; ++i) {
        GameWorld.instance.party[i].advance();
      }
    }
    else {
      GameWorld.instance.party[0].advance();
    }
    if (actors != null) {
      for (int i = actors.length - 1; i >= 0; --i) {
        actors[i].advance();
      }
    }
  }

  public final void render(Graphics graphics) {
    // The effect cycle works like this: for animFrames calls the effect is applied and the map is
    // not drawn, then for pauseFrames calls the map draws normally, then it repeats. With
    // animFrames 3 and pauseFrames 5, calls 1 to 3 show the effect, calls 4 to 8 draw the map
    // (call 8 resets animCounter), and call 9 shows the effect again. With pauseFrames 0 the
    // effect runs only once.
    if (animType != 0) {
      if (animCounter < animFrames) {
        ++animCounter;
        Graphics gfx = GameScreen.graphics;
        switch (animType) {
        case 1:
          // The translation is reset to the origin first, so shake offsets replace each other
          // instead of adding up across frames.
          gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
          gfx.translate(AppUtil.randomSigned(animParam), AppUtil.randomSigned(animParam));
          break;
        case 2:
          GameScreen.fillScreen(gfx, animParam);
        }
        if (animCounter >= animFrames) pauseCounter = 0;
        return;
      }
      if (pauseCounter < pauseFrames) {
        ++pauseCounter;
        if (pauseCounter >= pauseFrames) animCounter = 0;
      }
    }
    if (GameContext.blank) {
      GameScreen.fillScreen(graphics, 0);
      return;
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    for (int layer = 0; layer < layerCount; ++layer) {
      final boolean isTopLayer = layer == layerCount - 1;
      // Only the cells that can reach the screen are visited. Columns cover the screen width in
      // tiles plus one partial tile. Rows get 5 extra because tiles are anchored at the bottom of
      // their row, so tiles taller than 16 pixels in lower rows can still reach up into view.
      final int startTileX = scrollX / 16;
      final int startTileY = scrollY / 16;
      final int endTileX = Math.min(startTileX + (GameScreen.screenWidth / 16 + 1), cols);
      final int endTileY = Math.min(startTileY + (GameScreen.screenHeight / 16 + 5), rows);
      // Each layer takes rows*cols*2 bytes; on a 20 by 15 map, layer 1 starts at byte 600.
      final int layerBase = layer * rows * cols << 1;
      for (int row = startTileY; row < endTileY; ++row) {
        // y is the bottom edge of the row (row index times 16 plus 16), matching the bottom-left
        // anchor used in the plain draw and the drawHeight subtraction in the clipped draw.
        final int y = (row << 4) + 16 - scrollY + originY;
        for (int col = startTileX; col < endTileX; ++col) {
          if (row < 0 || row >= rows || col < 0 || col >= cols) continue;
          final int offset = layerBase + (row * cols + col << 1);
          final int tsIndex;
          if ((tsIndex = AppUtil.unsignedByte(tileData[offset])) == 255) continue;
          if (tsIndex >= tilesets.length) continue;
          // Skips a tile whose top edge (its bottom y minus its frame height) is already below the
          // screen.
          if (y - tilesets[tsIndex].frameH >= GameScreen.screenHeight) continue;
          final byte tileFrame = tileData[offset + 1];
          if (tilesets[tsIndex].image == null) continue;
          // The drawn frame is the stored frame plus the value lookupByte gives for it, so
          // animated tiles change frame without tileData being rewritten.
          final byte frameNum = (byte)(tileFrame + tilesets[tsIndex].lookupByte(tileFrame));
          final int x = (col << 4) + originX - scrollX;
          // Frames are laid out in the tileset image in rows of `columns` frames, so this is the
          // source row the run must stay within.
          final int frameRow = frameNum / tilesets[tsIndex].columns;
          // merge following tiles of the same set with consecutive frames in one row into a single draw
          int repeat = 1;
          // Extend the run while the next cell uses the same tileset and its resolved frame is
          // exactly one more than the previous, within the same source row; col advances with it
          // so merged cells are not drawn twice.
          for (; col + 1 < cols && (offset + repeat * 2) < tileData.length; ++repeat, ++col) {
            final int nextTileIdx = layerBase + (row * cols + (col + 1) << 1);
            int nextTsIndex = AppUtil.unsignedByte(tileData[nextTileIdx]);
            if (nextTsIndex == 255) break;
            if (nextTsIndex >= tilesets.length) break;
            if (nextTsIndex != tsIndex) break;
            byte nextFrame = (byte)(tileData[nextTileIdx + 1] + tilesets[nextTsIndex].lookupByte(tileData[nextTileIdx + 1]));
            if (nextFrame >= tilesets[nextTsIndex].count) break;
            if (nextFrame != (frameNum + repeat)) break;
            if (nextFrame / tilesets[nextTsIndex].columns != frameRow) break;
          }
          final Tile tileset = tilesets[tsIndex];
          if (tileset.image == null || repeat == 0) continue;
          final int idx;
          if ((idx = AppUtil.unsignedByte(frameNum)) == 255) continue;
          if (idx >= tileset.count) continue;
          // The source x steps by 16 pixels per column, while the source y steps by the tileset's
          // frameH.
          final int srcCol = idx % tileset.columns << 4;
          final int srcRow = idx / tileset.columns * tileset.frameH;
          final int drawWidth = tileset.frameW * repeat;
          final int drawHeight = tileset.frameH;
          // Untransformed tiles draw the merged strip straight from the image, bottom-left at the
          // row's bottom edge.
          if (tileset.transform == Sprite.TRANS_NONE) {
            AppUtil.drawImageRegion(graphics, tileset.image, srcCol, srcRow, drawWidth, drawHeight, Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.LEFT);
            continue;
          }
          // For a transformed tileset the whole transformed image is drawn, shifted so the wanted
          // region lands in a clip of the destination rectangle. The previous clip is saved and
          // restored so later tiles are not cut by it.
          int[] clipBackup = AppUtil.saveClip(graphics);
          graphics.clipRect(x, y - drawHeight, drawWidth, drawHeight);
          AppUtil.drawImageRegion(graphics, tileset.image, 0, 0, tileset.image.getWidth(), tileset.image.getHeight(), tileset.transform, x - srcCol, y - srcRow - drawHeight, Graphics.TOP | Graphics.LEFT);
          AppUtil.restoreClip(graphics, clipBackup);
        }
        // Actors are drawn only during the top layer, right after the tile row they stand on, so
        // tiles in rows further down cover their lower parts.
        if (isTopLayer) {
          if (actors != null) {
            renderActors(graphics, row, actors, 0, actors.length);
          }
          if (GameWorld.instance.autoFollow) {
            renderActors(graphics, row, GameWorld.instance.party, 0, GameWorld.instance.party.length);
          }
          else {
            renderActors(graphics, row, GameWorld.instance.party, 0, 1);
          }
        }
      }
    }
  }

  /**
   * An entity belongs to a row if it is aligned to the grid with that tile row, or if its bottom
   * edge (pixelY + 16) lies strictly inside the row's pixel span. For row 3 (pixels 48 to 64), an
   * entity at pixelY 40 has its bottom at 56 and is drawn with row 3. Entities are visited from
   * index count-1 down to 0, and the walk stops at the array's end.
   */
  private void renderActors(Graphics graphics, int row, Entity[] array, int first, int count) {
    if (array == null) return;
    for (int i = 0 + count - 1; i >= 0; --i) {
      if (i >= array.length) return;
      if (array[i] == null) continue;
      if (array[i].visible == false) continue;
      if (array[i].pixelY % 16 == 0 && array[i].getTileY() == row || array[i].pixelY + 16 > row << 4 && array[i].pixelY + 16 < row + 1 << 4) {
        // The entity is drawn at its horizontal centre (+8) and bottom edge (+16) in screen
        // coordinates.
        int x = array[i].pixelX - scrollX + 8 + originX;
        int y = array[i].pixelY - scrollY + 16 + originY;
        array[i].render(graphics, x, y);
      }
    }
  }

  /**
   * The scroll is kept within the map by AppUtil.clampToMax, using the map size in pixels minus
   * the screen size and 0 as the bounds.
   */
  public final void centerOn(Entity refEntity) {
    if (refEntity == null) return;
    scrollX = AppUtil.clampToMax(refEntity.pixelX + 8 - GameScreen.centerX, (cols << 4) - GameScreen.screenWidth, 0);
    scrollY = AppUtil.clampToMax(refEntity.pixelY - 8 - GameScreen.centerY, (rows << 4) - GameScreen.screenHeight, 0);
  }

  /**
   * Only GameContext.mode 1 moves the camera, onto the selected unit; other modes leave the scroll
   * unchanged.
   */
  public final void follow() {
    switch (GameContext.mode) {
    case 1:
      centerOn(GameContext.selectedUnit);
      break;
    }
  }

  public final void update() {
    // Tile animation entries are 3 bytes each: a value, a frame count and the current step. Each
    // time more than 300 ms have passed, the step advances modulo the count, so a count of 4 gives
    // 0, 1, 2, 3, 0. Entries with a count of 1 or less keep their step.
    if (AppUtil.now() - lastTick > 300L) {
      lastTick = AppUtil.now();
      Tile animTile = null;
      for (int i = 0; i < tilesets.length; ++i) {
        animTile = tilesets[i];
        if (animTile.data == null) continue;
        int entryCount = animTile.data.length / 3;
        for (int entry = 0; entry < entryCount; ++entry) {
          int base = entry * 3;
          if (animTile.data[base + 1] > 1) {
            animTile.data[base + 2] = (byte)((animTile.data[base + 2] + 1) % animTile.data[base + 1]);
          }
        }
      }
    }
    // Actors wander on every call, not just on animation ticks; then every actor advances through
    // refreshActors.
    if (actors != null && actors.length != 0) {
      for (int i = 0; i < actors.length; ++i) {
        actors[i].wander();
      }
    }
    refreshActors();
  }

  public final void load() {
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try {
      if (mapBytes == null) {
        mapBytes = AppUtil.readResource("/map/" + mapId + ".m2");
      }
      if (mapBytes == null)  {
        return;
      }
      bais = new ByteArrayInputStream(mapBytes);
      dis = new DataInputStream(bais);
      // The header is a UTF name, a wrap byte (any value but 1 sets noWrap), a block size and a
      // flags int. The block of that size, which holds the script table read by loadScript, comes
      // before the layout and actors.
      mapName = dis.readUTF();
      noWrap = dis.readByte() != 1;
      final int size = dis.readInt();
      int flags = dis.readInt();
      // A block of the given size is skipped here; loadScript reads the same header and then
      // that block's index.
      dis.skip(size);
      readLayout(dis);
      actors = readActors(dis);
    }
    catch (Exception ex) {
      ex.printStackTrace(); 
      return;
    }
    finally {
      AppUtil.closeStream(bais);
      AppUtil.closeStream(dis);
    }
  }

  public final void loadImages() {
    Pak pak = null;
    int i = 0;
    // Tries the packs /m0.pak to /m2.pak in order, loading only the tilesets still missing an
    // image. The loop stops at the first pass that finds nothing missing. So even when every image
    // comes from m0, a second pass opens m1 just to confirm, and images still missing after m2
    // stay null.
    while (i < 3) {
      pak = Pak.open("/m" + i + ".pak");
      boolean noneMissing = true;
      for (int j = 0; j < tilesets.length; ++j) {
        if (tilesets[j].image == null) {
          noneMissing = false;
          tilesets[j].image = loadTileImage(tilesets[j], pak);
          if (tilesets[j].image != null) {
            final int flags;
            // High-nibble transforms 1 and 4 map to the rotated variants in readLayout, so frames
            // run down the image and the column count comes from the image height.
            if ((flags = tilesets[j].flags >> 4 & 15) == 1 || flags == 4) {
              tilesets[j].columns = tilesets[j].image.getHeight() / 16;
              tilesets[j].image.getWidth();
              continue;
            }
            tilesets[j].columns = tilesets[j].image.getWidth() / 16;
            tilesets[j].image.getHeight();
          }
        }
      }
      if (noneMissing) break;
      ++i;
    }
  }

  /**
   * Returns null for an empty label. It reuses an image already loaded for the same label and
   * palette, then loads from the pack if one was opened or from the /map/ resources otherwise. A
   * non-blank palette name recolours the image with the matching .pl resource; from the pack this
   * is done on a fresh copy of the PNG bytes.
   */
  private static Image loadTileImage(Tile tile, Pak pak) {
    final String label = tile.label;
    final String palette = tile.paletteName;
    if (label == null || label.length() == 0) return null;
    // an image already loaded for the same label and palette is shared
    Image cached = tile.owner.findLoadedImage(label, palette);
    if (cached != null) return cached;
    if (palette != null && palette.trim().length() != 0) {
      if (pak != null) {
        byte[] bytes;
        if ((bytes = pak.readBytes(label + ".png")) == null) return null;
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, bytes.length);
        return AppUtil.patchPngPalette(copy, AppUtil.readResource("/map/" + palette + ".pl"));
      }
      return AppUtil.loadRecoloredImage("/map/" + label + ".png", "/map/" + palette + ".pl");
    }
    return pak != null ? pak.getImage(label + ".png") : AppUtil.loadImage("/map/" + label + ".png");
  }

  /**
   * Two palettes match when both are null or blank, or when both are non-null and equal. Only
   * tilesets that already hold an image are considered, and the first match in array order wins.
   */
  private Image findLoadedImage(String label, String palette) {
    if (tilesets == null || label == null || label.trim().length() == 0) return null;
    for (int i = 0; i < tilesets.length; ++i) {
      if (tilesets[i] != null && tilesets[i].label != null && tilesets[i].image != null
          && tilesets[i].label.equals(label)) {
        final String otherPalette = tilesets[i].paletteName;
        if ((palette == null || palette.trim().length() == 0) && (otherPalette == null || otherPalette.trim().length() == 0)
            || palette != null && otherPalette != null && otherPalette.equals(palette)) {
          return tilesets[i].image;
        }
      }
    }
    return null;
  }

  private final void readLayout(DataInputStream dis) throws IOException {
    if (dis == null) return;
    // The layer count is read as a signed byte, while the size and tileset count are unsigned
    // bytes, so each can be 0 to 255.
    layerCount = dis.readByte();
    cols = AppUtil.unsignedByte(dis.readByte());
    rows = AppUtil.unsignedByte(dis.readByte());
    // For example, a 240 pixel wide screen and a 10 column map give originX (240 - 160) / 2 = 40;
    // maps wider than the screen get 0.
    originX = Math.max(0, (GameScreen.screenWidth - (cols << 4)) / 2);
    originY = Math.max(0, (GameScreen.screenHeight - (rows << 4)) / 2);
    tilesets = new Tile[AppUtil.unsignedByte(dis.readByte())];
    int firstIdx = 0;
    for (int i = 0; i < tilesets.length; ++i) {
      tilesets[i] = new Tile(this);
      tilesets[i].firstIndex = firstIdx;
      tilesets[i].label = dis.readUTF();
      tilesets[i].count = AppUtil.unsignedByte(dis.readByte());
      tilesets[i].frameW = dis.readShort();
      tilesets[i].frameH = dis.readShort();
      tilesets[i].flags = dis.readByte();
      int type, transform;
      // The low nibble picks plain, mirrored or a second mirrored table, and the high nibble
      // values 1, 2 and 4 pick a rotation within it; any other value uses the table's default.
      switch (type = tilesets[i].flags & 15) {
      case 1:
        switch (transform = tilesets[i].flags >> 4 & 15) {
        case 1:
          transform = Sprite.TRANS_MIRROR_ROT270;
          break;
        case 2:
          transform = Sprite.TRANS_MIRROR;
          break;
        case 4:
          transform = Sprite.TRANS_MIRROR_ROT90;
          break;
        default:
          transform = Sprite.TRANS_MIRROR_ROT180;
        }
        break;
      case 2:
        switch (transform = tilesets[i].flags >> 4 & 15) {
        case 1:
          transform = Sprite.TRANS_MIRROR_ROT90;
          break;
        case 2:
          transform = Sprite.TRANS_MIRROR_ROT180;
          break;
        case 4:
          transform = Sprite.TRANS_MIRROR_ROT270;
          break;
        default:
          transform = Sprite.TRANS_MIRROR;
        }
        break;
      default:
        switch (transform = tilesets[i].flags >> 4 & 15) {
        case 1:
          transform = Sprite.TRANS_ROT90;
          break;
        case 2:
          transform = Sprite.TRANS_ROT180;
          break;
        case 4:
          transform = Sprite.TRANS_ROT270;
          break;
        default:
          transform = Sprite.TRANS_NONE;
        }
      }
      tilesets[i].transform = transform;
      tilesets[i].paletteName = dis.readUTF();
      final int dataCount;
      // Each animation entry stores two bytes from the stream; the third byte is the step counter
      // that update advances, and it starts at 0.
      if ((dataCount = AppUtil.unsignedByte(dis.readByte())) > 0) {
        tilesets[i].data = new byte[dataCount * 3];
        for (int j = 0; j < dataCount; ++j) {
          tilesets[i].data[j * 3] = dis.readByte();
          tilesets[i].data[j * 3 + 1] = dis.readByte();
          tilesets[i].data[j * 3 + 2] = 0;
        }
      }
      // firstIndex values add up, so tilesets with 10 and 6 frames own global indices 0 to 9 and
      // 10 to 15.
      firstIdx += tilesets[i].count;
    }
    tileData = new byte[(rows * cols << 1) * layerCount];
    for (int layer = 0; layer < layerCount; ++layer) {
      final int layerBase = layer * rows * cols << 1;
      for (int y = 0; y < rows; ++y) {
        for (int x = 0; x < cols; ++x) {
          final byte idx = dis.readByte();
          byte[] tileInfo;
          lookup: {
            int findIdx;
            // A global index is turned into a tileset index and a local frame. For example, index
            // 12 with the sets above becomes tileset 1, frame 2. 255, or an index no tileset
            // covers, is stored as -1,-1, which render reads as the empty value 255.
            if ((findIdx = AppUtil.unsignedByte(idx)) != 255) {
              for (int ln = 0; ln < tilesets.length; ++ln) {
                if (findIdx >= tilesets[ln].firstIndex && findIdx < tilesets[ln].firstIndex + tilesets[ln].count) {
                  findIdx -= tilesets[ln].firstIndex;
                  tileInfo = new byte[]{
                    (byte) ln, AppUtil.toSignedByte(findIdx)
                  };
                  break lookup;
                }
              }
            }
            tileInfo = new byte[] {
              -1, -1
            };
          }
          tileData[layerBase + (y * cols + x << 1)] = tileInfo[0];
          tileData[layerBase + (y * cols + x << 1) + 1] = tileInfo[1];
        }
      }
    }
    // Rounds up to whole bytes, so a 20 by 15 map (300 cells) needs 38 bytes.
    collisionBits = new byte[rows * cols / 8 + (rows * cols % 8 != 0 ? 1 : 0)];
    for (int i = 0; i < collisionBits.length; ++i) {
      collisionBits[i] = dis.readByte();
    }
  }

  /**
   * Returns null when the stream is exhausted or the short count is 0 or negative; otherwise each
   * Enemy reads its own record, in order.
   */
  private final static Enemy[] readActors(DataInputStream dis) throws IOException {
    if (dis == null || dis.available() == 0) return null;
    final int actorCount;
    if ((actorCount = dis.readShort()) <= 0) return null;
    Enemy[] actors = new Enemy[actorCount];
    for (int i = 0; i < actorCount; ++i) {
      actors[i] = new Enemy();
      actors[i].load(dis);
    }
    return actors;
  }

  public final boolean isPassableFor(Entity entity) {
    if (entity == null) return false;
    final int[] dest = entity.nextTile();
    return isPassable(dest[0], dest[1]);
  }

  /**
   * Cells outside the map are blocked. Otherwise, for x 3 and y 1 on a 20 column map, cell 23 is
   * checked at byte 2, bit 7. A byte index past the bitmask counts as passable.
   */
  public final boolean isPassable(int x, int y) {
    if (x < 0 || y < 0 || y >= rows || x >= cols) return false;
    Enemy target;
    // An actor on the tile blocks movement only when its flipped flag is false.
    if ((target = findActor(x, y, false)) != null && target.flipped == false) {
      return false;
    }
    int byteIdx = (y * cols + x) / 8;
    int bitIdx = (y * cols + x) % 8;
    if (byteIdx < 0 || byteIdx >= collisionBits.length) return true;
    return (collisionBits[byteIdx] & (1 << bitIdx)) == 0;
  }

  /**
   * Returns the first actor in array order standing on the tile; with stationaryOnly only actors
   * whose stationary flag is set qualify.
   */
  public final Enemy findActor(int x, int y, boolean stationaryOnly) {
    if (actors == null || actors.length <= 0) return null;
    for (int i = 0; i < actors.length; ++i) {
      Enemy a;
      if ((a = actors[i]).getTileX() == x && a.getTileY() == y) {
        if (!stationaryOnly || a.stationary) return a;
      }
    }
    return null;
  }

  /**
   * Only actors that are visible, or stationary with behavior 2, reload their animation and
   * restart it from their saved offset, ticks, priority and paused state.
   */
  public final void resetActorStates() {
    if (actors == null) return;
    for (int i = 0; i < actors.length; ++i) {
      Enemy a;
      if ((a = actors[i]).visible || a.behavior == 2 && a.stationary) {
        a.loadAnimation();
        a.startAnim(a.frameOffset, a.ticks, a.priority, a.paused);
      }
    }
  }

  public final Enemy findActorById(int id) {
    Entity found = null;
    if ((found = GameWorld.findObjectById(actors, id)) != null) {
      return (Enemy)found;
    }
    return null;
  }

  /**
   * The party leader is checked before the map actors, so an actor sharing the leader's index is
   * never returned.
   */
  public final Unit findActorOrPlayer(int id) {
    if (GameWorld.instance != null) {
      if (GameWorld.instance.party != null) {
        if (GameWorld.instance.party[0].index == id) {
          return GameWorld.instance.party[0];
        }
      }
    }
    return findActorById(id);
  }

  /**
   * Nodes are int[]{x, y, cost, direction}. The direction is the step that reached the node (0
   * left, 1 right, 2 up, 3 down, 4 for the start). The search always expands the open node with
   * the lowest cost, taking the first on ties, and ends when the goal is taken from the open list.
   * It returns null when start and goal are equal or the open list runs out, including when the
   * goal itself is blocked.
   */
  public final byte[] findPath(int sX, int sY, int eX, int eY) {
    if (sX == eX && sY == eY) return null;
    Vector open = new Vector();
    Vector closed = new Vector();
    int[] node = null;
    int[] current = new int[] {
      sX, sY, AppUtil.manhattanDistance(sX, sY, eX, eY), 4
    };
    closed.addElement(current);
    do {
      node = current;
      addNeighbor(node[0], node[1] - 1, sX, sY, eX, eY, open, closed, 2);
      addNeighbor(node[0], node[1] + 1, sX, sY, eX, eY, open, closed, 3);
      addNeighbor(node[0] - 1, node[1], sX, sY, eX, eY, open, closed, 0);
      addNeighbor(node[0] + 1, node[1], sX, sY, eX, eY, open, closed, 1);
      if ((current = cheapestNode(open)) == null) return null;
      open.removeElement(current);
      closed.addElement(current);
    }
    while (current[0] != eX || current[1] != eY);
    return buildPath(closed, current, sX, sY);
  }

  /**
   * The cost is the Manhattan distance from the start plus the distance to the goal. A tile
   * already in either list is never re-added or re-costed.
   */
  private void addNeighbor(int x, int y, int sX, int sY, int eX, int eY, Vector open, Vector closed, int direction) {
    if (!isPassable(x, y)) return;
    int[] node;
    if ((node = findNode(x, y, open)) != null) return;
    if ((node = findNode(x, y, closed)) != null) return;
    node = new int[] {
      x, y, AppUtil.manhattanDistance(x, y, sX, sY) + AppUtil.manhattanDistance(x, y, eX, eY), direction
    };
    open.addElement(node);
  }

  private final static int[] cheapestNode(Vector open) {
    if (open.size() == 0) return null;
    int[] node = (int[])open.elementAt(0);
    for (int i = 1; i < open.size(); ++i) {
      int[] candidate = null;
      if ((candidate = (int[])open.elementAt(i))[2] < node[2]) {
        node = candidate;
      }
    }
    return node;
  }

  /**
   * Walks back from the goal by undoing each node's stored direction and looking up the node
   * reached in the closed list. Each step is recorded as Entity.reverseDirection of the stored
   * direction, and the list is then reversed so index 0 is the step that leaves the start. From
   * (0,0) to (2,0) going right twice, this gives two entries, both reverseDirection(1).
   */
  private final byte[] buildPath(Vector list, int[] goal, int sX, int sY) {
    if (goal == null || (goal[0] == sX && goal[1] == sY)) return null;
    Vector output = new Vector();
    int[] node = null;
    int[] from = neighbor(goal[0], goal[1], goal[3]);
    output.addElement(new Integer(Entity.reverseDirection(goal[3])));
    while (from[0] != sX || from[1] != sY) {
      if ((node = findNode(from[0], from[1], list)) == null) return null;
      from = neighbor(node[0], node[1], node[3]);
      output.addElement(new Integer(Entity.reverseDirection(node[3])));
    }
    byte[] path = new byte[output.size()];
    for (int i = 0; i < path.length; ++i) {
      path[i] = (byte)((Integer)output.elementAt(path.length - 1 - i)).intValue();
    }
    return path;
  }

  private final static int[] findNode(int x, int y, Vector list) {
    for (int i = 0; i < list.size(); ++i) {
      int[] node = null;
      if ((node = (int[])list.elementAt(i))[0] == x && node[1] == y) return node;
    }
    return null;
  }

  /**
   * Returns the tile a node was reached from, the opposite of its stored step; it returns null for
   * any other direction, including the start marker 4.
   */
  private final static int[] neighbor(int x, int y, int direction) {
    switch (direction) {
    case 0:
      return new int[] {
        x + 1, y
      };
    case 1:
      return new int[] {
        x - 1, y
      };
    case 2:
      return new int[] {
        x, y + 1
      };
    case 3:
      return new int[] {
        x, y - 1
      };
    }
    return null;
  }

  public final ActionNode loadScript(int key, GameWorld world) {
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try {
      if (mapBytes == null) {
        return null;
      }
      bais = new ByteArrayInputStream(mapBytes);
      dis = new DataInputStream(bais);
      // Reads the same header as load and skips its two ints, then reads a table of (key byte,
      // length int) entries. Script bodies follow the table in table order, so the offset is the
      // sum of the lengths before the matching key. With entries (1,30), (5,12), (7,40) and key 7,
      // it skips 42 bytes.
      dis.readUTF();
      dis.readByte();
      dis.skip(8L);
      final int count = AppUtil.unsignedByte(dis.readByte());
      if (count <= 0) {
        return null;
      }
      boolean found = false;
      int offset = 0;
      for (int i = 0; i < count; ++i) {
        final int band = dis.readByte();
        final int length = dis.readInt();
        if (found) continue;
        if (key == band) {
          found = true;
          continue;
        }
        offset += length;
      }
      if (found) {
        dis.skip(offset);
        ActionNode script = ActionNode.read(dis, null);
        // The world is set on ActionNode's static field after reading, so it applies to every
        // script, not just this one.
        ActionNode.world = world;
        return script;
      }
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    finally {
      AppUtil.closeStream(dis);
      AppUtil.closeStream(bais);
    }
    return null;
  }

  public final byte[] serializeActors() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // Layout: map id byte, actor count byte, then for each actor its index as a short followed
      // by the bytes from saveState.
      dos.writeByte(AppUtil.toSignedByte(mapId));
      final int count = actors == null ? 0 : actors.length;
      dos.writeByte(count);
      if (count > 0) {
        for (int i = 0; i < actors.length; ++i) {
          Enemy actor = actors[i];
          dos.writeShort(actor.index);
          dos.write(actor.saveState());
        }
      }
      return baos.toByteArray();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    finally {
      AppUtil.closeStream(baos);
      AppUtil.closeStream(dos);
    }
    return null;
  }

  public final void restoreActors(byte[] data) {
    if (data == null) {
      return;
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    DataInputStream dis = new DataInputStream(bais);
    try {
      final byte mapId = dis.readByte();
      final int count;
      // Records whose index matches no actor on this map are still read through, so the records
      // after them stay aligned.
      if ((count = AppUtil.toUnsignedShort(dis.readByte())) < 0) {
        return;
      }
      for (int i = 0; i < count; ++i) {
        final short index = dis.readShort();
        Enemy actor = null;
        if ((actor = findActorById(index)) != null) {
          try {
            // Positions are stored in tiles and converted to pixels by shifting left by 4.
            actor.pixelX = dis.readShort() << 4;
            actor.pixelY = dis.readShort() << 4;
            final byte flags = dis.readByte();
            // Flag bits: 4 visible, 2 flipped, 1 stationary.
            actor.visible = (flags & 4) != 0;
            actor.flipped = (flags & 2) != 0;
            actor.stationary = (flags & 1) != 0;
            actor.setDirection(dis.readByte());
            actor.frameOffset = dis.readByte();
            actor.group = dis.readByte();
            actor.setName(dis.readUTF());
            actor.ticks = dis.readByte();
            actor.paused = dis.readBoolean();
            actor.kind = dis.readByte();
          }
          catch (IOException ex) {
            ex.printStackTrace();
          }
        } else {
          // an actor not on this map: its status bytes (see Enemy.saveState) are skipped
          dis.skipBytes(8);
          dis.readUTF();
          dis.skipBytes(3);
        }
      }
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    finally {
      AppUtil.closeStream(bais);
      AppUtil.closeStream(dis);
    }
  }

  /**
   * Does nothing while AppUtil.isPaused() returns true; otherwise it drops every tileset image, so
   * loadImages loads them again.
   */
  public final void unloadImages() {
    if (AppUtil.isPaused()) return;
    if (tilesets != null) {
      for (int i = tilesets.length - 1; i >= 0; --i) {
        tilesets[i].image = null;
      }
    }
  }

  public final void clearActorAnimations() {
    if (actors != null) {
      for (int i = actors.length - 1; i >= 0; --i) {
        actors[i].clearAnimation();
      }
    }
  }

  /**
   * Draws the text four times offset by one pixel in outlineColor to form an outline, then once on top
   * in textColor.
   */
  public static void drawOutlinedText(Graphics graphics, int outlineColor, int textColor, String text, int x, int y, int anchor) {
    if (text == null) return;
    graphics.setColor(outlineColor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.drawString(text, x, y - 1, anchor);
    // The graphics colour is left as textColor afterwards.
    graphics.setColor(textColor);
    graphics.drawString(text, x, y, anchor);
  }

  /**
   * This constructor leaves mapId and layerCount at 0, so render draws no layers until readLayout
   * sets the count.
   */
  public TileMap() {
    super();
  }

}
