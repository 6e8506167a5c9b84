import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The game world: the map of a level, its items, exit and moving hazards, and the cat's place in it.
 * Positions are in pixels, x to the right from the level's left edge and y upward from the floor.
 * The map's bottom row is the floor under y = 0.
 *
 * A level file is a plain text map, one character per tile, each row on a line:
 * '.' empty, '#' ground, '=' platform, 'H' ladder, '^' spikes, '<' and '>' conveyors that push
 * left and right, 'D' the exit, 'f' a required item, 'c' and 'm' bonus items, 'g' a hazard that
 * runs along the ground and 'b' one that flies at head height.
 */
public final class Level
{
  /**
   * The map characters; the position of each is its tile index.  Tiles 8 and 9 are the shut and
   * the open exit, 10 and 11 the starts of the hazards, and 3, 5 and 13 the items.
   */
  private static final String tileChars = ".#Hc^f<>DOgb=m";

  /**
   * What each tile is: the bits that {@link #touches(int)} tests, then solid, ladder, item and
   * exit.
   */
  static final int spikes = 1, pushLeft = 2, pushRight = 4, solid = 8, ladder = 16, item = 32, exit = 64;
  /**
   * Indexed by tile number, in the order of tileChars. Spikes and conveyors are solid as well, so
   * the cat stands on them and touches() reads them from the tile under its feet. The hazard
   * starts, 10 and 11, carry no bits because load() empties their tiles.
   */
  private static final int[] tileKinds = {0, solid, ladder, item, solid | spikes, item, solid | pushLeft, solid | pushRight, exit, exit, 0, 0, solid, item};

  /**
   * The tiles of the exit and the hazards.
   */
  private static final int shutExit = 8, openExit = 9, groundHazard = 10, headHazard = 11;

  /**
   * The speed of the hazards in pixels per update.
   */
  private static final int hazardSpeed = 2;

  /**
   * The canvas that plays this world.
   */
  public KittyGameCanvas canvas = null;

  /**
   * The pose the cat is drawn in.
   */
  public int pose = 1;

  /**
   * The size of a tile and of the cat's box.
   */
  public int tileSize = 16, playerWidth = 16, playerHeight = 32;

  /**
   * The cat's figure, drawn from the left of its box.
   */
  public Figure sprite = new Figure();

  /**
   * Whether the cat's feet are on top of a solid tile or of a ladder.
   */
  public boolean onGround = false;

  /**
   * Settings: bit 1 turns the step sounds on.
   */
  public int flags = 0;

  /**
   * The number of required items in the level.
   */
  public int itemsNeeded = 0;

  /**
   * The map, by row from the top, and the hazards, each {x, y, direction, tile, start x}.
   */
  private byte[][] map = new byte[0][];
  private int[][] hazards = new int[0][];

  /**
   * The cat's box and whether it is dead, as last set.
   */
  private int playerX = 0, playerY = 0;
  private boolean dead = false;

  /**
   * The cat's figure.
   */
  static final class Figure
  {
    /**
     * The width of the figure.
     */
    public int width = 0;

    /**
     * The frame of the walking animation.
     */
    private int frame = 0;
  }

  /**
   * Empty the world.
   */
  public final void clear()
  {
    map = new byte[0][];
    hazards = new int[0][];
    itemsNeeded = 0;
  }

  /**
   * Load a level file from the jar.
   *
   * @param path   the path of the level file.
   */
  public final void load(String path)
  {
    try
    {
      InputStream in = getClass().getResourceAsStream(path);
      StringBuffer text = new StringBuffer();
      int c;
      // Dropping '\r' makes a file saved with CRLF line ends give the same rows as one with LF.
      while ((c = in.read()) >= 0)
      {
        if (c != '\r')
          text.append((char) c);
      }
      in.close();

      // The new map is built aside so that the world stays whole while the game thread uses it.
      String[] lines = PixelFont.split("\n", text.toString().trim());
      // Every row takes the length of the first line. A shorter line leaves its remaining tiles 0,
      // empty, and a longer one is cut.
      byte[][] newMap = new byte[lines.length][lines[0].length()];
      Vector found = new Vector();
      int needed = 0;
      for (int row = 0; row < newMap.length; row++)
      {
        for (int col = 0; col < newMap[row].length && col < lines[row].length(); col++)
        {
          // indexOf gives -1 for a character not in tileChars, so an unknown character becomes
          // empty.
          int tile = Math.max(0, tileChars.indexOf(lines[row].charAt(col)));
          if (tile == groundHazard || tile == headHazard)
          {
            int x = col * tileSize;
            // The bottom row is the floor under y = 0, so row length - 2 stands at y = 0. With 10
            // rows and 16-pixel tiles, row 8 gives y 0 and row 5 gives 48. Every hazard starts
            // moving right.
            found.addElement(new int[] {x, (newMap.length - 2 - row) * tileSize, 1, tile, x});
            // A hazard leaves its tile empty, so the map never holds tiles 10 or 11.
            tile = 0;
          }
          else if (tile == 5)
          {
            needed++;
          }
          newMap[row][col] = (byte) tile;
        }
      }
      int[][] newHazards = new int[found.size()][];
      found.copyInto(newHazards);
      // The old arrays are replaced only after the whole file is read. An IOException therefore
      // leaves the previous level in place.
      hazards = newHazards;
      map = newMap;
      itemsNeeded = needed;
    }
    catch (IOException e)
    {
      System.out.println("Can't load " + path);
    }
  }

