/*
 * Runs a gauge-driven battle between the party's battle units and the monster array, drawing
 * everything into GameScreen.graphics. load snapshots the field party, prepares battle units,
 * places everyone and builds the command menu. update is then called once per tick: it adds each
 * living unit's getMagic value to its cooldown gauge, and any unit reaching 2500 acts, a hero
 * through a blocking command menu and a monster through a random attack or skill. Most actions run
 * their own nested frame loops of about 33 ms that paint the scene and drain the shared labels and
 * sprites vectors. checkBattleEnd sets state and pays rewards, and unload restores the field map
 * and party.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

/**
 * The layout values below are static and are computed once, when the class is initialized, from
 * GameScreen's screen size. That size must already be known by then. The other fields are
 * per-battle state that the nested frame loops share.
 */
public final class BattleScreen extends ImageDraw {
  // 布局常量
  private static int slotGap = (GameScreen.screenWidth - 162) / 4;
  /**
   * Heroes stand at 70% of the width, for example x = 168 on a 240-pixel screen. The middle row is
   * pushed a further tenth of the width to the right.
   */
  private static int heroColumnX = GameScreen.screenWidth * 7 / 10;
  private static int heroTop = 138;
  /**
   * Hero rows share the space between heroTop and the 82-pixel bottom HUD. For example, with
   * a screen height of 320, (320 - 138 - 82) / 2 = 50, so the rows sit at 138, 188 and 238.
   */
  private static int rowSpacing = (GameScreen.screenHeight - heroTop - 82) / 2;
  /**
   * Indexed by party position in load, so it provides places for exactly three heroes.
   */
  private static int[][] slotPositions = new int[][] {
      {heroColumnX, heroTop},
      {heroColumnX + GameScreen.screenWidth / 10, heroTop + rowSpacing},
      {heroColumnX, heroTop + 2 * rowSpacing}
  };
  /**
   * Enemies sit at 40% of the width, alternating with a column one fifth of the width further
   * left. On 240 pixels, the columns are x = 96 and x = 48.
   */
  private static int enemyColumnX = (GameScreen.screenWidth << 1) / 5;
  private static int enemyTop = heroTop;
  /**
   * Four enemy rows divide the same free height into thirds. With a height of 320, (320 - 138 -
   * 82) / 3 = 33, so the rows sit at 138, 171, 204 and 237.
   */
  private static int enemyRowSpacing = (GameScreen.screenHeight - heroTop - 82) / 3;
  /**
   * Indexed by monster position in loadPositions, so at most four monsters have a place.
   */
  private static int[][] enemyPositions = new int[][] {
      {enemyColumnX - GameScreen.screenWidth / 5, enemyTop},
      {enemyColumnX, enemyTop + enemyRowSpacing},
      {enemyColumnX - GameScreen.screenWidth / 5, enemyTop + 2 * enemyRowSpacing},
      {enemyColumnX, enemyTop + 3 * enemyRowSpacing}
  };

  // 状态栏常量
  private static int barWidth = GameScreen.screenWidth - 20;
  /**
   * Height of the top gauge HUD. load raises it to at least 47, and because the field is static
   * the raised value persists into later battles.
   */
  private static int hudHeight = 40;
  /**
   * Blink phase for the acting unit's gauge icon and for the cooldown preview in selectTargets.
   * paint toggles it every 500 ms.
   */
  private boolean flashOn = false;
  private long lastFlashTime = 0;

  private static int[] skillIds = new int[] { 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 };

  /**
   * Field snapshot taken in load and written back in unload. Only the leader's position and
   * direction are kept, so every member is restored to that spot.
   */
  private int[] savedPosition = new int[2];
  private String[] savedAnimNames = null;
  private int[] savedAnimations = null;
  private int[] savedFrames = null;
  private boolean[] savedFlipped = null;

  private int savedDirection = 2;

  /**
   * unload sets both arrays to null, so paint, update and the action helpers must not run after
   * unload.
   */
  private Monster[] monsters = null;
  private Unit[] heroes = null;

  private Image[] statusIcons = null;
  private Image pointerImage = null;
  /**
   * Built in load with the highest getMagic first; equal values keep their insertion order.
   */
  private Unit[] turnOrder = null;
  private int stage = 0;
  /**
   * The constructor replaces any value other than 4 with 3. load passes the result to
   * GameContext.setMusic.
   */
  private int mode = 0;

  /**
   * Map music recorded in load and handed back to GameContext.setMusic in unload.
   */
  private int savedMusic = 0;
  private boolean canEscape = true;
  private boolean announceDefeat = false;
  private Image backgroundImage = null;
  private boolean unusedFlag = false;

  private AnimSource attackEffect = null;
  private AnimSource dieEffect = null;
  private AnimSource returnEffect = null;
  private AnimSource castEffect = null;

  /**
   * Set by the escape command and consumed by the next checkBattleEnd, which performs the escape
   * roll. escapeGuaranteed makes that roll unnecessary.
   */
  private boolean escapeRequested = false;
  private boolean escapeGuaranteed = false;

  /**
   * Read from outside once update returns true. handleDefeat sets it to 2 even when a revive lets
   * the battle go on, and a later victory overwrites it with 1.
   */
  public int state = 1; // 1 = 胜利, 2 = 失败, 3 = 逃跑成功

  /**
   * A Label leaves labels once updateEffects sees it come to rest on its floorY. An Actor leaves
   * sprites once its animation reports isReady. flushEffects and handleStatus block until these
   * entries are gone.
   */
  private Vector labels = new Vector(); // 浮动数字与文字
  private Vector sprites = new Vector(); // 特效动画

  /**
   * Banner text shown during a monster's turn. Its pixel width is measured once when it is set, so
   * paint does not measure it every frame.
   */
  private String message = null;
  private int messageWidth = 0;

  private MenuPanel menuPanel = null;
  /**
   * When true, paint redraws the bottom hero panel and clears the flag. Code that changes HP, SP
   * or status sets it so that the numbers get redrawn.
   */
  private boolean dirty = true;
  /**
   * Menu entries are matched by string equality against these Strings texts in executeCommand,
   * so a label and its handler must have the same text.
   */
  private static String[] menuLabels = new String[] { Strings.get(54), Strings.get(114), Strings.get(110), Strings.get(111), Strings.get(115), Strings.get(120), Strings.get(113), Strings.get(112) };
  /**
   * Cycles from 0 to 19 on every drawPointer call. Divided by 5, it gives the pointer a nudge of 0
   * to 3 pixels.
   */
  private int animFrame = 0;

  /**
   * Only stores the arguments; images, units and music are set up later in load.
   */
  public BattleScreen(Monster[] monsters, int stage, int mode, boolean canEscape, boolean announceDefeat) {
    super(3);
    this.monsters = monsters;
    this.stage = stage;
    this.mode = mode;
    if (mode != 4) {
      this.mode = 3;
    }

    this.canEscape = canEscape;
    this.announceDefeat = announceDefeat;
  }

  /**
   * Frees the field map's images and actor animations before the battle assets are loaded, then
   * shows progress and pads the loading time to 2000 ms. load must run before the first paint or
   * update call.
   */
  public final void load() {
    super.load();
    // The background band and the message box both start at y = 47, so the top HUD is made at
    // least that tall.
    if (hudHeight < 47) {
      hudHeight = 47;
    }

    // Start time, used at the end of load to pad the loading time to 2000 ms.
    long tStart = AppUtil.now();

    GameScreen.loadTips();
    AppUtil.wipeScreen(GameScreen.graphics, GameScreen.instance);
    TileMap map = GameWorld.instance.map;
    // The map data is cached before the map's images and actor animations are dropped; unload
    // later brings them back through restoreActors and loadImages.
    GameWorld.instance.cacheMapData();
    GameScreen.drawProgress(10);
    map.unloadImages();
    map.clearActorAnimations();
    GameScreen.drawProgress(20);
    System.gc();
    AppUtil.sleep(200L);

    // 保存我方队伍状态
    Unit[] party = GameWorld.instance.party;
    // Only party[0]'s pixel position and direction are recorded; the per-member arrays below keep
    // each member's animation, frame, flip and animation name.
    savedPosition[0] = party[0].pixelX;
    savedPosition[1] = party[0].pixelY;
    savedDirection = party[0].getDirection();

    savedAnimations = new int[party.length];
    savedFrames = new int[party.length];
    savedFlipped = new boolean[party.length];
    savedAnimNames = new String[party.length];
    for (int i = 0; i < party.length; i++) {
      Actor ch = party[i];
      savedAnimations[i] = ch.animIndex;
      savedFrames[i] = ch.currentFrame();
      savedFlipped[i] = ch.isFlipped();
      savedAnimNames[i] = ch.getName();
    }

    Pak pak = Pak.open("/battle.pak");
    statusIcons = new Image[Unit.allIds.length];
    for (int i = 0; i < statusIcons.length; i++) {
      // Status icon i is file zi.png, one per entry of Unit.allIds. A missing image leaves
      // null, which paintHeroSlot replaces with a text name.
      statusIcons[i] = pak.getImage("z" + i + ".png");
    }

    // 配置我方战斗角色
    heroes = GameContext.copyUnits(GameWorld.instance.party);
    for (int i = 0; i < heroes.length; i++) {
      Unit hero = heroes[i];
      // Each hero's look is chosen by its index and by the tier of its equipment slot 0. For
      // example, index 1 with tier 2 uses the animation "r1s2"; setTransformation later switches
      // the 's' to 't'.
      hero.nameImage = AppUtil.loadImage("/name" + hero.index + ".png");
      hero.smallPortrait = pak.getImage("r" + hero.index + ".png");
      ItemStats[] equip = hero.getEquipment();
      byte armorTier = equip[0].getTier();
      hero.setAnimSource(AnimSource.find("r" + hero.index + "s" + armorTier));
      // Hero i takes slotPositions[i], so the copied party must not have more than three members.
      hero.pixelX = slotPositions[i][0];
      hero.pixelY = slotPositions[i][1];
      hero.playAnimation(0, true);
      hero.setDirection(1);

      // The gauge starts at a random value below 1250, which is under half of the full 2500. A
      // hero whose weapon id is 906 instead starts between 500 and 2500.
      int heroCd = AppUtil.randomBelow(1250);
      if (hero.getWeapon() != null && hero.getWeapon().getId() == 906) {
        heroCd = AppUtil.randomRange(500, 2500);
      }
      hero.cooldown = heroCd;
    }

    GameScreen.drawProgress(30);

    // 放置敌方单位
    loadPositions();
    GameScreen.drawProgress(40);
    GameScreen.drawProgress(50);

    // Must run after the heroes are set up and after loadPositions, because it reads the magic
    // values of both arrays.
    buildTurnOrder();
    GameScreen.drawProgress(60);

    // 创建战斗效果
    pointerImage = Pak.open("/battle.pak").getImage("pointer.png");
    attackEffect = AnimSource.find("r514");
    dieEffect = AnimSource.find("die");
    returnEffect = AnimSource.find("return");
    castEffect = AnimSource.find("r128");

    // Each stage has a background named after its number, for example "/bg3.png" for stage 3;
    // "/bg0.png" is used when that image does not load.
    backgroundImage = AppUtil.loadImage("/bg" + stage + ".png");
    if (backgroundImage == null) {
      backgroundImage = AppUtil.loadImage("/bg0.png");
    }

    GameScreen.drawProgress(100);
    // Pads the loading to 2000 ms in total. If loading took longer, the value is negative and is
    // passed to AppUtil.sleep as it stands.
    long remaining = 2000L - (AppUtil.now() - tStart);
    AppUtil.sleep(remaining);
    // The command menu is built only after loading has finished; runCommandMenu depends on
    // menuPanel being set.
    createMenu();

    savedMusic = GameContext.mapMusic;
    // The map music is recorded first so that unload can switch back to it.
    GameContext.setMusic(mode, -1, GameContext.battleMusic);
    dirty = true;
    GameScreen.tip = null;
    System.gc();
    AppUtil.sleep(200L);
  }

