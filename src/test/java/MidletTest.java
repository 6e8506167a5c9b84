/*
 * Tests run the MIDlet through the Game helper. Before each test Game.start runs, then a test
 * picks menu entries by index with Game.choose, sends key codes to the canvas, and reads or calls
 * private members by name through Game.get and Game.call. Index 0 plays, 1 toggles sound and 2
 * exits, the order the exit test checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The MIDlet as MicroEmulator starts it: its menu, play, the menu key, sound, exit, its properties,
 * and the canvas's best time and loop.
 */
public class MidletTest
{
  @Before
  public void start() throws Exception
  {
    Game.start();
  }

  private static List menu()
  {
    return (List) Game.get(Game.midlet, "menu");
  }

  /**
   * Whether a screen is shown, or comes to be shown within a second.
   */
  private static boolean shown(Displayable screen) throws Exception
  {
    // Waits up to 50 times 20 ms, about one second, and stops early once the screen shows.
    for (int i = 0; i < 50 && !screen.isShown(); i++)
      Thread.sleep(20);
    return screen.isShown();
  }

  @Test
  public void playShowsLevelOneOnItsHelpPageAndTheMenuKeyReturns() throws Exception
  {
    // Two runs check that play starts cleanly again after the menu key, with images loaded again
    // after being released.
    for (int run = 0; run < 2; run++)
    {
      Game.choose(0);
      Game.pause();
      assertTrue(Game.canvas.isShown());
      assertFalse(Game.canvas.imagesReleased());
      assertEquals(0, Game.canvas.levelIndex);
      assertEquals(2, Game.world.itemsNeeded);
      assertEquals("0", Game.state());
      // A 176 by 220 off-screen image lets paint run on the first level's state without a display.
      Image screen = Image.createImage(176, 220);
      Game.canvas.paint(screen.getGraphics());

      // Key code -7 is sent as the menu key; the menu must then show and the canvas release its
      // images.
      Game.canvas.keyPressed(-7);
      assertTrue(shown(menu()));
      assertTrue(Game.canvas.imagesReleased());
    }
  }

  @Test
  public void soundTogglesTheSettingAndTheStepSounds()
  {
    // The starting setting is read first so the test holds either way; bit 0 of the world flags
    // follows the setting, and the second toggle restores it.
    boolean on = Game.midlet.soundEnabled;
    Game.choose(1);
    assertEquals(!on, Game.midlet.soundEnabled);
    assertEquals(on ? 0 : 1, Game.world.flags & 1);
    Game.choose(1);
    assertEquals(on, Game.midlet.soundEnabled);
    assertEquals(on ? 1 : 0, Game.world.flags & 1);
  }

  @Test
  public void theDescriptorTurnsOnInvincibleAndTheDebugLog()
  {
    assertTrue(Game.startedInvincible);
    assertTrue(Game.startedWithLog);
  }

  @Test
  public void exitEndsTheMidletAndAStartShowsTheMenu() throws Exception
  {
    Game.choose(2);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Tamagotchi);
    // Clearing the field makes Game.start create a new MIDlet rather than reuse the ended one.
    Game.midlet = null;
    Game.start();
    List menu = menu();
    assertTrue(shown(menu));
    assertEquals(3, menu.size());
    assertEquals("Play", menu.getString(0));
    assertEquals("Sound: On", menu.getString(1));
    assertEquals("Exit", menu.getString(2));
  }

  @Test
  public void theLoopStopsWhileHiddenAndStartsWhenShown() throws Exception
  {
    Game.play();
    // After Game.play no game thread exists until showNotify starts one, and hideNotify clears it
    // again.
    assertEquals(null, Game.get(Game.canvas, "gameThread"));
    Game.canvas.showNotify();
    assertNotNull(Game.get(Game.canvas, "gameThread"));
    Game.canvas.hideNotify();
    assertEquals(null, Game.get(Game.canvas, "gameThread"));
  }

  @Test
  public void aBestTimeThatCannotBeReadIsNotSet() throws Exception
  {
    // The level2time store holds the text "soon", not a number, so resetting level 2 leaves
    // bestTime at 0 while level 1 loads 4000.
    RecordStore store = RecordStore.openRecordStore("level2time", true);
    store.addRecord("soon".getBytes(), 0, 4);
    store.closeRecordStore();
    SaveData.write(4000, "level1time");
    Game.canvas.levelIndex = 1;
    Game.call(Game.canvas, "resetLevel");
    assertEquals(4000, Game.canvas.bestTime);
    Game.canvas.levelIndex = 2;
    Game.call(Game.canvas, "resetLevel");
    assertEquals(0, Game.canvas.bestTime);
    // Both stores are deleted so later tests see no saved times.
    RecordStore.deleteRecordStore("level1time");
    RecordStore.deleteRecordStore("level2time");
  }
}
