/*
 * Runs the overworld scene: it loads a tile-map level, walks the party tile by tile, starts
 * battles and scripted locations, and draws the map with hover text, effects and overlays. It also
 * holds the state that gets saved: flags, inventory, trade entries, unit objects and per-map actor
 * bytes. The constructor records a spawn point and publishes the static instance. load() then runs
 * loadLevel, which caches the old map's actor bytes, builds the new TileMap, restores that map's
 * cached bytes and places the party. update() is called once per frame, while moveParty and
 * enterLocation run their own blocking frame loops of about 33 ms per frame.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏世界主场景 — 管理地图、队伍、背包和全局标志
 */
public final class GameWorld extends ImageDraw {

    /**
     * The first argument is ignored. startX and startY are tile coordinates that loadLevel shifts
     * into pixels. The instance must be set here because loadLevel's reveal transition reads
     * GameWorld.instance.
     */
    public GameWorld(int unused, int startX, int startY) {
        super(1);
        setLoadPosition(1, startX, startY);
        GameWorld.instance = this;
        initDefaults();
    }

    /**
     * Also called at the end of loadLevel, so the draw mode and layer are back to these values
     * after every level load.
     */
    private void initDefaults() {
        drawMode = 3;
        drawLayer = 5;
    }

    /**
     * Selects loadMode 0: loadLevel puts the leader at (spawnX << 4, spawnY << 4), so tile (26,
     * 24) becomes pixel (416, 384). Nothing loads until load() or loadLevel runs.
     */
    public final void setLoadPosition(int levelId, int spawnX, int spawnY) {
        this.loadMode = 0;
        this.levelId = levelId;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
    }

    /**
     * Selects loadMode 1: loadLevel puts the leader on the map actor whose id is spawnIndex, or at
     * pixel (0, 0) if the map has no such actor.
     */
    public final void setLoadSpawn(int levelId, int spawnIndex) {
        this.loadMode = 1;
        this.levelId = levelId;
        this.spawnIndex = spawnIndex;
    }

    /**
     * The superclass load runs first, then the full level sequence, which blocks for at least two
     * seconds.
     */
    public final void load() {
        super.load();
        loadLevel();
    }

    /** 暂存当前地图数据，同一地图的旧数据被替换 */
    public final void cacheMapData() {
        // Skipped while paused. The first byte of each serialized blob is its page id, read
        // unsigned (0–255); findPage matches on the same byte.
        if (AppUtil.isPaused()) return;
        if (map != null) {
            byte[] data = map.serializeActors();
            if (data != null) {
                // If the page is already cached, its blob is replaced in place, so revisiting a
                // map does not add another entry.
                int pageId = AppUtil.unsignedByte(data[0]);
                if (mapData != null) {
                    for (int di = mapData.length - 1; di >= 0; di--) {
                        if (AppUtil.unsignedByte(mapData[di][0]) == pageId) {
                            mapData[di] = data;
                            return;
                        }
                    }
                }
                if (mapData == null) {
                    mapData = new byte[1][];
                    mapData[0] = data;
                    return;
                }
                // Otherwise the array grows by one slot. For example, with pages 1 and 3 cached,
                // caching page 5 gives length 3 with page 5 last.
                byte[][] grown = new byte[mapData.length + 1][];
                for (int di = 0; di < mapData.length; di++) {
                    grown[di] = mapData[di];
                }
                grown[grown.length - 1] = data;
                mapData = grown;
            }
        }
    }

    // ==================== Data ====================
    public Unit [] objects    = null;  // 所有单位
    /**
     * Rebuilt from objects by GameContext.buildParty on activate, deactivate, restore and reset,
     * so do not keep a reference across those calls. Index 0 is the leader throughout this class.
     */
    public Unit [] party      = null;  // 队伍引用 (指向objects)
    /**
     * 256 entries. getFlag reads them as unsigned, while adjustFlag clamps the signed stored
     * value.
     */
    private byte []  flags       = new byte[256]; // 全局标志位 (存档)
    /**
     * One serialized actor blob per visited map, keyed by its first byte; null until the first
     * cacheMapData.
     */
    private byte [][] mapData     = null;  // 各地图暂存数据 (存档)
    /**
     * 100 slots, where null means empty. Stacks added through addItemStack never exceed 99.
     */
    public Entry[] inventory  = new Entry[100]; // 物品栏 (存档)
    /**
     * Items of type 12 are kept here, one TradeEntry per weapon id, and never in inventory.
     */
    public java.util.Vector tradeEntries = new java.util.Vector(); // 交易品库存 (存档)
    public TileMap map = null;
    /**
     * Compared with map.mapId at the end of enterLocation; a mismatch triggers a full reload.
     */
    private int levelId = -1;
    private int loadMode = 0;      // 0=position, 1=spawn index
    private int spawnIndex = -1;
    private int spawnX = 0;
    private int spawnY = 0;
    public java.util.Vector effects = new java.util.Vector();
    public java.util.Vector overlays = new java.util.Vector(); // 全局HUD覆盖层
    public int resourceA = 0;
    public int resourceB = 0;
    public static GameWorld instance = null;
    /**
     * Checked after the menu closes in update; when set, the level reloads and the flag is
     * cleared.
     */
    public boolean pendingReload = false;
    public ActionNode[] triggers = null; // 事件 (存档)
    /**
     * Set by updateHoverText and cleared on level load, battle start and script start.
     */
    private String hoverText = null;    // 角色前方对象的名称
    private int hoverTextWidth = 0;     // 悬停文本宽度缓存
    public boolean dropBoost = false;  // 掉落加倍 (存档)
    public short  stateCode = 0;        // 状态代码 (存档)
    /**
     * Makes update return true and stops an enterLocation loop. It is set when a battle ends in
     * state 2 and the encounter does not allow defeat; nothing in this class clears it.
     */
    public boolean exitRequested = false; // 退出世界标志
    /**
     * When true, followers are snapped to the leader on load and pulled along behind it in
     * moveParty.
     */
    public boolean autoFollow = true;    // 自动跟随模式