  /**
   * Put the hazards back at their starts and ready the cat's figure.  The items already taken stay
   * taken.
   */
  public final void reset()
  {
    int[][] list = hazards;
    for (int i = 0; i < list.length; i++)
    {
      list[i][0] = list[i][4];
      list[i][2] = 1;
    }
    sprite.width = tileSize - 4;
    sprite.frame = 0;
  }

  /**
   * Set the cat's box.  A falling cat that has dropped into a surface lands on top of it.
   *
   * @param x      the left of the box.
   * @param y      the bottom of the box.
   * @param dead   whether the cat is dead.
   */
  public final void setPlayer(int x, int y, boolean dead)
  {
    // Landing on a solid tile moves the feet to its top. With 16-pixel tiles, feet at y 29 that
    // fell into row 1 (16 to 31) end at 32. The canvas gets the same y so that it goes on from the
    // landed height.
    if (!dead && canvas.falling && !canvas.climbing && holds(x + (playerWidth >> 1), y))
    {
      y = (row(y) + 1) * tileSize;
      canvas.playerY = y;
    }
    playerX = x;
    playerY = y;
    this.dead = dead;
    // Either bottom corner over a holding tile counts here. inAir() tests only the middle, so a
    // cat half over an edge can be both on the ground and in the air.
    onGround = !dead && y % tileSize == 0 && (holds(x, y - 1) || holds(x + playerWidth - 1, y - 1));
  }

  /**
   * The width of the level.
   */
  public final int width()
  {
    byte[][] m = map;
    // All rows share the first row's length, as load() builds them.
    return m.length == 0 ? 0 : m[0].length * tileSize;
  }

  /**
   * The height of the level above the floor.
   */
  public final int height()
  {
    // The floor row is left out: 10 rows of 16 pixels give 144.
    return Math.max(0, map.length - 1) * tileSize;
  }

  /**
   * Whether nothing holds the cat up under the middle of its box.
   */
  public final boolean inAir()
  {
    return !(playerY % tileSize == 0 && holds(middle(), playerY - 1));
  }

  /**
   * Whether a ladder is at the cat's feet.
   */
  public final boolean canClimbUp()
  {
    return is(middle(), playerY, ladder);
  }

  /**
   * Whether a ladder is just under the cat's feet.
   */
  public final boolean canClimbDown()
  {
    // playerY - 1 is the top pixel of the tile under the feet.
    return is(middle(), playerY - 1, ladder);
  }

  /**
   * Whether the cat can take a first step to the left.
   */
  public final boolean canGoLeft()
  {
    return free(-1, false);
  }

  /**
   * Whether the cat can take a first step to the right.
   */
  public final boolean canGoRight()
  {
    return free(1, false);
  }

  /**
   * Whether the cat's next step to the left, at its speed, is clear.
   *
   * @param inAir   whether the cat is jumping or falling.
   */
  public final boolean clearLeft(boolean inAir)
  {
    return free(canvas.horizontalSpeed, inAir);
  }

  /**
   * Whether the cat's next step to the right, at its speed, is clear.
   *
   * @param inAir   whether the cat is jumping or falling.
   */
  public final boolean clearRight(boolean inAir)
  {
    return free(canvas.horizontalSpeed, inAir);
  }

  /**
   * Whether the tile under the cat's feet has any of the bits: 1 spikes, 2 a conveyor that pushes
   * left, 4 one that pushes right.
   *
   * @param bits   the bits to test.
   */
  public final boolean touches(int bits)
  {
    return is(middle(), playerY - 1, bits);
  }

