import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's Headless host and steps its game a frame at a time.
 */
final class Game
{
  static Tamagotchi midlet;
  static KittyGameCanvas canvas;
  static Level world;
  static boolean startedInvincible, startedWithLog;

  /**
   * Start the MIDlet, or give the one already started.
   */
  static synchronized void start() throws Exception
  {
    if (midlet == null)
    {
      // The descriptor turns invincible and the debug log on, as a phone's descriptor would.
      Headless.main(new String[] {"--propertiesjad", "src/test/resources/kitty.jad", "--appclassloader", "system", "Tamagotchi"});
      midlet = (Tamagotchi) MIDletBridge.getCurrentMIDlet();
      canvas = (KittyGameCanvas) get(midlet, "game");
      world = (Level) get(midlet, "world");
      startedInvincible = canvas.invincible;
      startedWithLog = canvas.debugLog;
      // The descriptor's setting is kept for checking, then turned off so that the cat can die in
      // tests.
      canvas.invincible = false;
    }
  }

  /**
   * Choose an entry of the menu.
   */
  static void choose(int index)
  {
    List menu = (List) get(midlet, "menu");
    menu.setSelectedIndex(index, true);
    // An IMPLICIT List sends SELECT_COMMAND when an entry is chosen.
    midlet.commandAction(List.SELECT_COMMAND, menu);
  }

  /**
   * Play from the menu, stop the canvas's own loop and leave the help page: play is then stepped
   * by the test.
   */
  static void play() throws Exception
  {
    choose(0);
    pause();
    // No boosts, so that each run goes the same way.
    canvas.jumpHeight = 3;
    canvas.accelerationBoost = false;
    canvas.keyPressed(Canvas.KEY_NUM5);
  }

  /**
   * From a finished level, load the next on the canvas's loader and leave its intro.
   */
  static void next() throws Exception
  {
    canvas.keyPressed(Canvas.KEY_NUM5);
    // Waits up to 100 times 20 ms for state 6, the intro of the next level.
    for (int i = 0; i < 100 && !state().equals("6"); i++)
      Thread.sleep(20);
    pause();
    canvas.keyPressed(Canvas.KEY_NUM5);
  }

  /**
   * Stop the canvas's own loop once the canvas is shown, and let its last frame end.
   */
  static void pause() throws Exception
  {
    for (int i = 0; i < 100 && !canvas.isShown(); i++)
      Thread.sleep(20);
    canvas.hideNotify();
    // The pause gives a frame already running time to end before the test steps play.
    Thread.sleep(120);
  }

  /**
   * Load the test level into the world, start it and leave its intro with the cat at a tile.
   */
  static void level(int col, int row) throws Exception
  {
    world.clear();
    world.load("/test.dat");
    canvas.showLevelIntro();
    pause();
    canvas.keyPressed(Canvas.KEY_NUM5);
    put(col, row);
  }

  /**
   * Put the cat on a tile, counted in tiles from the left and up from the floor.
   */
  static void put(int col, int row)
  {
    canvas.playerX = col * world.tileSize;
    canvas.playerY = row * world.tileSize;
    world.setPlayer(canvas.playerX, canvas.playerY, false);
  }

  /**
   * One frame of the game loop.
   */
  static void tick(int frames)
  {
    for (int i = 0; i < frames; i++)
    {
      // Player and world move only in state 1, but the cat's pose and box are set every frame, as
      // in the game loop.
      if (((Integer) get(canvas, "state")).intValue() == 1)
      {
        call(canvas, "updatePlayer");
        world.update();
      }
      world.pose = canvas.pose;
      world.setPlayer(canvas.playerX, canvas.playerY, canvas.dead);
    }
  }

  /**
   * Hold a key for a number of frames, then let it go.
   */
  static void hold(int keyCode, int frames)
  {
    canvas.keyPressed(keyCode);
    tick(frames);
    canvas.keyReleased(keyCode);
  }

  /**
   * Play a script of keys, each a key and the frames to hold it: 'r' right, 'l' left, 'u' up, 'd'
   * down, '1' and '3' the diagonal jumps, '.' no key; for example "r20 u12 .5".
   */
  static void script(String keys)
  {
    String[] steps = PixelFont.split(" ", keys);
    for (int i = 0; i < steps.length; i++)
    {
      int frames = Integer.parseInt(steps[i].substring(1));
      char key = steps[i].charAt(0);
      if (key == '.')
        tick(frames);
      else
        hold("426813".charAt("lurd13".indexOf(key)), frames);
    }
  }

  static String state()
  {
    return String.valueOf(get(canvas, "state"));
  }

  static Object get(Object owner, String name)
  {
    try
    {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  static void call(Object owner, String name)
  {
    try
    {
      Method m = owner.getClass().getDeclaredMethod(name);
      m.setAccessible(true);
      m.invoke(owner);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
}
