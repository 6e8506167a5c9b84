import java.util.Random;

/**
 * The random number source for the per-game boosts.  Each roll gives a number from 0 to n - 1.
 */
public final class RandomSource
{
  /**
   * The generator behind every roll.
   */
  private Random random = new Random();

  /**
   * Roll for the jump height boost.
   *
   * @param n   the number of outcomes.
   */
  public final int rollJump(int n)
  {
    // nextInt needs n > 0 and throws IllegalArgumentException otherwise. The same holds for every
    // roll here.
    return random.nextInt(n);
  }

  /**
   * Roll for the acceleration boost.
   *
   * @param n   the number of outcomes.
   */
  public final int rollSpeed(int n)
  {
    return random.nextInt(n);
  }

  /**
   * Roll for an extra or a lost life.
   *
   * @param n   the number of outcomes.
   */
  public final int rollMercy(int n)
  {
    return random.nextInt(n);
  }

  /**
   * Second roll for an extra or a lost life.
   *
   * @param n   the number of outcomes.
   */
  public final int rollHeart(int n)
  {
    return random.nextInt(n);
  }
}