  /**
   * Whether a hazard at head height meets the upper half of the cat's box.
   *
   * @param ducking   whether the cat is ducking under it.
   */
  public final boolean headBlocked(boolean ducking)
  {
    // Only a hazard reaching the upper half counts: with a height of 32 the test starts at playerY
    // + 16.
    return !ducking && hazardAt(headHazard, playerY + (playerHeight >> 1));
  }

  /**
   * Whether a hazard on the ground meets the cat's box.
   */
  public final boolean touchingHazard()
  {
    return hazardAt(groundHazard, playerY);
  }

  /**
   * Open the exit once every required item is taken.
   */
  public final void onAllCollected()
  {
    byte[][] m = map;
    for (int row = 0; row < m.length; row++)
    {
      for (int col = 0; col < m[row].length; col++)
      {
        if (m[row][col] == shutExit)
          m[row][col] = openExit;
      }
    }
  }

  /**
   * Play the short tone of a step.
   */
  public final void stepSound()
  {
    try
    {
      Manager.playTone(84, 10, 40);
    }
    catch (Exception e)
    {
      // No tone can be played.
    }
  }

  /**
   * Move the hazards, take the items the cat meets and finish the level at the exit.
   */
  public final void update()
  {
    int[][] list = hazards;
    for (int i = 0; i < list.length; i++)
    {
      int[] h = list[i];
      // The pixel column the hazard moves into; it turns at a wall, at the level's edge and, on the
      // ground, where the ground ends.
      int ahead = h[2] > 0 ? h[0] + tileSize - 1 + hazardSpeed : h[0] - hazardSpeed;
      // Turning uses up the update, so a hazard doesn't move in the update where it reverses.
      if (is(ahead, h[1], solid) || (h[3] == groundHazard && !holds(ahead, h[1] - 1)))
        h[2] = -h[2];
      else
        h[0] += h[2] * hazardSpeed;
    }

    // Hazards keep moving after the cat dies, but items and the exit are left alone then.
    if (dead)
      return;

    // Take each item in the tiles that the cat's box covers.
    byte[][] m = map;
    // Heights become map rows counted from the top, so the top of the box gives the smaller index.
    // With 10 rows, feet at 0 and a height of 32, the rows are 7 and 8. Rows above the map are
    // clipped.
    for (int row = Math.max(0, m.length - 2 - row(playerY + playerHeight - 1)); row <= m.length - 2 - row(playerY) && row < m.length; row++)
    {
      for (int col = playerX / tileSize; col <= (playerX + playerWidth - 1) / tileSize && col < m[row].length; col++)
      {
        int tile = m[row][col];
        if ((tileKinds[tile] & item) != 0)
        {
          // The tile is emptied before collectItem, so each item is counted only once.
          m[row][col] = 0;
          // The second argument is true only for tile 5, the required item.
          canvas.collectItem(tile, tile == 5);
        }
      }
    }

    if (is(middle(), playerY, exit))
      canvas.completeLevel();
  }