    // ==================== Level Load ====================

    private void loadLevel() {
        // startTime is used at the end to pad the whole load to at least 2000 ms.
        long startTime = AppUtil.now();
        GameScreen.loadTips();
        setTransitionContent();

        AppUtil.wipeScreenWith(GameScreen.graphics, GameScreen.instance, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameContext.blank = false;
        hoverText = null;
        // Must run before map is nulled below, because cacheMapData serializes the current map's
        // actors.
        cacheMapData(); // 暂存当前地图数据
        GameScreen.drawProgress(10);

        // 释放旧地图
        if (map != null) {
            map.clearActorAnimations();
            map.unloadImages();
            map = null;
        }
        // The gc and pause come right after the old images are released, so their memory can be
        // reclaimed before the new map loads its images.
        System.gc();
        AppUtil.sleep(200L);

        // 加载瓦片地图和图片
        map = new TileMap(levelId);
        map.load();
        GameScreen.drawProgress(20);
        map.loadImages();
        GameScreen.drawProgress(30);
        // For a map never visited, findPage returns null and that null is what restoreActors
        // receives.
        byte[] pageData = findPage(levelId);
        map.restoreActors(pageData); // 恢复暂存的地图数据
        GameScreen.drawProgress(40);
        map.resetActorStates();
        GameScreen.drawProgress(50);

        // 角色位置定位
        party[0].setMoving(false);
        if (loadMode == 0) {
            party[0].pixelX = spawnX << 4;
            party[0].pixelY = spawnY << 4;
        } else {
            Entity spawnActor = map.findActorById(spawnIndex);
            if (spawnActor != null) {
                party[0].pixelX = spawnActor.pixelX;
                party[0].pixelY = spawnActor.pixelY;
            } else {
                party[0].pixelX = 0;
                party[0].pixelY = 0;
            }
        }
        GameScreen.drawProgress(60);

        // 自动跟随模式
        if (autoFollow) {
            for (int i = 1; i < party.length; i++) {
                party[i].setDirection(2);
                party[i].setMoving(false);
                party[i].pixelX = party[0].pixelX;
                party[i].pixelY = party[0].pixelY;
            }
        }

        // The leader becomes the selected unit, and the camera centres on it before any script
        // runs.
        GameContext.mode = 1;
        GameContext.selectedUnit = party[0];
        map.centerOn(party[0]);
        GameScreen.drawProgress(70);
        // Runs on every load, so encounters with the rearm bit come back each time the map is
        // entered.
        rearmEncounters();
        GameScreen.drawProgress(80);
        GameScreen.clearKeys();
        // Script -2 runs without redrawing, while the screen is still wiped. Script -1 runs below,
        // after the reveal, with redrawing.
        enterLocation(-2, false);
        GameScreen.drawProgress(100);

        System.gc();
        AppUtil.sleep(200L);

        // 保证加载至少持续2秒，然后过渡
        AppUtil.sleep(startTime + 2000 - AppUtil.now());

        // The reveal draws from GameWorld.instance, which the constructor set.
        AppUtil.revealScreenWith(GameScreen.graphics, GameWorld.instance, GameScreen.instance, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.clearKeys();
        enterLocation(-1, true);
        GameScreen.clearKeys();
        initDefaults();
        GameScreen.tip = null;
    }

    // ==================== Main Loop ====================

    /** 处理每帧输入并绘制游戏画面，返回 true 表示退出地图场景。 */
    public final boolean update() {
        // Checked before input is read, so once exitRequested is set, every call returns true
        // without updating or painting.
        if (exitRequested) { GameScreen.clearKeys(); return true; }

        // 1. 读取输入
        int key = GameScreen.consumeKey();
        int held = GameScreen.peekHeldKey();

        // 2. 处理输入
        if (held != 0 ? held == 48 : false)
            ShopMenu.toggleUnlock();
        // Held codes 52, 54, 56 and 50 map to directions 1, 0, 2 and 3. All checks use the held
        // value captured at the top of the frame, even though moveParty may block for many frames.
        if (held != 0 ? held == 52 : false) this.moveParty(1);
        if (held != 0 ? held == 54 : false) this.moveParty(0);
        if (held != 0 ? held == 56 : false) this.moveParty(2);
        if (held != 0 ? held == 50 : false) this.moveParty(3);

        // Key 53 talks to the actor on the tile the leader faces, but only actors of kind 1.
        if (key == 53) {
            int[] nextTilePos = this.party[0].nextTile();
            Enemy actor = this.map.findActor(nextTilePos[0], nextTilePos[1], true);
            if (actor != null && actor.visible && actor.kind == 1) {
                // The actor turns to face the leader only when it is not locked and its direction is
                // in the range 0–3. The location is entered either way.
                if (!actor.locked && actor.getDirection() >= 0 && actor.getDirection() <= 3) {
                    actor.setDirection(Entity.reverseDirection(this.party[0].getDirection()));
                    actor.setMoving(false);
                }
                this.enterLocation(actor.index, true);
            }
        }
        // Key -6 opens a modal menu of seven panels; show() blocks until the menu closes.
        if (key == -6) {
            MenuModel model = new MenuModel();
            MenuManager mgr = new MenuManager(model, GameScreen.offsetX, GameScreen.offsetY,
                GameScreen.gameWidth, GameScreen.gameHeight);
            mgr.addPanel(new StatusPanel());
            mgr.addPanel(new ItemListPanel());
            mgr.addPanel(new CharPanel());
            mgr.addPanel(new EquipPanel());
            mgr.addPanel(new HelpPanel());
            mgr.addPanel(new OptionsPanel());
            mgr.addPanel(new QuestPanel());
            mgr.show();
            // The reload is deferred until the menu has closed, because loadLevel takes over the
            // whole screen.
            if (this.pendingReload) {
                this.loadLevel();
                this.pendingReload = false;
            }
        } else if (key == -7) {
            (new Dialog(new ShopMenu(), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight)).show();
        }

        // 3. 更新地图 + 渲染 + 返回
        this.map.update();
        // Each call ends with one map update, one paint and one flush, and returns false to keep
        // the scene running.
        this.paint(GameScreen.graphics, 0, 0);
        GameScreen.instance.flushGraphics();
        return false;
    }

    // ==================== Hover Text System ====================

    private void updateHoverText() {
        // Looks at the tile the leader faces; only a stationary, visible actor shows its name. The
        // text width is cached so paint does not have to measure it every frame.
        if (AppUtil.isPaused()) return;
        if (this.map != null) {
            int [] pos = this.party[0].nextTile();
            Enemy checkActor = map.findActor(pos[0], pos[1], false);

            if (checkActor != null && checkActor.stationary && checkActor.visible) {
                hoverText = checkActor.name;
                hoverTextWidth = AppUtil.defaultFont.stringWidth(hoverText);
            } else {
                hoverText = null;
            }
        }
    }

    /**
     * If the leader already faces targetDir and the way is passable, it walks in 4-pixel steps,
     * four frames per 16-pixel tile. It keeps going tile after tile while the same direction stays
     * held and passable. Otherwise the press only turns the leader in place.
     */
    private void moveParty(int targetDir) {
        Unit leader = party[0];
        int currentDir = leader.getDirection();

        if (currentDir == targetDir && map.isPassableFor(leader)) {
            leader.setMoving(true);
            int remaining = 16; // TILE_SIZE

            do {
                long frameStart = AppUtil.now();

                leader.move(targetDir, 4);
                remaining -= 4;
                if (autoFollow && party.length > 1) {
                    for (int ai = 1; ai < party.length; ai++) {
                        // A follower moves only when it is more than 16 pixels from the unit ahead
                        // of it, in that unit's lastDirection. That value is refreshed at each
                        // tile boundary, so every follower trails one tile behind on the same
                        // path.
                        if (Entity.distanceBetween(party[ai], party[ai - 1]) > 16) {
                            party[ai].setDirection(party[ai - 1].lastDirection);
                            party[ai].setMoving(true);
                            party[ai].move(party[ai].getDirection(), 4);
                        }
                    }
                }
                map.follow();
                map.update();
                this.paint(GameScreen.graphics, 0, 0);
                GameScreen.instance.flushGraphics();

                // This block runs only when the leader has finished a whole tile.
                if (remaining <= 0) {
                    updateHoverText();

                    // Saved after the followers moved this tile, so next tile they follow the
                    // direction the unit ahead just used.
                    for (int j = 0; j < party.length; j++) {
                        party[j].lastDirection = party[j].getDirection();
                    }

                    boolean action = false;

                    // 检查附近的遇敌对象，只处理第一个
                    Enemy[] nearby = map.actors;
                    if (nearby != null) {
                        for (int di = nearby.length - 1; di >= 0; di--) {
                            Enemy nearActor = nearby[di];
                            if (nearActor != null && nearActor.visible && nearActor.kind == 3 && (AppUtil.absDiff(party[0].pixelX, nearActor.pixelX) <= 16) && (AppUtil.absDiff(party[0].pixelY, nearActor.pixelY) <= 16)) {
                                if (nearActor.variant == 2 && nearActor.stationary && !nearActor.flipped) {
                                    if (!GameContext.encountersDisabled) {
                                        // For example, extraValue 0x05030207 passes 7 and 3,
                                        // passes true for bit 24, and has the rearm bit set.
                                        Monster[] group = GameContext.buildBattleGroup(nearActor.extraShorts);
                                        if (group != null) {
                                            hoverText = null;
                                            // nearActor.extraValue packs the encounter parameters: bits 0–7
                                            // and 16–23 are passed as two values and bit 24 as a
                                            // boolean. Bit 26 (mask 4 after shifting by 24) is the
                                            // rearm bit used by rearmEncounters.
                                            BattleScreen encounter = new BattleScreen(group, nearActor.extraValue & 0xff, nearActor.extraValue >> 16 & 0xff,
                                                (nearActor.extraValue >> 24 & 1) != 0, nearActor.allowsDefeat());
                                            encounter.show();
                                            // After the battle the actor is no longer stationary
                                            // and is flipped, so it cannot fire again until
                                            // rearmEncounters resets it on a later load.
                                            nearActor.stationary = false;
                                            nearActor.visible = true;
                                            nearActor.flipped = true;
                                            if (encounter.state == 2 && !nearActor.allowsDefeat()) {
                                                exitRequested = true;
                                            }
                                            action = true;
                                        }
                                    }
                                } else if (nearActor.variant == 1) {
                                    // Variant 1 runs the actor's location script; its result
                                    // decides whether the tile-floor check below is skipped.
                                    action = this.enterLocation(nearActor.index, true);
                                }
                                break;
                            }
                        }
                    }

                    // If nothing happened nearby, a visible kind-2 actor on the leader's own tile,
                    // not the tile ahead, triggers its location.
                    if (!action) {
                        Enemy actor = this.map.findActor(
                            this.party[0].getTileX(), this.party[0].getTileY(), true);
                        if (actor != null && actor.visible && actor.kind == 2) {
                            this.enterLocation(actor.index, true);
                        }
                    }

                    // A held key mapping to 4 ends the walk. A different direction turns the
                    // leader and ends the walk. The same direction continues only if passable,
                    // restarting the 16-pixel count.
                    int inputDir = Unit.keyToDirection(GameScreen.peekHeldKey());
                    if (inputDir == 4) break;
                    if (inputDir != currentDir || map.isPassableFor(leader)) {
                        if (inputDir != currentDir) {
                            leader.setDirection(inputDir);
                            break;
                        }
                        remaining = 16;
                    } else {
                        break;
                    }
                }

                // Aims for 33 ms per frame with at least 5 ms of sleep: a 20 ms frame sleeps 13
                // ms, a 40 ms frame sleeps 5 ms.
                long frameTime = AppUtil.now() - frameStart;
                AppUtil.sleep(Math.max(5L, 33L - frameTime));

            } while (true);

            // With autoFollow off only the leader was set moving, so only the leader is stopped.
            int moveCount = autoFollow ? party.length : 1;
            for (int s = 0; s < moveCount; s++) {
                party[s].setMoving(false);
            }
        } else {
            // This branch only turns the leader, and refreshes the hover text for the new facing
            // tile.
            leader.setDirection(targetDir);
            leader.setMoving(false);
            updateHoverText();
        }
    }

    // ==================== Render ====================

    /** 渲染地图TileMap + HUD + 效果 + 覆盖层 */
    public final void paint(Graphics g, int ox, int oy) {
        // Nothing is drawn while paused.
        Entity e = null;
        if (AppUtil.isPaused()) return;
        if (map != null) map.render(g);

        // 悬停文本 (地图上方中央)
        if (hoverText != null && hoverText.trim().length() != 0) {
            // The box has 6 pixels of padding per side and is centred horizontally, with its top
            // at a twentieth of the screen height. For example, 60-pixel text gives a 72-pixel
            // box, and a 320-pixel screen puts it at y 16.
            int tw = hoverTextWidth + 12;
            int th = AppUtil.fontHeight + 6;
            int tx = GameScreen.centerX - tw / 2;
            int ty = GameScreen.screenHeight / 20;
            g.setColor(0x614D39);
            g.fillRect(tx, ty, tw, th);
            Widget.drawFrame(g, Widget.panelImage, tx, ty, tw, th);
            g.setColor(0xFEE44B);
            g.drawString(hoverText, tx + 6, ty + 3, Graphics.TOP | Graphics.LEFT);
        }

        // 屏幕叠加效果
        // Effects are drawn from last to first, so earlier entries end up on top; overlays are
        // drawn after them in list order.
        for (int ei = this.effects.size() - 1; ei >= 0; ei--) {
            e = (Entity) this.effects.elementAt(ei);
            e.render(g, e.pixelX, e.pixelY);
        }

        // 全局HUD覆盖层
        for (int oi = 0; oi < this.overlays.size(); oi++) {
            // Overlays paint themselves at their own positions; no offset is passed.
            Widget w = (Widget) this.overlays.elementAt(oi);
            w.paint(g);
        }
    }

    /**
     * Runs the script tree for locationId in its own frame loop, feeding it one consumed key per
     * frame. It stops when the script is done or exitRequested is set. It returns false at once,
     * skipping the reload check, when there is no script or it has already finished.
     */
    private boolean enterLocation(int locationId, boolean redraw) {
        ActionNode root = map.loadScript(locationId, this);
        if (root == null || root.isDone())
            return false;

        // Stored in a static field, so the script nodes can read which location is running.
        ActionNode.currentId = locationId;
        ActionNode current = root;
        boolean result = true;

        if (current != null) {
            this.hoverText = null;
            while (!current.isDone()) {
                long frameStart = AppUtil.now();

                current.update(GameScreen.consumeKey());
                if (this.exitRequested) break;

                // Without redraw, only the flush happens, so the screen keeps whatever was drawn
                // before.
                if (redraw) {
                    this.paint(GameScreen.graphics, 0, 0);
                    this.map.refreshActors();
                    this.map.follow();
                }

                GameScreen.instance.flushGraphics();

                long frameTime = AppUtil.now() - frameStart;
                AppUtil.sleep(Math.max(5L, 33L - frameTime));
            }
        } else {
            result = false;
        }

        // If levelId no longer matches the loaded map (for example after setLoadPosition or
        // setLoadSpawn chose another level), the new level loads before returning. That load runs
        // its own enterLocation calls.
        if (map.mapId != levelId)
            loadLevel();

        return result;
    }

    // ==================== Save State ====================
    /** 快照当前状态用于存档 */
    public final SaveState saveState() {
        // The arrays and vectors are assigned by reference, so later changes to this world also
        // show in the returned snapshot until it is written out.
        SaveState s = new SaveState();
        s.resourceA = this.resourceA;
        s.resourceB = this.resourceB;
        s.mapId = this.map.mapId;
        s.mapName = this.map.mapName;
        s.tileX = this.party[0].getTileX();
        s.tileY = this.party[0].getTileY();
        s.direction = this.party[0].getDirection();
        s.savedAt = AppUtil.currentTimeString();
        s.mapData = this.mapData;
        s.inventory = this.inventory;
        s.tradeEntries = this.tradeEntries;
        s.flags = this.flags;
        s.objects = this.objects;
        s.triggers = this.triggers;
        s.autoFollow = this.autoFollow;
        s.dropBoost = this.dropBoost;
        s.stateCode = this.stateCode;
        return s;
    }

    /** 按数量调整资源A（带上下限） */
    public final void setResourceA(int amount) {
        // Uses the same clamp, limit and floor of 0 as setStock mode 0 does for item id -1.
        this.resourceA = AppUtil.clamp(this.resourceA, amount, Limits.resourceAMax, 0);
    }

    /** 按数量调整资源B（带上下限） */
    public final void setResourceB(int amount) {
        this.resourceB = AppUtil.clamp(this.resourceB, amount, Limits.resourceBMax, 0);
    }

    // ==================== Page State Cache ====================

    /** 按地图编号查找暂存的地图数据，没有则返回 null。 */
    public final byte[] findPage(int pageId) {
        // Searches from the end, matching the unsigned first byte that cacheMapData keys on.
        if (mapData == null) return null;
        for (int di = mapData.length - 1; di >= 0; di--) {
            if (AppUtil.unsignedByte(mapData[di][0]) == pageId) return mapData[di];
        }
        return null;
    }

    /** 刷新队伍中所有单位的状态 */
    private void resetUnits() {
        // Reloads each party member's animation; it does nothing before a party exists.
        if (party == null) return;
        for (int i = 0; i < party.length; i++) {
            party[i].loadAnimation();
        }
    }

    // ==================== Object Lookup ====================
    /** 按索引查找单位 */
    public final Unit findUnit(int id) {
        // The cast assumes that objects only holds Unit instances.
        Entity found = findObjectById(this.objects, id);
        if (found != null) {
            return (Unit)found;
        }
        return null;
    }

    /** 在实体数组中按索引查找 */
    public static Entity findObjectById(Entity[] list, int id) {
        // Searches from the end, so with duplicate indexes the highest-positioned entry wins.
        // Every element is read without a null check.
        Entity candidate = null;
        if (list == null) return null;
        for (int i = list.length - 1; i >= 0; i--) {
            candidate = list[i];
            if (candidate.index == id) return candidate;
        }
        return null;
    }

    // ==================== Inventory ====================

    /**
     * 检查能否调整物品数量（物品先试加/减再撤回）。
     * 正数加物品，负数减少物品。
     * @return 0=成功
     * -1=无效物品, -2=超过上限或数量不足, -3=库存满, -4=无效数量, -9=已拥有, -10=资源不足
     */
    public final int adjustStock(int itemId, int count) {
        // Ids -1 and -2 stand for resources A and B. Only a withdrawal that would go below zero
        // fails; upper limits are not checked.
        if (itemId == -1) {
            // 检查资源A
            if (count < 0 && this.resourceA + count < 0) return -10;
            return 0;
        }
        if (itemId == -2) {
            // 检查资源B
            if (count < 0 && this.resourceB + count < 0) return -10;
            return 0;
        }

        Ability item = GameContext.findAbility(itemId);
        if (item == null) return -1;
        // A dry run that adds and then undoes. For type 12, addItem appended a TradeEntry, so the
        // undo removes the last vector element. For example, 5 more onto a stack of 97 returns -2
        // and changes nothing.
        if (count > 0) {
            int code = this.addItem(itemId, count);
            if (code == 0) {
                if (item.type == 12) this.tradeEntries.removeElementAt(this.tradeEntries.size() - 1);
                else this.removeItem(itemId, count);
                return 0;
            }
            return code;
        }
        if (count < 0) {
            // Removes and then puts back. For example, asking for -10 of a stack of 4 returns -2
            // and leaves 4.
            int code = this.removeItem(itemId, -count);
            if (code == 0) {
                this.addItem(itemId, -count);
                return 0;
            }
            return code;
        }
        // A count of 0 always succeeds without touching anything.
        return 0;
    }

    /**
     * 设置库存数量。
     * @param mode 0=增/减, 1=直接设置
     */
    public final void setStock(int itemId, int mode, int count) {
        // Mode 0 adds or removes through the normal paths and discards their codes. Mode 1 writes
        // an absolute count: 0 deletes the stack, a negative count is ignored, and the 99 check of
        // addItemStack is not applied.
        Ability item;
        switch (mode) {
            case 0: {
                if (itemId == -1) {
                    this.resourceA = AppUtil.clamp(this.resourceA, count, Limits.resourceAMax, 0);
                } else if (itemId == -2) {
                    this.resourceB = AppUtil.clamp(this.resourceB, count, Limits.resourceBMax, 0);
                } else if (count > 0) {
                    this.addItem(itemId, count);
                } else if (count < 0) {
                    this.removeItem(itemId, -count);
                }
                break;
            }
            case 1: {
                if (count < 0) break;
                if ((item = GameContext.findAbility(itemId)) == null) break;
                int emptySlot = -1;
                // If no existing stack matches, the new entry goes into the last empty slot the
                // scan saw, which is the highest-index one.
                for (int ii = 0; ii < this.inventory.length; ii++) {
                    if (this.inventory[ii] == null) {
                        emptySlot = ii;
                        continue;
                    }
                    if (this.inventory[ii].item != item) continue;
                    if (count == 0) {
                        this.inventory[ii] = null;
                        return;
                    }
                    this.inventory[ii].count = count;
                    return;
                }
                if (emptySlot == -1) break;
                Entry newEntry = new Entry(item, count);
                this.inventory[emptySlot] = newEntry;
                break;
            }
        }
    }

    // ==================== Unit Activation ====================
    /** 激活单位上场；已有3人可选时新单位不可选 */
    public final void activateUnit(Unit target) {
        // Counts the selectable members of the current party. If there are already three or more,
        // the new unit joins but is not selectable; for example, 2 selectable gives a selectable
        // newcomer.
        if (target == null || target.isActive()) return;
        int activeCount = 0;
        for (int i = 0; i < this.party.length; i++) {
            if (!this.party[i].isSelectable()) continue;
            ++activeCount;
        }
        if (activeCount >= 3) {
            target.setSelectable(false);
        } else {
            target.setSelectable(true);
        }
        target.setActive(true);
        target.loadAnimation();
        target.setMoving(false);
        // The party is rebuilt from objects, so the activated unit appears in it only through
        // buildParty.
        this.party = GameContext.buildParty(this.objects);
    }

    /** 取消激活 */
    public final void deactivateUnit(Unit target) {
        // Does nothing for null or inactive units. The party is rebuilt afterwards, so old party
        // references become stale.
        if (target == null || !target.isActive()) return;
        target.setActive(false);
        target.clearAnimation();
        this.party = GameContext.buildParty(this.objects);
    }

    // ==================== Hero Utilities ====================
    public static final String describeCode(int code) {
        // Maps codes -1 to -6 to string-table entries. Any other code, including 0, -9 and -10,
        // comes back as its decimal text; for example, -9 gives "-9".
        switch (code) {
            case -6:
                return Strings.get(137);
            case -5:
                return Strings.get(136);
            case -4:
                return Strings.get(134);
            case -3:
                return Strings.get(132);
            case -2:
                return Strings.get(135);
            case -1:
                return Strings.get(133);
        }
        return "" + code;
    }

    // ==================== Item System ====================

    /** 通过Id查找物品并添加。返回值与 adjustStock 相同 */
    public final int addItem(int itemId, int count) {
        // Type-12 items are trade goods: one TradeEntry per weapon id, the count is ignored, and
        // -9 is returned if one is already held. The cast requires every type-12 ability to be a
        // Weapon.
        Ability item = GameContext.findAbility(itemId);
        if (item == null) return -1;
        if (item.type == 12) {
            // 交易品 — 使用TradeEntry存储
            Weapon weapon = (Weapon)item;
            if (weapon == null) return -1;
            for (int ti = 0; ti < this.tradeEntries.size(); ti++) {
                TradeEntry entry = (TradeEntry) this.tradeEntries.elementAt(ti);
                if (entry.weapon.getId() != weapon.getId()) continue;
                return -9;
            }
            TradeEntry newEntry = new TradeEntry(weapon);
            this.tradeEntries.addElement(newEntry);
            return 0;
        }
        return this.addItemStack(item, count);
    }

    /** 按对象添加物品 (内部使用)。返回值与 adjustStock 相同 */
    public final int addItemStack(Ability target, int amount) {
        if (amount == 0) return 0;
        if (amount < 0) return -4;
        // Adding more than 99 in one call is rejected even into an empty slot; an existing stack may
        // reach 99 exactly but never more.
        if (amount > 99) return -2;
        if (target == null) return -1;
        // Finds the first stack holding the same Ability object and adds to it. Otherwise it
        // remembers the highest-index empty slot for a new entry.
        int emptySlot = -1;
        for (int si = 0; si < this.inventory.length; si++) {
            if (this.inventory[si] == null) {
                emptySlot = si;
                continue;
            }
            if (this.inventory[si].item != target) continue;
            if (this.inventory[si].count + amount > 99) return -2;
            this.inventory[si].count += amount;
            return 0;
        }
        // -3 means the item is not held and all 100 slots are taken.
        if (emptySlot == -1) return -3;
        Entry newEntry = new Entry(target, amount);
        this.inventory[emptySlot] = newEntry;
        return 0;
    }

    /** 背包是否已满 (0空位) */
    public final boolean isInventoryFull() {
        // Full means no null slot at all; the counts inside the stacks play no part.
        int emptySlots = 0;
        for (int i = this.inventory.length - 1; i >= 0; i--) {
            if (this.inventory[i] != null) continue;
            ++emptySlots;
        }
        if (emptySlots == 0) return true;
        return false;
    }

    /** 按Id移除物品。返回值与 adjustStock 相同 */
    public final int removeItem(int itemId, int count) {
        // An unknown id gives a null Ability, which removeItemStack turns into -1.
        return this.removeItemStack(GameContext.findAbility(itemId), count);
    }

    /** 按对象移除物品 (内部使用)。返回值与 adjustStock 相同 */
    public final int removeItemStack(Ability target, int amount) {
        if (amount == 0) return 0;
        if (amount < 0) return -4;
        if (target == null) return -1;
        // Only the first matching stack is used. A stack that drops to 0 frees its slot, and an
        // item not held at all returns -1, the same as an invalid item.
        for (int ti = 0; ti < this.inventory.length; ti++) {
            if (this.inventory[ti] == null || this.inventory[ti].item != target) continue;
            if (this.inventory[ti].count < amount) return -2;
            this.inventory[ti].count -= amount;
            if (this.inventory[ti].count == 0) {
                this.inventory[ti] = null;
            }
            return 0;
        }
        return -1;
    }

    // ==================== Inventory Management ====================

    /** 从背包中移除指定条目 */
    public final int removeStack(Entry target) {
        if (target == null) return -1;
        // Matches the Entry object itself, not its item, and returns -2 if it is not in the
        // inventory.
        for (int ri = this.inventory.length - 1; ri >= 0; ri--) {
            if (this.inventory[ri] != target) continue;
            this.inventory[ri] = null;
            return 0;
        }
        return -2;
    }

    /** 初始化所有单位 + 队伍 */
    public final void initUnits() {
        // The party is built from the fresh objects before their animations load.
        this.objects = GameContext.createObjects();
        this.party = GameContext.buildParty(this.objects);
        this.resetUnits();
    }

    /** 重新激活带有复位标志的遇敌对象 */
    private void rearmEncounters() {
        if (map != null && map.actors != null) {
            Enemy[] actors = map.actors;
            for (int i = 0; i < actors.length; i++) {
                Enemy actor = actors[i];
                // Only visible variant-2 actors with bit 26 of extraValue set (mask 4 after
                // shifting by 24) are restored to their untriggered state.
                if (actor != null && actor.visible && actor.variant == 2 && (actor.extraValue >> 24 & 4) != 0) {
                    actor.visible = true;
                    actor.flipped = false;
                    actor.stationary = true;
                }
            }
        }
    }

    // ==================== Restore State ====================
    /** 从存档恢复全部状态 */
    public final void restoreState(SaveState s) {
        // map is nulled, so the next loadLevel skips caching and releasing, and load() must run
        // before the world is drawn. The spawn point is set as tile coordinates in loadMode 0.
        this.resourceA = s.resourceA;
        this.resourceB = s.resourceB;
        this.map = null;
        this.levelId = s.mapId;
        this.spawnX = s.tileX;
        this.spawnY = s.tileY;
        this.loadMode = 0;
        this.mapData = s.mapData;
        this.inventory = s.inventory;
        this.flags = s.flags;
        this.objects = s.objects;
        // The party is rebuilt from the restored objects before their animations reload, and every
        // member then takes the saved facing direction.
        this.party = GameContext.buildParty(this.objects);
        this.resetUnits();
        for (int i = 0; i < this.party.length; i++) {
            this.party[i].setDirection(s.direction);
            this.party[i].setMoving(false);
        }
        this.triggers = s.triggers;
        this.autoFollow = s.autoFollow;
        this.dropBoost = s.dropBoost;
        this.stateCode = s.stateCode;
        this.tradeEntries = s.tradeEntries;
    }

    /** 重置游戏状态（新游戏） */
    public final void resetState(SaveState s) {
        // Starts a new game at level 1, tile (26, 24), which is pixel (416, 384). Only resources,
        // facing direction and dropBoost are taken from s.
        this.stateCode = 0;
        this.resourceA = s.resourceA;
        this.resourceB = s.resourceB;
        this.map = null;
        this.levelId = 1;
        this.spawnX = 26;
        this.spawnY = 24;
        this.loadMode = 0;
        this.mapData = null;
        this.inventory = new Entry[100];
        // The starting items must be added after the inventory array is replaced, since addItem
        // writes into it.
        this.addItem(713, 1);
        this.addItem(700, 30);
        this.flags = new byte[256];
        this.objects = GameContext.createObjects();
        this.party = GameContext.buildParty(this.objects);
        this.resetUnits();
        for (int i = 0; i < this.party.length; i++) {
            this.party[i].setDirection(s.direction);
            this.party[i].setMoving(false);
        }
        this.triggers = null;
        this.autoFollow = true;
        this.dropBoost = s.dropBoost;
    }

    // ==================== Flags ====================
    /** 读取全局变量值 (0-255) */
    public final int getFlag(int index) {
        // Reads the value as unsigned, so a stored -1 reads 255. Out-of-range indexes read 0.
        if (index < 0 || index > 255) return 0;
        return AppUtil.unsignedByte(this.flags[index]);
    }

    /** 设置全局变量 */
    public final void setFlag(int index, byte value) {
        // Ignored while paused. The value is stored through toSignedByte, which getFlag reverses.
        if (AppUtil.isPaused()) return;
        if (index < 0 || index >= this.flags.length) return;
        this.flags[index] = AppUtil.toSignedByte(value);
    }

    /** 增减全局变量（值限制在 -128~127） */
    public final void adjustFlag(int index, byte delta) {
        // Works on the signed stored value, so a flag that getFlag reports as 200 is adjusted
        // starting from -56. Unlike setFlag, it also runs while paused.
        if (index < 0 || index >= this.flags.length) return;
        this.flags[index] = (byte)AppUtil.clamp(this.flags[index], delta, 127, -128);
    }

    /** 获取指定类型的物品列表 */
    public final java.util.Vector getItemsOfType(int type) {
        // Returns entries from the highest slot down, skipping empty slots and stacks with a count
        // of 0 or less.
        java.util.Vector result = new java.util.Vector();
        for (int i = this.inventory.length - 1; i >= 0; i--) {
            Entry entry;
            if ((entry = this.inventory[i]) == null || entry == null || entry.item.type != type || entry.count <= 0) continue;
            result.addElement(entry);
        }
        return result;
    }

    /** 获取所有可使用的物品 */
    public final java.util.Vector getUsableItems() {
        // Collects usable entries in reverse slot order; the vector holds the live Entry objects.
        java.util.Vector result = new java.util.Vector();
        for (int i = this.inventory.length - 1; i >= 0; i--) {
            Entry entry;
            if ((entry = this.inventory[i]) == null || !entry.item.isUsable()) continue;
            result.addElement(entry);
        }
        return result;
    }

    /** 获取所有装备物品 */
    public final java.util.Vector getEquipItems() {
        // Collects equipment entries in reverse slot order, sharing the live Entry objects.
        java.util.Vector result = new java.util.Vector();
        for (int i = this.inventory.length - 1; i >= 0; i--) {
            Entry entry;
            if ((entry = this.inventory[i]) == null || !entry.item.isEquipment()) continue;
            result.addElement(entry);
        }
        return result;
    }

}