  /**
   * Sizes the panel from the first icon, with four columns and two rows plus borders, and centers
   * it on the screen. For example, 24x24 icons give 6 + 96 + 15 = 117 by 6 + 48 + 9 = 63 pixels.
   * Icon i is paired with menuLabels[i].
   */
  private void createMenu() {
    Pak pak = Pak.open("/battle.pak");
    Image[] icons = new Image[8];
    for (int i = 0; i < icons.length; i++) {
      icons[i] = pak.getImage("a" + i + ".png");
    }

    int iconW = icons[0].getWidth();
    int iconH = icons[0].getHeight();
    int panelW = 6 + (iconW << 2) + 15;
    int panelH = 6 + (iconH << 1) + 9;
    int panelX = GameScreen.centerX - (panelW >> 1);
    int panelY = GameScreen.centerY - (panelH >> 1);
    menuPanel = new MenuPanel(panelX, panelY, panelW, panelH, icons, menuLabels);
  }

  /**
   * Heroes are inserted first and monsters after them. idx counts every array entry, including any
   * that insertSorted skips.
   */
  private void buildTurnOrder() {
    turnOrder = new Unit[heroes.length + monsters.length];
    int idx = 0;
    for (int i = 0; i < heroes.length; i++) {
      insertSorted(turnOrder, idx, heroes[i]);
      idx++;
    }

    for (int i = 0; i < monsters.length; i++) {
      insertSorted(turnOrder, idx, monsters[i]);
      idx++;
    }
  }

  /**
   * Inserts u into the first count slots and keeps them in descending order of getMagic. For
   * example, inserting 7 into [9, 5] stops at index 1 because 7 > 5, shifts 5 to index 2 and gives
   * [9, 7, 5]. Because the comparison is strict, a tie goes after the existing entries. The call
   * is ignored when the array is full or u is null.
   */
  private static void insertSorted(Unit[] arr, int count, Unit u) {
    if (count >= arr.length || u == null) {
      return;
    }

    if (count == 0) {
      arr[0] = u;
      return;
    }

    for (int i = 0; i < count; i++) {
      if (u.getMagic() > arr[i].getMagic()) {
        for (int j = count; j > i; j--) {
          arr[j] = arr[j - 1];
        }
        arr[i] = u;
        return;
      }
    }
    arr[count] = u;
  }

  /**
   * Places up to four monsters, shares portraits and animation templates, and seeds each gauge.
   * Animation names are matched by equals, so getName must not return null.
   */
  private void loadPositions() {
    Image bossPortrait = null;
    Image minionPortrait = null;
    Pak pak = Pak.open("/battle.pak");

    for (int i = 0; i < monsters.length; i++) {
      Monster m = monsters[i];
      // Bosses and minions each share one portrait image, loaded from the pak the first time it is
      // needed.
      if (m.isBoss()) {
        if (bossPortrait == null) bossPortrait = pak.getImage("r6.png");
        m.smallPortrait = bossPortrait;
      } else {
        if (minionPortrait == null) minionPortrait = pak.getImage("r5.png");
        m.smallPortrait = minionPortrait;
      }

      // 同名怪物共用动画
      for (int j = 0; j < i; j++) {
        if (monsters[j].getName().equals(m.getName())) {
          m.setAnimSource(monsters[j].getAnimSource());
        }
      }

      // The animation is loaded only when no earlier monster with the same name supplied one.
      if (m.getAnimSource() == null) {
        m.loadAnimation();
      }

      m.setActive(0);
      // Monster i stands at enemyPositions[i]. Its gauge starts below 1250, the same as an
      // ordinary hero's.
      m.pixelX = enemyPositions[i][0];
      m.pixelY = enemyPositions[i][1];
      m.setDirection(0);
      m.cooldown = AppUtil.randomBelow(1250);
    }
  }

  /**
   * Undoes load(). The field party is restored from the snapshot, and dead members come back with
   * 1 HP. The field map is then reloaded before the music is switched back.
   */
  public final void unload() {
    long tStart = AppUtil.now();
    GameScreen.loadTips();
    AppUtil.wipeScreen(GameScreen.graphics, GameScreen.instance);
    // The superclass's unload runs before the party is touched; the progress bar then follows each
    // stage.
    super.unload();
    GameScreen.drawProgress(10);

    // 恢复我方队伍状态
    for (int i = 0; i < GameWorld.instance.party.length; i++) {
      Unit c = GameWorld.instance.party[i];
      // Steps still queued for a member are dropped, so they are not replayed on the field map.
      c.stepQueue.removeAllElements();
      // The saved animation name has to be restored before loadAnimation, because the animation is
      // loaded from that name. setAnim then brings back the exact animation, frame and flip.
      c.setName(savedAnimNames[i]);
      c.loadAnimation();
      c.pixelX = savedPosition[0];
      c.pixelY = savedPosition[1];
      c.setAnim(savedAnimations[i], savedFrames[i], -1, savedFlipped[i], true);
      c.setDirection(savedDirection);
      if (c.isDead()) {
        // Nobody leaves a battle dead; a dead member is set to 1 HP.
        c.setHp(1);
      }
      c.reset();
    }

    GameScreen.drawProgress(20);
    // From here on, the battle arrays are gone; any paint or update call would fail.
    heroes = null;
    monsters = null;
    GameScreen.drawProgress(30);

    TileMap map = GameWorld.instance.map;
    // The actors of the current map's page are restored first; then the map's images are reloaded
    // and its actor states reset.
    map.restoreActors(GameWorld.instance.findPage(map.mapId));
    GameScreen.drawProgress(40);
    map.loadImages();
    GameScreen.drawProgress(50);
    map.resetActorStates();
    GameScreen.drawProgress(100);

    // Pads the return to the field to 2000 ms from tStart, like load does.
    long remaining = 2000L - (AppUtil.now() - tStart);
    AppUtil.sleep(remaining);
    GameContext.setMusic(savedMusic, -1, GameContext.battleMusic);
    AppUtil.revealScreen(GameScreen.graphics, GameWorld.instance, GameScreen.instance);
    GameScreen.tip = null;
  }

