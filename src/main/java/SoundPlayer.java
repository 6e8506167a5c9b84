import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds of the game from the resources in the jar.
 */
public final class SoundPlayer
{
  /**
   * Play a sound resource once.  Where the phone can't play it, the game stays silent.
   *
   * @param resource   the path of the sound in the jar.
   * @param type       the content type, for example "audio/midi".
   */
  public final void play(String resource, String type)
  {
    try
    {
      // A missing resource or a type the phone can't play ends in the catch below.
      InputStream in = getClass().getResourceAsStream(resource);
      Player player = Manager.createPlayer(in, type);
      player.start();
    }
    catch (Exception e)
    {
      // No sound can be played; the game goes on without it.
    }
  }
}
