import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font drawn from a glyph sheet.  The sheet holds the printable ASCII characters from the
 * space on, then the right single quote, sixteen to a row in cells of equal size.  Each glyph is as
 * wide as its inked columns, so the text is proportional.
 */
public final class PixelFont
{
  /**
   * The number of glyphs on a row of the sheet and in the whole sheet.
   */
  private static final int columns = 16, glyphCount = 96;

  /**
   * The height of a line of text.
   */
  public int lineHeight = 0;

  /**
   * The glyph sheet.
   */
  private Image sheet = null;

  /**
   * The size of a cell on the sheet.
   */
  private int cellWidth = 0;

  /**
   * The first inked column of each glyph within its cell and the glyph's width.
   */
  private int[] glyphLeft = new int[glyphCount], glyphWidth = new int[glyphCount];

  /**
   * Load a font.
   *
   * @param path   the path of the glyph sheet in the jar, without the ".png".
   */
  public PixelFont(String path) throws IOException
  {
    sheet = Image.createImage(path + ".png");
    // 96 glyphs at 16 to a row make 6 rows of cells.
    cellWidth = sheet.getWidth() / columns;
    lineHeight = sheet.getHeight() / (glyphCount / columns);

    // Measure each glyph by the columns of its cell that hold a visible pixel.
    int[] cell = new int[cellWidth * lineHeight];
    for (int i = 0; i < glyphCount; i++)
    {
      sheet.getRGB(cell, 0, cellWidth, (i % columns) * cellWidth, (i / columns) * lineHeight, cellWidth, lineHeight);
      int left = cellWidth, right = -1;
      for (int p = 0; p < cell.length; p++)
      {
        // The top byte is alpha, so any pixel that isn't fully transparent is inked.
        if ((cell[p] >>> 24) != 0)
        {
          left = Math.min(left, p % cellWidth);
          right = Math.max(right, p % cellWidth);
        }
      }
      // A glyph with no ink, the space, takes most of a cell.
      glyphLeft[i] = right < 0 ? 0 : left;
      glyphWidth[i] = right < 0 ? cellWidth - 2 : right - left + 1;
    }
  }

  /**
   * The glyph index of a character; characters the sheet lacks show as '?'.
   */
  private static int glyph(char c)
  {
    if (c >= ' ' && c <= '~')
      return c - ' ';
    // Glyph 95 follows '~', which is 94.
    return c == '\u2019' ? glyphCount - 1 : '?' - ' ';
  }

  /**
   * Draw text with its top-left corner at a point.
   *
   * @param g      the graphics object.
   * @param text   the text, on one line.
   * @param x      the left edge.
   * @param y      the top edge.
   */
  public final void draw(Graphics g, String text, int x, int y)
  {
    for (int i = 0; i < text.length(); i++)
    {
      int c = glyph(text.charAt(i));
      // The source starts at the first inked column, so the blank margins of the cell are skipped.
      g.drawRegion(sheet, (c % columns) * cellWidth + glyphLeft[c], (c / columns) * lineHeight, glyphWidth[c], lineHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
      // Neighbouring glyphs share their one pixel outline.
      x += glyphWidth[c] - 1;
    }
  }

  /**
   * The width of text on one line.
   *
   * @param text   the text.
   */
  public final int width(String text)
  {
    int w = 0;
    for (int i = 0; i < text.length(); i++)
      w += glyphWidth[glyph(text.charAt(i))] - 1;
    // Each glyph counts one pixel less, for the shared outline, and the last gets it back. Widths
    // 5 and 4 give 8, just as draw() advances.
    return text.length() == 0 ? 0 : w + 1;
  }

  /**
   * Break text into lines that fit a width, at the spaces.  The line breaks already in the text are
   * kept, and a word wider than the width stands on a line of its own.
   *
   * @param text       the text.
   * @param maxWidth   the widest a line may be.
   * @return           the text with a "\n" ending each line but the last.
   */
  public final String wrap(String text, int maxWidth)
  {
    StringBuffer out = new StringBuffer();
    String[] paragraphs = split("\n", text);
    for (int p = 0; p < paragraphs.length; p++)
    {
      if (p > 0)
        out.append('\n');
      String[] words = split(" ", paragraphs[p]);
      String line = "";
      for (int w = 0; w < words.length; w++)
      {
        // A word is checked only against a line that isn't empty, so a word wider than maxWidth
        // still gets a line of its own.
        if (line.length() > 0 && width(line + " " + words[w]) > maxWidth)
        {
          out.append(line).append('\n');
          line = words[w];
        }
        else
        {
          line = line.length() > 0 ? line + " " + words[w] : words[w];
        }
      }
      out.append(line);
    }
    return out.toString();
  }

  /**
   * Split text at each delimiter.
   *
   * @param delimiter   the delimiter.
   * @param text        the text.
   * @return            the pieces between the delimiters, one more than there are delimiters.
   */
  public static String[] split(String delimiter, String text)
  {
    java.util.Vector pieces = new java.util.Vector();
    int start = 0, end;
    while ((end = text.indexOf(delimiter, start)) >= 0)
    {
      pieces.addElement(text.substring(start, end));
      start = end + delimiter.length();
    }
    // Text without the delimiter gives one piece. Adjacent delimiters give empty pieces.
    pieces.addElement(text.substring(start));
    String[] result = new String[pieces.size()];
    pieces.copyInto(result);
    return result;
  }
}