  /**
   * Draws in this order: background band, top gauge HUD, bottom hero panel if dirty, monsters,
   * heroes, floating labels, effect sprites, and the message banner. The bottom panel is left as
   * it is on frames where dirty is false.
   */
  public final void paint(Graphics g, int x, int y) {
    // 背景
    if (backgroundImage != null) {
      // The background is cropped to the band between the 47-pixel top HUD and the 82-pixel bottom
      // panel. For example, with a height of 320 at most 191 rows are drawn, starting at y = 47.
      int bgW = Math.min(backgroundImage.getWidth(), GameScreen.screenWidth);
      int bgH = Math.min(backgroundImage.getHeight(), GameScreen.screenHeight - 47 - 82);
      AppUtil.drawImageRegion(g, backgroundImage, 0, 0, bgW, bgH, Sprite.TRANS_NONE, 0, 47, Graphics.TOP | Graphics.LEFT);
    } else {
      // Without a background image, the area above the bottom panel is filled by
      // GameScreen.fillRect instead.
      GameScreen.fillRect(g, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight - 82);
    }

    // 状态栏
    g.setColor(15517028);
    g.fillRect(0, 0, GameScreen.screenWidth, hudHeight);
    Widget.drawFrame(g, Widget.frameImage, 0, 0, GameScreen.screenWidth, hudHeight);

    int[] clip = AppUtil.saveClip(g);
    // The clip keeps gauge icons inside the top HUD; restoreClip puts the caller's clip back
    // afterwards.
    g.clipRect(0, 0, GameScreen.screenWidth, hudHeight);

    // 计时条
    g.setColor(16691712);
    g.fillRect(10, 18, barWidth, 1);
    g.setColor(11012096);
    g.fillRect(10, 19, barWidth, 1);

    // Heroes that are not acting are drawn first, so the acting hero's icon ends up on top of
    // them. Unlike the monster loop, dead heroes are still shown.
    for (int i = 0; i < heroes.length; i++) {
      Unit hero = heroes[i];
      if (hero != null && hero.smallPortrait != null && !hero.highlighted) {
        g.drawImage(hero.smallPortrait, hero.cooldown * barWidth / 2500, top, Graphics.TOP | Graphics.LEFT);
      }
    }
    for (int i = 0; i < heroes.length; i++) {
      Unit hero = heroes[i];
      if (hero != null && hero.smallPortrait != null && hero.highlighted) {
        // The acting hero's icon is drawn only in the flashOn phase, which makes it blink.
        if (flashOn) {
          g.drawImage(hero.smallPortrait, hero.cooldown * barWidth / 2500, top, Graphics.TOP | Graphics.LEFT);
        }

        // 当前行动者的图标闪烁
        if (AppUtil.now() - lastFlashTime > 500L) {
          flashOn = !flashOn;
          lastFlashTime = AppUtil.now();
        }
      }
    }

    // Monster icons sit 18 pixels lower than hero icons. Dead monsters are left out here.
    for (int i = 0; i < monsters.length; i++) {
      Unit u = monsters[i];
      if (u != null && !u.isDead() && u.smallPortrait != null && !u.highlighted) {
        g.drawImage(u.smallPortrait, u.cooldown * barWidth / 2500, top + 18, Graphics.TOP | Graphics.LEFT);
      }
    }
    // The acting monster is drawn last, over a rounded backing shape, so it stays visible above
    // the other monster icons.
    for (int i = 0; i < monsters.length; i++) {
      Unit u = monsters[i];
      if (u.highlighted) {
        g.setColor(16176556);
        g.fillRoundRect(u.cooldown * barWidth / 2500, top + 18 + 2, 20, 16, 10, 10);
        g.drawImage(u.smallPortrait, u.cooldown * barWidth / 2500, top + 18, Graphics.TOP | Graphics.LEFT);
      }
    }

    AppUtil.restoreClip(g, clip);

    // HUD面板
    if (dirty) {
      // The bottom panel is a fixed 82 pixels tall and is anchored to the bottom edge of the
      // screen.
      int panelY = GameScreen.screenHeight - 82;
      g.setColor(15517028);
      g.fillRect(0, panelY, GameScreen.screenWidth, 82);
      Widget.drawFrame(g, Widget.frameImage, 0, panelY, GameScreen.screenWidth, 82);

      int slot = 0;
      int slotX = slotGap;
      // Slots are 54 pixels wide, and gaps of slotGap separate them. With a 240-pixel screen the
      // gap is (240 - 162) / 4 = 19, so slots start at x = 19, 92 and 165.
      while (slot < heroes.length) {
        paintHeroSlot(g, slot, slotX, panelY);
        slot++;
        slotX += 54 + slotGap;
      }

      dirty = false;
    }

    // 绘制单位
    for (int i = 0; i < monsters.length; i++) {
      monsters[i].render(g, monsters[i].pixelX, monsters[i].pixelY);
    }
    for (int i = 0; i < heroes.length; i++) {
      Entity e = heroes[i];
      e.render(g, e.pixelX, e.pixelY);
    }

    // 绘制效果
    paintLabels(g);
    paintSprites(g);

    // 绘制消息
    if (message != null) {
      // The box is 16 pixels wider than the text: 10 of padding plus 6 more in the fill. The
      // string is centered at centerX + 3 to match that extra width.
      int mw = messageWidth + 10;
      int mh = AppUtil.fontHeight + 6;
      int mx = GameScreen.centerX - mw / 2;

      g.setColor(5246976);
      g.fillRect(mx, 47, mw + 6, mh);
      g.setColor(16776624);
      g.drawString(message, GameScreen.centerX + 3, 47 + mh / 2 - AppUtil.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
      Widget.drawFrame(g, Widget.frameImage, mx, 47, mw + 6, mh);
    }
  }

  /**
   * Draws one hero's HUD block: portrait at the right edge, status icon, HP and SP bars with
   * current/max numbers, then the name image below. slotX is the left edge of the 54-pixel slot.
   */
  private void paintHeroSlot(Graphics g, int slot, int slotX, int panelY) {
    int y = panelY + 5;
    // The slot check guards direct calls; paint only passes slots below heroes.length.
    if (slot < heroes.length) {
      Unit hero = heroes[slot];
      int centerX = slotX + 27;

      // 头像
      if (hero.smallPortrait != null) {
        g.drawImage(hero.smallPortrait, slotX + 54 - hero.smallPortrait.getWidth(), y, Graphics.TOP | Graphics.LEFT);
      }

      // 状态
      int st;
      // The status value is checked against the icon array's range, so a negative or too large
      // status draws neither an icon nor a name.
      if (statusIcons != null && (st = hero.status) >= 0 && st < statusIcons.length) {
        int iconX = slotX + 3;
        // A loaded icon is centered in the 23-pixel top row. For example, an icon 15 pixels tall
        // gets (23 - 15) / 2 = 4, so it is drawn at y + 5.
        int iconY = y + 1 + (statusIcons[st] == null ? 0 : (23 - statusIcons[st].getHeight()) / 2);
        if (statusIcons[st] != null) {
          g.drawImage(statusIcons[st], iconX, iconY, Graphics.TOP | Graphics.LEFT);
        } else {
          TileMap.drawOutlinedText(g, 0, 16777215, Ability.nameOf(hero.status), iconX, iconY, Graphics.TOP | Graphics.LEFT);
        }
      }

      // The second row is a 23-pixel dark block that holds the bars and numbers. y moves down by
      // one pixel so the bars sit inside it.
      y += 23;
      g.setColor(4471353);
      g.fillRect(slotX, y, 54, 23);
      y++;

      // HP
      AppUtil.drawBarLines(g, 51, slotX + 1, y, hero.getHpPercent(), StatusPanel.hpColors);
      // The number row's y is derived from the number of HP color lines, so the bar's height
      // follows from StatusPanel.hpColors.
      int hpY = y + StatusPanel.hpColors.length;
      // drawSymbol returns the width of the separator drawn at centerX. Current HP is
      // right-aligned to its left and maximum HP is left-aligned to its right, so the pair reads
      // as current over maximum.
      int hpLabelW = AppUtil.drawSymbol(g, GameContext.digitImages, centerX, hpY, Graphics.HCENTER | Graphics.TOP);
      AppUtil.drawNumber(g, GameContext.digitImages, hero.getHp(), centerX - hpLabelW / 2, hpY, Graphics.RIGHT | Graphics.TOP);
      AppUtil.drawNumber(g, GameContext.digitImages, hero.getMaxHp(), centerX + hpLabelW / 2, hpY, Graphics.TOP | Graphics.LEFT);
      // The SP bar starts one digit-image height below the top of the HP numbers.
      int spBarY = hpY + GameContext.digitImages.getHeight();

      // SP
      AppUtil.drawBarLines(g, 51, slotX + 1, spBarY, hero.getSpPercent(), StatusPanel.mpColors);
      // The offset is taken from hpColors, not mpColors. The two arrays are assumed to have the
      // same length.
      int spY = spBarY + StatusPanel.hpColors.length;
      int spLabelW = AppUtil.drawSymbol(g, GameContext.digitImages, centerX, spY, Graphics.HCENTER | Graphics.TOP);
      AppUtil.drawNumber(g, GameContext.digitImages, hero.getSp(), centerX - spLabelW / 2, spY, Graphics.RIGHT | Graphics.TOP);
      AppUtil.drawNumber(g, GameContext.digitImages, hero.getMaxSp(), centerX + spLabelW / 2, spY, Graphics.TOP | Graphics.LEFT);

      // The name image is centered 18 pixels below the SP numbers.
      int nameY = spY + 18;
      if (hero.nameImage != null) {
        g.drawImage(hero.nameImage, centerX, nameY, Graphics.HCENTER | Graphics.TOP);
      }
    }
  }

  private void paintSprites(Graphics g) {
    for (int i = 0; i < sprites.size(); i++) {
      Entity e = (Entity)sprites.elementAt(i);
      e.render(g, e.pixelX, e.pixelY);
    }
  }

  private void paintLabels(Graphics g) {
    for (int i = 0; i < labels.size(); i++) {
      Entity e = (Entity)labels.elementAt(i);
      e.render(g, e.pixelX, e.pixelY);
    }
  }

  /**
   * One battle tick. All heroes are handled before any monster, each living unit's gauge grows,
   * and a unit whose gauge reaches 2500 takes its whole turn inside this call. The battle end is
   * checked at the start and after every turn, so update returns true as soon as the battle has
   * ended.
   */
  public final boolean update() {
    if (checkBattleEnd()) {
      return true;
    }

    // 我方回合
    for (int i = 0; i < heroes.length; i++) {
      Unit hero = heroes[i];
      if (hero == null || hero.isDead()) {
        continue;
      }

      // Gauge gain per tick is the unit's magic value. For example, magic 50 fills an empty gauge
      // in 50 ticks.
      int speed = hero.getMagic();
      // statusValues[2] > 0 adds statusBonus to the per-tick gauge gain.
      if (hero.statusValues[2] > 0) {
        speed += hero.statusBonus;
      }

      hero.cooldown += speed;
      if (hero.cooldown < 2500) {
        continue;
      }

      // The gauge is clamped to 2500, so the acting hero's icon rests at the end of the bar during
      // its turn.
      hero.cooldown = 2500;
      hero.highlighted = true;
      // The blink period is restarted so the acting icon's first flash lasts a full 500 ms.
      lastFlashTime = AppUtil.now();

      // When handleStatus reports a lost turn, the gauge restarts at 500. Otherwise runCommandMenu
      // blocks until a command ends the turn, and that command sets the new cooldown. A null
      // command returns without changing the gauge, so the hero acts again on the next tick.
      if (!handleStatus(hero)) {
        runCommandMenu(hero);
      } else {
        hero.cooldown = 500;
      }

      // Effects finish playing first; then the hero's status durations are decayed and applied. A
      // hero who dies from the status tick is set to active state 3.
      flushEffects();
      hero.decayStatuses();
      hero.tickStatus();
      if (hero.isDead()) {
        hero.setActive(3);
      }

      hero.highlighted = false;
      if (checkBattleEnd()) {
        return true;
      }
    }

    // 敌方回合
    for (int i = 0; i < monsters.length; i++) {
      Monster enemy = monsters[i];
      if (enemy == null || enemy.isDead()) {
        continue;
      }

      int speed = enemy.getMagic();
      if (enemy.statusValues[2] > 0) {
        speed += enemy.statusBonus;
      }

      enemy.cooldown += speed;
      if (enemy.cooldown < 2500) {
        continue;
      }

      enemy.cooldown = 2500;
      enemy.highlighted = true;
      lastFlashTime = AppUtil.now();
      // The monster's name is shown in the banner for the whole of its turn and cleared once the
      // turn is over.
      message = enemy.name;
      messageWidth = AppUtil.defaultFont.stringWidth(message);

      if (!handleStatus(enemy)) {
        // A random skill index, or -1 when the monster has no skills left.
        int spellIndex = enemy.skills.size() <= 0 ? -1 : AppUtil.randomBelow(enemy.skills.size());

        // A plain attack is used when the monster has neither a boss spell nor a skill, when
        // randomBelow(100) gives 60 or more, or when its status is 6. With status 5 it skips the
        // attack but its gauge still drops to 500.
        if (!enemy.hasBossSkill() && spellIndex < 0 ||
            AppUtil.randomBelow(100) >= 60 ||
            enemy.status == 6) {
          if (enemy.status != 5) {
            monsterAttack(enemy, pickRandomUnit(heroes), enemy.isHostile());
          }
          enemy.cooldown = 500;

        } else {
          Enchantment choice;
          // A boss uses its fixed spell and loses one spellChance; other monsters spend one use of
          // the chosen skill through takeSkill.
          if (enemy.hasBossSkill()) {
            enemy.spellChance--;
            choice = enemy.spell;
          } else {
            choice = takeSkill(enemy, spellIndex);
          }

          // Target side 1 means the caster's opponents: here the heroes, and in the hero's skill
          // command the monsters. Any other side picks from the caster's own team.
          Unit[] targetPool = choice.getTargetSide() == 1 ? heroes : monsters;
          Unit[] targets = pickRandomUnits(targetPool, choice.getTargetCount());

          if (enemy != null && targets != null && targets.length != 0 &&
              choice != null) {
            // The cast pose is animation 4 when the monster has that slot, and otherwise animation
            // 1.
            if (enemy.hasSlot(4)) {
              enemy.setAnimation(4, 0);
            } else {
              enemy.setAnimation(1, 0);
            }

            waitForUnit(enemy);
            enemy.setActive(0);
            refreshScreen();
            playSkill(enemy, choice, targets);
            refreshScreen();
          }

          // After a skill the gauge restarts from 0, while a plain attack restarts it from 500, so
          // casting costs a longer wait.
          enemy.cooldown = 0;
        }
      } else {
        enemy.cooldown = 500;
      }

      flushEffects();
      enemy.decayStatuses();
      enemy.tickStatus();
      if (enemy.isDead()) {
        // Dead monsters are set to active state -1, where dead heroes get 3.
        enemy.setActive(-1);
      }

      message = null;
      enemy.highlighted = false;
      if (checkBattleEnd()) {
        return true;
      }
    }

    // After all turns, effects advance by one step and the frame is shown once per tick.
    updateEffects();
    refreshScreen();
    return false;
  }

  /**
   * Spends one use of a monster's skill. skills and skillUses are parallel vectors that are
   * removed from together, so they stay aligned. For example, a stored count of 3 becomes 2, while
   * a count of 1 drops to 0 and both entries are removed. An index out of range returns null.
   */
  private static Enchantment takeSkill(Monster monster, int index) {
    if (index >= 0 && index < monster.skills.size() && monster.skills.size() != 0) {
      int uses = ((Integer)monster.skillUses.elementAt(index)).intValue();
      Enchantment skill = (Enchantment)monster.skills.elementAt(index);
      uses--;
      if (uses <= 0) {
        if (index >= 0 && index < monster.skills.size()) {
          monster.skills.removeElementAt(index);
          monster.skillUses.removeElementAt(index);
        }
      } else {
        monster.skillUses.setElementAt(new Integer(uses), index);
      }
      return skill;
    }
    return null;
  }

  /**
   * Blocking menu loop that ends only when executeCommand reports the turn is over. Keys 2, 4, 6
   * and 8 move the selection, 5 runs the selected command and -7 resets the menu. While the menu
   * is open, updateEffects keeps units and effects animating.
   */
  private void runCommandMenu(Unit hero) {
    menuPanel.reset();
    GameScreen.clearKeys();
    while (true) {
      long now = AppUtil.now();
      switch (GameScreen.consumeKey()) {
      case -7:
        menuPanel.reset();
        break;

      case 50: // '2'
        menuPanel.moveUp();
        break;

      case 52: // '4'
        menuPanel.moveLeft();
        break;

      case 53: // '5'
        if (executeCommand(hero, menuPanel.getSelected())) {
          return;
        }
        break;

      case 54: // '6'
        menuPanel.moveRight();
        break;

      case 56: // '8'
        menuPanel.moveDown();
        break;

      default:
        break;
      }

      menuPanel.update(0, 0);
      updateEffects();
      paint(GameScreen.graphics);
      menuPanel.paint(GameScreen.graphics);
      GameScreen.instance.flushGraphics();
      // Frame pacing: the loop sleeps 33 ms minus the time spent, but never less than 5 ms. A 20
      // ms frame sleeps 13 ms, and a 40 ms frame sleeps 5 ms.
      AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - now)));
    }
  }

  // 返回 true 表示本回合结束
  private boolean executeCommand(Unit hero, String command) {
    if (command == null) {
      return true;
    }

    // Attack command. Status 5 blocks it, and the menu stays open.
    if (command.equals(Strings.get(54))) {
      if (hero.status == 5) {
        new MessageBox(Strings.get(149), 2000L).show();
        return false;
      }

      // The effect type of equipment slot 0 decides how many targets can be picked: type 2 allows
      // two, type 3 allows three, and anything else allows one. The cooldown the action will cost
      // is shown as a preview while targets are being picked.
      ItemStats weapon = hero.getEquipmentAt((byte)0);
      int nextCooldown = hero.getActionCooldown((byte)0);
      Unit[] targets;
      if (weapon.getEffectType() == 2) {
        targets = selectTargets(monsters, false, 2, nextCooldown);
      } else if (weapon.getEffectType() == 3) {
        targets = selectTargets(monsters, false, 3, nextCooldown);
      } else {
        targets = selectTargets(monsters, false, 1, nextCooldown);
      }

      Monster target;
      // A single target gets a normal attack. Several targets go to attackAll, and only weapon
      // effect types 2 or 3 can produce more than one. Cancelling the selection returns false,
      // which keeps the menu open.
      if (targets != null && (target = (Monster)targets[0]) != null) {
        if (targets.length == 1) {
          heroAttack(hero, target, false);
        } else if (weapon.getEffectType() == 2 || weapon.getEffectType() == 3) {
          attackAll(hero, targets);
        }
        hero.cooldown = nextCooldown;
        return true;
      }
      return false;
    }

    if (command.equals(Strings.get(112))) {
      // The escape roll itself happens in checkBattleEnd right after this turn. The gauge is set
      // to 10, so after a failed escape the hero is nearly at the start of the bar.
      if (canEscape) {
        escapeGuaranteed = hero.isSpecialWeapon();
        escapeRequested = true;
        hero.cooldown = 10;
        return true;
      }
      new MessageBox(Strings.get(138), 2000L).show();
      return false;
    }

    // Skill command. Status 6 blocks it.
    if (command.equals(Strings.get(114))) {
      if (hero.status == 6) {
        new MessageBox(Strings.get(148), 2000L).show();
        return false;
      }

      SkillList skillList = new SkillList(this, hero);
      // The dialog fills the middle three quarters of the screen. For example, a 240x320 screen
      // gives a 180x240 box at (30, 40).
      new Dialog(skillList, GameScreen.screenWidth / 8, GameScreen.screenHeight / 8,
          GameScreen.screenWidth * 3 / 4, GameScreen.screenHeight * 3 / 4).show();
      dirty = true;
      Enchantment skill = skillList.getSelected();
      if (skill == null) {
        return false;
      }

      int nextCooldown = hero.getActionCooldown(Unit.slotB);
      // Targets come from the side given by the skill. targetsDead allows dead units to be picked.
      Unit[] targets = selectTargets(skill.getTargetSide() == 1 ? monsters : heroes,
          skill.targetsDead(), skill.getTargetCount(), nextCooldown);
      if (targets == null || targets.length < 1) {
        return false;
      }

      // Weapon id 901 takes 10% off the SP cost, rounded down, and equipment effect type 13 adds
      // effectValue percent. For example, a cost of 25 becomes 25 - 2 = 23, and with effectValue
      // 20 it becomes 23 + 4 = 27.
      int cost = skill.getCost();
      Ability gear = hero.getWeapon();
      ItemStats equip = hero.getEquipmentAt((byte)0);
      if (gear != null && gear.getId() == 901) {
        cost -= cost * 10 / 100;
      }
      if (equip != null && equip.getEffectType() == 13) {
        cost += cost * equip.getEffectValue() / 100;
      }
      hero.addSp(-cost);

      // Skill ids 761 to 770 go to drainSkill and use only the first target.
      if (skill.getId() >= 761 && skill.getId() <= 770) {
        drainSkill(hero, (Monster)targets[0], skill);
      } else {
        castSkill(hero, skill, targets);
      }
      hero.cooldown = nextCooldown;
      return true;
    }

    // Item command. The item is taken from the inventory before its effect plays.
    if (command.equals(Strings.get(110))) {
      ItemList itemList = new ItemList(this);
      new Dialog(itemList, GameScreen.screenWidth / 8, GameScreen.screenHeight / 8,
          GameScreen.screenWidth * 3 / 4, GameScreen.screenHeight * 3 / 4).show();
      dirty = true;
      Enchantment item = itemList.getSelected();
      if (item == null) {
        return false;
      }

      int nextCooldown = hero.getActionCooldown(Unit.slotD);
      // Items of type 8 use the slotE cooldown only for the preview; they do not end the turn, so
      // the hero can act again from the same menu.
      if (item.type == 8) {
        nextCooldown = hero.getActionCooldown(Unit.slotE);
      }

      // A target count of 127 selects the whole party; any other count selects one hero. Items
      // only target heroes.
      Unit[] targets = selectTargets(heroes, item.targetsDead(),
          item.getTargetCount() == 127 ? heroes.length : 1, nextCooldown);
      if (targets == null) {
        return false;
      }

      GameWorld.instance.removeItemStack(item, 1);
      useItem(hero, item, targets);
      if (item.type != 8) {
        hero.cooldown = nextCooldown;
        return true;
      }
      return false;
    }

    // Strings 215 and 217 are not among menuLabels: the text table holds the texts of 111 and 113
    // at these ids, so icons 3 and 6 reach these branches.
    if (command.equals(Strings.get(215))) {
      InfoPanel infoPanel = new InfoPanel(skillIds);
      new Dialog(infoPanel, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth,
          GameScreen.gameHeight).show();
      dirty = true;
      return false;
    }

    if (command.equals(Strings.get(217))) {
      // Ends the turn and starts the gauge from the halfway point, 1250.
      hero.cooldown = 1250;
      return true;
    }

    // Transformation costs a tenth of max SP, for example 20 of 200. Enough SP is checked before
    // the weapon and equipment adjustments are applied. Transforming does not end the turn, so the
    // menu stays open.
    if (command.equals(Strings.get(115))) {
      if (hero.isTransformed()) {
        new MessageBox(Strings.get(220), -1L).show();
      } else {
        int cost = hero.getMaxSp() / 10;
        if (hero.sp < cost) {
          new MessageBox(Strings.get(221), 2000L).show();
        } else {
          Ability gear = hero.getWeapon();
          if (gear != null && gear.getId() == 901) {
            cost -= cost * 10 / 100;
          }
          ItemStats equip = hero.getEquipmentAt((byte)0);
          if (equip != null && equip.getEffectType() == 13) {
            cost += cost * equip.getEffectValue() / 100;
          }
          hero.addSp(-cost);
          setTransformation(hero, true);
        }
      }
    } else if (command.equals(Strings.get(120))) {
      if (!hero.isTransformed()) {
        new MessageBox(Strings.get(219), -1L).show();
      } else {
        setTransformation(hero, false);
      }
    }
    return false;
  }

  /**
   * One critical roll covers every target, and a critical always hits. After the animation the
   * attacker returns to step 0, or to step 6 if it has died.
   */
  private void attackAll(Unit attacker, Unit[] targets) {
    if (attacker == null) {
      return;
    }

    boolean critical = attacker.rollCritical();
    int count = targets.length;
    boolean[] hits = new boolean[count];
    for (int i = 0; i < count; i++) {
      hits[i] = attacker.rollHit(targets[i]) || critical;
    }

    attacker.playAction(1, 0, true);
    playMultiAttack(attacker, targets, critical, hits);
    refreshScreen();
    attacker.setActive(0);
    refreshScreen();
    if (!attacker.isDead()) {
      attacker.setAnimationStep(0, -1);
    } else {
      attacker.setAnimationStep(6, 0);
    }

    refreshScreen();
    flushEffects();
    waitForUnit(attacker);
  }

  /**
   * Damage is applied to every target before the animation starts, and the animation only displays
   * the stored results. The damage variable keeps the value of the last hit target and is reused
   * in the fallback labels.
   */
  private void playMultiAttack(Unit attacker, Unit[] targets, boolean critical, boolean[] hits) {
    if (attacker == null || targets == null) {
      return;
    }

    // lastPlayed holds the attacker frame whose hit was last shown, so a hit frame that lasts
    // several ticks only spawns its effects once.
    int lastPlayed = -1;
    Graphics g = GameScreen.graphics;
    int[][] values = new int[targets.length][];
    int damage = 0;
    for (int i = 0; i < values.length; i++) {
      if (hits[i]) {
        damage = attacker.calcDamage(targets[i], critical);
        values[i] = attacker.applyDamage(targets[i], damage);
      }
    }

    // Runs until the attacker's animation finishes. On each new hit frame, every hit target gets
    // its hit pose, an effect sprite and labels.
    while (!attacker.isReady()) {
      long frameStart = AppUtil.now();
      updateEffects();
      if (attacker.isHitFrame() && lastPlayed != attacker.currentFrame()) {
        dirty = true;
        lastPlayed = attacker.currentFrame();
        int total = 0;
        for (int i = 0; i < targets.length; i++) {
          Unit t = targets[i];
          if (hits[i] && values[i] != null) {
            if (t.type == 3) {
              t.setAnimation(2, 0);
              t.setAnimationStep(0, -1);
            } else {
              t.setAnimation(4, 0);
              t.setAnimationStep(0, -1);
            }

            Actor effect = new Actor(attackEffect);
            effect.setAnimation(0, 0);
            effect.pixelX = t.pixelX;
            effect.pixelY = t.pixelY;
            sprites.addElement(effect);
            if (values[i][0] != 0) {
              labels.addElement(createFloatText(Ability.nameOf(values[i][0]), t.pixelX, t.pixelY));
            }
            if (values[i][1] != 0) {
              // The damage shown per hit frame is split by getHitCount. For example, 90 damage
              // over 3 hit frames shows three labels of 30.
              labels.addElement(createFloatImage(values[i][1] / attacker.getHitCount(),
                  GameContext.damageDigits, t.pixelX, t.pixelY, t.getDirection()));
            }
            total += values[i][1] / attacker.getHitCount();
          } else {
            labels.addElement(createFloatText(Strings.get(224), t.pixelX, t.pixelY));
          }
        }

        // 吸血
        if (attacker.getWeapon() != null && attacker.getWeapon().getId() == 909) {
          Actor effect = new Actor(AnimSource.find("r502"));
          effect.setAnimation(0, 0);
          effect.pixelX = attacker.pixelX;
          effect.pixelY = attacker.pixelY;
          sprites.addElement(effect);
          int heal = Math.max(Limits.damageMin, Math.min(Limits.damageMax, total / 10));
          labels.addElement(createFloatImage(heal, GameContext.damageDigits,
              attacker.pixelX, attacker.pixelY, attacker.getDirection()));
          attacker.addHp(heal);
        }
      }

      // On a critical the screen is cleared and only the attacker, its targets and their effects
      // are drawn, instead of the full scene.
      if (critical) {
        GameScreen.clearScreen(g);
        for (int i = 0; i < targets.length; i++) {
          targets[i].render(g, targets[i].pixelX, targets[i].pixelY);
        }
        attacker.render(g, attacker.pixelX, attacker.pixelY);
        paintLabels(g);
        paintSprites(g);
      } else {
        paint(g);
      }

      GameScreen.instance.flushGraphics();
      AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
    }

    // Runs only when the animation had no hit frame. All results are shown at once, undivided.
    if (lastPlayed == -1) {
      int total = 0;
      for (int i = 0; i < targets.length; i++) {
        Unit t = targets[i];
        if (hits[i]) {
          if (t.type == 3) {
            t.setAnimation(2, 0);
            t.setAnimationStep(0, -1);
          } else {
            t.setAnimation(4, 0);
            t.setAnimationStep(0, -1);
          }

          Actor effect = new Actor(attackEffect);
          effect.setAnimation(0, 0);
          effect.pixelX = t.pixelX;
          effect.pixelY = t.pixelY;
          sprites.addElement(effect);
          labels.addElement(createFloatImage(damage, GameContext.damageDigits, t.pixelX, t.pixelY, t.getDirection()));
          if (values[i][0] != 0) {
            labels.addElement(createFloatText(Ability.nameOf(values[i][0]), t.pixelX, t.pixelY));
          }
          if (values[i][1] != 0) {
            labels.addElement(createFloatImage(values[i][1], GameContext.damageDigits,
                t.pixelX, t.pixelY, t.getDirection()));
          }
          total += values[i][1];
        } else {
          labels.addElement(createFloatText(Strings.get(224), t.pixelX, t.pixelY));
        }
      }

      if (attacker.getWeapon() != null && attacker.getWeapon().getId() == 909) {
        Actor effect = new Actor(AnimSource.find("r502"));
        effect.setAnimation(0, 0);
        effect.pixelX = attacker.pixelX;
        effect.pixelY = attacker.pixelY;
        sprites.addElement(effect);
        int heal = Math.max(Limits.damageMin, Math.min(Limits.damageMax, total / 10));
        labels.addElement(createFloatImage(heal, GameContext.damageDigits,
            attacker.pixelX, attacker.pixelY, attacker.getDirection()));
        attacker.addHp(heal);
      }
    }

    // Death handling runs after all effects: heroes play step 6 and are waited for, while monsters
    // become inactive and the die effect plays at their spot.
    for (int i = 0; i < targets.length; i++) {
      Unit t = targets[i];
      if (t.isDead()) {
        if (t.type == 2) {
          t.setAnimationStep(6, 0);
          waitForUnit(t);
        } else {
          t.setActive(-1);
          playAnim(dieEffect.createAnimation(0, false), 0, t.pixelX, t.pixelY);
        }
      }
    }
  }

  private void drainSkill(Unit caster, Monster target, Enchantment skill) {
    // The amount is the computed damage scaled by the skill's power in percent. For example, 80 at
    // power 150 gives 120.
    int amount = target.calcDamage(target, false) * skill.getPower() / 100;
    playCastEffect(caster);
    // The target's own animations 0 and then 1 are drawn at the caster's position, on a cleared
    // screen that shows only the target.
    Animation castAnim = target.getAnimSource().createAnimation(0, true);
    castAnim.setStart(0);
    Graphics g = GameScreen.graphics;
    int lastPlayed = -1;
    while (!castAnim.isReady()) {
      long frameStart = AppUtil.now();
      castAnim.tick();
      GameScreen.clearScreen(g);
      target.render(g, target.pixelX, target.pixelY);
      castAnim.draw(g, caster.pixelX, caster.pixelY);
      GameScreen.instance.flushGraphics();
      AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
    }

    Animation hitAnim = target.getAnimSource().createAnimation(1, true);
    hitAnim.setStart(0);
    while (!hitAnim.isReady()) {
      long frameStart = AppUtil.now();
      if (hitAnim.isHitFrame() && lastPlayed != caster.currentFrame()) {
        lastPlayed = caster.currentFrame();
        target.setAnimation(2, 0);
        target.setAnimationStep(0, -1);
        Actor effect = new Actor(attackEffect);
        effect.setAnimation(0, 0);
        effect.pixelX = target.pixelX;
        effect.pixelY = target.pixelY;
        sprites.addElement(effect);
        // HP is taken away with addHp at the hit frame, or once in the fallback below when no hit
        // frame was seen.
        target.addHp(-amount);
        labels.addElement(createFloatImage(amount, GameContext.damageDigits,
            target.pixelX, target.pixelY, target.getDirection()));
      }

      hitAnim.tick();
      updateEffects();
      GameScreen.clearScreen(g);
      target.render(g, target.pixelX, target.pixelY);
      hitAnim.draw(g, caster.pixelX, caster.pixelY);
      paintLabels(g);
      paintSprites(g);
      GameScreen.instance.flushGraphics();
      AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
    }

    if (lastPlayed == -1) {
      target.setAnimation(2, 0);
      target.setAnimationStep(0, -1);
      Actor effect = new Actor(attackEffect);
      effect.setAnimation(0, 0);
      effect.pixelX = target.pixelX;
      effect.pixelY = target.pixelY;
      sprites.addElement(effect);
      target.addHp(-amount);
      labels.addElement(createFloatImage(amount, GameContext.damageDigits,
          target.pixelX, target.pixelY, target.getDirection()));
      hitAnim.tick();
      updateEffects();
      GameScreen.clearScreen(g);
      target.render(g, target.pixelX, target.pixelY);
      hitAnim.draw(g, caster.pixelX, caster.pixelY);
      paintLabels(g);
      paintSprites(g);
      GameScreen.instance.flushGraphics();
    }

    dirty = true;
    // A monster killed this way is set inactive and gets the die effect.
    if (target.isDead()) {
      target.setActive(-1);
      playAnim(dieEffect.createAnimation(0, false), 0, target.pixelX, target.pixelY);
    }
  }

  /**
   * The caster plays animation 4 and finishes it before the skill animation starts.
   */
  private void castSkill(Unit caster, Enchantment skill, Unit[] targets) {
    if (caster != null && targets != null && targets.length != 0 && skill != null) {
      caster.setAnimation(4, 0);
      waitForUnit(caster);
      caster.setActive(0);
      refreshScreen();
      playSkill(caster, skill, targets);
      refreshScreen();
    }
  }

  private void useItem(Unit user, Enchantment item, Unit[] targets) {
    if (user != null && targets != null && targets.length != 0 && item != null) {
      user.setAnimation(4, 0);
      waitForUnit(user);
      user.setActive(0);
      refreshScreen();
      playItem(user, item, targets);
      refreshScreen();
    }
  }

  /**
   * The animation "r502" is drawn over every target; each item effect is applied only after the
   * animation ends. When that animation cannot be found, the effects apply at once. Result slot 0
   * is shown as a status name, and slots 1 and 2 as numbers.
   */
  private void playItem(Unit user, Enchantment item, Unit[] targets) {
    if (user == null || item == null || targets == null) {
      return;
    }

    AnimSource template = AnimSource.find("r502");
    Animation player = null;
    if (template != null) {
      player = template.createAnimation(0, false);
      player.setStart(0);
    }

    while (player != null && !player.isReady()) {
      long frameStart = AppUtil.now();
      updateEffects();
      player.tick();
      Graphics g = GameScreen.graphics;
      paint(g);
      for (int i = 0; i < targets.length; i++) {
        player.draw(g, targets[i].pixelX, targets[i].pixelY);
      }
      GameScreen.instance.flushGraphics();
      AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
    }

    for (int i = 0; i < targets.length; i++) {
      Unit t = targets[i];
      int[] values = item.applyEffect(user, t);
      if (values[0] != 0) {
        labels.addElement(createFloatText(Ability.nameOf(values[0]), t.pixelX, t.pixelY));
      }
      if (values[1] != 0) {
        labels.addElement(createFloatImage(values[1], GameContext.damageDigits, t.pixelX, t.pixelY, user.getDirection()));
      }
      if (values[2] != 0) {
        labels.addElement(createFloatImage(values[2], GameContext.damageDigits, t.pixelX, t.pixelY, user.getDirection()));
      }
    }

    dirty = true;
    // Living targets go back to step 0; dead ones keep their current state.
    for (int i = 0; i < targets.length; i++) {
      if (!targets[i].isDead()) {
        targets[i].setAnimationStep(0, -1);
      }
    }
    flushEffects();
  }

  // 处理变身消耗与状态效果，返回 true 表示跳过本回合
  private boolean handleStatus(Unit attacker) {
    // A transformed unit pays an upkeep each turn: a tenth of max SP, plus the flat effectValue of
    // equipment with effect type 13. When its SP cannot cover this, it reverts instead of paying.
    if (attacker.isTransformed()) {
      int cost = attacker.getMaxSp() / 10;
      ItemStats equip = attacker.getEquipmentAt((byte)0);
      if (equip != null && equip.getEffectType() == 13) {
        cost += equip.getEffectValue();
      }

      if (attacker.sp < cost) {
        setTransformation(attacker, false);
      } else {
        attacker.addSp(-cost);
      }

      dirty = true;
      refreshScreen();
    }

    // Units without a status, or with no turns left on it, act normally.
    if (attacker == null || attacker.status == 0 || attacker.statusTurns == 0) {
      return false;
    }

    // Whether the status costs this turn is read before the status label is shown and before
    // confusion acts.
    boolean hasStatus = attacker.isStatusActive();
    Label statusLabel = null;
    // A unit for which Unit.hasStatusOne is true loses an amount through drainByStatus, shown as a
    // number; any other status shows its name.
    if (Unit.hasStatusOne(attacker)) {
      int drain = attacker.drainByStatus();
      statusLabel = createFloatImage(drain, GameContext.damageDigits,
          attacker.pixelX, attacker.pixelY, attacker.getDirection());
      labels.addElement(statusLabel);
    } else if (attacker.status != 0) {
      statusLabel = createFloatText(Ability.nameOf(attacker.status), attacker.pixelX, attacker.pixelY);
      labels.addElement(statusLabel);
    }

    dirty = true;
    // Waits until this label has landed and been removed; other labels may still be moving.
    if (statusLabel != null && (labels.contains(statusLabel) || sprites.contains(statusLabel))) {
      while (true) {
        long frameStart = AppUtil.now();
        updateEffects();
        refreshScreen();
        if (!labels.contains(statusLabel) && !sprites.contains(statusLabel)) {
          break;
        }
        AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
      }
    }

    // 混乱：随机攻击任意一方
    if (attacker.status == 2) {
      if (attacker.type == 3) {
        if (AppUtil.randomBelow(100) < 50) {
          monsterAttack((Monster)attacker, pickRandomUnit(monsters), true);
        } else {
          monsterAttack((Monster)attacker, pickRandomUnit(heroes), true);
        }
      } else if (AppUtil.randomBelow(100) < 50) {
        heroAttack(attacker, pickRandomUnit(heroes), true);
      } else {
        heroAttack(attacker, pickRandomUnit(monsters), true);
      }
    }

    // A unit that dies during its status step always loses the turn.
    if (attacker.isDead()) {
      return true;
    }
    return hasStatus;
  }

  /**
   * Blocks, advancing effects and showing frames, until both labels and sprites are empty; returns
   * at once when both already are.
   */
  private void flushEffects() {
    if (labels.isEmpty() && sprites.isEmpty()) {
      return;
    }

    while (true) {
      long frameStart = AppUtil.now();
      updateEffects();
      refreshScreen();
      if (labels.isEmpty() && sprites.isEmpty()) {
        return;
      }
      AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
    }
  }

  /**
   * Plays the cast effect over one unit on a cleared screen that shows only that unit; nothing
   * happens when the effect or its animation is missing.
   */
  private void playCastEffect(Unit target) {
    if (castEffect == null) {
      return;
    }

    Animation anim = castEffect.createAnimation(0, false);
    if (anim == null) {
      return;
    }

    anim.setStart(0);
    Graphics graphics = GameScreen.graphics;
    while (!anim.isReady()) {
      long frameStart = AppUtil.now();
      anim.tick();
      GameScreen.clearScreen(graphics);
      target.render(graphics, target.pixelX, target.pixelY);
      anim.draw(graphics, target.pixelX, target.pixelY);
      GameScreen.instance.flushGraphics();
      AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
    }
  }

  /**
   * The cast effect plays even when the change is refused afterwards. Only armor tiers 0 to 2 are
   * accepted. The look is rebuilt from the index, a mode letter and the tier; for example, index 2
   * at tier 1 becomes "r2t1" when transformed and "r2s1" when not.
   */
  private void setTransformation(Unit u, boolean transformed) {
    if (u == null) {
      return;
    }

    playCastEffect(u);
    ItemStats armor = u.getEquipmentAt((byte)0);
    if (armor == null) {
      return;
    }

    byte tier = armor.getTier();
    if (tier < 0 || tier > 2) {
      return;
    }

    u.setTransformed(transformed);
    // Stats are recomputed after the transformed flag is changed, so they follow the new mode.
    u.recalcStats();
    String suffix = "t";
    if (!transformed) {
      suffix = "s";
    }

    u.setName("r" + u.index + suffix + tier);
    u.loadAnimation();
    u.playAnimation(0, true);
    dirty = true;
  }

  /**
   * Blocking target picker. It starts at the first eligible unit, key 8 moves forward, key 2 moves
   * back, 5 confirms and -7 cancels with null. The highlighted flags mark the current picks, and
   * every unit in the pool is unhighlighted on exit.
   */
  private Unit[] selectTargets(Unit[] pool, boolean includeDead, int maxTargets, int previewCooldown) {
    if (pool == null) {
      return null;
    }

    // Searching from -1 starts the scan at index 0. -1 comes back only for a null pool.
    int idx = nextIndex(pool, -1, includeDead);
    if (idx == -1) {
      return null;
    }

    Unit[] targets = pickTargets(pool, idx, maxTargets, includeDead);
    for (int j = 0; j < pool.length; j++) {
      pool[j].highlighted = false;
    }
    for (int j = 0; j < targets.length; j++) {
      targets[j].highlighted = true;
    }

    selecting:
    while (true) {
      long now = AppUtil.now();
      switch (GameScreen.consumeKey()) {
      case -7:
        targets = null;
        break selecting;

      case 50: // '2'
        idx = previousIndex(pool, idx, includeDead);
        targets = pickTargets(pool, idx, maxTargets, includeDead);
        for (int j = 0; j < pool.length; j++) {
          pool[j].highlighted = false;
        }
        for (int j = 0; j < targets.length; j++) {
          targets[j].highlighted = true;
        }
        break;

      case 53: // '5'
        break selecting;

      case 56: // '8'
        idx = nextIndex(pool, idx, includeDead);
        targets = pickTargets(pool, idx, maxTargets, includeDead);
        for (int j = 0; j < pool.length; j++) {
          pool[j].highlighted = false;
        }
        for (int j = 0; j < targets.length; j++) {
          targets[j].highlighted = true;
        }
        break;

      default:
        break;
      }

      updateEffects();
      paint(GameScreen.graphics);

      if (targets != null) {
        for (int j = 0; j < targets.length; j++) {
          drawPointer(GameScreen.graphics, targets[j]);
        }
      }

      // 预览行动后的冷却位置
      if (flashOn) {
        GameScreen.graphics.setColor(16777060);
        GameScreen.graphics.fillRect(10, 17, barWidth * previewCooldown / 2500, 1);
        GameScreen.graphics.fillRect(10, 18, barWidth * previewCooldown / 2500, 1);
        GameScreen.graphics.setColor(16739428);
        GameScreen.graphics.fillRect(10, 19, barWidth * previewCooldown / 2500, 1);
        GameScreen.graphics.fillRect(10, 20, barWidth * previewCooldown / 2500, 1);
      }

      GameScreen.instance.flushGraphics();
      AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - now)));
    }

    for (int i = 0; i < pool.length; i++) {
      pool[i].highlighted = false;
    }

    return targets;
  }

  private void drawPointer(Graphics g, Unit t) {
    // The frame counter advances once per call, so when several targets are drawn in one frame it
    // moves once for each target.
    animFrame = (animFrame + 1) % 20;
    if (pointerImage != null && t != null) {
      // Hero pointers (type 2) are mirrored and sit up and to the left of the unit; monster
      // pointers (type 3) sit up and to the right. The nudge moves each pointer toward its unit.
      switch (t.type) {
      case 2:
        AppUtil.drawImage(g, pointerImage, Sprite.TRANS_MIRROR,
                           t.pixelX - t.offsetX / 2 + animFrame / 5,
                           t.pixelY - t.offsetY / 2, Graphics.BOTTOM | Graphics.RIGHT);
        break;

      case 3:
        g.drawImage(pointerImage,
                    t.pixelX + t.offsetX / 2 - animFrame / 5,
                    t.pixelY - t.offsetY / 2, Graphics.BOTTOM | Graphics.LEFT);
        break;

      default:
        break;
      }

      // 血条
      if (t.type == 3) {
        // Monsters get a 40-pixel HP bar just above their position. For example, at 50% the fill
        // is 40 * 50 / 100 - 2 = 18 pixels wide, inside a 39-pixel outline.
        int barX = t.pixelX - 20;
        int barY = t.pixelY - 7;
        g.setColor(65280);
        g.fillRect(barX + 1, barY + 1, 40 * t.getHpPercent() / 100 - 2, 5);
        g.setColor(0);
        g.drawRect(barX, barY, 39, 6);
      }
    }
  }

  /**
   * Walks the array circularly from startIndex and takes up to count eligible units. For example,
   * with four monsters, a start of 2, a count of 3 and monster 3 dead, it returns monsters 2, 0
   * and 1. Returns null when count is not positive or nothing qualifies.
   */
  private static Unit[] pickTargets(Unit[] units, int startIndex,
                                    int count, boolean includeDead) {
    if (units == null || count <= 0) {
      return null;
    }

    Vector selected = new Vector();
    int taken = 0;
    for (int tried = 0; tried < units.length; tried++) {
      Unit u = units[startIndex];
      if (includeDead || !u.isDead()) {
        selected.addElement(u);
        taken++;
        if (taken == count) {
          break;
        }
      }

      startIndex = (startIndex + 1) % units.length;
    }

    if (selected.size() == 0) {
      return null;
    }

    Unit[] result = new Unit[selected.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (Unit)selected.elementAt(i);
    }

    return result;
  }

  private static Unit pickRandomUnit(Unit[] units) {
    Vector alive = aliveUnits(units);
    if (alive == null || alive.size() == 0) {
      return null;
    }
    return (Unit)alive.elementAt(AppUtil.randomBelow(alive.size()));
  }

  /**
   * When count covers every living unit, all of them are returned in the reversed order that
   * aliveUnits gives. Otherwise count distinct units are drawn at random without repeats. Returns
   * null when none are alive.
   */
  private static Unit[] pickRandomUnits(Unit[] units, int count) {
    Vector alive = aliveUnits(units);
    if (alive == null || alive.size() == 0) {
      return null;
    } else if (count >= alive.size()) {
      Unit[] result = new Unit[alive.size()];
      for (int i = 0; i < result.length; i++) {
        result[i] = (Unit)alive.elementAt(i);
      }
      return result;
    } else {
      Unit[] result = new Unit[count];
      for (int i = 0; i < result.length; i++) {
        int idx = AppUtil.randomBelow(alive.size());
        result[i] = (Unit)alive.elementAt(idx);
        alive.removeElementAt(idx);
      }

      return result;
    }
  }

  /**
   * Collects living, non-null units from the end of the array to the start. Returns null for a
   * null or empty array and an empty vector when all are dead.
   */
  private static Vector aliveUnits(Unit[] units) {
    if (units == null || units.length == 0) {
      return null;
    } else {
      Vector alive = new Vector();
      for (int i = units.length - 1; i >= 0; i--) {
        if (units[i] != null && !units[i].isDead()) {
          alive.addElement(units[i]);
        }
      }

      return alive;
    }
  }

  /**
   * Returns the first eligible index after startIndex, wrapping around. If none qualifies, the
   * loop comes back to (startIndex + 1) % length and returns that.
   */
  private static int nextIndex(Unit[] units, int startIndex, boolean includeDead) {
    if (units == null) {
      return -1;
    }

    int index = (startIndex + 1) % units.length;
    for (int tried = 0; tried < units.length; tried++) {
      Unit u = units[index];
      if (includeDead || !u.isDead()) {
        return index;
      }

      index = (index + 1) % units.length;
    }

    return index;
  }

  /**
   * Searches backward with wrap-around and also skips null entries. For example, with length 4 and
   * start 0 it checks 3, 2, 1 and 0, and returns startIndex when none qualifies.
   */
  private static int previousIndex(Unit[] units, int startIndex, boolean includeDead) {
    if (units == null) {
      return -1;
    }

    int index = (startIndex - 1 + units.length) % units.length;
    for (int tried = 0; tried < units.length; tried++) {
      Unit u = units[index];
      if (u != null && (includeDead || !u.isDead())) {
        return index;
      }

      index = (index - 1 + units.length) % units.length;
    }

    return startIndex;
  }

  /**
   * Checks in a fixed order: victory first, then defeat, then a pending escape, so an escape never
   * counts once one side is wiped out. Nothing is checked while the app is paused. Victory also
   * pays experience, gold, points and drops before returning true.
   */
  private boolean checkBattleEnd() {
    if (AppUtil.isPaused()) {
      return false;
    }

    dirty = true;

    if (allDefeated(monsters)) {
      state = 1;
      for (int i = 0; i < heroes.length; i++) {
        Unit hero = heroes[i];
        if (!hero.isDead()) {
          hero.setAnimation(0, 0);
        }
      }

      // Living heroes return to animation 0, and the rewards start only after they have finished
      // animating.
      waitForActors(heroes);

      int exp = 0;
      for (int i = 0; i < monsters.length; i++) {
        exp += monsters[i].expReward;
      }

      int avgMonster = Unit.averageLevel(monsters);
      int avgHero = Unit.averageLevel(heroes);
      int reward;
      // Monsters more than five levels above the heroes give double experience; otherwise the
      // reward scales linearly with the level difference. For example, 100 exp at levels 12
      // against 10 gives 2 * 100 / 5 + 100 = 140, and at 5 against 10 gives 0. The result is
      // halved without ShopMenu.hasItem11, then clamped to the Limits range.
      if (avgMonster - 5 > avgHero) {
        reward = exp << 1;
      } else {
        reward = (avgMonster - avgHero) * exp / 5 + exp;
      }

      if (!ShopMenu.hasItem11) {
        reward /= 2;
      }

      reward = Math.max(Limits.minExp, Math.min(Limits.maxExp, reward));
      new MessageBox(Strings.get(143) + reward, 2000L).show();

      // Only living heroes below the level cap gain experience. Weapon ids 902 and 903 also
      // restore 5% of HP or SP.
      for (int i = 0; i < heroes.length; i++) {
        Unit c = heroes[i];
        if (!c.isDead() && c.level < Limits.levelCap) {
          c.exp += reward;
          if (c.getWeapon() != null) {
            if (c.getWeapon().getId() == 902) {
              c.healHpPercent(5);
            } else if (c.getWeapon().getId() == 903) {
              c.healSpPercent(5);
            }
          }

          // One reward can raise several levels. expToNext is read again after each levelUp, and
          // each gained level gets its own message.
          while (c.exp >= c.expToNext) {
            c.exp -= c.expToNext;
            c.levelUp();
            new MessageBox(c.name + Strings.get(145) + c.getLevel() + Strings.get(52), 2000L).show();
          }
        }
      }

      int gold = goldReward();
      new MessageBox(Strings.get(144) + gold, 2000L).show();
      // The gold and point rewards are passed to the world's resource setters after each message.
      GameWorld.instance.setResourceA(gold);
      int points = pointReward();
      new MessageBox(Strings.get(223) + points, 2000L).show();
      GameWorld.instance.setResourceB(points);

      Ability[] drops = collectDrops();
      if (drops != null) {
        for (int i = 0; i < drops.length; i++) {
          Ability drop = drops[i];
          String dropName = drop.getName();
          new MessageBox(Strings.get(131) + dropName, 2000L).show();
          // A negative result from addItemStack is turned into a message by
          // GameWorld.describeCode.
          int result = GameWorld.instance.addItemStack(drop, 1);
          if (result < 0) {
            new MessageBox(GameWorld.describeCode(result), 2000L).show();
          }
        }
      }

      return true;
    }

    if (allDefeated(heroes)) {
      return handleDefeat();
    }

    if (escapeRequested) {
      escapeRequested = false;
      boolean escaped;
      if (escapeGuaranteed) {
        escaped = true;
      } else {
        int avgMonster = Unit.averageLevel(monsters);
        // The escape chance falls by 5 per 100 levels that the heroes are above the monsters.
        // Integer division hides small gaps: a gap of 19 gives 50, and a gap of 20 gives 49. A
        // roll of randomBelow(100) at or below chance succeeds.
        int chance = 50 - (Unit.averageLevel(heroes) - avgMonster) * 5 / 100;
        escaped = AppUtil.randomBelow(100) <= chance;
      }

      if (escaped) {
        state = 3;
        new MessageBox(Strings.get(139), 2000L).show();
        return true;
      }
      new MessageBox(Strings.get(140), 2000L).show();
      return false;
    }

    return false;
  }

  /**
   * A null array counts as defeated; otherwise a single living unit is enough to keep the battle
   * going.
   */
  private static boolean allDefeated(Unit[] units) {
    if (units == null) {
      return true;
    }

    for (int i = 0; i < units.length; i++) {
      if (!units[i].isDead()) {
        return false;
      }
    }
    return true;
  }

  private boolean handleDefeat() {
    refreshScreen();
    state = 2;
    if (announceDefeat) {
      new MessageBox(Strings.get(222), -1L).show();
    }

    // When ShopMenu.buy(6) succeeds, the heroes are restored to full and set active, and each
    // living monster loses half its current HP, rounded down (51 HP loses 25). The battle then
    // continues.
    if (ShopMenu.buy(6)) {
      for (int i = 0; i < heroes.length; i++) {
        heroes[i].reset();
        heroes[i].restoreFull();
        heroes[i].setActive(0);
      }
      for (int i = 0; i < monsters.length; i++) {
        if (!monsters[i].isDead()) {
          monsters[i].addHp(-monsters[i].getHp() / 2);
        }
      }
      return false;
    }

    return true;
  }

  private Ability[] collectDrops() {
    Vector drops = new Vector();
    for (int i = 0; i < monsters.length; i++) {
      Monster m = monsters[i];
      int dropId = m.dropId;
      int dropChance = m.dropChance;
      if (dropId == 0 || dropChance == 0) {
        continue;
      }

      // Each bonus doubles the drop chance, so 10 becomes 40 with both. The roll succeeds at or
      // below the chance. An id or chance of 0 never drops, and an id that findAbility does not
      // know is skipped.
      if (ShopMenu.hasItem9) {
        dropChance <<= 1;
      }

      if (GameWorld.instance.dropBoost) {
        dropChance <<= 1;
      }

      Ability item;
      if (AppUtil.randomBelow(100) <= dropChance && (item = GameContext.findAbility(dropId)) != null) {
        drops.addElement(item);
      }
    }

    if (drops.size() == 0) {
      return null;
    }
    Ability[] result = new Ability[drops.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (Ability)drops.elementAt(i);
    }

    return result;
  }

  /**
   * Uses the same level scaling as experience, halves the result without ShopMenu.hasItem2, and
   * clamps it to between 0 and Limits.maxGold.
   */
  private int goldReward() {
    int gold = 0;
    for (int i = 0; i < monsters.length; i++) {
      gold += monsters[i].goldReward;
    }

    int avgMonster = Unit.averageLevel(monsters);
    int avgHero = Unit.averageLevel(heroes);
    int reward;
    if (avgMonster - 5 > avgHero) {
      reward = gold << 1;
    } else {
      reward = (avgMonster - avgHero) * gold / 5 + gold;
    }

    if (!ShopMenu.hasItem2) {
      reward /= 2;
    }

    return Math.max(0, Math.min(Limits.maxGold, reward));
  }

  private int pointReward() {
    int points = 0;
    for (int i = 0; i < monsters.length; i++) {
      points += monsters[i].pointReward;
    }

    int avgMonster = Unit.averageLevel(monsters);
    int avgHero = Unit.averageLevel(heroes);
    // Points are only scaled down, when the monsters average a lower level. For example, 50 points
    // at levels 8 against 10 give -2 * 50 / 5 + 50 = 30. The result is halved without
    // ShopMenu.hasItem7.
    if (avgMonster < avgHero) {
      points = (avgMonster - avgHero) * points / 5 + points;
    }

    if (!ShopMenu.hasItem7) {
      points /= 2;
    }

    return Math.max(0, Math.min(Limits.maxPoints, points));
  }

  /**
   * Outside confusion, the hero first settles into animation 0, steps to 50 pixels right of the
   * defender, attacks and then returns to its saved spot. In silent mode it attacks from where it
   * stands. A critical always hits, and it also switches computeDamage to the close-up view.
   */
  private void heroAttack(Unit attacker, Unit defender, boolean silent) {
    if (attacker == null) {
      return;
    }

    int origX = attacker.pixelX;
    int origY = attacker.pixelY;

    if (!silent) {
      attacker.setAnimation(0, 0);
      waitForUnit(attacker);

      attacker.pixelX = defender.pixelX + 50;
      attacker.pixelY = defender.pixelY;
    }

    boolean critical = attacker.rollCritical();
    boolean hit = attacker.rollHit(defender) || critical;
    attacker.playAction(1, 0, true);
    computeDamage(attacker, defender, critical, hit);

    if (!silent) {
      if (!attacker.isDead()) {
        attacker.setAnimation(0, -1);
        waitForUnit(attacker);
      }
      attacker.pixelX = origX;
      attacker.pixelY = origY;
    }

    if (!attacker.isDead()) {
      attacker.setAnimationStep(0, -1);
    } else {
      attacker.setAnimationStep(6, 0);
    }

    refreshScreen();
    flushEffects();
    waitForUnit(attacker);
  }

  private void refreshScreen() {
    paint(GameScreen.graphics);
    GameScreen.instance.flushGraphics();
  }

  /**
   * The monster steps to 50 pixels left of the defender, unless the attack is silent. Hit and
   * critical are rolled separately, so unlike a hero's attack, a critical can still miss.
   */
  private void monsterAttack(Monster attacker, Unit defender, boolean silent) {
    if (attacker == null || defender == null) {
      return;
    }

    int origX = attacker.pixelX;
    int origY = attacker.pixelY;

    if (!silent) {
      attacker.pixelX = defender.pixelX - 50;
      attacker.pixelY = defender.pixelY;
      paint(GameScreen.graphics);
      GameScreen.instance.flushGraphics();
    }

    boolean hit = attacker.rollHit(defender);
    boolean critical = attacker.rollCritical();
    attacker.playAction(1, 0, true);
    int[] values = computeDamage(attacker, defender, critical, hit);

    // 反击处理
    if (defender.type == 2 && defender.getWeapon() != null &&
        defender.getWeapon().getId() == 911 && !silent && !defender.isDead() &&
        values != null && values[1] != 0) {
      int reflectDmg = values[1];
      playAnim(returnEffect.createAnimation(0, false), 0, defender.pixelX - defender.offsetX / 2,
               defender.pixelY - defender.offsetY / 2);

      Actor reflectEffect = new Actor(attackEffect);
      reflectEffect.setAnimation(0, 0);
      reflectEffect.pixelX = attacker.pixelX;
      reflectEffect.pixelY = attacker.pixelY;
      sprites.addElement(reflectEffect);
      attacker.setAnimation(2, 0);

      int half = reflectDmg >> 1;
      attacker.addHp(-half);
      Label dmgLabel = createFloatImage(half, GameContext.damageDigits, attacker.pixelX, attacker.pixelY,
          attacker.getDirection());
      labels.addElement(dmgLabel);
      flushEffects();

      if (!attacker.isDead()) {
        attacker.setAnimationStep(0, -1);
      } else {
        attacker.setActive(-1);
        playAnim(dieEffect.createAnimation(0, false), 0, attacker.pixelX, attacker.pixelY);
      }
    }

    if (!silent) {
      attacker.pixelX = origX;
      attacker.pixelY = origY;
    }

    if (!attacker.isDead()) {
      attacker.setActive(0);
    }
  }

  /**
   * A number label starts moving up at 8 pixels per frame, with gravity 1, and drifts 1 pixel per
   * frame to the right for direction 1 and to the left otherwise. floorY is where updateEffects
   * makes it bounce and settle.
   */
  private static Label createFloatImage(int value, Image img, int x, int y, int direction) {
    Label label = new Label(value, img);
    label.pixelX = x;
    label.pixelY = y;
    label.floorY = y;
    label.velocityY = -8;
    label.gravity = 1;

    if (direction == 1) {
      label.velocityX = 1;
    } else {
      label.velocityX = -1;
    }

    return label;
  }

  /**
   * A text label jumps higher, starting at 10 pixels per frame up. Null text returns null instead
   * of a label.
   */
  private static Label createFloatText(String text, int x, int y) {
    if (text == null) {
      return null;
    }

    Label label = new Label(text, 16711680);
    label.pixelX = x;
    label.pixelY = y;
    label.floorY = y;
    label.velocityY = -10;
    label.gravity = 1;
    return label;
  }

  /**
   * Damage is applied before the animation starts. The returned array holds a status id in slot 0,
   * damage in slot 1 and a drained amount in slot 3; the drained amount is shown on both the
   * target and the source. Returns null for a missing or already dead target and for a miss.
   */
  private int[] computeDamage(Unit source, Unit target, boolean closeUp, boolean hit) {
    if (source == null || target == null || target.isDead()) {
      return null;
    }

    int[] values = null;
    if (hit) {
      values = source.applyDamage(target, source.calcDamage(target, closeUp));
    }

    int lastPlayed = -1;
    while (!source.isReady()) {
      long frameStart = AppUtil.now();
      updateEffects();
      // Hit frames are only shown for a hit, so a miss always reaches the fallback below and shows
      // the miss text once the animation is over.
      if (source.isHitFrame() && lastPlayed != source.currentFrame() && hit) {
        lastPlayed = source.currentFrame();

        dirty = true;
        target.setAnimation(2, 0);
        target.setAnimationStep(0, -1);
        Actor effect = new Actor(attackEffect);
        effect.setAnimation(0, 0);
        effect.pixelX = target.pixelX;
        effect.pixelY = target.pixelY;
        sprites.addElement(effect);

        if (values[0] != 0) {
          Label label = createFloatText(Ability.nameOf(values[0]), target.pixelX, target.pixelY);
          labels.addElement(label);
        }

        if (values[1] != 0) {
          Label label = createFloatImage(values[1] / source.getHitCount(),
              GameContext.damageDigits, target.pixelX, target.pixelY, target.getDirection());
          labels.addElement(label);
        }

        if (values[3] != 0) {
          Label label = createFloatImage(values[3], GameContext.damageDigits,
                                         target.pixelX, target.pixelY, source.getDirection());
          labels.addElement(label);

          Actor drainEffect = new Actor(AnimSource.find("r502"));
          drainEffect.setAnimation(0, 0);
          drainEffect.pixelX = source.pixelX;
          drainEffect.pixelY = source.pixelY;
          sprites.addElement(drainEffect);

          label = createFloatImage(values[3], GameContext.damageDigits,
                                   source.pixelX, source.pixelY, source.getDirection());
          labels.addElement(label);
        }
      }

      Graphics g = GameScreen.graphics;
      if (closeUp) {
        GameScreen.clearScreen(g);
        target.render(g, target.pixelX, target.pixelY);
        source.render(g, source.pixelX, source.pixelY);
        paintLabels(g);
        paintSprites(g);
      } else {
        paint(g);
      }

      GameScreen.instance.flushGraphics();
      AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
    }

    if (lastPlayed == -1) {
      if (hit) {
        if (values[0] != 0) {
          Label label = createFloatText(Ability.nameOf(values[0]), target.pixelX, target.pixelY);
          labels.addElement(label);
        }

        if (values[1] != 0) {
          Label label = createFloatImage(values[1], GameContext.damageDigits,
                                         target.pixelX, target.pixelY, target.getDirection());
          labels.addElement(label);
        }

        if (values[3] != 0) {
          Label label = createFloatImage(values[3], GameContext.damageDigits,
                                         target.pixelX, target.pixelY, source.getDirection());
          labels.addElement(label);
          Actor effect = new Actor(AnimSource.find("r502"));
          effect.setAnimation(0, 0);
          effect.pixelX = source.pixelX;
          effect.pixelY = source.pixelY;
          sprites.addElement(effect);
          label = createFloatImage(values[3], GameContext.damageDigits, source.pixelX, source.pixelY, source.getDirection());
          labels.addElement(label);
        }

        dirty = true;

      } else {
        Label label = createFloatText(Strings.get(224), target.pixelX, target.pixelY);
        labels.addElement(label);
      }
    }

    // A dead hero plays step 3 and is waited for; a dead monster becomes inactive and gets the die
    // effect.
    if (target.isDead()) {
      if (target.type == 2) {
        target.setAnimationStep(3, 0);
        waitForUnit(target);
      } else {
        target.setActive(-1);
        playAnim(dieEffect.createAnimation(0, false), 0, target.pixelX, target.pixelY);
      }
    }

    return values;
  }

  /**
   * Plays the skill animation named after skill.getLevel, flipped when the caster faces direction
   * 0. Every effect is applied to the targets before the animation. On each new hit frame, every
   * target gets its hit pose, an effect sprite and its labels.
   */
  private void playSkill(Unit caster, Enchantment skill, Unit[] targets) {
    if (caster == null || skill == null || targets == null) {
      return;
    }

    AnimSource template = AnimSource.find("r" + skill.getLevel());
    Animation player = null;

    if (template != null) {
      player = template.createAnimation(0, caster.getDirection() == 0);
      player.setStart(0);
    }

    int lastPlayed = -1;
    int[][] values = new int[targets.length][];
    for (int i = 0; i < values.length; i++) {
      Unit t = targets[i];
      // A target with status 4 has that status removed before the skill is applied to it.
      if (t.status == 4) {
        t.clearStatus();
      }
      values[i] = skill.applyEffect(caster, targets[i]);
    }

    while (player != null && !player.isReady()) {
      long frameStart = AppUtil.now();
      updateEffects();
      player.tick();
      // Frames are compared with player.getFrame(), so each hit frame triggers once. Damage
      // labels are split by skill.rank.
      if (player.isHitFrame() && lastPlayed != player.getFrame()) {
        dirty = true;
        for (int i = 0; i < targets.length; i++) {
          Unit t = targets[i];
          t.setAnimation(2, 0);
          t.setAnimationStep(0, -1);
          lastPlayed = player.getFrame();
          Actor effect = new Actor(attackEffect);
          effect.startAnim(0, 0, 0, t.getDirection() == 0);
          effect.pixelX = t.pixelX;
          effect.pixelY = t.pixelY;
          sprites.addElement(effect);

          if (values[i][0] != 0) {
            Label label = createFloatText(Ability.nameOf(values[i][0]), t.pixelX, t.pixelY);
            labels.addElement(label);
          }

          if (values[i][1] != 0) {
            Label label = createFloatImage(values[i][1] / skill.rank,
                                           GameContext.damageDigits, t.pixelX, t.pixelY, t.getDirection());
            labels.addElement(label);
          }

          if (values[i][3] != 0) {
            Label label = createFloatText(Ability.nameOf(values[i][3]), t.pixelX, t.pixelY);
            labels.addElement(label);
          }

          if (values[i][4] != 0) {
            Label label = createFloatImage(values[i][4], GameContext.damageDigits,
                                           t.pixelX, t.pixelY, caster.getDirection());
            labels.addElement(label);
          }
        }
      }

      Graphics g = GameScreen.graphics;
      paint(g);

      for (int i = 0; i < targets.length; i++) {
        Unit t = targets[i];
        player.draw(g, t.pixelX, t.pixelY);
      }

      GameScreen.instance.flushGraphics();
      AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
    }

    // Without a hit frame, or without an animation template, all results are shown at the end,
    // undivided.
    if (lastPlayed == -1) {
      for (int i = 0; i < targets.length; i++) {
        Entity t = targets[i];
        if (values[i][0] != 0) {
          labels.addElement(createFloatText(Ability.nameOf(values[i][0]), t.pixelX, t.pixelY));
        }

        if (values[i][1] != 0) {
          labels.addElement(createFloatImage(values[i][1], GameContext.damageDigits,
                                             t.pixelX, t.pixelY, t.getDirection()));
        }

        if (values[i][3] != 0) {
          labels.addElement(createFloatText(Ability.nameOf(values[i][3]), t.pixelX, t.pixelY));
        }

        if (values[i][4] != 0) {
          labels.addElement(createFloatImage(values[i][4], GameContext.damageDigits,
                                             t.pixelX, t.pixelY, caster.getDirection()));
        }
      }
    }

    for (int i = 0; i < targets.length; i++) {
      Unit t = targets[i];
      if (t.isDead()) {
        if (t.type == 2) {
          t.setAnimationStep(3, 0);
          waitForUnit(t);
        } else {
          t.setActive(-1);
          playAnim(dieEffect.createAnimation(0, false), 0, t.pixelX, t.pixelY);
        }
      } else {
        targets[i].setAnimationStep(0, -1);
      }
    }
  }

  /**
   * Draws the animation over the full scene at x, y until it finishes. It is skipped entirely
   * while the app is paused.
   */
  private void playAnim(Animation player, int mode, int x, int y) {
    if (AppUtil.isPaused()) {
      return;
    }

    if (player == null) {
      return;
    }

    player.setStart(0);
    while (!player.isReady()) {
      long frameStart = AppUtil.now();
      player.tick();
      paint(GameScreen.graphics);
      player.draw(GameScreen.graphics, x, y);
      GameScreen.instance.flushGraphics();
      AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
    }
  }

  private void waitForUnit(Unit u) {
    if (u == null) {
      return;
    }

    waitForActors(new Actor[] { u });
  }

  // 等待动画播完且浮动标签清空
  private void waitForActors(Actor[] actors) {
    if (actors == null || actors.length == 0) {
      return;
    }

    while (true) {
      boolean ready = true;
      for (int i = actors.length - 1; i >= 0; i--) {
        Actor actor = actors[i];
        // An actor still counts as busy while its animation is not ready or its step queue has
        // entries. Null entries are ignored. Meanwhile every frame keeps advancing effects.
        if (actor != null && (!actor.isReady() || (actor.stepQueue != null && !actor.stepQueue.isEmpty()))) {
          ready = false;
          break;
        }
      }

      if (ready) {
        return;
      }

      long frameStart = AppUtil.now();
      updateEffects();
      refreshScreen();
      AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
    }
  }

  /**
   * Advances every hero and monster by one step, moves the floating labels and then the effect
   * sprites. Every blocking loop calls it once per frame.
   */
  private void updateEffects() {
    for (int i = 0; i < heroes.length; i++) {
      heroes[i].advance();
    }
    for (int i = 0; i < monsters.length; i++) {
      monsters[i].advance();
    }

    // 浮动标签弹跳落地
    Vector finished = new Vector();
    for (int i = 0; i < labels.size(); i++) {
      Label label = (Label)labels.elementAt(i);
      if (label.pixelY != label.floorY || label.velocityY != 0) {
        label.velocityY += label.gravity;
        label.velocityX = label.velocityX;
        label.pixelX += label.velocityX;
        label.pixelY += label.velocityY;
        if (label.pixelY >= label.floorY) {
          // Each landing reverses the fall and halves its speed. A label started at -8 lands at
          // speed 7 and bounces at -3, lands at 2 and bounces at -1, then settles at 0 and is
          // removed, about 21 frames in all.
          label.velocityY = -Math.abs(label.velocityY / 2);
          label.pixelY = label.floorY;
        }
      }

      if (label.velocityY == 0 && label.floorY == label.pixelY) {
        finished.addElement(label);
      }
    }

    for (int i = 0; i < finished.size(); i++) {
      labels.removeElement(finished.elementAt(i));
    }

    updateSprites();
  }

  /**
   * Sprites stay frozen while the app is paused, even though labels keep moving. A sprite is
   * removed once its animation reports isReady.
   */
  private void updateSprites() {
    if (AppUtil.isPaused()) {
      return;
    }

    Vector finished = new Vector();
    for (int i = 0; i < sprites.size(); i++) {
      Actor actor = (Actor)sprites.elementAt(i);
      actor.advance();
      if (actor.isReady()) {
        finished.addElement(actor);
      }
    }

    for (int i = 0; i < finished.size(); i++) {
      sprites.removeElement(finished.elementAt(i));
    }
  }
}
