import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet.  It shows the menu, from which the game is played, the sound is set and the MIDlet
 * ends.
 */
public final class Tamagotchi extends MIDlet implements CommandListener
{
  /**
   * Whether the game plays its sounds.
   */
  public boolean soundEnabled = true;

  /**
   * The game world and the canvas that plays it.
   */
  private Level world = null;
  private KittyGameCanvas game = null;

  /**
   * The menu.
   */
  private List menu = null;

  /**
   * Create the game once and show the menu.
   */
  protected void startApp()
  {
    // startApp runs again after a pause, so the game and menu are built only on the first call.
    if (menu == null)
    {
      world = new Level();
      // Step sounds follow the sound setting, which starts on.
      world.flags |= 1;
      game = new KittyGameCanvas(world, this, new RandomSource(), new SoundPlayer());
      // Only a descriptor that sets these turns them on.
      game.invincible = "true".equals(getAppProperty("Invincible"));
      game.debugLog = "true".equals(getAppProperty("Debug-Log"));

      menu = new List("Kitty", List.IMPLICIT);
      menu.append("Play", null);
      menu.append("Sound: On", null);
      menu.append("Exit", null);
      menu.setCommandListener(this);
      exitToMenu();
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  /**
   * Release the game's images and show the menu.
   */
  public void exitToMenu()
  {
    // Images are freed each time the menu comes back, and choosing Play loads them again.
    game.releaseImages();
    Display.getDisplay(this).setCurrent(menu);
  }

  /**
   * Handle a choice on the menu.
   */
  public void commandAction(Command c, Displayable d)
  {
    int choice = menu.getSelectedIndex();
    if (choice == 0)
    {
      // Play from the first level.  The canvas's loader only loads the levels after it.
      if (game.imagesReleased())
        game.loadImages();
      world.clear();
      world.load("/platform/level0.dat");
      // The boosts are rolled again for every game.
      game.applyRandomBoosts();
      Display.getDisplay(this).setCurrent(game);
    }
    else if (choice == 1)
    {
      soundEnabled = !soundEnabled;
      // Only bit 1 flips, and the other flags are kept.
      world.flags = soundEnabled ? world.flags | 1 : world.flags & ~1;
      menu.set(1, soundEnabled ? "Sound: On" : "Sound: Off", null);
    }
    else
    {
      destroyApp(true);
      notifyDestroyed();
    }
  }
}
