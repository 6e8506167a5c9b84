/*
 * Checks PixelFont wrapping and splitting, which the help text uses, and the SaveData stores that
 * keep best times, each after Game.start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that the help text and the best times rest on.
 */
public class RulesTest
{
  @Test
  public void wrapBreaksAtSpacesToFitAndKeepsTheLineBreaks() throws Exception
  {
    Game.start();
    PixelFont font = new PixelFont("/fonts/pxlhgr_outline");
    String text = "Help Kitty get to the end of each level quickly.\nPress\n\nany key";
    // At width 60 each line must fit and have no edge spaces; joining lines with spaces gives back
    // the text, so wrap only turns spaces into breaks.
    String[] lines = PixelFont.split("\n", font.wrap(text, 60));
    assertTrue(lines.length > 5);
    for (int i = 0; i < lines.length; i++)
    {
      assertTrue(lines[i], font.width(lines[i]) <= 60);
      assertFalse(lines[i].startsWith(" ") || lines[i].endsWith(" "));
    }
    assertEquals(text.replace('\n', ' '), font.wrap(text, 60).replace('\n', ' '));
    assertEquals("Press\n\nany key", font.wrap("Press\n\nany key", 500));
    // A word wider than the limit stays whole on its own line.
    assertEquals("Congratulations!!\nYou", font.wrap("Congratulations!! You", 10));
    // Empty pieces are kept, including the one after a trailing newline.
    assertArrayEquals(new String[] {"a", "", "b", ""}, PixelFont.split("\n", "a\n\nb\n"));
  }

  @Test
  public void savedNumbersReadBackAndReplaceTheOld() throws Exception
  {
    Game.start();
    // The store is absent at first; the second write replaces the first, so 41000 reads back.
    assertFalse(SaveData.exists("rulesTime"));
    SaveData.write(52000, "rulesTime");
    SaveData.write(41000, "rulesTime");
    assertTrue(SaveData.exists("rulesTime"));
    assertEquals(41000, SaveData.toLong(SaveData.read("rulesTime")));
  }
}