  /**
   * Draw the part of the level that the screen shows, following the cat along the level.
   *
   * @param g         the graphics object.
   * @param playing   whether the game is being played; the cat walks only then.
   */
  public final void paintLevel(Graphics g, boolean playing)
  {
    int screenWidth = canvas.screenWidth, screenHeight = canvas.screenHeight;
    byte[][] m = map;
    // The view centres on the cat and is clamped to the level's ends. A level narrower than the
    // screen starts at 0.
    int left = Math.max(0, Math.min(middle() - screenWidth / 2, width() - screenWidth));
    // The screen y of the floor's top.
    int base = screenHeight - tileSize;

    g.setColor(0x70b0e0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    for (int row = 0; row < m.length; row++)
    {
      // Row length - 2 is drawn one tile above base and the floor row at base. With 16-pixel tiles
      // and base 160, they land at 144 and 160.
      int y = base - (m.length - 2 - row) * tileSize - tileSize;
      for (int col = left / tileSize; col < m[row].length && col * tileSize < left + screenWidth; col++)
        paintTile(g, m[row][col], col * tileSize - left, y, row > 0 && (tileKinds[m[row - 1][col]] & solid) != 0);
    }

    int[][] list = hazards;
    for (int i = 0; i < list.length; i++)
    {
      // A hazard's y is its bottom, so its top on the screen is one tile higher.
      int x = list[i][0] - left, y = base - list[i][1] - tileSize;
      if (list[i][3] == groundHazard)
      {
        // A spiky ball.
        g.setColor(0xc02020);
        g.fillArc(x + 2, y + 4, 12, 12, 0, 360);
        g.fillTriangle(x, y + 10, x + 8, y, x + 16, y + 10);
      }
      else
      {
        // A bird.
        g.setColor(0x6030a0);
        g.fillArc(x + 2, y + 5, 12, 8, 0, 360);
        // Bit 8 of x flips the wing tip between y and y + 4 every 8 pixels of travel.
        g.fillTriangle(x + 4, y + 8, x + 8, y + (list[i][0] & 8) / 2, x + 12, y + 8);
        g.setColor(0xf0c000);
        // The beak is drawn on the side the bird is moving towards.
        g.fillTriangle(x + (list[i][2] > 0 ? 14 : 2), y + 7, x + (list[i][2] > 0 ? 14 : 2), y + 11, x + (list[i][2] > 0 ? 17 : -1), y + 9);
      }
    }

    // Frames advance only while playing, so the walk stands still on other screens.
    if (playing)
      sprite.frame++;
    paintCat(g, playerX - left, base - playerY);
  }

  /**
   * Draw a tile.
   *
   * @param covered   whether a solid tile is above it.
   */
  private void paintTile(Graphics g, int tile, int x, int y, boolean covered)
  {
    int t = tileSize;
    if (tile == 1)
    {
      g.setColor(0x8b5a2b);
      g.fillRect(x, y, t, t);
      if (!covered)
      {
        g.setColor(0x40a040);
        g.fillRect(x, y, t, 3);
      }
    }
    else if (tile == 12)
    {
      g.setColor(0x707880);
      g.fillRect(x, y, t, t / 2);
      g.setColor(0x404850);
      g.drawRect(x, y, t - 1, t / 2 - 1);
    }
    else if (tile == 2)
    {
      g.setColor(0x804010);
      g.drawLine(x + 3, y, x + 3, y + t - 1);
      g.drawLine(x + t - 4, y, x + t - 4, y + t - 1);
      for (int r = 2; r < t; r += 5)
        g.drawLine(x + 3, y + r, x + t - 4, y + r);
    }
    else if (tile == 4)
    {
      g.setColor(0x505050);
      g.fillRect(x, y + t / 2, t, t / 2);
      g.setColor(0xd0d0d0);
      g.fillTriangle(x, y + t / 2, x + 4, y, x + 8, y + t / 2);
      g.fillTriangle(x + 8, y + t / 2, x + 12, y, x + 16, y + t / 2);
    }
    else if (tile == 6 || tile == 7)
    {
      g.setColor(0x303030);
      g.fillRect(x, y, t, t);
      g.setColor(0xf0d020);
      int tip = tile == 6 ? x + 3 : x + t - 4, back = tile == 6 ? x + t - 4 : x + 3;
      g.fillTriangle(tip, y + 4, back, y + 1, back, y + 7);
    }
    else if (tile == shutExit || tile == openExit)
    {
      // A door two tiles tall, dark and framed once open.
      g.setColor(tile == shutExit ? 0x6b3e1e : 0xf0d020);
      // The door covers its own tile and the one above it.
      g.fillRect(x + 1, y - t, t - 2, 2 * t);
      if (tile == openExit)
      {
        g.setColor(0x101010);
        g.fillRect(x + 3, y - t + 2, t - 6, 2 * t - 2);
      }
    }
    else if (tile == 5)
    {
      // A fish.
      g.setColor(0xff8000);
      g.fillArc(x + 2, y + 5, 10, 6, 0, 360);
      g.fillTriangle(x + 11, y + 8, x + 15, y + 4, x + 15, y + 12);
    }
    else if (tile == 3)
    {
      // A ball of wool.
      g.setColor(0xff60c0);
      g.fillArc(x + 3, y + 4, 10, 10, 0, 360);
    }
    else if (tile == 13)
    {
      // A bottle of milk.
      g.setColor(0xffffff);
      g.fillRect(x + 5, y + 4, 6, 11);
      g.setColor(0x2060c0);
      g.fillRect(x + 6, y + 2, 4, 2);
    }
  }

  /**
   * Draw the cat by its pose: standing, walking, climbing, ducking, jumping or hit.
   *
   * @param x      the left of the cat on the screen.
   * @param feet   the bottom of the cat on the screen.
   */
  private void paintCat(Graphics g, int x, int feet)
  {
    // Bit 0 of pose is the side the cat faces, and kind is pose without it. Kind 8 draws the cat
    // at half height.
    int w = sprite.width, kind = pose & ~1, tall = kind == 8 ? playerHeight / 2 : playerHeight - 2;
    int top = feet - tall;
    g.setColor(pose == 128 ? 0xe03030 : 0xf09030);
    g.fillRect(x + 1, top + 8, w - 2, tall - 12);
    g.fillArc(x, top, w, 10, 0, 360);
    g.fillTriangle(x, top - 3, x, top + 5, x + 5, top + 2);
    g.fillTriangle(x + w, top - 3, x + w, top + 5, x + w - 5, top + 2);
    if (pose != 6)
    {
      // An eye on the side the cat faces; a climbing cat shows its back.
      g.setColor(0x000000);
      g.fillRect(x + ((pose & 1) == 1 ? w - 4 : 2), top + 3, 2, 2);
    }
    // The legs spread in a jump and at every other step of a walk.
    int spread = kind == 32 || (kind == 4 && (sprite.frame & 4) != 0) ? 2 : 0;
    g.setColor(0x904810);
    g.fillRect(x + 1 - spread, feet - 4, 3, 4);
    g.fillRect(x + w - 4 + spread, feet - 4, 3, 4);
  }

  /**
   * Whether a hazard of a kind meets the cat's box above a height.
   */
  private boolean hazardAt(int kind, int bottom)
  {
    int[][] list = hazards;
    for (int i = 0; i < list.length; i++)
    {
      int[] h = list[i];
      // A box overlap with strict bounds, so boxes that only touch at an edge don't meet. bottom
      // stands in for the cat's lower edge.
      if (h[3] == kind && h[0] < playerX + playerWidth && h[0] + tileSize > playerX && h[1] < playerY + playerHeight && h[1] + tileSize > bottom)
        return true;
    }
    return false;
  }

  /**
   * The x of the middle of the cat's box, over the column that holds it up.
   */
  private int middle()
  {
    return playerX + (playerWidth >> 1);
  }

  /**
   * Whether the box moved sideways by a step stays inside the level and off the solid tiles.
   *
   * @param step    the step in pixels.
   * @param inAir   whether the cat is jumping or falling.
   */
  private boolean free(int step, boolean inAir)
  {
    // Only the edge that leads the step can meet a wall.
    int x = canvas.playerX + step + (step > 0 ? playerWidth - 1 : 0), bottom = canvas.playerY, top = bottom + playerHeight - 1;
    // In the air the feet may have dropped into the surface that the cat is landing on; that
    // surface doesn't block the step.
    if (inAir && holds(canvas.playerX + (playerWidth >> 1), bottom))
      bottom = (row(bottom) + 1) * tileSize;
    // One point per tile height, the last clamped to the top. A 32-pixel box with its feet at y
    // tests y, y + 16 and y + 31.
    for (int y = bottom; y < top + tileSize; y += tileSize)
    {
      if (is(x, Math.min(y, top), solid))
        return false;
    }
    return true;
  }

  /**
   * Whether the tile at a point holds the cat up: a solid tile or the top of a ladder.
   */
  private boolean holds(int x, int y)
  {
    // A ladder tile holds the cat only where no ladder is above it, at its top.
    return is(x, y, solid) || (is(x, y, ladder) && !is(x, y + tileSize, ladder));
  }

  /**
   * Whether the tile at a point has any of the bits.
   */
  private boolean is(int x, int y, int bits)
  {
    return (tileKinds[tileAt(x, y)] & bits) != 0;
  }

  /**
   * The tile at a point.  Beside the level is ground; above and below it is empty.
   */
  private int tileAt(int x, int y)
  {
    byte[][] m = map;
    int r = m.length - 2 - row(y);
    // Beside the level counts as ground, so the edges act as walls. An empty map is all ground.
    if (m.length == 0 || x < 0 || x >= m[0].length * tileSize)
      return 1;
    return r < 0 || r >= m.length ? 0 : m[r][x / tileSize];
  }

  /**
   * The tile row of a height, counted up from the row above the floor.
   */
  private int row(int y)
  {
    // Java division truncates toward zero, so negative heights are shifted to round down. With
    // 16-pixel tiles, y = -1 gives row -1, the floor.
    return (y < 0 ? y - tileSize + 1 : y) / tileSize;
  }
}
